package unsw.cse.mica.runner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;

import unsw.cse.mica.util.Debug;

/**
 * A mechanism for sharing output between multiple output streams.
 */
class InputOutputBridge
    implements Runnable {
    /**
     * Written into an existing log before appending, to separate one run's output from the next.
     */
    public static final String SEPARATOR = "----------------------------------------------------------------------\n";

    private byte[] buffer; // buffer for lines from input
    /**
     * This persists across readLine calls, so a partial line stays in the buffer between polling
     * passes.
     */
    private int bufferpos; // amount in buffer to be processed

    private Thread thread; // executor thread

    private ProcessHandler handler;

    private volatile boolean stopFlag; // flag for end of data

    private InputStream input; // stream from the process to monitor
    private OutputStream output; // stream to for the process contents
    private FileOutputStream log; // for logging output stream

    public InputOutputBridge(ProcessHandler handler) {
        this.handler = handler;

        thread = null;
        buffer = new byte[1024];
    }

    public void start() {
        // A second start while running does nothing.
        if (thread != null) {
            return; // thread running
        }

        input = handler.process.getInputStream();
        output = handler.output;

        // check dir exists for logs
        File logDir = new File(handler.settings.getLogDir());
        File log_file;

        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        if (logDir.isDirectory()) {
            // set up log 
            log_file = new File(logDir + File.separator + handler.name + ".log");

            try {
                // An existing log for this handler name is appended to after a separator;
                // otherwise a new file is created.
                if (log_file.exists()) {
                    log = new FileOutputStream(log_file, true);
                    log.write(SEPARATOR.getBytes());
                } else {
                    log = new FileOutputStream(log_file);
                }
            } catch (FileNotFoundException ope) {
                System.err.println("Error opening log file: " + ope.toString());
                log = null; // try to continue on with no logging.  later unorthodox
            } catch (IOException ioe) {
                // If only the separator write fails, the opened log is kept and still used.
                System.err.println("Error writing log file separator: " + ioe.toString());
            }
        } else {
            System.err.println("Error: invalid log directory " + handler.settings.getLogDir());
            log = null; // try to continue on with no logging.
        }

        stopFlag = false;
        thread = new Thread(this, "InputOutputBridge-" + handler.name);
        thread.start();
    }

    public void stop() {
        stopFlag = true;
        // This only raises the flag; run finishes its current sleep and then does one last copy.
        thread = null;
    }

    // return value of position for start of next line (greater than zero), or -1
    // if no whole line is found yet
    private int readLine()
        throws IOException {
        int i, avail;

        // read available data from input a byte at a time until hit a newline or
        // exhaust all available data.  leaves partial line in buffer unless
        // buffer full, in which case send the whole thing.  if that line somehow
        // isn't terminated eventually through buffer full, well, I'll just chew
        // my cud about that later.

        avail = input.available();

        for (i = 0; i < avail; i++) {
            buffer[bufferpos] = (byte) input.read();

            if ((char) buffer[bufferpos] == '\n') {
                // end of line.  return end pos.
                int oldbufferpos = bufferpos + 1;

                bufferpos = 0;

                return oldbufferpos;
            }

            bufferpos++;

            // A line longer than 1024 bytes is passed on in 1024-byte chunks without a newline;
            // the rest arrives as later chunks.
            if (bufferpos == buffer.length) {
                // buffer full.  pass on what we have so far.
                int oldbufferpos = bufferpos;

                bufferpos = 0;

                return oldbufferpos;
            }
        }

        // not up to end of line yet
        return -1;
    }

    private void copy() {
        try {
            int endpos;
            String line;

            for (endpos = readLine(); endpos > 0; endpos = readLine()) {
                line = new String(buffer, 0, endpos);

                // check if the process has sent a message to us to process
                if(line.startsWith("<PROCESS>")) {
                	// The marker is stripped and the remainder trimmed: "<PROCESS> initialised\n"
                	// gives "initialised".
                	handler.onMessage(line.substring("<PROCESS>".length()).trim());
                }
                
                // Marker lines are still forwarded to output and the log like any other line.
                output.write(buffer, 0, endpos);
                output.flush();

                if (log != null) {
                    log.write(buffer, 0, endpos);
                    log.flush();
                }
            }
        } catch (IOException ioe) {
            String err = RunnerUtils.getExceptionString(ioe);
            // An IOException ends only this pass; run calls copy again after its next sleep.
            JOptionPane.showMessageDialog(handler.getParentFrame(), err, "IOBridge Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void run() {
        bufferpos = 0;

        Debug.dp(Debug.INFORMATION, "IOBridge running (" + handler.getName() + ")");

        while (!stopFlag) {
            // continually pass data on loud and clear whenever not terminating.
            copy();

            try {
                // readLine never blocks, so the loop polls every 100 ms.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        // catch anything that might have slipped through before terminating...
        copy();

        if (log != null) {
            try {
                log.close();
            } catch (IOException e) {
            }
        }

        Debug.dp(Debug.INFORMATION, "IOBridge complete (" + handler.getName() + ")");
    }
}

// vim:ts=4:sw=4:et:
