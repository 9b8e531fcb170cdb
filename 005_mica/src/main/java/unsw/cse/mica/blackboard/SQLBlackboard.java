package unsw.cse.mica.blackboard;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unsw.cse.mica.InitException;
import unsw.cse.mica.MicaException;
import unsw.cse.mica.agent.Message;
import unsw.cse.mica.data.LocalTypeManager;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.MobXMLHandler;
import unsw.cse.mica.data.TypeException;
import unsw.cse.mica.data.TypeManager;
import unsw.cse.mica.util.BlockingQueue;
import unsw.cse.mica.util.Debug;
import unsw.cse.mica.util.MicaConstants;
import unsw.cse.mica.util.MicaProperties;

/**
 * A blackboard that keeps its mobs in an embedded H2 database, one file at micaHome/dbPath.
 * Transient mobs are only broadcast, connected mobs are deleted when their creator disconnects,
 * permanent mobs stay; the database is emptied at init unless the blackboard is persistent.
 * Notifications are queued and sent from a dispatcher thread, outside the blackboard's lock and
 * outside the lock of the protocol that made the request.
 */
public class SQLBlackboard implements Blackboard, MicaConstants, Runnable {

	/** A search is a select over the mobs table where typeOf(mob,'T') matches T and its descendants. */
	private static final Pattern TYPEOF = Pattern.compile("(?i)typeof\\s*\\(\\s*mob\\s*,\\s*'([^']*)'\\s*\\)");

	private LocalTypeManager types;
	private BlackboardTransport transport;
	private Connection db;

	/** Connected agent name to the Set of types it registered for. */
	private Map agents = new LinkedHashMap();

	/**
	 * Filled under the blackboard lock by notifyRegistered and sendTypeManagerChanged, and drained
	 * by the dispatcher thread, so no transport call is made while the lock is held.
	 */
	private BlockingQueue messages = new BlockingQueue();
	private Thread dispatcher;
	/**
	 * Set by terminate without the lock and read by the dispatcher, so it must be volatile for the
	 * dispatcher to see the change.
	 */
	private volatile boolean stopFlag;

	public SQLBlackboard() {
	}

	public synchronized void init(MicaProperties props) throws MicaException {
		types = new LocalTypeManager();
		// Types are loaded before the database is opened, because a persistent restore calls
		// addType for every type it finds in the table.
		types.loadTypesDirectory(props);

		String micaHome = props.getValue(PARAM_MICA_HOME, DEFAULT_MICA_HOME);
		File dbFile = new File(props.getValue(PARAM_DB_PATH, DEFAULT_DB_PATH));
		// A relative dbPath is taken under micaHome, e.g. "db/mica" with home "/opt/mica" gives
		// "/opt/mica/db/mica".
		if (!dbFile.isAbsolute()) {
			dbFile = new File(micaHome, dbFile.getPath());
		}
		boolean persistent = props.getBooleanValue(PARAM_PERSISTENT, DEFAULT_PERSISTENT);
		try {
			// H2 needs an absolute path.
			db = DriverManager.getConnection("jdbc:h2:" + dbFile.getAbsolutePath());
			Statement st = db.createStatement();
			st.execute("CREATE TABLE IF NOT EXISTS mobs (mob VARCHAR(255) PRIMARY KEY, type VARCHAR(255) NOT NULL, "
				+ "persistence VARCHAR(16), creator VARCHAR(255), creationTime BIGINT, xml CLOB NOT NULL)");
			// The counters table is never emptied here, so generated mob numbers carry on from the
			// last session even when the mobs are deleted.
			st.execute("CREATE TABLE IF NOT EXISTS counters (name VARCHAR(64) PRIMARY KEY, val BIGINT)");
			st.close();
			if (persistent) {
				// The creators of connected mobs left with the last session.
				update("DELETE FROM mobs WHERE persistence = ?", new Object[] {PERSISTENCE_CONNECTED});
				// Types added at run time come back with the mobs kept from the last session.
				Statement found = db.createStatement();
				try {
					ResultSet rs = found.executeQuery("SELECT DISTINCT type FROM mobs");
					while (rs.next()) {
						addType(rs.getString(1));
					}
				} finally {
					found.close();
				}
			} else {
				update("DELETE FROM mobs", new Object[0]);
			}
		} catch (SQLException e) {
			throw new InitException("Error opening database " + dbFile, e);
		}
		Debug.dp(Debug.INFORMATION, "SQLBlackboard: database " + dbFile.getAbsolutePath() + (persistent ? " (persistent)" : " (emptied)"));

		stopFlag = false;
		dispatcher = new Thread(this, "SQLBlackboard-dispatcher");
		dispatcher.setDaemon(true);
		dispatcher.start();
	}

