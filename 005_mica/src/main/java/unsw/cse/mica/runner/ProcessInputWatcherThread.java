package unsw.cse.mica.runner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs in the child process: reads standard input and, on the terminate command (or disconnect)
 * or at the end of the input, calls onTerminate(), which ends the process.
 */
class ProcessInputWatcherThread extends Thread {

    public ProcessInputWatcherThread(String name) {
        super("ProcessInputWatcher-" + name);
    }

    public void run() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // Trimmed so that a line like "terminate\r" or a padded line still matches.
                line = line.trim();
                if (line.equals(ProcessHandler.TERMINATE) || line.equals(AgentHandler.DISCONNECT)) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on terminate, disconnect, end of input (the parent closed the pipe or died) and
        // read errors alike, so the child never outlives its input.
        onTerminate();
    }

    /**
     * Subclasses tidy up and call this last.
     */
    public void onTerminate() {
        System.exit(0);
    }
}
