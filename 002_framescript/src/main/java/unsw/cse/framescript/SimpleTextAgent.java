package unsw.cse.framescript;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.agent.GUIAgent;
import unsw.cse.mica.agent.XMLOverTCPAgentTransport;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.ListProperties;
import unsw.cse.mica.util.MicaConstants;
import unsw.cse.mica.util.MicaProperties;

/**
 * 
 * A simple garden variety textual interface to interact with MB.
 * 
 *
 */
public class SimpleTextAgent extends GUIAgent {
	
	// previous sentences
	ArrayList previous;
	// index of previous to show next up arrow
	int previousindex;
	
	// whether sent mobs are marked transient
	boolean transientOutput = true;
	
	// output panes...
	JTextPane history;
	JScrollPane historyscroll;
	StyledDocument doc;
	
	// input field
	JTextField inputfield;
	
	// differently coloured styles
	Style response;
	Style input;
	Style otherInput;
	
	// agent name
	String agentName;
	
	static String server = "localhost";
    static int port = MicaConstants.DEFAULT_PORT;
	
	public SimpleTextAgent() { }

	public void init(MicaProperties props) throws MicaException {
		super.init(props);
		if(props!=null && props.hasParam("transient"))
			this.transientOutput = !props.getValue("transient").equals("false");
		agentName = at.getAgentName();
		// Both types are registered so that the user's own lines also echo into the history.
		at.register("textForUser");
		at.register("textFromUser");
	}
	
	
	public synchronized void handleNewMob(Mob mob) {
		if(mob.getType().equals("textForUser") || mob.getType().equals("textFromUser")) {
			String sentence = mob.getSlot1("utterance");
			// raw text output
			try {
				Style stl = response;
				// styles according to whether query or response
				if(mob.getType().equals("textFromUser"))
					if(agentName.equals(mob.getSlot1("creator")))
						stl = input; // blue, as input
					else
						stl = otherInput; // green...
				doc.insertString(doc.getLength(),sentence+"\n",stl);
			} catch(BadLocationException e) { e.printStackTrace(); }
		}
	}

	synchronized void newSentence() {
		String sentence = inputfield.getText().trim();
		// don't send empty strings...
		if(!sentence.equals("")) {
			// create textFromUser mob
			Mob utt = new Mob("textFromUser");
			utt.addSlot("utterance",sentence);
			if(transientOutput)
				utt.setPersistence("transient");
			try { at.writeMob(utt); } catch(MicaException e) { GUI.showException(e, frame); }
			inputfield.setText("");
			previous.add(sentence);
			// After a send, the next up arrow restarts from the most recent sentence.
			previousindex = -1;
		}
	}
	
	synchronized void onKeyUp() {
		// show previous sentence - up until a point, in which case wraparound.
		if(previous.size()==0) return;
			// if pointer off-size, restart
		if(previousindex==-1 || previousindex==0)
			previousindex = previous.size();
		previousindex--;
		inputfield.setText((String)previous.get(previousindex));
	}
	
	synchronized void onKeyDown() {
		// show next sentence - up until a point, in which case wraparound.
		if(previous.size()==0) return;
		// From -1 this moves to 0, the oldest entry; past the last entry it wraps to 0.
		previousindex++;
			// if pointer off-size, restart
		if(previousindex==previous.size())
			previousindex = 0;
		inputfield.setText((String)previous.get(previousindex));
	}

	public static void main(String[] args) throws MicaException {
		
		// server / port parameters
		if(args.length>2) {
			System.err.println("usage: java TextAgent [server [port]]");
			System.exit(0);
		}
		if(args.length>0) {
			server = args[0];
			if(args.length==2)
				port = Integer.parseInt(args[1]);
		}
		
		SimpleTextAgent agent = new SimpleTextAgent();
		agent.setTransport(new XMLOverTCPAgentTransport(agent,server,port));
		try { agent.init(new ListProperties()); } catch(MicaException e) { e.printStackTrace(); }
	}

	/**
	 * Builds the history pane and input field.
	 */
	public void createComponents(MicaProperties props) throws MicaException
	{
		// The history is built here rather than in the constructor, so the key handlers must not
		// run before createComponents.
		previous = new ArrayList();
		previousindex = -1;
		// set up output / input panes
		JPanel panel = new JPanel(new BorderLayout());
		history = new JTextPane();
		history.setEditable(false);
		// scroll to bottom when resized
		history.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// x,y,w,h
				history.scrollRectToVisible(new Rectangle(0,history.getHeight()-1,1,1));
			}
		});
		
		doc = history.getStyledDocument();
		historyscroll = new JScrollPane(history);
		// preferred size, but resizable
		historyscroll.setPreferredSize(new Dimension(450,250));
		inputfield = new JTextField();
		inputfield.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { newSentence(); }
		});
		inputfield.addKeyListener(new KeyListener() {
			
			public void keyTyped(KeyEvent e) {}
			public void keyPressed(KeyEvent e) {
				// on key pressed...
				if(e.getKeyCode()==KeyEvent.VK_UP)
					onKeyUp();
				else if(e.getKeyCode()==KeyEvent.VK_DOWN)
					onKeyDown();
			}
			public void keyReleased(KeyEvent e) { }
		});

		response = doc.addStyle("response",StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));
		StyleConstants.setFontSize(response,12);
		// The styles chain response, then input, then otherInput, so each one inherits the 12pt
		// size and overrides only its colour.
		input = doc.addStyle("input",response);
		StyleConstants.setForeground(input,Color.BLUE);
		otherInput = doc.addStyle("otherInput",input);
		StyleConstants.setForeground(otherInput,Color.GREEN);

		panel.add(historyscroll);
		panel.add("South",inputfield);
		
		frame.setContentPane(panel);
		frame.pack();
		inputfield.requestFocus();
	}



}