	/**
	 * The flag is set before the interrupt, so the dispatcher's continue after
	 * InterruptedException leaves the loop. Messages still queued are not sent.
	 */
	public void terminate() throws MicaException {
		stopFlag = true;
		if (dispatcher != null) {
			dispatcher.interrupt();
			dispatcher = null;
		}
		// Only closing the database takes the lock, so terminate does not wait on the dispatcher.
		synchronized (this) {
			try {
				if (db != null) {
					db.close();
					db = null;
				}
			} catch (SQLException e) {
				throw new InitException("Error closing database", e);
			}
		}
	}

	public BlackboardTransport getTransport() {
		return transport;
	}

	public void setTransport(BlackboardTransport transport) {
		this.transport = transport;
	}

	public TypeManager getTypeManager() {
		return types;
	}

	/*-----------------------------------------------------------*/
	// Agents and registrations.

	/**
	 * Returns the agent's unique name: the requested one, or with a number added if it is taken.
	 */
	public synchronized String connect(String agentName) {
		String name = agentName;
		// "tutor" taken gives "tutor1", then "tutor2"; each candidate is checked again, since an
		// agent may already have asked for "tutor1".
		for (int i = 1; agents.containsKey(name); i++) {
			name = agentName + i;
		}
		agents.put(name, new HashSet());
		Debug.dp(Debug.PROGRESS, "SQLBlackboard: agent " + name + " connected");
		return name;
	}

	/**
	 * Drops the agent's registrations and deletes the connected mobs it created.
	 */
	public synchronized String disconnect(String agentName) {
		if (agentName == null || agents.remove(agentName) == null) {
			return RESULT_NOSUCHAGENT;
		}
		Debug.dp(Debug.PROGRESS, "SQLBlackboard: agent " + agentName + " disconnected");
		// The agent is already out of agents, so it gets no notice of its own mobs being deleted.
		try {
			// All rows are read first and then deleted one at a time, each with its own
			// deleted-mob notice. An error is only logged, and the disconnect still succeeds.
			List gone = query("SELECT xml FROM mobs WHERE persistence = ? AND creator = ?",
				new Object[] {PERSISTENCE_CONNECTED, agentName});
			for (int i = 0; i < gone.size(); i++) {
				Mob mob = (Mob)gone.get(i);
				update("DELETE FROM mobs WHERE mob = ?", new Object[] {mob.getName()});
				sendDeleted(agentName, mob);
			}
		} catch (Exception e) {
			Debug.dp(Debug.IMPORTANT, "SQLBlackboard: error deleting the connected mobs of " + agentName + ": " + e);
		}
		return null;
	}

	public synchronized String register(String agentName, String mobType) {
		Set registered = (Set)agents.get(agentName);
		if (registered == null) {
			return RESULT_NOSUCHAGENT;
		}
		// Registering twice for a type changes nothing, since registrations are a Set.
		registered.add(mobType);
		return null;
	}

	/**
	 * A null type unregisters the agent from all types.
	 */
	public synchronized String unregister(String agentName, String mobType) {
		Set registered = (Set)agents.get(agentName);
		if (registered == null) {
			return RESULT_NOSUCHAGENT;
		}
		if (mobType == null) {
			registered.clear();
		} else {
			registered.remove(mobType);
		}
		return null;
	}

	/*-----------------------------------------------------------*/
	// Mobs.

