package unsw.cse.framescript;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.TransportException;
import unsw.cse.mica.agent.AgentTransport;
import unsw.cse.mica.agent.AgentTransportUtils;
import unsw.cse.mica.agent.DefaultAgent;
import unsw.cse.mica.agent.XMLOverTCPAgentTransport;
import unsw.cse.mica.data.LocalTypeManager;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;
import unsw.cse.mica.sync.SynchronizedAgentActions;
import unsw.cse.mica.sync.SynchronizedTransport;
import unsw.cse.mica.util.Debug;
import unsw.cse.mica.util.ListProperties;
import unsw.cse.mica.util.MicaProperties;

/**
 * This class provides the MicaBot and information that is
 * common to all MicaBots.  A MicaBot is a Mica agent that passes
 * incoming mobs to its FrameScript domain and writes the domain's
 * responses back to the Mica server.
 *
 * It also defines the FrameScript subroutines <code>micabot</code>,
 * <code>mica_connect</code>, <code>mica_register</code>,
 * <code>mica_unregister</code>, <code>mica_read_mob</code>,
 * <code>mica_write_mob</code>, <code>mica_replace_mob</code>,
 * <code>mica_delete_mob</code>, <code>mica_query</code>,
 * <code>mica_write_wait_for_reply</code>, <code>get_mob_name</code>
 * and <code>current_micabot</code>.
 */
public class MicaBot extends DefaultAgent implements Conversation {

    public static final String DefaultServer = "localhost";
  
    public static final int DefaultPort = 8500;
  
    public static final String mobPrefix = "mob$"; // prepended to the name of MobGeneric Terms.
  
    // special mob paramaters
    public static String InputTextMob = "textFromUser";
  
    public static String OutputTextMob = "textForUser";
  
    public static String UtteranceSlot = "utterance";
  
    public static String AlternativeUtterancesSlot = "alternatives";
  
    public static String ParamInit = "init";

    public static String ParamFile = "file";
  
    public static String ParamDomain = "domain";
  
    public static String ParamTopic = "topic";
  
    public static boolean TransientOutputs = true;
  
    Atom agentName; // mica_name on the mica server.
  
    MicaBotWrapper wrapper; // the frame script like interface to this Object.
  
    Domain domain; // the domain we're communicating with.
  
    static MicaBot currentMB = null; /* This is valid if there is a MicaBot
                                      currently waiting for a response from
                                      its domain.  It is the one that get 
                                      referred to in a call to current_micabot
                                      with no parameters. */

    static MobGeneric mobFrame; // mob
    static FSList bots; // all the available MicaBots.

    /*
     * Appended to the NOMOREALTS pattern when neither the utterance
     * nor any of its alternatives was recognised.
     */
    Term suffix = null;
  
    // frame item stuff
    static Hashtable TypeGenerics; // table of mob types.
  
    static boolean initialised = false;
  
    public MicaBot () {
        this.wrapper = new MicaBotWrapper (this);
    }

    /**
     * Adds another MicaBot to the global list.
     *
     * @param bot the MicaBot to add.
     */
    static synchronized void addBot (MicaBot bot) {
        // New bots are prepended, so the list runs newest first.
        bots = new FSList(bot.wrapper, bots);
    }

    /**
     * Disconnects all registered micaBots
     * from the micaServer. 
     */
    static synchronized void disconnectBots () {
        FSList fsl = bots;
        // A failed disconnect is ignored so the remaining bots are still disconnected.
        while (fsl != FSList.nil) {
            try {
                ((MicaBotWrapper) fsl.first).bot.at.disconnect();
            } catch (MicaException se) {
                ;
            }
            fsl = fsl.next;
        }
    }
    public void setTransport (AgentTransport at) {
        this.at = at;
        if (at instanceof SynchronizedAgentActions) {
            Debug.dp(Debug.TRACE, "DefaultAgent2: transport is of class " + at.getClass().getName() + 
                     " which is already synchronized");
        } else {
            Debug.dp(Debug.TRACE, "DefaultAgent2: transport is of class " + at.getClass().getName() + 
                     " and needs to wrapped in a SynchronizedTransport");
            new SynchronizedTransport(this, at);
        }
    }

