/*
 * Decouples notification delivery from the caller: each handle method wraps its arguments in a
 * Message and puts it on a blocking queue, and the thread started by the constructor takes
 * messages one at a time and calls the matching method on the wrapped handler. terminate sets a
 * stop flag and interrupts the thread, which then exits at its next check.
 */
package unsw.cse.mica.agent;

import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.BlockingQueue;
import unsw.cse.mica.util.Debug;

/** Queues incoming messages and passes them on to a MessageHandler on its own thread, one at a time and in the order they arrived. Used by LocalAgentTransport. */
public class QueuedMessageHandler extends Thread implements MessageHandler
{
	private MessageHandler messageHandler;
	private BlockingQueue messages;

	private boolean stopFlag;

	public QueuedMessageHandler(MessageHandler messageHandler, String handlerName)
	{
		super("QMH-"+handlerName);
		Debug.dp(Debug.TRACE,getName()+": creating.");
		this.messageHandler = messageHandler;
		messages = new BlockingQueue();
		stopFlag = false;

		// start the handling thread.
		Debug.dp(Debug.TRACE,getName()+": Starting thread.");
		// The thread is running before the constructor returns, so callers need no separate start
		// call before handing in messages.
		start();
	}
	
	public void setHandlerName(String handlerName) {super.setName("QMH-"+handlerName);}

	// MessageHandler methods implemented to put messages in queue
	public void handleNewMob(Mob newMob) {try{messages.put(new Message(Message.TYPE_NEWMOB,newMob));}catch(Exception e){Debug.dp(Debug.IMPORTANT,getName()+": interrupted while putting newMob message");}}
	public void handleDeletedMob(Mob deletedMob) {try{messages.put(new Message(Message.TYPE_DELETEDMOB,deletedMob));}catch(Exception e){Debug.dp(Debug.IMPORTANT,getName()+": Interrupted while putting deleteMob message");}}
	public void handleReplacedMob(Mob oldMob, Mob newMob) {try{messages.put(new Message(Message.TYPE_REPLACEDMOB, oldMob, newMob));}catch(Exception e){Debug.dp(Debug.IMPORTANT,getName()+": Interrupted while putting deleteMob message");}}
	public void handleTypeManagerChanged() {try{messages.put(new Message(Message.TYPE_TYPEMANAGERCHANGED));}catch(Exception e){Debug.dp(Debug.IMPORTANT,getName()+": Interrupted while putting typeManagerChanged message");}}
	
	/**
	 * The interrupt wakes a take() blocked on an empty queue; messages still queued are not
	 * delivered once the loop sees the flag.
	 */
	public void terminate() {stopFlag = true;this.interrupt();}
	public void run()
	{
		Debug.dp(Debug.TRACE,getName()+": Thread started.");
		while(stopFlag == false)
		{
			Message currentMessage = null;
			try {currentMessage = (Message)messages.take();}
			catch(InterruptedException ie)
			{
				// An interrupt without the stop flag is logged and the loop retries; with the flag
				// set, currentMessage stays null and the break below ends the loop.
				if((stopFlag==false))
				{
					Debug.dp(Debug.IMPORTANT,getName()+": Interrupted while taking mob");
					ie.printStackTrace();
					continue;
				}
			}
			if(currentMessage!=null)
			{
				// Handlers run one at a time on this thread, so a slow handler delays every later
				// message.
				if(currentMessage.isNewMob())                      {messageHandler.handleNewMob(currentMessage.getMob1());}
				else if(currentMessage.isDeletedMob())             {messageHandler.handleDeletedMob(currentMessage.getMob1());}
				else if(currentMessage.isReplacedMob())            {
					messageHandler.handleReplacedMob(currentMessage.getMob1(),currentMessage.getMob2());}
				else if(currentMessage.isTypeManagerChanged())     {messageHandler.handleTypeManagerChanged();}
				else {Debug.dp(Debug.IMPORTANT,getName()+": Unknown Message type "+currentMessage.getType());}
			}
			else
			{
				if(stopFlag) break;
				Debug.dp(Debug.IMPORTANT,getName()+": take() returned null!");
			}
		}
	}
}
