package unsw.cse.mica.tools;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.agent.Agent;
import unsw.cse.mica.util.MicaProperties;

/**
 * This class implements a window for an agent.
 * When the frame is closed, the agent will be terminated.
 */
public class SimpleAgentFrame extends JFrame implements WindowListener {

  /**
   * These tags are compared by identity, not by equals.
   */
  private static final String AGENT = "Agent";
  private static final String FRAME = "Frame";

  private Agent agent;
  /**
   * Null until someone claims shutdown. FRAME means the window close started it, and AGENT means
   * the agent did or has since taken over.
   */
  private String terminatingObject;

  /**
   * Constructor
   * @param agent the agent to wrap in a window
   */
  public SimpleAgentFrame(Agent agent) {
    super();
    this.agent = agent;
    this.addWindowListener(this);
    terminatingObject = null;
    setTitle(agent.getTransport().getAgentName());
  }
  
  public SimpleAgentFrame(Agent agent, String name) {
    super();
    this.agent = agent;
    this.addWindowListener(this);
    setTitle(name);
  }

  /**
   * Removes the window listener from the window so that when
   * the agent is terminated, and the window disappears, it will
   * not in turn attemp to terminate the agent again.
   */
  public void terminate() {
    // we only want one thread (either this one or another) 
    // terminating the agent
    synchronized(this) {
      // A frame-started close arrives here holding FRAME. Any other caller claims AGENT and only
      // detaches the listener, so a later window close does not terminate the agent a second time.
      setVisible(false);
      if (terminatingObject == null) {
        // nobody has claimed the termination yet, so the agent does
        terminatingObject = AGENT;
      }
      if (terminatingObject == AGENT) {
        removeWindowListener(this);
      } 
      if (terminatingObject == FRAME) {
        // the frame has set this, so we'll just go ahead
        // and terminate the agent, resetting the field
        // to AGENT for the benefit of the agent shutdown
        terminatingObject = AGENT;
        try {
          agent.terminate();
        }
        catch (MicaException ex) {
          ex.printStackTrace();
        }
      }
    }
    // Called outside the lock, once per call.
    dispose();
  }

  /**
   * Setup the location and size of the frame
   */
  public void init(MicaProperties p) throws MicaException {
    // With no properties the frame keeps its default location, size and title.
    if (p == null) {
      return;
    }
    String x = p.getValue("x");
    String y = p.getValue("y");
    // Position is applied only when both x and y are given. A non-integer value fails with the
    // parameter's name.
    if (x != null && y != null) {
      int iX, iY;
      try {
        iX = Integer.parseInt(x);
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException("Error: invalid value '" + x + "' for param 'x' in SimpleAgentFrame");
      }
      try {
        iY = Integer.parseInt(y);
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException("Error: invalid value '" + y + "' for param 'y' in SimpleAgentFrame");
      }
      setLocation(iX,iY);
    }

    String w = p.getValue("width");
    String h = p.getValue("height");
    // Size is likewise applied only when both width and height are given.
    if (w != null && h != null) {
      int iW, iH;
      try {
        iW = Integer.parseInt(w);
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException("Error: invalid value '" + w + "' for param 'width' in SimpleAgentFrame");
      }
      try {
        iH = Integer.parseInt(h);
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException("Error: invalid value '" + h + "' for param 'height' in SimpleAgentFrame");
      }
      setSize(iW,iH);
    }
    if (p.hasParam("name")) {
      setTitle(p.getValue("name"));
    }

  }
  
  public void windowOpened(WindowEvent e) {}
  
  /**
   * When the window is closed, the agent will be 
   * terminated.
   */
  public void windowClosing(WindowEvent e) {
    synchronized(this) {
      // Claims FRAME only if the agent has not already started shutting down.
      if (terminatingObject == null) {
        // the agent hasn't terminated this yet
        terminatingObject = FRAME;
      }
    }
    terminate();
  }
  
  public void windowClosed(WindowEvent e) {}
  
  public void windowIconified(WindowEvent e) {}
  
  public void windowDeiconified(WindowEvent e) {}
  
  public void windowActivated(WindowEvent e) {}
  
  public void windowDeactivated(WindowEvent e) {}


}