    public void init (MicaProperties props) throws MicaException {
        try {
            // Static setup runs only on the first call. A FrameScript error is rethrown as a Mica
            // init error.
            init(this);
        } catch (FSException e) {
            throw new MicaBotInitException(e);
        }
        // Connect comes first because the type manager used next comes from the transport. The bot
        // is listed and registered for text input only after it has a name.
        agentName = Atom.intern(at.connect("MicaBot"));
        loadMobTypes(at.getTypeManager());
        addBot(this); // add it to the global list.
        at.register(InputTextMob);
    
        // need to process the properties for this.
        // the init param is handled as if a text mob with that
        // utterance had arrived, so the domain processes it.
        if (props != null) {
            // Parameters are handled in list order. An init parameter seen before domain or topic
            // reaches getResponse while domain is still null and yields "", so its text is dropped
            // without being sent.
            int i;
            for (i=0; i<props.getSize(); i++) {
                if (props.getParam(i).equals(ParamInit)) {
                    Mob mob = new Mob(InputTextMob);
                    mob.addSlot(UtteranceSlot, props.getValue(i));
                    mob.setPersistence("transient");
                    handleNewMob(mob);
                } else if (props.getParam(i).equals(ParamFile)) {
                    try {
                        Utils.loadFile(props.getValue(i));
                    } catch (FSException e) {
                        reportException(e, this);
                    }
                } else if (props.getParam(i).equals(ParamTopic) ||
                           props.getParam(i).equals(ParamDomain)) {
                    // this is used to set the current domain!
                    Atom domVal = Atom.intern(props.getValue(i));
                    // A domain atom with no value gets a new Domain. An atom holding some value
                    // that is not a Domain leaves domain unchanged.
                    if (domVal.value == null) {
                        domain = new Domain(domVal);
                    } else if (domVal.value instanceof Domain) {
                        domain = (Domain) domVal.value;
                    }
                } else if (props.getParam(i).equals("transient"))
                  TransientOutputs =
                      ! (props.getValue(i).equals("false"));
            }
        }
    }

    void loadMobTypes(TypeManager typeman) {
      Set typeNames;
      // With no type manager, types are read from a local one.
      if (typeman == null) typeman = new LocalTypeManager();
      typeNames = typeman.getAllTypeNames();
      Iterator itr = typeNames.iterator();
      while (itr.hasNext()) {
	getMobType((String) itr.next(), null,typeman);
      }
    }
  public synchronized void handleNewMob(Mob mob) {
        handleNewMob(mob, this);
    }
  
  public synchronized void handleReplacedMob(Mob oldMob, Mob newMob) {
        handleReplacedMob(oldMob, newMob, this);
  }

    public synchronized void handleDeletedMob(Mob mob) {
        handleDeletedMob(mob, this);
    }

    /**
     * Already cached types are returned as they are, so only new type names produce generics. A
     * transport error leaves the types unchanged.
     */
    public void handleTypeManagerChanged() {
      try {
	TypeManager typ = at.getTypeManager();
	Set typeNames = typ.getAllTypeNames();
	Iterator itr = typeNames.iterator();
	while (itr.hasNext()) {
	  getMobType((String) itr.next(), this, typ);
	}
      } catch (MicaException ex) { ; }
    }
  
    /**
     * Terminating one bot disconnects every registered bot.
     */
    public void terminate() {
	disconnectBots();
    }

    
    // Conversation methods!
    public void processInput (String utt) throws FSException {
        handleNewInput (utt, this, null);
    }
    public void processInput(String utt, String[] alts) throws FSException {
        handleNewInput(utt, this, alts);
    }

    public void processInput(Pattern patt) throws FSException {
        handleNewInput(patt, this);
    }
    
    public void setNoMoreAltsSuffix (Term suf) {
        suffix = suf;
    }

    
    static synchronized void handleNewMob(Mob mob, MicaBot amb) {
        // currentMB names the bot whose domain is running, so current_micabot with no argument
        // refers to it. The previous value is put back afterwards so that handling nested inside
        // another bot's turn returns to that bot.
        MicaBot tmpBot = currentMB;
        currentMB = amb;
        String response = amb.getResponse(mob);
        // An empty or whitespace-only response is not written, so a domain can stay silent by
        // answering nothing.
        if (response != null && ! response.trim().equals(""))
          try { amb.sendResponse(response); }
          catch (MicaException ex) { reportException(ex, amb); }
        currentMB = tmpBot;
    }
    static synchronized void handleReplacedMob(Mob oldMob, 
					       Mob newMob, 
					       MicaBot amb) {
        MicaBot tmpBot = currentMB;
        currentMB = amb;
        String response = amb.getResponse(oldMob, newMob);
        if (response != null && ! response.trim().equals(""))
          try { amb.sendResponse(response); }
          catch (MicaException ex) { reportException(ex, amb); }
        currentMB = tmpBot;
    } 

