package unsw.cse.mica.blackboard.transport.secure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unsw.cse.mica.blackboard.secure.AgentClassificationException;
import unsw.cse.mica.blackboard.secure.BlackboardSecurityManager;
import unsw.cse.mica.blackboard.transport.XMLBlackboardProtocol;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.Debug;
import unsw.cse.mica.util.XMLProtocolUtils;

/**
 * Filters every mob exchange through the security manager, using the classification obtained at
 * connect time. The action passed to isAuthorised is ACTION_READMOB for mobs sent to the agent and
 * ACTION_WRITEMOB for changes requested by it.
 */
public class SecureXMLBlackboardProtocol extends XMLBlackboardProtocol {

	BlackboardSecurityManager securityManager;

	String agentClassification;
	
	public SecureXMLBlackboardProtocol(
			BlackboardSecurityManager securityManager) {
		this.securityManager = securityManager;
		// Replaces the base handler so that "connect" elements are routed to connect(String,
		// String).
		xmlHandler = new BlackboardSecureXMLHandler(this);
	}
	
	public synchronized void connect(String agentName, String password) {
		try {
			// If classification throws, nothing is assigned and super.connect is never reached.
			// The classification keeps its previous value, which is null on a first attempt.
			agentClassification = securityManager.classifyAgent(agentName, password);
			Debug.dp(Debug.INFORMATION, "SecureXMLBlackboardProtocol: Authentication succeeded for agent \"" + agentName + "\"");
			super.connect(agentName);
		} catch(AgentClassificationException e) {
			Debug.dp(Debug.INFORMATION, "SecureXMLBlackboardProtocol: Authentication failed for agent \"" + agentName + "\"");
			// reply with a failed status, then close the blackboard connection
			sendMessage(XMLProtocolUtils.statusReplyMsg("failed"));
			sendMessage(XMLProtocolUtils.closeBBXML());
		}
	}
	
	public synchronized void sendNewMob(Mob mob) {
		if (securityManager.isAuthorised(agentClassification, BlackboardSecurityManager.ACTION_READMOB, mob)) {
			super.sendNewMob(mob);
		}
	}
	
	public synchronized void sendDeletedMob(Mob mob) {
		if (securityManager.isAuthorised(agentClassification, BlackboardSecurityManager.ACTION_READMOB, mob)) {
			super.sendDeletedMob(mob);
		}
	}
	
	/**
	 * Each agent sees a replace only in the form its rights allow: replace, new, delete, or
	 * nothing when it may see neither mob.
	 */
	public synchronized void sendReplacedMob(Mob oldMob, Mob newMob) {
		if (securityManager.isAuthorised(agentClassification, BlackboardSecurityManager.ACTION_READMOB, newMob)) {
			if (securityManager.isAuthorised(agentClassification, BlackboardSecurityManager.ACTION_READMOB, oldMob)) {
				// agent can read both old and new mobs
				super.sendReplacedMob(oldMob, newMob);
			} else {
				// agent can read new mob, but not old mob, so treat this as a 'new mob' case
				super.sendNewMob(newMob);
			}
		} else {
			if (securityManager.isAuthorised(agentClassification, BlackboardSecurityManager.ACTION_READMOB, oldMob)) {
				// agent can read old mob, but not new mob, so treat this as a 'deleted mob' case
				super.sendDeletedMob(oldMob);
			}
		}
	}

	public synchronized void readMob(java.lang.String mobName) {
		Mob mob = actions.readMob(agentName, mobName);
		// An unauthorised read gets the same reply as a missing mob.
		if (securityManager.isAuthorised(agentClassification, BlackboardSecurityManager.ACTION_READMOB, mob)) {
			sendMessage(XMLProtocolUtils.readMobReplyMsg(mob));
		} else {
			sendMessage(XMLProtocolUtils.readMobReplyMsg(null));
		}
	}

	public synchronized void mobSearch(java.lang.String search) {
		List mobList = actions.mobSearch(agentName, search);
		List filteredList;
		// A null search result is passed through unfiltered as null.
		if (mobList != null) {
			filteredList = new ArrayList();
			Iterator i = mobList.iterator();
			while (i.hasNext()) {
				Mob mob = (Mob)i.next();
				if (securityManager.isAuthorised(agentClassification, BlackboardSecurityManager.ACTION_READMOB, mob)) {
					filteredList.add(mob);
				}
			}
			// discard old list
			mobList.clear(); 
		} else {
			filteredList = mobList;
		}		
		sendMessage(XMLProtocolUtils.mobSearchReplyMsg(filteredList));
	}

	public synchronized void deleteMob(java.lang.String mobName) {
		// A mob the agent may not delete is reported as "nosuchmob", the same as one that does not
		// exist.
		String result = "nosuchmob";
		Mob mob = actions.readMob(agentName, mobName);
		if (mob != null) {
			if (securityManager.isAuthorised(agentClassification, BlackboardSecurityManager.ACTION_WRITEMOB, mob)) {
				result = actions.deleteMob(agentName, mobName);
			}
		}
		sendMessage(XMLProtocolUtils.deleteMobReplyMsg(result));
	}
	
	public synchronized void replaceMob(Mob mob) {
		// Both the new mob and the one it replaces must pass ACTION_WRITEMOB. A failed check on the new
		// mob gives "error", and a failed or missing old mob gives "nosuchmob".
		String result = "error";
		if (securityManager.isAuthorised(agentClassification, BlackboardSecurityManager.ACTION_WRITEMOB, mob)) {
			Mob oldMob = actions.readMob(agentName, mob.getName());
			if (oldMob != null) {
				if (securityManager.isAuthorised(agentClassification, BlackboardSecurityManager.ACTION_WRITEMOB, oldMob)) {
					result = actions.replaceMob(agentName, mob);
				} else {
					result = "nosuchmob";
				}
			} else {
				result = "nosuchmob";
			}
		}
		sendMessage(XMLProtocolUtils.replaceMobReplyMsg(result));
	}
	
	public synchronized void writeMob(Mob mob) {
		if (securityManager.isAuthorised(agentClassification, BlackboardSecurityManager.ACTION_WRITEMOB, mob)) {
			sendMessage(XMLProtocolUtils.writeMobReplyMsg(actions.writeMob(agentName, mob)));
		} else {
			sendMessage(XMLProtocolUtils.writeMobReplyMsg("error"));
		}
	}
}
