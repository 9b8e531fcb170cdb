package unsw.cse.mica.agent.transport;

import java.io.IOException;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import unsw.cse.mica.util.Debug;
import unsw.cse.mica.util.StackHandler;

/*
 * Thread class to parse the XML messages.
 */
class XMLParserThread extends Thread {

  private XMLAgentProtocol protocol;

  /**
   * Set by terminate() so that the IOException which follows a deliberate stop is not reported as
   * a broken connection.
   */
  private boolean stopFlag; // true if we are currently stopping.  We need
                            // this to stop some forms of Exception from
                            // getting reported.

  public XMLParserThread(XMLAgentProtocol protocol) {
    Debug.dp(Debug.TRACE, "XMLParserThread: Constructing thread.");
    // The thread is named "XMLParserThread-?" until setAgentName() supplies the real name, for
    // example "XMLParserThread-agentA".
    setAgentName("?");
    Debug.dp(Debug.TRACE, "XMLParserThread: Name set.");
    this.protocol = protocol;
    stopFlag = false;
  }

  public void setAgentName(String agentName) {
    setName("XMLParserThread-" + agentName);
  }

  public void terminate() {
    // The flag must be set before interrupt(), so that run() already sees it when the resulting
    // exception arrives.
    stopFlag = true;
    interrupt();
  }

  /**
   * Constantly accept and parse XML messages until this thread is terminated.
   * Called by the VM after this Thread's start() method is called.
   */
  public void run() {

    try {

      InputSource in = new InputSource(protocol.bbInput);

      StackHandler sh = new StackHandler(new AgentXMLHandler(protocol));
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // Never resolve external entities from the incoming stream.
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      // This call blocks for the whole session and returns only when the stream ends or parsing
      // fails.
      spf.newSAXParser().parse(in, sh);

    }
    catch (Throwable ex) {
      // Errors are printed and rethrown, which ends the thread without calling connectionBroken().
      if (ex instanceof Error) {
        ex.printStackTrace();
        throw (Error)ex;
      }
      else if (ex instanceof IOException && stopFlag ) {
        // We have terminated the socket. don't report this exception.
      } else {
        ex.printStackTrace();
        // Any other failure, including an IOException when no stop was requested, is treated as a
        // lost connection.
        protocol.connectionBroken();
      }
    }
  }
}