    static synchronized void handleNewInput (Pattern inPatt, MicaBot amb) {
        MicaBot tmpBot = currentMB;
        currentMB = amb;
        
        try {
            Pattern result = 
                amb.getResponse(inPatt);
            String response = 
                Utils.getMessage(result);
            if (response != null && ! response.trim().equals(""))
                amb.sendResponse(response);
        } catch (FSException ex) {
            reportException(ex, amb);
        } catch (MicaException ex) {
            reportException(ex, amb);
        }
        currentMB = tmpBot;
    } 
    static synchronized void handleNewInput (String inputUtt, 
                                             MicaBot amb, String[] alts) {
        MicaBot tmpBot = currentMB;
        currentMB = amb;
        
        
        try {
            String response = amb.getResponse(inputUtt, alts);
            if (response != null && ! response.trim().equals(""))
                amb.sendResponse(response);
        } catch (FSException ex) {
            reportException(ex, amb);
        } catch (MicaException ex) {
            reportException(ex, amb);
        }
        currentMB = tmpBot;
    } 
  
    /**
     * Deleted mobs get no response.
     */
    static synchronized void handleDeletedMob(Mob mob, MicaBot amb) {
        ;
    }
    
    public void sendResponse (String utt) throws MicaException {
        Mob response = new Mob(OutputTextMob);
        response.addSlot(UtteranceSlot, utt);
        if (TransientOutputs)
            response.setPersistence("transient");
        at.writeMob(response);
    }
  
    public String getResponse(String utt) throws FSException {
        return getResponse(utt, null);
    }
    public String getResponse(String utt, String[] alternatives) 
        throws FSException {
        String response = null;
        // Cleared before each utterance so a suffix set while handling an earlier one does not
        // reach this NOMOREALTS pattern.
        suffix = null;
        try {
            domain.setActiveConversation(this);
	    Term resp = domain.getResponse(Utils.getPattern(utt)).deref();
	    response = Utils.getMessage(resp);
	    int i = 0;
	    // try the alternatives while the domain asks for another recognition
	    if (alternatives != null) {
                // Each reply ending in RECOGALT makes the domain try the next alternative. With
                // two alternatives the domain is asked at most three times, then NOMOREALTS
                // follows if the last reply still ends in RECOGALT.
                while (response.endsWith("RECOGALT") && 
		       i < alternatives.length) {
		    resp = domain.getResponse(Utils.getPattern(alternatives[i])).deref();
		    response = Utils.getMessage(resp);
		    i++;
		}
	    }
	    if (response.endsWith("RECOGALT")) {
                Pattern pat = Utils.getPattern("NOMOREALTS");
                if (suffix != null) pat = pat.append(new Pattern(suffix));
                resp = domain.getResponse(pat);
                response = Utils.getMessage(resp);
            }
          return response;
        } catch (IOException ex) {
            throw new FSException(ex);
        } 
    }
  
    /**
     * There are no alternatives here, so a RECOGALT reply goes straight to NOMOREALTS. suffix is
     * not cleared here, so the value left from the last call is used.
     */
    public Pattern getResponse(Pattern pat) throws FSException {
    domain.setActiveConversation(this);
    Pattern ret = domain.getResponse(pat);
    try {
        String respStr = Utils.getMessage(ret.deref());
        if (respStr.endsWith("RECOGALT")) {
            Pattern pat2 = Utils.getPattern("NOMOREALTS");
            if (suffix != null) pat2 = pat2.append(new Pattern(suffix));
            ret = domain.getResponse(pat2);
        }
      return ret;      
      
    } catch (IOException ex) {
        throw new FSException(ex);
    }
  }
  
    // some external processing from MicaServer -> MicaBots->Domain => Response to Micaserver
    String getResponse(Mob mob) {
        String resp = null;
        // With no domain the response is "", which handleNewMob does not send.
        if (domain == null) return "";
        String title = null;
    
        try {
            // Text mobs go through the utterance path with their alternatives. Any other mob is
            // turned into a MobInstance and passed to the domain as a pattern.
            if (mob.getType().equals(InputTextMob)) {
                String text = mob.getSlot1(UtteranceSlot);
                List tmpAlternatives = mob.getSlot(AlternativeUtterancesSlot);
                String[] alternatives = null;
                if (tmpAlternatives != null) {
                    alternatives = 
                        new String[tmpAlternatives.size()];
                    for (int j=0; j<alternatives.length; j++)
                        alternatives[j] = 
                            (String) tmpAlternatives.get(j);
                }
                return getResponse(text, alternatives);
            } else {
      
                MobInstance mobTerm = MicaBot.getMobInstance (mob, this);
	      
                return Utils.getMessage(getResponse(new Pattern(mobTerm)).deref());
            }
        } catch (FSException e) {
            // The error text becomes the response, so the caller writes it out as a textForUser
            // mob.
            reportException(e, this);
            if (title == null)
                resp = "FSException: " + e.getMessage();
            else
                resp = title + " FSException: " + e.getMessage();
        }
        return resp;
    }
    String getResponse(Mob oldMob, Mob newMob) {
        String resp = null;
        if (domain == null) return "";
        String title = null;
    
            try {
      MobInstance oldTerm = MicaBot.getMobInstance (oldMob, this);
      MobInstance newTerm = MicaBot.getMobInstance (newMob, this);
      Pattern newPat = new Pattern(newTerm);
      // A replaced mob reaches the domain as a pattern of the old term followed by the new one.
      Pattern ret = new Pattern(oldTerm, newPat);
      return Utils.getMessage(getResponse(ret).deref());
    } catch (FSException e) {
        reportException(e, this);
        if (title == null)
            resp = "FSException: " + e.getMessage();
        else
            resp = title + " FSException: " + e.getMessage();
    }
    return resp;
    }
    
