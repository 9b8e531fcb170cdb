package unsw.cse.mica.blackboard.secure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;
import unsw.cse.mica.util.Debug;

/**
 * <code>SimpleBlackboardSecurityManager</code> provides a filter rule based 
 * security system for blackboard agents.
 */
public class SimpleBlackboardSecurityManager implements BlackboardSecurityManager, 
			SimpleBlackboardSecurityConstants {

	/** Maps agent names to <code>AgentDetails</code> detailing the agent. */
	HashMap agents;
	/**
	 * Maps group names to the list of groups these groups belong to.
	 */
	HashMap groups;
	
	/**
	 * Top-level rules in document order. This stays null if the rules file fails to parse or has
	 * no rules root, and isAuthorised then falls back to acceptByDefault.
	 */
	AuthorisationRule[] rules;
	/** A flag detailing the default authorisation behaviour. */
	boolean acceptByDefault = true;
	
	/**
	 * Read by TypeCondition at evaluation time.
	 */
	TypeManager typeManager;
	
	/**
	 * Constructs a <code>SimpleBlackboardSecurityManager</code> based on the
	 * named files.
	 * 
	 * @param agentsFile location of an xml file describing the known agents.
	 * @param rulesFile location of an xml file describing the visibility rules applied
	 * 	to agent blackboard actions.
	 * @param typeManager the type manager used to test mob types.
	 */
	public SimpleBlackboardSecurityManager(String agentsFile, String rulesFile, TypeManager typeManager) {
		// A file that fails to load leaves its part empty. With no agents, every classification
		// fails; with no rules, every action gets the default, which is accept.
		this.typeManager = typeManager;
		loadAgents(agentsFile);
		loadRules(rulesFile);
	}

	/**
	 * Both maps are replaced first, so a parse failure or a missing agents root leaves them empty
	 * rather than null. A later entry with the same name replaces an earlier one.
	 */
	void loadAgents(String file) {
		Debug.dp(Debug.INFORMATION, "SimpleBlackboardAgentSecurityManager: Loading agent groups from file '" + file + "'");
		
		agents = new HashMap();
		groups = new HashMap();
		Element root = null;
		Document agentsDoc = null;
		
		try {
			// If the parser does not support one of these features, setFeature throws, the catch
			// returns, and no agents are loaded.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			agentsDoc = builder.parse(file);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} 
		
		// Skips non-element document children such as comments; a root element not named agents
		// loads nothing.
		NodeList nl = agentsDoc.getChildNodes();
		for(int i = 0; i < nl.getLength(); ++i) {
			if(nl.item(i) instanceof Element) {
				root = (Element) nl.item(i);
				if(!root.getNodeName().equals(ELEMENT_AGENTS))
					root = null;
				else break;
			}
		}
		if(root == null)
			// Invalid doc type - agents file didnt include agents element!
			return;
		nl = root.getChildNodes();
		
		for(int i = 0; i < nl.getLength(); ++i) {
			if(nl.item(i) instanceof Element) {
				Element e = (Element) nl.item(i);
				if (e.getNodeName().equals(ELEMENT_GROUP)) {
					// Process group
					String name = e.getAttribute(ATTRIBUTE_NAME);
					List groupList = getAttList(e.getAttribute(ATTRIBUTE_GROUPS));
					groups.put(name, groupList);
					
				} else if (e.getNodeName().equals(ELEMENT_AGENT)) {
					// Process agent
					String name = e.getAttribute(ATTRIBUTE_NAME);
					// A missing password attribute is stored as null.
					String pass = null;
					if(e.hasAttribute(ATTRIBUTE_PASSWORD))
						pass = e.getAttribute(ATTRIBUTE_PASSWORD);
					List groupList = getAttList(e.getAttribute(ATTRIBUTE_GROUPS));
					agents.put(name, new AgentDetails(name, pass, groupList));
					
				} else {
					// Unknown element type
					System.err.println("Unknown element type \"" + e.getNodeName() + "\".");
				}
			}
		}
		
		printAgents();
		
	} /* End of loadAgents() */
	
	/**
	 * Joins names with ", ", then strips the leading separator; with no agents the list is empty.
	 */
	void printAgents() {
		String listNames = "";
		Set keys = agents.keySet();
		if(keys.size() > 0) {
			Iterator i = keys.iterator();
			while(i.hasNext()) listNames += ", " + i.next();
			listNames = listNames.substring(2);
		}
		Debug.dp(Debug.PROGRESS, "SimpleBlackboardAgentSecurityManager: Valid agents: " + listNames);
	}
	
	/**
	 * Returns a list of tokens parsed from a spaces delimited string.
	 * 
	 * @param s the string to parse.
	 * @return a list of tokens contained in the string.
	 */
	List getAttList(String s) {
		// Splits on spaces only; repeated spaces yield no empty tokens. For example "  a  b c "
		// gives [a, b, c], and null gives an empty list.
		List l = new ArrayList();
		if(s == null) return l;
		s = s.trim();
		
		int index;
		while(s.length() > 0 && (index = s.indexOf(' ')) != -1) {
			l.add(s.substring(0, index));
			s = s.substring(index).trim();
		}
		if(s.length() > 0) l.add(s);
		return l;
	}
	
	/**
	 * acceptByDefault is reset to true. A parse failure or a missing rules root returns early and
	 * leaves rules as it was.
	 */
	void loadRules(String file) {
		Debug.dp(Debug.INFORMATION, "SimpleBlackboardAgentSecurityManager: Loading visibility rules from file '" + file + "'");
		
		acceptByDefault = true;
		Element rulesElement = null;
		Document rulesDoc = null;
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			rulesDoc = builder.parse(file);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} 
		
		NodeList nl = rulesDoc.getChildNodes();
		for(int i = 0; i < nl.getLength(); ++i) {
			if(nl.item(i) instanceof Element) {
				rulesElement = (Element) nl.item(i);
				if(!rulesElement.getNodeName().equals(ELEMENT_RULES))
					rulesElement = null;
				else break;
			}
		}
		// Without a rules root the default stays accept. Below, any default value other than
		// "reject" (in any case) also keeps accept.
		if(rulesElement == null) {
			// No rules doc type labelled - Using defaults (accept)
			Debug.dp(Debug.IMPORTANT, "SimpleBlackboardAgentSecurityManager: No rules doc type found.");
			return;
		}
		
		// Get default rule
		if(rulesElement.hasAttribute(ATTRIBUTE_DEFAULT) &&
		   rulesElement.getAttribute(ATTRIBUTE_DEFAULT).toLowerCase().equals(VALUE_REJECT))
				acceptByDefault = false; 
		
		// Process rule subTrees
		nl = rulesElement.getChildNodes();
		// The default is read before the children are processed because processRule uses it to
		// fill in a missing then-branch. A later change to it does not alter rules already built.
		// Children that fail to parse are dropped, and order is kept because evaluation stops at
		// the first deciding rule.
		List ruleList = new ArrayList();
		AuthorisationRule rootRule = null;
		for(int i = 0; i < nl.getLength(); ++i) {
			if(nl.item(i) instanceof Element) {
				rootRule = processRule((Element) nl.item(i));
				if(rootRule != null) ruleList.add(rootRule);
			}
		}
		rules = new AuthorisationRule[ruleList.size()];
		for(int i = 0; i < rules.length; ++i) rules[i] = (AuthorisationRule) ruleList.get(i);
		
	}

	/**
	 * Interprets the given elements details as a <code>AuthorisationRule</code>.
	 * 
	 * @param node representing the root node as an authorisation rule.
	 * @return the authorisation rule represented by the element, or 
	 * 	<code>null</code> if the element cant be parsed (generally due to invalid 
	 * 	structure).
	 */
	AuthorisationRule processRule(Element node) {
		if(node.getNodeName().equals(ELEMENT_ACCEPT)) {
			return new AcceptRule();
			
		} else if(node.getNodeName().equals(ELEMENT_REJECT)) {
			return new RejectRule();
			
		} else if(node.getNodeName().equals(ELEMENT_IF)) {
			// Children of <if>, in order: a condition, a <then> marker followed
			// by the conclusion, and optionally an <else> marker followed by the
			// alternative.
			
			AuthorisationCondition condition = null;
			AuthorisationRule conclusion = null;
			AuthorisationRule alternative = null;
			NodeList nl = node.getChildNodes();
			int length = nl.getLength();
			int index = 0;
			// The condition is the first element child that parses as one. Children that don't
			// parse are reported and skipped.
			for(; index < length && condition == null; ++index) {
				Node n = nl.item(index);
				if (n instanceof Element)
					condition = processCondition((Element) n);
			}
			// Moves index to just past the first then marker; with no then marker, index reaches
			// the end and the conclusion stays null.
			while(index < length) {
				Node n = nl.item(index++);
				if(n instanceof Element && n.getNodeName().equals(ELEMENT_THEN))
					break;
			}
			for(; index < length && conclusion == null; ++index) {
				Node n = nl.item(index);
				if(n instanceof Element)
					conclusion = processRule((Element) n);
			}
			// The alternative is the first element after an else marker that parses as a rule.
			// Without else it stays null.
			while(index < length) {
				Node n = nl.item(index++);
				if(n instanceof Element && n.getNodeName().equals(ELEMENT_ELSE)) {
					for(; index < length && alternative == null; ++index) {
						Node m = nl.item(index);
						if(m instanceof Element)
							alternative = processRule((Element) m);
					}
					break;
				}
			}
			// A missing condition drops the whole if. A missing conclusion becomes accept or
			// reject according to acceptByDefault at load time.
			if(condition == null) {
				// No condition to test rule
				System.err.println("No valid condition for branch.");
				return null;
			} else if(conclusion == null) {
				// Define a default conclusion
				System.err.println("No valid conclusion for branch. Using default response.");
				if(acceptByDefault)
					conclusion = new AcceptRule();
				else
					conclusion = new RejectRule();
			}
			return new BranchingRule(condition, conclusion, alternative);
		}
		System.err.println("Unknown rule node \"" + node.getNodeName() + "\"");
		return null;
	}

	/**
	 * Returns a <code>AuthorisationCondition</code> representing the condition structure
	 * of the given node.
	 * 
	 * @param node an element descibing a condition structure needing to be interpreted.
	 * @return <code>AuthorisationCondition</code> detailing an abstracted form of the given
	 * 	node. It cant be parsed, <code>null</code> is returned, generally due to invalid
	 *  structure.
	 */
	AuthorisationCondition processCondition(Element node) {
		AuthorisationCondition condition = null;
		int index = 0;
		NodeList nl = node.getChildNodes();
		
		if(node.getNodeName().equals(ELEMENT_ACTION)) {
			String actionName = node.getAttribute(ATTRIBUTE_TYPE);
			// A missing or unrecognised type becomes a read action.
			return new ActionCondition(
				actionName.equals(VALUE_WRITE) ? BlackboardSecurityManager.ACTION_WRITEMOB : 
													   BlackboardSecurityManager.ACTION_READMOB);
		} else if(node.getNodeName().equals(ELEMENT_GROUP)) {
			String groupName = node.getAttribute(ATTRIBUTE_NAME);
			return new GroupCondition(groupName);
			
		} else if(node.getNodeName().equals(ELEMENT_TYPE)) {
			String typeName = node.getAttribute(ATTRIBUTE_NAME);
			return new TypeCondition(typeName);
		
		} else if(node.getNodeName().equals(ELEMENT_SLOT)) {
			String slot = node.getAttribute(ATTRIBUTE_NAME);
			String value = null;
			if(node.hasAttribute(ATTRIBUTE_VALUE))
				value = node.getAttribute(ATTRIBUTE_VALUE);
			return new SlotCondition(slot, value);
			
		} else if(node.getNodeName().equals(ELEMENT_AND)) {
			// Children that don't parse are dropped. An empty and always holds; an empty or never
			// holds.
			List conjuncts = new ArrayList();
			
			for(int i = 0; i < nl.getLength(); ++i) {
				if(nl.item(i) instanceof Element) {
					AuthorisationCondition c = processCondition((Element) nl.item(i));
					if(c != null)
						conjuncts.add(c);
				}
			}
			return new ConjunctionCondition(conjuncts);
		
		} else if(node.getNodeName().equals(ELEMENT_OR)) {
			List disjuncts = new ArrayList();
			
			for(int i = 0; i < nl.getLength(); ++i) {
				if(nl.item(i) instanceof Element) {
					AuthorisationCondition c = processCondition((Element) nl.item(i));
					if(c != null)
						disjuncts.add(c);
				}
			}
			return new DisjunctionCondition(disjuncts);
		
		} else if(node.getNodeName().equals(ELEMENT_NOT)) {
			// Only the first child that parses is negated, and any later children are ignored.
			// With no parseable child, null is returned and the enclosing rule drops it.
			for(; condition == null && index < nl.getLength(); ++index) {
				if(nl.item(index) instanceof Element)
					condition = processCondition((Element) nl.item(index));
			}
			if(condition == null) return null;
			return new NegationCondition(condition);
			
		} else {
			System.err.println("Unknown condition element \"" + node.getNodeName() + "\".");
			return null;
		}
	}
	
	
	/**
	 * The classification is the plain agent name. A null password matches only an agent without a
	 * password attribute; otherwise the strings must be equal. An unknown name or a mismatch
	 * throws.
	 */
	public String classifyAgent(String name, String password) throws AgentClassificationException {
		
		if(agents.containsKey(name)) {
			AgentDetails details = (AgentDetails) agents.get(name);
			if ((details.password == null && password == null) || 
				(details.password != null && password != null && details.password.equals(password)))
					return name;
		}
		
		// No agent details matched. Cant classify agent so throw exception.
		throw new AgentClassificationException(AgentClassificationException.CLASSIFICATIONFAILED);
	}
	
	public boolean isAuthorised(String agent, int action, Mob mob) {
		// Inference engine
		boolean result;
		// Rules are tried in order, and the first response other than DEFAULT_RESONSE wins. If
		// none decides, acceptByDefault is used.
		int response = AuthorisationRule.DEFAULT_RESONSE;
		for(int i = 0; response == AuthorisationRule.DEFAULT_RESONSE && rules != null && i < rules.length; ++i)
			response = rules[i].isAuthorised(agent, action, mob);
		
		if (response == AuthorisationRule.ACCEPT)
			result = true;
		else if (response == AuthorisationRule.REJECT)
			result = false;
		else // response == AuthorisationRule.DEFAULT_RESONSE
			result = acceptByDefault;
		
		return result;
	}

	/**
	 * Breadth-first search up the group hierarchy. checked serves as both queue and visited set,
	 * so cycles end. For example, with agent groups [a], a→[b] and b→[c], asking for c checks a,
	 * adds b, then finds c under b. An unknown agent belongs to no group.
	 */
	boolean agentInGroup(String agentName, String groupName) {
		AgentDetails agent = (AgentDetails) agents.get(agentName);
		List memberList;
		if(agent == null)
			memberList = new ArrayList();
		else
			memberList = agent.groups;
		
		// Check if already a member
		if(memberList.contains(groupName)) return true;
		
		// Check groupNames member groups
		List checked = new ArrayList();
		checked.addAll(memberList);
		for(int i = 0; i < checked.size(); ++i) {
			List subList = (List) groups.get(checked.get(i));
			if(subList == null) continue;
			if(subList.contains(groupName)) return true;
			Iterator j = subList.iterator();
			while(j.hasNext()) {
				Object o = j.next();
				if (!checked.contains(o))
					checked.add(o);
			}
		}
		return false;
	}
	
	interface AuthorisationRule {
		
		public static final int DEFAULT_RESONSE = 0;
		public static final int ACCEPT = 1;
		public static final int REJECT = 2;
		/**
		 * Returns this rules response to the specified blackboard agent action.
		 * 
		 * @param agent the agent taking the action.
		 * @param action the agent action taken.
		 * @param mob the mob the agent is performing the action on.
		 * @return {@link AuthorisationRule#DEFAULT_RESONSE} if this rule cant 
		 * 	classify the agent's action, {@link AuthorisationRule#REJECT} if
		 * 	this rule rejected the agent's action, or  {@link AuthorisationRule#ACCEPT} 
		 * 	if this rule accepted the agent's action.
		 */
		public int isAuthorised(String agent, int action, Mob mob);
	}
	
	interface AuthorisationCondition {
		public boolean holds(String agent, int action, Mob mob);
	}
	
	class BranchingRule implements AuthorisationRule {
		
		AuthorisationCondition condition;
		AuthorisationRule conclusion;
		AuthorisationRule alternative;
		
		public BranchingRule(AuthorisationCondition condition,
				AuthorisationRule conclusion, AuthorisationRule alternative) {
			super();
			this.condition = condition;
			this.conclusion = conclusion;
			this.alternative = alternative;
		}
		
		/**
		 * A true condition returns the conclusion's response as is. A false condition with no
		 * alternative yields DEFAULT_RESONSE, so the next top-level rule is tried.
		 */
		public int isAuthorised(String agent, int action, Mob mob) {
			if(condition.holds(agent, action, mob))
				return conclusion.isAuthorised(agent, action, mob);
			else if (alternative != null)
				return alternative.isAuthorised(agent, action, mob);
			
			return AuthorisationRule.DEFAULT_RESONSE;
		}
	}
	
	class DisjunctionCondition implements AuthorisationCondition {
		
		List conditions;
		public DisjunctionCondition(List conditions) {
			this.conditions = conditions;
		}
		
		/**
		 * Stops at the first true condition; an empty list gives false.
		 */
		public boolean holds(String agent, int action, Mob mob) {
			boolean holds = false;
			Iterator i = conditions.iterator();
			while(!holds && i.hasNext()) {
				AuthorisationCondition c = (AuthorisationCondition) i.next();
				holds = c.holds(agent, action, mob);
			}
			return holds;
		}
	}
	
	class ConjunctionCondition implements AuthorisationCondition {
		
		List conditions;
		public ConjunctionCondition(List conditions) {
			this.conditions = conditions;
		}
		
		/**
		 * Stops at the first false condition; an empty list gives true.
		 */
		public boolean holds(String agent, int action, Mob mob) {
			boolean holds = true;
			Iterator i = conditions.iterator();
			while(holds && i.hasNext()) {
				AuthorisationCondition c = (AuthorisationCondition) i.next();
				holds = c.holds(agent, action, mob);
			}
			return holds;
		}
	}
	
	class NegationCondition implements AuthorisationCondition {
		
		AuthorisationCondition condition;
		public NegationCondition(AuthorisationCondition condition) {
			super();
			this.condition = condition;
		}
		
		public boolean holds(String agent, int action, Mob mob) {
			return !condition.holds(agent, action, mob);
		}
	}
	
	class SlotCondition implements AuthorisationCondition {

		String slot;
		String value;
		
		public SlotCondition(String slot, String value) {
			this.slot = slot;
			this.value = value;
		}
		
		/**
		 * With no value, this only checks that the slot exists. Otherwise some slot value must
		 * satisfy String.equals, so non-String values never match.
		 */
		public boolean holds(String agent, int action, Mob mob) {
			boolean hasSlot = mob.hasSlot(slot);
			if(value == null || !hasSlot)
				return hasSlot;
			Iterator i = mob.getSlot(slot).iterator();
			while(i.hasNext()) {
				Object v = i.next();
				if(value.equals(v)) return true;
			}
			return false;
		}
	}
	
	class AcceptRule implements AuthorisationRule {
		
		public AcceptRule() {
			super();
		}
		
		public int isAuthorised(String agent, int action, Mob mob) {
			return AuthorisationRule.ACCEPT;
		}
	}

	class RejectRule implements AuthorisationRule {
		
		public RejectRule() {
			super();
		}
		
		public int isAuthorised(String agent, int action, Mob mob) {
			return AuthorisationRule.REJECT;
		}
	}

	class ActionCondition implements AuthorisationCondition {
	
		int action;
		
		public ActionCondition(int action) {
			super();
			this.action = action;
		}
		
		/**
		 * The parameter shadows the field; this.action is the configured action.
		 */
		public boolean holds(String agent, int action, Mob mob) {
			return this.action == action;
		}
	}
	
	class TypeCondition implements AuthorisationCondition {

		String type;
		
		public TypeCondition(String type) {
			this.type = type;
		}
		
		public boolean holds(String agent, int action, Mob mob) {
			// Uses the outer manager's typeManager.
			return typeManager.isATypeOf(mob, type);
		}		
	}
	
	private class AgentDetails {

		String name;
		String password;
		List groups;
		
		AgentDetails(String name, String password, List l) {
			this.name = name;
			this.password = password;
			this.groups = l;
		}
		
	} 

	public class GroupCondition implements AuthorisationCondition {

		String group;
		
		public GroupCondition(String group) {
			super();
			this.group = group;
		}
		
		public boolean holds(String agent, int action, Mob mob) {
			return agentInGroup(agent, group);
		}
	}

}