	public synchronized Mob readMob(String agentName, String mobName) {
		try {
			return getMob(mobName);
		} catch (Exception e) {
			Debug.dp(Debug.IMPORTANT, "SQLBlackboard: error reading mob " + mobName + ": " + e);
			return null;
		}
	}

	/**
	 * Stores a copy of the mob under a unique name, with its creator and creation time, and tells
	 * the registered agents. Returns the name, or "error".
	 */
	public synchronized String writeMob(String agentName, Mob mob) {
		try {
			// Work on a copy, so the caller's mob is never renamed or stamped, and its later edits
			// do not reach the stored or queued mob.
			Mob copy = new Mob(mob);
			if (copy.getType() == null) {
				return RESULT_ERROR;
			}
			String name = copy.getName();
			// A missing, empty or taken name becomes the type plus the counter, e.g. type
			// "utterance" and counter 7 give "utterance7". The loop repeats because a stored mob
			// may already hold that name.
			if (name == null || name.length() == 0 || getMob(name) != null) {
				do {
					name = copy.getType() + nextNumber();
				} while (getMob(name) != null);
			}
			copy.setName(name);
			// Stamped before store, which takes the creator and creationTime columns from these
			// slots.
			stamp(copy, SLOT_CREATOR, SLOT_CREATIONTIME, agentName);

			boolean newType = addType(copy.getType());
			copy.setPersistence(persistenceOf(copy));
			// Transient mobs are never stored: registered agents get the new-mob notice, but
			// readMob and mobSearch will not find them.
			if (!PERSISTENCE_TRANSIENT.equals(copy.getPersistence())) {
				store(copy);
			}
			// Queued ahead of the new-mob notice for the same write.
			if (newType) {
				sendTypeManagerChanged();
			}
			notifyRegistered(Message.TYPE_NEWMOB, copy, null);
			return name;
		} catch (Exception e) {
			Debug.dp(Debug.IMPORTANT, "SQLBlackboard: error writing mob: " + e);
			return RESULT_ERROR;
		}
	}

	/**
	 * Returns "" or "nosuchmob".
	 */
	public synchronized String deleteMob(String agentName, String mobName) {
		try {
			Mob mob = getMob(mobName);
			if (mob == null) {
				return RESULT_NOSUCHMOB;
			}
			update("DELETE FROM mobs WHERE mob = ?", new Object[] {mobName});
			sendDeleted(agentName, mob);
			// Success is "" here and in replaceMob, but null in disconnect, register and
			// unregister.
			return "";
		} catch (Exception e) {
			Debug.dp(Debug.IMPORTANT, "SQLBlackboard: error deleting mob " + mobName + ": " + e);
			return RESULT_ERROR;
		}
	}

	/**
	 * Replaces the stored mob of the same name, keeping its creator and creation time. Returns ""
	 * or "nosuchmob".
	 */
	public synchronized String replaceMob(String agentName, Mob mob) {
		try {
			// A mob with no name is reported as nosuchmob without a query.
			Mob old = mob.getName() == null ? null : getMob(mob.getName());
			if (old == null) {
				return RESULT_NOSUCHMOB;
			}
			Mob copy = new Mob(mob);
			// Creator and creation time come from the stored mob, so a replacement cannot change
			// them.
			copy.setSlot(SLOT_CREATOR, old.getSlot(SLOT_CREATOR));
			copy.setSlot(SLOT_CREATIONTIME, old.getSlot(SLOT_CREATIONTIME));
			stamp(copy, SLOT_MODIFIER, SLOT_MODIFICATIONTIME, agentName);
			boolean newType = addType(copy.getType());
			if (copy.getPersistence() == null) {
				copy.setPersistence(old.getPersistence());
			}
			// Replacing with a transient mob removes the stored row, yet agents still get the
			// replaced-mob notice.
			if (PERSISTENCE_TRANSIENT.equals(copy.getPersistence())) {
				update("DELETE FROM mobs WHERE mob = ?", new Object[] {copy.getName()});
			} else {
				store(copy);
			}
			if (newType) {
				sendTypeManagerChanged();
			}
			// Agents registered for the old type or the new type get the notice, once each.
			notifyRegistered(Message.TYPE_REPLACEDMOB, old, copy);
			return "";
		} catch (Exception e) {
			Debug.dp(Debug.IMPORTANT, "SQLBlackboard: error replacing mob " + mob.getName() + ": " + e);
			return RESULT_ERROR;
		}
	}

