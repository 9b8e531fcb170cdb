package unsw.cse.framescript;

/**
*   domain holds the entire state of the running domain. A domain is what has
*   been loaded into the Frame-Script interpreter. The current context is held
*   by this object.
*/
public class Domain extends Term { // a running domain
    Atom name;
    Script currentContext = null;
    Script currentTopic = null;
    Script failsafe = null;
    TopicList topics = null;
    TopicList history = null;
    Term rval = null;
    FSList inputs = FSList.nil;
    Conversation conversation;

    Domain(Atom name) {
        this.name = name; 
        // Binds the name atom to this domain. toString shows the name only while that binding
        // still points here.
        if (name != null) name.value = this;
    }

    /** Evaluate a domain. A domain evaluates to itself. */
    public Term eval(Instance inst, StackFrame stack) throws FSException {
        return this;
    }

    /**
    *   To determine if two domains are equal.
    *   A domain equals itself or any atom bound to it.
    */
    public boolean equals(Term t) {
        return this == t || t instanceof Atom && ((Atom)t).value == this;
    }

    public String toString() {
        return "<Domain " + ((name != null) && (name.value == this) ? name.name : "") + ">";
    }

    private Pattern respond(Term t) {
        if (t == null) 
            return null;
        if (t instanceof Pattern) 
            return (Pattern)t;
        return new Pattern(t);
    }

    // get a response for an input pattern, call any triggered topics
    /**
    *   evaluate the input.
    */
    public Pattern getResponse(Pattern input) throws FSException {
        InputPattern inputPattern = new InputPattern(input, this);
        // first check topic triggers
        for (TopicList topics = this.topics; topics != null; topics = topics.next) {
            // topics is in reverse registration order because registerTopic prepends. The most
            // recently registered topic that triggers, and that is not already current, wins. The
            // old topic, if any, is pushed onto history.
            if (topics.topic != currentTopic && topics.topic.triggersOn(inputPattern)) {
                if (currentTopic != null)
                    history = new TopicList(currentTopic, history);
                gotoTopic(topics.topic);
                break;
            }
        }

        // now get response
        Pattern p = getResponseTo(input);
        // An empty pattern replaces null so that responses to queued inputs can be appended to it.
        if (p == null) 
            p = new Pattern();
        // Drains the queued inputs, and the queue ends up as nil. Queued inputs go straight to
        // getResponseTo, so they never fire topic triggers.
        while (inputs != FSList.nil) {
            Pattern p1;
            if (inputs.first instanceof Pattern) 
                p1 = getResponseTo((Pattern)inputs.first);
            else
                p1 = getResponseTo(new Pattern(inputs.first));
            if (p1 != null) 
                p = p.append(p1);
            inputs = inputs.next;
        }

        return p;
    }


    /**
    *      find a response to an input pattern
    */
    Pattern getResponseTo(Pattern input) throws FSException {
        // Search order is the context, its failsafe chain, the topic, its failsafe chain, and then
        // the domain failsafe chain. failSafesTried is shared across all three, so no failsafe
        // runs twice and a cycle of failsafes ends.
        InputPattern inputPattern = new InputPattern(input, this);
        Term response = null;
        // List of failsafes that were tried, so none is run more than once
        FSList failSafesTried = FSList.nil;
        if (currentContext != null) {
            response = currentContext.getResponse(inputPattern);
            if (response != null)
                return respond(response);

            Script failsafe = currentContext.getFailsafe();
            while (failsafe != null && response == null) {
                if (failSafesTried.member(failsafe))
                    break;
                response = failsafe.getResponse(inputPattern);
                failSafesTried = new FSList(failsafe, failSafesTried);
                failsafe = failsafe.getFailsafe();
            }
            if (response != null)
                return respond(response);
        }
        if (currentTopic != null) {
            response = currentTopic.getResponse(inputPattern);
            if (response != null)
                return respond(response);

            Script failsafe = currentTopic.getFailsafe();
            while (failsafe != null&&response == null) {
                if (failSafesTried.member(failsafe))
                    break;
                response = failsafe.getResponse(inputPattern);
                failSafesTried = new FSList(failsafe, failSafesTried);
                failsafe = failsafe.getFailsafe();
            }
            if (response != null)
                return respond(response);
        }
        // This tests the failsafe field. The local declared inside the block shadows it.
        if (failsafe != null) {
            // fall back to the domain failsafe
            
            Script failsafe = this.failsafe;
            while (failsafe != null && response == null) {
                if (failSafesTried.member(failsafe))
                    break;
                response = failsafe.getResponse(inputPattern);
                failSafesTried = new FSList(failsafe, failSafesTried);
                failsafe = failsafe.getFailsafe();
            }
        }
        return respond(response);
    }

    public void registerTopic(Script t) {
        topics = new TopicList(t, topics);
    }

    /**
     * Re-entering the current script does nothing. If the exit hook throws, the context still
     * switches but the entry hook is not run. The entry hook receives the previous context.
     */
    public void gotoScript(Script s) throws FSException {
        if (currentContext == s)
            return;
        if (currentContext != null) {
            try {
                currentContext.runOnExit(s);
            } catch (FSException e) {
                currentContext = s; // goto the script even on error
                throw e;
            }
        }
        Script oldContext = currentContext;
        currentContext = s;
        currentContext.runOnEntry(oldContext);
    }

    public void gotoTopic(Script s) throws FSException {
        // gotoScript() modifies currentContext, not the topic
        currentTopic = s;
        gotoScript(s);
    }

    public Conversation getActiveConversation() {
        return conversation;
    }

    public void setActiveConversation(Conversation c) {
        conversation = c;
    }

    static class TopicList {
        Script topic;
        TopicList next;

        TopicList(Script topic, TopicList next) {
            this.topic = topic;
            this.next = next;
        }
    }
}
