package unsw.cse.mica.sync;

import unsw.cse.mica.TransportException;
import unsw.cse.mica.agent.AgentActions;
import unsw.cse.mica.data.Mob;

/**
 * Extended agent actions where writeMob() can be executed synchronously.
 */
public interface SynchronizedAgentActions extends AgentActions
{
    /**
     * getName is the name the written mob was given. getReply is the answering mob, or null if
     * none arrived in time.
     */
    public interface WriteReply
    {
        public String getName();
        public Mob getReply();
    }
    
    /**
     * Write a mob and wait for a reply.
     * @param mob the mob to write
     * @param timeout the time to wait for a reply, 0 means forever
     * @return the name and reply
     */
    public WriteReply synchronizedWriteMob(Mob mob, long timeout) throws TransportException;
}
