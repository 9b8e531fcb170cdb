package unsw.cse.mica.agent;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.tools.SimpleAgentFrame;
import unsw.cse.mica.util.MicaProperties;

/**
 * This class is a convenience class - it contains a SimpleAgentFrame that inheriting classes fill with their own GUI components.
 */
public abstract class GUIAgent extends DefaultAgent2
{
	protected SimpleAgentFrame frame;
	
	public GUIAgent() {;}
	public GUIAgent(boolean synchronizeTransport) {super(synchronizeTransport);}

	public void init(MicaProperties props) throws MicaException
	{
		// Connect first so createComponents can use the transport and the type manager.
		super.init(props);

		/* create the frame */
		frame = new SimpleAgentFrame(this);
		createComponents(props);
		// Pack after the components are added so the frame sizes to them.
		frame.pack();
		frame.init(props);
		frame.setVisible(true);
	}
	/** Inheriting classes should instantiate GUI components and add them to the SimpleAgentFrame */
	public abstract void createComponents(MicaProperties props) throws MicaException;
	
	public void terminate() throws MicaException
	{
		// The frame is closed and dropped first, so a second terminate skips it; super then
		// disconnects.
		if(frame!=null)
		{
			frame.terminate();
			frame = null;
		}
		super.terminate();
	}
}
