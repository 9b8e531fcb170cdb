package unsw.cse.mica.blackboard.secure;

/*
 * Project     : MICA
 * Package     : unsw.cse.mica.blackboard.secure
 * Class       : SimpleBlackboardSecurityConstants.java
 */

public interface SimpleBlackboardSecurityConstants {

	// Element names for doctype agents
	public static final String ELEMENT_AGENTS = "agents";
	/**
	 * Agent entries carry a name, an optional password and a groups list. Group entries carry a
	 * name and the groups list they belong to.
	 */
	public static final String ELEMENT_AGENT = "agent";
	public static final String ELEMENT_GROUP = "group";
	
	// Attribute names for doctype agents
	public static final String ATTRIBUTE_NAME = "name";
	/**
	 * When this attribute is absent, the agent's password is null, and only a null supplied
	 * password classifies it.
	 */
	public static final String ATTRIBUTE_PASSWORD = "password";
	/**
	 * Space-separated group names, split by getAttList.
	 */
	public static final String ATTRIBUTE_GROUPS = "groups";
	
	// Element names for doctype rules
	public static final String ELEMENT_RULES = "rules";
	/**
	 * Children of if, in order: a condition, a then marker and a rule, then optionally an else
	 * marker and a rule.
	 */
	public static final String ELEMENT_IF = "if";
	public static final String ELEMENT_THEN = "then";
	public static final String ELEMENT_ELSE = "else";
	public static final String ELEMENT_ACCEPT = "accept";
	public static final String ELEMENT_REJECT = "reject";
	
	// Element names for condition expressions
	public static final String ELEMENT_AND = "and";
	public static final String ELEMENT_OR = "or";
	public static final String ELEMENT_NOT = "not";
	/**
	 * For action, type must be exactly "write" to mean a write; any other value means a read.
	 */
	public static final String ELEMENT_ACTION = "action";
	public static final String ELEMENT_TYPE = "type";
	public static final String ELEMENT_SLOT = "slot";
	
	// Attribute names for doctype rules
	public static final String ATTRIBUTE_DEFAULT = "default";
	/**
	 * Optional on slot; absent means the slot only has to exist.
	 */
	public static final String ATTRIBUTE_VALUE = "value";
	public static final String ATTRIBUTE_TYPE = "type";
	
	// Attribute values for doctype rules
	public static final String VALUE_ACCEPT = "accept";
	/**
	 * Only this value (in any case) on the rules default attribute turns default rejection on.
	 */
	public static final String VALUE_REJECT = "reject";
	public static final String VALUE_READ = "read";
	public static final String VALUE_WRITE = "write";
	
	/**
	 * Default config paths; the manager's constructor itself takes its paths as arguments.
	 */
	public static final String DEFAULT_AGENTS_FILE = "/config/security/agents.xml";
	public static final String DEFAULT_RULES_FILE = "/config/security/rules.xml";
}