    public static synchronized MobInstance getMobInstance(Mob mob, MicaBot amb) {
        return new MobInstance(mob, amb);
    }
  
    /**
     * Converts a type name into a MobGeneric.  Generics already made are
     * cached by type name.  If the type name is the name of the object frame
     * or already has a value as an atom, the generic is named with the
     * <code>mob$</code> prefix instead.  The parents of the new generic are
     * taken from the type manager; types without other parents inherit
     * from the <code>mob</code> frame.
     *
     * @param typeName The name of the mobtype.
     * @param amb The MicaBot used to report errors and to find a type manager.
     * @param typeman The type manager, or null to use the MicaBot's.
     *
     * @return The FrameScript Term corresponding to the typename.
     */
  public static synchronized MobGeneric getMobType(String typeName, 
						   MicaBot amb,
						   TypeManager typeman) {
        MobGeneric mobTerm = (MobGeneric) TypeGenerics.get(typeName);
        if (mobTerm != null) {
          return mobTerm;
	}
        String realMobName = typeName;
        Atom atom = Atom.intern(typeName);
        // A type name that matches the object frame, or whose atom already has a value, is renamed
        // with mobPrefix. For example a type "foo" whose atom holds a value becomes the generic
        // "mob$foo".
        if (typeName.equals(Atom.object.name) || 
            atom.value != null) {
            realMobName = mobPrefix + typeName;
            atom = Atom.intern(realMobName);
            mobTerm =  (MobGeneric) TypeGenerics.get(realMobName);
            if (mobTerm != null) return mobTerm;
            // When the prefixed atom has a value as well, the error is reported and the general
            // mob generic stands in for the type.
            if (atom.value != null) {
                FSException fse = new FSException("err: "+typeName+" has a "+
                                                  "value and so can't"+
                                                  " become a mob type.");
                reportException(fse, amb);
                return mobFrame;
            }
        }
        mobTerm = new MobGeneric(atom, amb);
        try {
            mobTerm.initFrame();
        } catch (FSException e) {
            reportException(e, amb);
        }
        // The generic is cached before its parents are resolved, so a type reached again through
        // its own parents gets this generic back instead of recursing without end.
        TypeGenerics.put(typeName, mobTerm);
        // "mob" is the root type and takes no parents. While init builds it, mobFrame is still
        // null, so returning here keeps addParent(mobFrame) from being reached.
        if (typeName.equals("mob")) return mobTerm;
	Set parents = null;
	// With no type manager given, the bot's transport supplies one, and a local one is used when
	// that fails or there is no bot.
	if (typeman == null) {
	  if (amb != null) try {
	    typeman = amb.at.getTypeManager();
	  } catch (MicaException me) {
	    typeman = new LocalTypeManager();
	  }
	  else
	    typeman = new LocalTypeManager();
	}
	parents = typeman == null ? null : typeman.getParents(typeName);
        // "mob" is dropped from the parents. It is added only when no other parent remains, and
        // the other parents lead back to it themselves.
        if (parents != null) parents.remove("mob"); // taken care of later.
        if (parents != null && parents.size() != 0) {
            Iterator itr = parents.iterator();
            MobGeneric parMob;
            while (itr.hasNext()) {
                parMob = getMobType((String) itr.next(), amb, typeman);
                // A parent already present is not added a second time.
                if (! mobTerm.parents.member(parMob)) try {
                    mobTerm.addParent(parMob);
                } catch (FSException e) {
                  reportException(e, amb);
                }
            }
        } else {
      try {
        mobTerm.addParent(mobFrame);
      } catch (FSException e) {
	reportException(e, amb);
      }
        }
        return mobTerm;
    }
  
