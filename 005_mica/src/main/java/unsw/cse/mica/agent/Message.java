package unsw.cse.mica.agent;

import unsw.cse.mica.data.Mob;

/**
 * A Message encapsulates some type of change in the Agent's world.
 */
public class Message
{
	/**
	 * Tags are compared with equals, so any string with the same text matches.
	 */
	public static final String TYPE_NEWMOB = "newMob";
	public static final String TYPE_DELETEDMOB = "deletedMob";
	public static final String TYPE_REPLACEDMOB = "replacedMob";
	public static final String TYPE_TYPEMANAGERCHANGED = "typeManagerChanged";
	private String type;
	/**
	 * mob1 is the only mob for new and deleted messages and the old mob for replacements; mob2 is
	 * the new mob and is null otherwise.
	 */
	private Mob mob1;
	private Mob mob2;

	/** Use this constructor for typeManagerChanged messages only... */
	public Message(String type) {this.type = type;}
	/** Use this constructor for newMob and deleteMob messages. */
	public Message(String type, Mob mob1) {this.type = type;this.mob1 = mob1;}
	/** Use this constructor for replacedMob messages only. mob2 is the *new* mob - mob1 is the *old* mob. */
	public Message(String type, Mob mob1, Mob mob2) {this.type = type;this.mob1 = mob1;this.mob2 = mob2;}

	public String getType() {return type;}
	
	public boolean isNewMob() {return TYPE_NEWMOB.equals(type);}
	public boolean isDeletedMob() {return TYPE_DELETEDMOB.equals(type);}
	public boolean isReplacedMob() {return TYPE_REPLACEDMOB.equals(type);}
	public boolean isTypeManagerChanged() {return TYPE_TYPEMANAGERCHANGED.equals(type);}
	
	public Mob getMob1() {return mob1;}
	public Mob getMob2() {return mob2;}
	
	public String toString()
	{
		// Replacements print the new mob, and typeManagerChanged prints only its tag. A mob
		// message built without its mob throws NullPointerException here.
		if (TYPE_NEWMOB.equals(type)) {return(type+": "+mob1.getName()+"("+mob1.getType()+")");}
		else if (TYPE_DELETEDMOB.equals(type)) {return(type+": "+mob1.getName()+"("+mob1.getType()+")");}
		else if (TYPE_REPLACEDMOB.equals(type)) {return(type+": "+mob2.getName()+"("+mob2.getType()+")");}
		else if (TYPE_TYPEMANAGERCHANGED.equals(type)) {return(type);}
		else {return("Error: unknown Message type "+type);}
	}
	
}
