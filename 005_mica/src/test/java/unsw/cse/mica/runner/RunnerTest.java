/*
 * Runs the Runner in a child JVM from a generated XML configuration holding a blackboard and a
 * TimerAgent on a free port, and checks it from outside. Progress is seen through the log files
 * that appear under logs in the runner's working directory and through its process tree; awaitLog
 * is the point each test waits on instead of fixed sleeps. Each test sits inside a 90-second
 * preemptive timeout and force-kills the runner's descendants and then the runner in finally, so a
 * failed assertion does not leave the child JVMs running.
 */
package unsw.cse.mica.runner;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unsw.cse.mica.TestBlackboard;
import unsw.cse.mica.TestBlackboard.TestAgent;
import unsw.cse.mica.agent.XMLOverTCPAgentTransport;
import unsw.cse.mica.tools.timer.TimerUtils;

/** The runner reads one configuration, starts the blackboard and an agent, restarts it, stops both. */
class RunnerTest {

	@TempDir
	File dir;

	/** Waits until the log holds the text the given number of times. */
	void awaitLog(String name, String text, int times) throws Exception {
		// The log may not exist yet, so existence is checked on every round.
		File log = new File(dir, "logs/" + name + ".log");
		// Up to 300 checks 100 ms apart, about 30 seconds, before failing.
		for (int i = 0; i < 300; i++) {
			// split with limit -1 keeps trailing empty pieces, so n occurrences always give n + 1
			// pieces even when the text ends the file. With two initialised lines there are 3
			// pieces, and 3 > 2 holds. The text is used as a regular expression.
			if (log.exists() && Files.readString(log.toPath()).split(text, -1).length > times) {
				return;
			}
			Thread.sleep(100);
		}
		fail(name + ".log never had " + times + " x " + text);
	}

	@Test
	void runnerStartsRestartsAndStops() throws Exception {
		assertTimeoutPreemptively(Duration.ofSeconds(90), () -> {
			int port = TestBlackboard.freePort();
			String java = new File(System.getProperty("java.home"), "bin/java").getPath();
			// Shared by both children: the same java, headless mode, and the same port, so the
			// timer finds this blackboard.
			String common = "<java app='" + java + "'/><vmarg value='-Djava.awt.headless=true'/><port number='" + port + "'/>";
			File config = new File(dir, "runner.xml");
			// The blackboard gets the current directory as home and a fresh db directory; the
			// Timer has restart mode auto, which the kill below exercises.
			Files.writeString(config.toPath(), "<runner><blackboard>" + common
				+ "<home dir='" + new File(".").getAbsolutePath() + "'/><dbPath dir='" + new File(dir, "db").getAbsolutePath()
				+ "'/><persistent value='false'/></blackboard>"
				+ "<agent name='Timer' class='unsw.cse.mica.tools.timer.TimerAgent'>" + common
				+ "<restart mode='auto'/></agent></runner>");
			// The runner inherits the test classpath and runs in the temp directory, so its logs
			// land there; stdout and stderr go together to the file out, while stdin stays a pipe
			// for the terminate command.
			Process runner = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"unsw.cse.mica.runner.Runner", config.getPath()).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out")).start();
			try {
				awaitLog("Timer", "<PROCESS> initialised", 1);
				TestAgent a = new TestAgent();
				new XMLOverTCPAgentTransport(a, "localhost", port);
				a.init(null);
				a.getTransport().register(TimerUtils.TYPE_timerEvent);
				a.getTransport().writeMob(TimerUtils.createRelativeRequestMob(TimerUtils.TYPE_timerEvent, "ping", 10));
				// The first message is the timer's ping event, whose creator slot shows it came
				// from the agent named Timer in the configuration.
				assertEquals("Timer", a.next().getMob1().getSlot1("creator"));

				// Exactly two children, the blackboard and the timer. The timer is found by its
				// command line and killed without warning; auto restart must log a second
				// initialised line and bring the count back to two.
				List<ProcessHandle> children = runner.children().collect(Collectors.toList());
				assertEquals(2, children.size());
				children.stream().filter(c -> c.info().commandLine().orElse("").contains("TimerAgent"))
					.forEach(ProcessHandle::destroyForcibly);
				awaitLog("Timer", "<PROCESS> initialised", 2);
				children = runner.children().collect(Collectors.toList());
				assertEquals(2, children.size());
				a.terminate();

				// terminate on the runner's stdin must make it exit with 0 within 30 s, the
				// blackboard must log its termination, and neither the restarted timer nor the
				// blackboard may outlive it.
				runner.getOutputStream().write("terminate\n".getBytes());
				runner.getOutputStream().flush();
				assertTrue(runner.waitFor(30, TimeUnit.SECONDS));
				assertEquals(0, runner.exitValue());
				awaitLog("Blackboard", "<PROCESS> terminated", 1);
				assertTrue(children.stream().noneMatch(ProcessHandle::isAlive));
			} finally {
				// Descendants are killed while the runner is still their parent, then the runner
				// itself.
				runner.descendants().forEach(ProcessHandle::destroyForcibly);
				runner.destroyForcibly();
			}
		});
	}

	/** An ssl blackboard and agent get the keystore password, but not on their command lines. */
	@Test
	void sslChildrenGetTheKeystorePasswordOffTheirCommandLines() throws Exception {
		assertTimeoutPreemptively(Duration.ofSeconds(90), () -> {
			String java = new File(System.getProperty("java.home"), "bin/java").getPath();
			File ks = new File(dir, "KeyStore");
			// keytool makes a keystore holding one RSA key pair under the alias blackboard; the
			// test stops unless it exits with 0.
			assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "blackboard", "-keyalg", "RSA", "-dname", "CN=blackboard", "-keystore", ks.getPath(), "-storepass", "123456")
				.inheritIO().start().waitFor());
			// The same ssl transport element, with the keystore location and its password, goes
			// into both the blackboard and the agent configuration.
			String common = "<java app='" + java + "'/><vmarg value='-Djava.awt.headless=true'/><port number='" + TestBlackboard.freePort()
				+ "'/><transport connection='ssl'><keystore location='" + ks.getPath() + "' password='123456'/></transport>";
			File config = new File(dir, "runner.xml");
			Files.writeString(config.toPath(), "<runner><blackboard>" + common + "<home dir='" + new File(".").getAbsolutePath()
				+ "'/><dbPath dir='" + new File(dir, "db").getAbsolutePath() + "'/><persistent value='false'/></blackboard>"
				+ "<agent name='Timer' class='unsw.cse.mica.tools.timer.TimerAgent'>" + common + "</agent></runner>");
			Process runner = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"unsw.cse.mica.runner.Runner", config.getPath()).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out")).start();
			try {
				// the timer connected over ssl: both children read the keystore
				awaitLog("Timer", "<PROCESS> initialised", 1);
				// An empty command line, where the system reports none, fails the check below
				// because the keystore path is then missing.
				List<String> commands = runner.children().map(c -> c.info().commandLine().orElse("")).collect(Collectors.toList());
				assertEquals(2, commands.size());
				assertTrue(commands.stream().allMatch(c -> c.contains(ks.getPath()) && !c.contains("123456")), commands.toString());
				runner.getOutputStream().write("terminate\n".getBytes());
				runner.getOutputStream().flush();
				assertTrue(runner.waitFor(30, TimeUnit.SECONDS));
			} finally {
				runner.descendants().forEach(ProcessHandle::destroyForcibly);
				runner.destroyForcibly();
			}
		});
	}
}