    /**
     * All exception caught in the Mica package get 
     * passed through to here.
     */
  
    public static void reportException(Exception e, MicaBot amb) {
        // Mica exceptions and FS exceptions go here
        e.printStackTrace();
    }
  
    // creates a MicaBot for the micabot FrameScript subroutines.
    static MicaBot newMicaBot(Atom name, Domain dom, Term startup,
			      String server, int port) 
      throws FSException {
      MicaBot result = new MicaBot();

      // now we need to parallel connect to the
      // current Micabots agent.
      try {
	if (server == null) {
	  // Without a server, the new bot shares a parallel connection with the current bot's
	  // transport, so a current MicaBot must exist or an FSException is raised.
	  AgentTransportUtils.createParallelConnection(getCurrentMicaBot(name).at, result);
	} else {
	  try {
              AgentTransportUtils.createParallelConnection(getCurrentMicaBot(name).at, result, server, port);
          } catch (FSException ex) {
              new XMLOverTCPAgentTransport (result, server, port);
          }
	}
      } catch (MicaException se) {
	throw new FSMicaException(se);
      }
      ListProperties props = new ListProperties();
      // domain is added before init so the startup text is processed with the domain already set.
      props.add("domain", Utils.getName(dom).toString());
      if (startup != null) props.add("init", Utils.getMessage(startup));
      try {
          result.init(props);
      } catch (MicaException ex) {
          throw new FSMicaException(ex);
      }
      return result;
    }


  /**
   * Gets the mob type name that corresponds to this term.
   * If this term is a <code>MobGeneric</code> then I return its
   * mob name, if this term is a <code>Generic</code> then 
   * I return its name, otherwise I return the string given by
   * <code>Utils.getMessage(term)</code>.
   */
  public static String getMobType(Term term) {
    if (term instanceof MobGeneric) {
      return ((MobGeneric) term).getMobName();
    } else if (term instanceof Generic) {
      return ((Generic) term).name.toString();
    }  else return Utils.getMessage(term);
  }

  // A parent given as an atom stands for its frame, so a mob type's name loses its prefix.
  static Term parentFrame(Term parent) {
    return parent instanceof Atom ? Utils.getValue((Atom) parent) : parent;
  }

  
  /**
   * Supports the mica_connect FrameScript Term.
   */
    public synchronized Atom connect(String name) throws FSMicaException {
	try {
      // The old Mica name is dropped before connecting under the new one. textFromUser is
      // registered again afterwards, as init does after its first connect.
      at.disconnect(); // disconnect from the old mica_name...
      agentName = Atom.intern(at.connect(name));
      at.register(InputTextMob);
      return agentName;
	} catch (MicaException se) {
	    throw new FSMicaException(se);
	}
    }

  /**
   * Supports the mica_register FrameScript Term.
   */
    public synchronized void register(String name) throws FSMicaException {
	try {
	    at.register(name);
	} catch (MicaException se) {
	    throw new FSMicaException(se);
	}
    }

  /**
   * Supports the mica_unregister FrameScript Term.
   */  
    public synchronized void unregister(String name) throws FSMicaException {
	try {
	    at.unregister(name);
	} catch (MicaException se) {
	    throw new FSMicaException(se);
	}
    }

  /**
   * Supports the mica_write_mob FrameScript Term.
   */
    public synchronized Atom writeMob(Instance item) throws FSMicaException {
      // The mob type is the name of the first parent, or "mob" for an instance without parents. A
      // list slot gives one value per element and an empty list gives an empty slot. For example a
      // slot holding the list (red blue) gets the two values red and blue.
      String type = "mob";
      if (item.parents != FSList.nil)
        type = getMobType(parentFrame(item.parents.first));
    Mob mob = new Mob(type);
    Enumeration keys = item.slots.keys();
    while (keys.hasMoreElements()) {
      Slot slot = (Slot) item.slots.get(keys.nextElement());
      if (slot.value instanceof FSList) {
        if (slot.value == FSList.nil) {
          mob.addEmptySlot(slot.name.name);
        } else {
	  FSList alts = (FSList) slot.value;
          while (alts != FSList.nil) {
        mob.addSlot(slot.name.name, Utils.getMessage(alts.first));
        alts = alts.next;
          }
        }
          } else 
          mob.addSlot(slot.name.name, Utils.getMessage(slot.value));
    }
	try {
      // The name the server gives the written mob is returned as an atom.
      return Atom.intern(at.writeMob(mob));
	} catch (MicaException se) {
	    throw new FSMicaException(se);
	}
    }
  
