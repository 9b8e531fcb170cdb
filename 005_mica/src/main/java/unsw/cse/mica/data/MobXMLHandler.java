package unsw.cse.mica.data;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import unsw.cse.mica.util.StackableHandler;

/**
 * Builds one Mob from a mob element (see Mob.toXML). Pushed on a StackHandler at or before the
 * start of the mob element, it pops itself at the mob's end tag, handing the mob to the handler
 * below; it keeps the mob for getLastMob(). One instance can parse any number of mobs, one after
 * the other.
 */
public class MobXMLHandler extends StackableHandler {

	private Mob mob;
	private Mob lastMob;
	private String slot;
	private StringBuffer value;

	public MobXMLHandler() {
	}

	/**
	 * The mob completed last, or null if none has been parsed.
	 */
	public Mob getLastMob() {
		return lastMob;
	}

	public void startElement(String uri, String name, String qName, Attributes attrs) throws SAXException {
		if (qName.equals(Mob.ELEMENT_MOB)) {
			mob = new Mob(attrs.getValue(Mob.ATTRIBUTE_TYPE));
			mob.setName(attrs.getValue(Mob.ATTRIBUTE_NAME));
			mob.setPersistence(attrs.getValue(Mob.ATTRIBUTE_PERSISTENCE));
			// Cleared at each start tag, so a parse that fails inside a mob does not report the
			// mob before it.
			lastMob = null;
		} else if (qName.equals(Mob.ELEMENT_SLOT)) {
			slot = attrs.getValue(Mob.ATTRIBUTE_NAME);
			// The slot is created at its start tag, so one with no value elements comes back as an
			// empty list.
			mob.addEmptySlot(slot);
		} else if (qName.equals(Mob.ELEMENT_VALUE)) {
			value = new StringBuffer();
		}
	}

	public void characters(char[] ch, int start, int length) {
		// SAX may split one text into several calls.
		if (value != null) {
			value.append(ch, start, length);
		}
	}

	public void endElement(String uri, String name, String qName) throws SAXException {
		if (qName.equals(Mob.ELEMENT_VALUE)) {
			mob.addSlot(slot, value.toString());
			value = null;
		} else if (qName.equals(Mob.ELEMENT_SLOT)) {
			slot = null;
		} else if (qName.equals(Mob.ELEMENT_MOB)) {
			lastMob = mob;
			mob = null;
			pop(lastMob);
		}
	}

	/**
	 * Parses a mob from its XML form.
	 */
	public static Mob fromXML(String xml) throws TypeException {
		MobXMLHandler handler = new MobXMLHandler();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = spf.newSAXParser();
			parser.parse(new InputSource(new StringReader(xml)), handler);
		} catch (Exception e) {
			throw new TypeException(e);
		}
		// Null if the document held no complete mob element.
		return handler.getLastMob();
	}
}
