package unsw.cse.mica.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unsw.cse.mica.util.MicaConstants;
import unsw.cse.mica.util.MicaUtils;

/**
 * A mob is the record kept on the blackboard: a type, a name, a persistence and a set of
 * multi-valued slots whose values are Strings. The name stays null until the blackboard assigns
 * one on write.
 */
public class Mob implements MicaConstants {

	public static final String ELEMENT_MOB = "mob";
	public static final String ELEMENT_SLOT = "slot";
	public static final String ELEMENT_VALUE = "value";
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String ATTRIBUTE_PERSISTENCE = "persistence";

	private String type;
	private String name;
	private String persistence;
	/** Slot name to a List of String values, in insertion order. */
	private Map slots;

	/**
	 * The type may be null, as MobXMLHandler passes the attribute value through; the name stays
	 * null until set.
	 */
	public Mob(String type) {
		this.type = type;
		this.slots = new LinkedHashMap();
	}

	/**
	 * Returns a copy whose slot lists are not shared with the original.
	 */
	public Mob(Mob mob) {
		// Slot values are Strings, so copying the lists is enough to keep the two mobs apart.
		this(mob.type);
		this.name = mob.name;
		this.persistence = mob.persistence;
		Iterator i = mob.slots.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry)i.next();
			slots.put(e.getKey(), new ArrayList((List)e.getValue()));
		}
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPersistence() {
		return persistence;
	}

	public void setPersistence(String persistence) {
		this.persistence = persistence;
	}

	public boolean hasSlot(String slot) {
		return slots.containsKey(slot);
	}

	/**
	 * The slot names, in the order the slots were added.
	 */
	public Collection getSlots() {
		// A new list, so callers cannot add or remove slots through it.
		return new ArrayList(slots.keySet());
	}

	/**
	 * The values of the slot, or null when the slot is absent; an empty slot gives an empty list.
	 */
	public List getSlot(String slot) {
		// The returned list is the mob's own: adding to it changes the mob, and addSlot depends on
		// that.
		return (List)slots.get(slot);
	}

	/**
	 * The first value of the slot, or null when the slot is absent or empty.
	 */
	public String getSlot1(String slot) {
		List values = getSlot(slot);
		if (values == null || values.size() == 0) {
			return null;
		}
		return (String)values.get(0);
	}

	public int getSlot1AsInt(String slot) {
		// Throws NumberFormatException when the slot is absent, empty or not an integer.
		return Integer.parseInt(getSlot1(slot));
	}

	/**
	 * The creation time written by the blackboard, in ms since 1970. The slot holds decimal
	 * digits, or else a MICA timestamp.
	 */
	public long getCreationTime() {
		String value = getSlot1(SLOT_CREATIONTIME);
		try {
			// Decimal digits, as written by the blackboard's stamp, are tried before the timestamp
			// form.
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return MicaUtils.stringToTime(value);
		}
	}

	/**
	 * Appends a value, creating the slot if needed.
	 */
	public void addSlot(String slot, String value) {
		addEmptySlot(slot);
		getSlot(slot).add(value);
	}

	/**
	 * Appends all the values, creating the slot if needed.
	 */
	public void addSlot(String slot, List values) {
		addEmptySlot(slot);
		getSlot(slot).addAll(values);
	}

	/**
	 * Creates the slot with no values; an existing slot keeps its values.
	 */
	public void addEmptySlot(String slot) {
		if (!slots.containsKey(slot)) {
			slots.put(slot, new ArrayList());
		}
	}

	/**
	 * Replaces the values of the slot.
	 */
	public void setSlot(String slot, List values) {
		// The values are copied, so the caller's later changes to its list do not reach the mob.
		slots.put(slot, new ArrayList(values));
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Mob " + name + " (type " + type);
		if (persistence != null) {
			buf.append(", " + persistence);
		}
		buf.append(")");
		Iterator i = slots.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry)i.next();
			buf.append("\n  " + e.getKey() + ": " + e.getValue());
		}
		return buf.toString();
	}

	/**
	 * The XML form read back by MobXMLHandler. Name and persistence are left out when null.
	 */
	public String toXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<" + ELEMENT_MOB);
		if (name != null) {
			buf.append(" " + ATTRIBUTE_NAME + "=\"" + MicaUtils.escape(name) + "\"");
		}
		buf.append(" " + ATTRIBUTE_TYPE + "=\"" + MicaUtils.escape(type) + "\"");
		if (persistence != null) {
			buf.append(" " + ATTRIBUTE_PERSISTENCE + "=\"" + MicaUtils.escape(persistence) + "\"");
		}
		buf.append(">");
		Iterator i = slots.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry)i.next();
			List values = (List)e.getValue();
			buf.append("<" + ELEMENT_SLOT + " " + ATTRIBUTE_NAME + "=\"" + MicaUtils.escape((String)e.getKey()) + "\"");
			// An empty slot is written as a self-closed element, which MobXMLHandler reads back as
			// an empty slot.
			if (values.size() == 0) {
				buf.append("/>");
				continue;
			}
			buf.append(">");
			for (int j = 0; j < values.size(); j++) {
				buf.append("<" + ELEMENT_VALUE + ">" + MicaUtils.escape((String)values.get(j)) + "</" + ELEMENT_VALUE + ">");
			}
			buf.append("</" + ELEMENT_SLOT + ">");
		}
		buf.append("</" + ELEMENT_MOB + ">");
		return buf.toString();
	}
}