    public synchronized void replaceMob(Instance item) throws FSMicaException {
	String type = "mob";
	if (item.parents != FSList.nil)
	    type = getMobType(parentFrame(item.parents.first));
	Mob mob = new Mob(type);
	String mobName = null;
	// A MobInstance keeps its Mica name. Another frame uses its own name, and with neither the mob
	// is sent unnamed.
	if (item instanceof MobInstance) {
	    mobName = ((MobInstance) item).mobName;
	} else if (item.name != null) {
	    mobName = item.name.toString();
	}
	if (mobName != null)
	    mob.setName(mobName);
	Enumeration keys = item.slots.keys();
	while (keys.hasMoreElements()) {
	    Slot slot = (Slot) item.slots.get(keys.nextElement());
	    if (slot.value instanceof FSList) {
		if (slot.value == FSList.nil) {
		    mob.addEmptySlot(slot.name.name);
		} else {
		    FSList alts = (FSList) slot.value;
		    while (alts != FSList.nil) {
            mob.addSlot(slot.name.name, Utils.getMessage(alts.first));
            alts = alts.next;
		    }
		}
	    } else 
		mob.addSlot(slot.name.name, Utils.getMessage(slot.value));
	}
	try {
	    at.replaceMob(mob);
	} catch (MicaException se) {
	    throw new FSMicaException(se);
	}
    }
  /**
   * Supports the mica_read_mob FrameScript Term.
   */
    public synchronized Instance readMob(String objectName) throws FSMicaException {
	Mob mob;
	try {
	    mob = at.readMob(objectName);
	} catch (MicaException e) {
		throw new FSMicaException(e);
	}
	// A missing mob gives null rather than an instance; the subroutines turn it into Atom._null.
	if (mob == null) return null;
	return getMobInstance(mob, this);
    }

  /**
   * Supports the mica_delete_mob FrameScript Term.
   */
    public synchronized void deleteMob(String objectName) throws FSMicaException {
	try {
	    at.deleteMob(objectName);
	} catch (MicaException e) {
	    throw new FSMicaException(e);
	}
    }
  
    /**
     * Supports the mica_query FrameScript Term.
     */
    public synchronized FSList queryMica(String query) throws FSMicaException {
    List mobs;
    try {
        mobs = at.mobSearch(query);
    } catch (MicaException e) {
        throw new FSMicaException(e);
    }
    // An empty result gives FSList.nil. Otherwise the list is built by appending at the tail, so
    // it keeps the order the server returned.
    if (mobs.size() == 0) return FSList.nil;
    Iterator itr = mobs.iterator();
    FSList ret = new FSList(getMobInstance((Mob) itr.next(), this));
    FSList tmp = ret;
    while (itr.hasNext()) {
        tmp.next = new FSList(getMobInstance((Mob) itr.next(), this));
        tmp = tmp.next;
    }
    return ret;
  }

    /**
     * Supports the mica_write_wait_for_reply Term.
     */
    public synchronized Instance writeAndWaitForReply(Instance item, long timeout) 
	throws FSMicaException {
	String type = "mob";
	if (item.parents != FSList.nil)
	    type = getMobType(parentFrame(item.parents.first));
	Mob mob = new Mob(type);
	Enumeration keys = item.slots.keys();
	while (keys.hasMoreElements()) {
	    Slot slot = (Slot) item.slots.get(keys.nextElement());
	    if (slot.value instanceof FSList) {
		if (slot.value == FSList.nil) {
		    mob.addEmptySlot(slot.name.name);
		} else {
		    FSList alts = (FSList) slot.value;
		    while (alts != FSList.nil) {
			mob.addSlot(slot.name.name, Utils.getMessage(alts.first));
            alts = alts.next;
		    }
		}
	    } else 
		mob.addSlot(slot.name.name, Utils.getMessage(slot.value));
	}
	try {
	    SynchronizedAgentActions.WriteReply reply = ((SynchronizedAgentActions)at).synchronizedWriteMob(mob, timeout);
	    // A null reply, such as after a timeout, gives null, which the subroutines turn into
	    // Atom._null.
	    if (reply.getReply() == null) return null;
	    else return getMobInstance(reply.getReply(), this);
	} catch (TransportException se) {
	    throw new FSMicaException(se);
	}
    }

    public static void main(String[] args) throws FSException {
      // With no agent, the root mob type is built from a local type manager.
      MicaBot.init((MicaBot) null);
      FrameScript.main(args);
    }
  