	/**
	 * Runs a select over the table mobs and returns a new List of the Mobs found. Each
	 * typeOf(mob,'T'), in any case, matches the mobs of type T and of its descendants. Any other
	 * statement, or one that fails, finds nothing.
	 */
	public synchronized List mobSearch(String agentName, String query) {
		// Example: "SELECT xml FROM mobs WHERE typeOf(mob,'utterance')" becomes "... WHERE type IN
		// (?, ?)" with the parameters utterance and its one descendant. The statement must select
		// the column xml, since query reads every row from it.
		List mobs = new ArrayList();
		List params = new ArrayList();
		StringBuffer sql = new StringBuffer();
		Matcher m = TYPEOF.matcher(query);
		while (m.find()) {
			String type = m.group(1);
			List names = new ArrayList();
			names.add(type);
			Set descendants = types.getDescendants(type);
			// For an unknown type only its own name is matched.
			if (descendants != null) {
				names.addAll(descendants);
			}
			StringBuffer in = new StringBuffer("type IN (");
			for (int i = 0; i < names.size(); i++) {
				in.append(i == 0 ? "?" : ", ?");
			}
			in.append(")");
			m.appendReplacement(sql, in.toString());
			params.addAll(names);
		}
		m.appendTail(sql);
		try {
			mobs.addAll(query(sql.toString(), params.toArray()));
		} catch (Exception e) {
			Debug.dp(Debug.IMPORTANT, "SQLBlackboard: error in search " + query + ": " + e);
		}
		return mobs;
	}

	/*-----------------------------------------------------------*/
	// Dispatching notifications.

	public void run() {
		while (!stopFlag) {
			BlackboardMessage message;
			try {
				message = (BlackboardMessage)messages.take();
			} catch (InterruptedException e) {
				// An interrupt comes from terminate; the loop then checks stopFlag again.
				continue;
			}
			String agent = message.getAgentName();
			// Read once, so a setTransport during the send cannot switch transports partway
			// through one message.
			BlackboardTransport t = transport;
			synchronized (this) {
				// Only agents still connected can be reached.
				if (t == null || !agents.containsKey(agent)) {
					continue;
				}
			}
			try {
				if (message.isNewMob()) {
					t.sendNewMob(agent, message.getMob1());
				} else if (message.isDeletedMob()) {
					t.sendDeletedMob(agent, message.getMob1());
				} else if (message.isReplacedMob()) {
					t.sendReplacedMob(agent, message.getMob1(), message.getMob2());
				} else if (message.isTypeManagerChanged()) {
					t.sendTypeManagerChanged(agent);
				}
			} catch (Exception e) {
				Debug.dp(Debug.IMPORTANT, "SQLBlackboard: error sending " + message + ": " + e);
			}
		}
	}

	private void sendDeleted(String agentName, Mob mob) {
		Mob copy = new Mob(mob);
		// Stamped on a copy, so the deleter slots never reach the mob passed in.
		stamp(copy, SLOT_DELETER, SLOT_DELETIONTIME, agentName);
		notifyRegistered(Message.TYPE_DELETEDMOB, copy, null);
	}

	/** Names the agent (or the unknown agent) and the time now in the two slots. */
	private static void stamp(Mob mob, String agentSlot, String timeSlot, String agentName) {
		// A null agent name is written as UNKNOWN_AGENT.
		mob.setSlot(agentSlot, single(agentName == null ? UNKNOWN_AGENT : agentName));
		// Written as decimal milliseconds, which getCreationTime parses directly.
		mob.setSlot(timeSlot, single("" + System.currentTimeMillis()));
	}

