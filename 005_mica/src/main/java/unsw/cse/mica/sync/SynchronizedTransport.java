package unsw.cse.mica.sync;

import java.util.ArrayList;
import java.util.List;

import unsw.cse.mica.ActionException;
import unsw.cse.mica.TransportException;
import unsw.cse.mica.agent.Agent;
import unsw.cse.mica.agent.AgentTransport;
import unsw.cse.mica.agent.MessageHandler;
import unsw.cse.mica.agent.QueuedMessageHandler;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;
import unsw.cse.mica.util.Debug;

/**
 * A transport wrapper that provides synchronouse actions.
 * An agent that wishes to use synchronized actions (at the moment just
 * synchronized writes) should use this transport rather than
 * the usual transport implementation.
 * A mob that has the "replyTo" slot naming a synchronously written mob will be
 * sent to the thread that performed the synchronized write.
 */
public class SynchronizedTransport implements AgentTransport, MessageHandler, SynchronizedAgentActions
{
    private AgentTransport at;
    private MessageHandler handler;
    private QueuedMessageHandler queue;
    /**
     * One WriteReply per synchronizedWriteMob call in progress. Access is guarded by this list's
     * own monitor.
     */
    private ArrayList replies = new ArrayList();
    
    private class WriteReply implements SynchronizedAgentActions.WriteReply
    {
        private String name;
        private Mob reply;
        /** Set when the write failed, so no name will come. */
        private boolean failed;

        public String getName() { return name; }
        public Mob getReply() { return reply; }
    }
    
    /**
     * Sits between agent and transport: the agent's actions pass through here, and the transport's
     * events arrive here first.
     */
    public SynchronizedTransport(Agent a, AgentTransport t)
    {
        a.setTransport(this);
        t.setMessageHandler(this);
        at = t;
        handler = a;
    }
    
    public String getAgentName() { return at.getAgentName(); }
    public boolean isConnected() { return at.isConnected(); }
    /**
     * Takes effect only at the next connect, because the queue captures the handler there.
     */
    public void setMessageHandler(MessageHandler handler) { this.handler = handler; }
    public String connect(String name) throws TransportException
    {
        String agentname = at.connect(name);
        // The handle* methods need this queue, so they fail before connect and after disconnect.
        queue = new QueuedMessageHandler(handler,
                                         agentname + "(ST)");
        return agentname;
    }
    public void deleteMob(String name) throws TransportException, ActionException
    {
        at.deleteMob(name);
    }
    public void disconnect() throws TransportException
    {
        try
        {
            at.disconnect();
        }
        finally
        {
            // The queue stops even when the underlying disconnect fails.
            if(queue != null)
                queue.terminate();
            queue = null;
        }
    }
    public TypeManager getTypeManager() throws TransportException
    {
        return at.getTypeManager();
    }
    public List mobSearch(String filter) throws TransportException, ActionException
    {
        return at.mobSearch(filter);
    }
    public Mob readMob(String name) throws TransportException, ActionException
    {
        return at.readMob(name);
    }
    public void register(String filter) throws TransportException, ActionException
    {
        at.register(filter);
    }
    public void unregister(String filter) throws TransportException, ActionException
    {
        at.unregister(filter);
    }
    public String writeMob(Mob mob) throws TransportException
    {
        return at.writeMob(mob);
    }
    public void replaceMob(Mob mob) throws TransportException, ActionException
    {
        at.replaceMob(mob);
    }
    