    public static MicaBot check_micabot(Atom atom, Instance sf, Term[] args, 
					int i,
					StackFrame sp) throws FSException {
        // Argument i is evaluated and must give a MicaBot wrapper. The error message shows both
        // the argument and its value.
        Term ret = args[i].eval(sf, sp);
        if (ret instanceof MicaBotWrapper) {
            return ((MicaBotWrapper) ret).bot;
        }
        String s = atom.name + " - argument "+i+
	  " must be a micabot.\n";
        s += "(" + args[i] + " == " + ret + ")";  
        throw new FSException(s, sp);
    }
    
    public static Instance check_mob(Atom atom, Instance sf, Term[] args, 
				     int i,
				     StackFrame sp) throws  FSException {
        Term ret = args[i].eval(sf, sp);
        // Only instances that inherit from the mob frame count as mobs.
        if (ret instanceof Instance && 
	    ((Instance) ret).inHerits(mobFrame)) {
            return (Instance) ret;
        }
        String s = atom.name + 
	  " - argument "+i+
	  " must be a mob.\n";
        s += "(" + args[i] + " == " + ret + ")";  
        throw new FSException(s, sp);
    }

    /*
     * Used for mica_* Terms which just use the current MicaBot.
     */
    public static MicaBot getCurrentMicaBot (Atom name) throws FSException {
      if (currentMB != null) return currentMB;
      else throw new FSException(name.name + 
				 " - There is no current MicaBot.");
    }