	/** Queues the message for each agent registered for the type of either mob. */
	private void notifyRegistered(String messageType, Mob mob1, Mob mob2) {
		// Every caller holds the blackboard lock, which guards agents while it is iterated here.
		Iterator i = agents.keySet().iterator();
		while (i.hasNext()) {
			String agent = (String)i.next();
			if (isRegistered(agent, mob1.getType()) || (mob2 != null && isRegistered(agent, mob2.getType()))) {
				messages.put(new BlackboardMessage(agent, messageType, mob1, mob2));
			}
		}
	}

	private void sendTypeManagerChanged() {
		Iterator i = agents.keySet().iterator();
		while (i.hasNext()) {
			messages.put(new BlackboardMessage((String)i.next(), Message.TYPE_TYPEMANAGERCHANGED));
		}
	}

	private boolean isRegistered(String agent, String type) {
		Iterator i = ((Set)agents.get(agent)).iterator();
		while (i.hasNext()) {
			String registered = (String)i.next();
			// A registration for a type also covers all its subtypes. Null entries are skipped.
			if (registered != null && types.isATypeOf(type, registered)) {
				return true;
			}
		}
		return false;
	}

	/*-----------------------------------------------------------*/
	// Types and storage.

	/**
	 * Adds an unknown type under "mob"; returns true if it was unknown.
	 */
	private boolean addType(String type) throws TypeException {
		// Locked on types as well as the blackboard, since getTypeManager hands the same object
		// out.
		synchronized (types) {
			return types.addType(type, null, null);
		}
	}

	/**
	 * The mob's own persistence, else that of its type or nearest ancestor declaring one, else
	 * permanent.
	 */
	private String persistenceOf(Mob mob) {
		if (mob.getPersistence() != null) {
			return mob.getPersistence();
		}
		// Searched level by level, so the nearest declaring ancestor wins. Example: no persistence
		// on the type, a parent declaring connected, gives connected. Between parents on one level
		// the first in Set order wins.
		List level = new ArrayList();
		level.add(mob.getType());
		while (level.size() > 0) {
			List next = new ArrayList();
			for (int i = 0; i < level.size(); i++) {
				String type = (String)level.get(i);
				String p = types.getPersistence(type);
				if (p != null) {
					return p;
				}
				Set parents = types.getParents(type);
				if (parents != null) {
					next.addAll(parents);
				}
			}
			level = next;
		}
		return DEFAULT_PERSISTENCE;
	}

	private long nextNumber() throws SQLException {
		// Adds 1 to the row "mob", creating it with the value 1 when it is absent; the value is
		// then read back.
		update("MERGE INTO counters (name, val) KEY(name) VALUES (?, COALESCE((SELECT val FROM counters WHERE name = ?), 0) + 1)",
			new Object[] {"mob", "mob"});
		PreparedStatement ps = db.prepareStatement("SELECT val FROM counters WHERE name = ?");
		try {
			ps.setString(1, "mob");
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getLong(1);
		} finally {
			ps.close();
		}
	}

	private Mob getMob(String name) throws SQLException, TypeException {
		List found = query("SELECT xml FROM mobs WHERE mob = ?", new Object[] {name});
		return found.size() > 0 ? (Mob)found.get(0) : null;
	}

	private void store(Mob mob) throws SQLException {
		// MERGE on key mob inserts a new row or overwrites the row of the same name. creationTime
		// is taken from the slot that stamp wrote.
		update("MERGE INTO mobs (mob, type, persistence, creator, creationTime, xml) KEY(mob) VALUES (?, ?, ?, ?, ?, ?)",
			new Object[] {mob.getName(), mob.getType(), mob.getPersistence(), mob.getSlot1(SLOT_CREATOR),
				Long.valueOf(mob.getCreationTime()), mob.toXML()});
	}

	private void update(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = db.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Runs a query and rebuilds a Mob from the column xml of each row.
	 */
	private List query(String sql, Object[] params) throws SQLException, TypeException {
		List mobs = new ArrayList();
		PreparedStatement ps = db.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// Mobs are rebuilt from the xml column only; the other columns exist for
				// filtering.
				mobs.add(MobXMLHandler.fromXML(rs.getString("xml")));
			}
		} finally {
			ps.close();
		}
		return mobs;
	}

	private static List single(String value) {
		List list = new ArrayList();
		list.add(value);
		return list;
	}
}
