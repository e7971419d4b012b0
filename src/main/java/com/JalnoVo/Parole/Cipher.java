package com.JalnoVo.Parole;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The card templates of a vault, read from res/xml/templates.xml: the options (a category such as
 * a status) and, for each, its slots (one icon and label per value). A vault shows an option as a
 * folder whose children are the option's values in slot order.
 */
public class Cipher {

	/** One value of an option: its icon id (an IconCache key) and its label. */
	public static class KnotenSlot {
		public final int iconId;
		public final String label;

		public KnotenSlot( int iconId, String label ) {
			this.iconId = iconId;
			this.label = label;
		}
	}

	/** One option of the templates: a titled list of slots. */
	public static class CipherOption {
		public final String title;
		public final List<KnotenSlot> slots = new ArrayList<>();

		public CipherOption( String title ) {
			this.title = title;
		}
	}

	/** A choice among the options, by their index; null in a call means all options. */
	public static class Options {
		private final boolean[] chosen;

		public Options( int count ) {
			chosen = new boolean[Math.max( 0, count )];
		}

		public void set( int index, boolean on ) {
			if( index >= 0 && index < chosen.length ) chosen[index] = on;
		}

		public boolean isChosen( int index ) {
			return index >= 0 && index < chosen.length && chosen[index];
		}
	}

	public final List<CipherOption> options = new ArrayList<>();

	/**
	 * Reads {@code <templates><option title=".."><slot icon="3" label=".."/>..</option>..</templates>};
	 * returns null when the document cannot be read.
	 */
	public static Cipher parse( XmlPullParser parser ) {
		if( parser == null ) return null;
		Cipher cipher = new Cipher();
		CipherOption current = null;
		try {
			for( int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next() ) {
				if( event == XmlPullParser.START_TAG ) {
					if( "option".equals( parser.getName() ) ) {
						current = new CipherOption( parser.getAttributeValue( null, "title" ) );
						cipher.options.add( current );
					}
					else if( "slot".equals( parser.getName() ) && current != null ) {
						String icon = parser.getAttributeValue( null, "icon" );
						int iconId = 0;
						try {
							iconId = icon == null ? 0 : Integer.parseInt( icon.trim() );
						}
						catch( NumberFormatException e ) {
							iconId = 0;
						}
						current.slots.add( new KnotenSlot( iconId, parser.getAttributeValue( null, "label" ) ) );
					}
				}
				else if( event == XmlPullParser.END_TAG && "option".equals( parser.getName() ) ) {
					current = null;
				}
			}
		}
		catch( XmlPullParserException | IOException e ) {
			return null;
		}
		return cipher;
	}
}
