package unsw.cse.mica.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the blackboard and the agents named in one configuration file, each in its own process
 * through BlackboardHandler and AgentHandler, and stops them all when this process ends (at the
 * end of its standard input, on the terminate command, or when it is killed).
 * <pre>
 * &lt;runner&gt;
 *   &lt;blackboard&gt; settings &lt;/blackboard&gt;
 *   &lt;agent name="Timer" class="unsw.cse.mica.tools.timer.TimerAgent"&gt; settings &lt;/agent&gt;
 * &lt;/runner&gt;
 * </pre>
 * Every child element of blackboard and agent is passed to its settings' process method.
 * With autodepend the agents start once the blackboard has reported "initialised".
 */
public class Runner {
    public static final String ELEMENT_BLACKBOARD = "blackboard";
    public static final String ELEMENT_AGENT = "agent";
    public static final String DEFAULT_CONFIG = "config/runner.xml";

    /** Time to wait for the blackboard to start, and for each child to stop before it is killed. */
    public static final long START_TIMEOUT = 30000;
    public static final long STOP_TIMEOUT = 5000;

    private static void process(ProcessSettings settings, Element element, String objectName) {
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            // Text and comment nodes between elements are skipped. An element the settings reject
            // only produces a warning.
            if (nl.item(i) instanceof Element && !settings.process((Element) nl.item(i), objectName)) {
                System.out.println("Warning: ignoring unknown element '" + nl.item(i).getNodeName() + "' in object " + objectName);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(args.length > 0 ? args[0] : DEFAULT_CONFIG)).getDocumentElement();

        BlackboardHandler blackboard = null;
        final List handlers = new ArrayList();
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (!(nl.item(i) instanceof Element)) {
                continue;
            }
            Element e = (Element) nl.item(i);
            if (e.getNodeName().equals(ELEMENT_BLACKBOARD)) {
                BlackboardSettings settings = new BlackboardSettings();
                process(settings, e, ELEMENT_BLACKBOARD);
                blackboard = new BlackboardHandler(settings);
                // The blackboard goes to the front, so it is started first and, through the
                // stopper's reverse loop, stopped last.
                handlers.add(0, blackboard);
            } else if (e.getNodeName().equals(ELEMENT_AGENT)) {
                AgentSettings settings = new AgentSettings();
                // DOM getAttribute gives an empty string, not null, when the attribute is absent.
                process(settings, e, e.getAttribute("name"));
                handlers.add(new AgentHandler(e.getAttribute("name"), e.getAttribute("class"), settings));
            }
        }

        // Agents stop first, the blackboard last.
        Thread stopper = new Thread("Runner-stop") {
            public void run() {
                for (int i = handlers.size() - 1; i >= 0; i--) {
                    ((ProcessHandler) handlers.get(i)).stop(STOP_TIMEOUT);
                }
                // The output bridges poll every 100 ms: let them copy the children's last lines.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }
        };
        // Registered before any child starts, so the children are stopped even when start-up ends
        // with System.exit(1).
        Runtime.getRuntime().addShutdownHook(stopper);

        for (int i = 0; i < handlers.size(); i++) {
            ProcessHandler handler = (ProcessHandler) handlers.get(i);
            if (!handler.start()) {
                System.out.println("Runner: could not start " + handler.getName());
            } else if (handler == blackboard && blackboard.getAutoDepend()) {
                // Polls every 100 ms for up to 30 s and leaves early if the blackboard process
                // exits. Without autodepend the agents start at once.
                long end = System.currentTimeMillis() + START_TIMEOUT;
                while (!"initialised".equals(blackboard.getState()) && blackboard.isRunning()
                       && System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                }
                if (!"initialised".equals(blackboard.getState())) {
                    System.out.println("Runner: the blackboard did not start");
                    // exit runs the shutdown hook, which stops the blackboard and any children
                    // already started.
                    System.exit(1);
                }
            }
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Blocks until end of input or a terminate line. The exit that follows triggers the
        // stopper hook.
        while ((line = in.readLine()) != null && !line.trim().equals(ProcessHandler.TERMINATE)) {
        }
        System.exit(0);
    }
}