    public static synchronized void init(MicaBot agent) throws FSException {
        // Only the first call takes effect. initialised is set at the very end, so a call that
        // fails part way runs again in full next time.
        if (initialised) return;
        FrameScript.init();
	// The bot list and type cache must exist before getMobType("mob") runs, since getMobType reads
	// and fills the cache.
	bots = FSList.nil;
	TypeGenerics = new Hashtable();
	FrameScript.serialiser = new MicaBotSerialiser();
        mobFrame = getMobType("mob", agent, null);

	// above is static initialisation of non-terms
	// following are the sub rules

	new Subr("micabot",1) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		Domain dom = check_domain(sf, args, 1, sp);
		// Subroutine arguments are numbered from 1. With no server the port is not used, so -1 is
		// passed.
		return MicaBot.newMicaBot(functor, dom, null, null, -1).wrapper;
	    }
	};

	new Subr("micabot",2) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		Domain dom = check_domain(sf, args, 1, sp);
		Term startup = args[2].eval(sf, sp);
            return MicaBot.newMicaBot(functor, dom, startup, null, -1).wrapper;
	    }
	};

	new Subr("micabot",3) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		Domain dom = check_domain(sf, args, 1, sp);
		Term server = args[2].eval(sf, sp);
            FSInteger port = check_integer(sf, args, 3, sp);
		return MicaBot.newMicaBot(functor, dom, null, Utils.getMessage(server), 
                                          (int) port.getInteger()).wrapper;
	    }
	};

	new Subr("micabot",4) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
        Domain dom = check_domain(sf, args, 1, sp);
		Term startup = args[2].eval(sf, sp);
            Term server = args[3].eval(sf, sp);
            FSInteger port = check_integer(sf, args, 4, sp);
            return MicaBot.newMicaBot(functor, dom, startup,
                                      Utils.getMessage(server), (int) port.getInteger()).wrapper;
	    }
	};

	// In each pair of subroutines, the shorter form acts on the current MicaBot and the longer one
	// takes a micabot as argument 1.
	new Subr("mica_connect", 1) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		Term name = args[1].eval(sf, sp);
		return getCurrentMicaBot(functor).connect(Utils.getMessage(name));
	    }
	};
	new Subr("mica_connect", 2) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		MicaBot ab = check_micabot(functor, sf, args, 1, sp);
		Term name = args[2].eval(sf, sp);
		return ab.connect(Utils.getMessage(name));
	    }
	};

	new Subr("mica_register", 1) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		Term type = args[1].eval(sf, sp);
               // The argument is mapped to its mob type name before registering.
               getCurrentMicaBot(functor).register(getMobType(type));
		return Atom._null;
	    }
	};
	new Subr("mica_register", 2) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		MicaBot ab = check_micabot(functor, sf, args, 1, sp);
		Term type = args[2].eval(sf, sp);
               ab.register(getMobType(type));
		return Atom._null;
	    }
	};

	new Subr("mica_unregister", 1) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		Term type = args[1].eval(sf, sp);
               getCurrentMicaBot(functor).unregister(getMobType(type));
		return Atom._null;
	    }
	};

	new Subr("mica_unregister", 2) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		MicaBot ab = check_micabot(functor, sf, args, 1, sp);
		Term type = args[2].eval(sf, sp);
               ab.unregister(getMobType(type));
		return Atom._null;
	    }
	};
	new Subr("mica_read_mob", 1) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		Term name = args[1].eval(sf, sp);
               Instance mob = getCurrentMicaBot(functor).readMob(Utils.getMessage(name));
               return mob != null ? mob : Atom._null;
	    }
	};
	new Subr("mica_read_mob", 2) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		MicaBot ab = check_micabot(functor, sf, args, 1, sp);
		Term name = args[2].eval(sf, sp);
		Instance mob = ab.readMob(Utils.getMessage(name));
		return mob != null ? mob : Atom._null;
	    }
	};
	new Subr("mica_write_mob", 1) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		Instance obj = check_mob(functor, sf, args, 1, sp); 
               return getCurrentMicaBot(functor).writeMob(obj);
	    }
	};
	new Subr("mica_write_mob", 2) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		MicaBot ab = check_micabot(functor, sf, args, 1, sp); 
		Instance obj = check_mob(functor, sf, args, 2, sp); 
		return ab.writeMob(obj);
	    }
	};
	new Subr("mica_replace_mob", 1) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		Instance obj = check_mob(functor, sf, args, 1, sp); 
               getCurrentMicaBot(functor).replaceMob(obj);
		return Atom._null;
	    }
	};
	new Subr("mica_replace_mob", 2) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		MicaBot ab = check_micabot(functor, sf, args, 1, sp); 
		Instance obj = check_mob(functor, sf, args, 2, sp); 
		ab.replaceMob(obj);
		return Atom._null;
	    }
	};
	new Subr("mica_delete_mob", 1) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		Term objName = args[1].eval(sf, sp); 
               getCurrentMicaBot(functor).deleteMob(Utils.getMessage(objName));
		return Atom._null;
	    }
	};
	new Subr("mica_delete_mob", 2) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		MicaBot ab = check_micabot(functor, sf, args, 1, sp); 
		Term objName = args[2].eval(sf, sp); 
		ab.deleteMob(Utils.getMessage(objName));
		return Atom._null;
	    }
	};

    // note, a query just returns a list of matching mobs.
	new Subr("mica_query", 1) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		Term query = args[1].eval(sf, sp);
               MicaBot ab = getCurrentMicaBot(functor);
		return ab.queryMica(Utils.getMessage(query));
	    }
	};

	new Subr("mica_query", 2) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		MicaBot ab = check_micabot(functor, sf, args, 1, sp); 
		Term query = args[2].eval(sf, sp);
		return ab.queryMica(Utils.getMessage(query));
	    }
	};



	// write a mob and wait for a reply to it (or null on timeout).

	new Subr("mica_write_wait_for_reply", 2) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
               MicaBot ab = getCurrentMicaBot(functor);
	       Instance obj = check_mob(functor, sf, args, 1, sp); 
	       FSInteger timeout = check_integer(sf, args, 2, sp);
	       Instance reply = ab.writeAndWaitForReply(obj, timeout.iVal);
	       if (reply != null) return reply;
	       else return Atom._null;
	    }
	};
	new Subr("mica_write_wait_for_reply", 3) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		MicaBot ab = check_micabot(functor, sf, args, 1, sp); 
		Instance obj = check_mob(functor, sf, args, 2, sp); 
		FSInteger timeout = check_integer(sf, args, 3, sp);
		Instance reply = ab.writeAndWaitForReply(obj, timeout.iVal);
		if (reply != null) return reply;
		else return Atom._null;
	    }
	};
	
    // so this just gets the name of some object on the mobside!
	new Subr("get_mob_name", 1) {
        public Term apply(Instance sf, Term[] args, 
                          StackFrame sp) throws FSException {
		Instance mob = check_mob(functor, sf, args, 1, sp);
		if (mob instanceof MobInstance) {
            // A MobInstance yields its Mica name as a string, another frame its own name, and a
            // frame with no name yields Atom._null.
            return new FSString(((MobInstance) mob).mobName);
		} else if (mob.name != null) 
		    return mob.name;
		else return Atom._null;
	    }
	};

        new Subr("current_micabot",0) {
        public Term apply(Instance sf, Term[] args, 
              StackFrame sp) throws FSException {
                  return getCurrentMicaBot(functor).wrapper;
              }
    };

	initialised = true;
    }

    /**
     * As an inner class the wrapper reads the enclosing bot's agentName when printed. It evaluates
     * to itself and is equal only to itself.
     */
    class MicaBotWrapper extends Term {
        MicaBot bot;
        MicaBotWrapper (MicaBot mb) {
            bot = mb;
        }
        public Term eval(Instance sf, StackFrame sp) throws FSException {
            return this;
        }
        public boolean equals(Term t) {
	    return t == this;
        }
        public String toString() {
            return "<MicaBot "+ agentName + ">";
        }
    }
}
