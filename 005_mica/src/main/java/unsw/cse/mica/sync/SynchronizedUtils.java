package unsw.cse.mica.sync;

import unsw.cse.mica.data.Mob;

/**
 * Util method(s) for synchronized mobs.
 */
public class SynchronizedUtils implements SynchronizedConstants
{
    /**
     * Create a reply object for this request mob.
     * @param request the mob to create a reply for
     * @param name the name of the resulting mob
     * @return a new replyTo mob
     */
    public static Mob createReply(Mob request, String name)
    {
        Mob reply = new Mob(name);
        makeReply(reply, request);
        return reply;
    }
    
    /**
     * Make a mob a reply object for this request mob.
     * If the request already has a replyTo slot (e.g. chained requests) then
     * those replyTo values are copied to the reply too.
     * @param reply the reply mob
     * @param request the request mob
     */
    public static void makeReply(Mob reply, Mob request)
    {
        // Copying the request's own replyTo values lets a reply to a chained request also match
        // writers waiting on the earlier requests.
        if(request.hasSlot(SynchronizedConstants.SLOT_REPLYTO))
            reply.addSlot(SynchronizedConstants.SLOT_REPLYTO, request.getSlot(SynchronizedConstants.SLOT_REPLYTO));
        // The request's name is added last; a SynchronizedTransport waiting on that request
        // matches on this value.
        reply.addSlot(SLOT_REPLYTO, request.getName());
    }
}