    public SynchronizedAgentActions.WriteReply synchronizedWriteMob(Mob mob, long timeout) throws TransportException
    {
        Debug.dp(Debug.TRACE, "SynchronizedTransport(" + at.getAgentName() + "): synchronizedWriteMob("
                              + mob.getName() + "," + timeout + ")");
        // Add a reply whose name is not yet known ..
        WriteReply wr = new WriteReply();
        // Registered before writing, so a reply that arrives before writeMob returns still finds a
        // pending entry.
        synchronized(replies)
        {
            replies.add(wr);
        }
        
        // The reply might come back before the mob name is returned.
        // Therefore the reply handler waits on the reply object until
        // its name has been filled in below.
        Debug.dp(Debug.TRACE, "SynchronizedTransport(" + at.getAgentName() + "): calling writeMob()");
        String replyToName;
        try
        {
            replyToName = at.writeMob(mob);
        }
        catch(TransportException e)
        {
            // A failed write never gets a name: release a handler waiting for it, then drop the
            // entry, so later replies do not wait on it.
            synchronized(wr)
            {
                wr.failed = true;
                wr.notify();
            }
            synchronized(replies)
            {
                replies.remove(wr);
            }
            throw e;
        }
        Debug.dp(Debug.TRACE, "SynchronizedTransport(" + at.getAgentName() + "): writeMob returned "
                              + replyToName);
        // The caller's mob is updated with its assigned name.
        mob.setName(replyToName);
        
        // Now wait for being notified of the reply.
        synchronized(wr)
        {
            // Filling in the name under wr's lock releases handleNewMob if it is parked waiting
            // for this entry's name.
            wr.name = replyToName;
            wr.notify();
            // If the reply has come in, thats OK ..
            if(wr.reply == null)
            {
                // A timeout of 0 waits forever. On timeout or interrupt, wr is returned with reply
                // still null.
                try
                {
                    Debug.dp(Debug.TRACE, "SynchronizedTransport(" + at.getAgentName()
                                          + "): waiting for reply");
                    // wait here for the reply message handler to notify this
                    // monitor ...
                    wr.wait(timeout);
                }
                catch(InterruptedException e)
                {
                    // return whatever has arrived so far
                }
            }
        }
        
        // remove the reply object from the reply list ..
        synchronized(replies)
        {
            // Once removed, later replies naming this mob go to the queue as ordinary mobs.
            replies.remove(wr);
        }
        
        Debug.dp(Debug.TRACE, "SynchronizedTransport(" + at.getAgentName() + "): reply mob is "
                              + wr.reply);
        
        return wr;
    }

    /**
     * Handle a new mob, handing replies to the waiting writers and
     * all other mobs to the queue.
     */
    public void handleNewMob(Mob mob)
    {
        Debug.dp(Debug.TRACE, "SynchronizedTransport(" + at.getAgentName() + "): handleNewMob("
                              + mob.getName() + ")");
        
        // mobs with a replyTo slot are not necessarily replies to
        // our synchronous writes, so it could still be from anybody ...
        List replyto = mob.getSlot(SynchronizedConstants.SLOT_REPLYTO);
        // An absent or empty replyTo slot means an ordinary mob.
        if(replyto != null && replyto.size() > 0)
        {
            Debug.dp(Debug.TRACE, "SynchronizedTransport(" + at.getAgentName()
                                  + "): checking replies (its a reply for "
                                  + replyto + ")");
            // there might be threads waiting ...
            // but perhaps not.
            synchronized(replies)
            {
                // Holds the replies lock while waiting on an entry's name. The writer fills names
                // without that lock, so it cannot block here. Other writers' add or remove calls
                // wait until the name is filled in.
                for(int i = 0; i < replies.size(); i++)
                {
                    WriteReply wr = (WriteReply)replies.get(i);
                    synchronized(wr)
                    {
                        if(wr.name == null && !wr.failed)
                        {
                            Debug.dp(Debug.TRACE, "SynchronizedTransport(" + at.getAgentName()
                                                  + "): got a reply with no name, "
                                                  + "waiting for it to be filled in");
                            try
                            {
                                wr.wait();
                            }
                            catch(InterruptedException e)
                            {
                            }
                        }
                        // The first matching entry takes the mob, so one reply reaches only one
                        // writer even if replyTo names several requests.
                        if(replyto.contains(wr.name))
                        {
                            Debug.dp(Debug.TRACE, "SynchronizedTransport(" + at.getAgentName()
                                                  + "): its a reply for request "
                                                  + wr.name);
                            wr.reply = mob;
                            // and notify the writer that the reply has been received
                            wr.notify();
                            // Matched replies bypass the queue and the agent's handler entirely.
                            return;
                        }
                        else
                        {
                            Debug.dp(Debug.TRACE, "SynchronizedTransport(" + at.getAgentName()
                                                  + "): not a reply for request "
                                                  + wr.name);
                        }
                    }
                }
            }
        }
        // normal mob
        Debug.dp(Debug.TRACE, "SynchronizedTransport(" + at.getAgentName()
                              + "): not a reply, treating as normal mob");
        queue.handleNewMob(mob);
    }
    /**
     * Deletions, replacements and type changes always go to the queue, with no reply matching.
     */
    public void handleDeletedMob(Mob mob) { queue.handleDeletedMob(mob); }
    public void handleReplacedMob(Mob oldMob, Mob newMob) { queue.handleReplacedMob(oldMob, newMob); }
    public void handleTypeManagerChanged() { queue.handleTypeManagerChanged(); }
    
    public AgentTransport getUnderlyingTransport() { return at; }
}
