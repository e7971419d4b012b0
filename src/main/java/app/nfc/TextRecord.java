/*
 * Encodes and decodes NFC text records, whose payload is a status byte, an ASCII language code,
 * then the text in UTF-8 or UTF-16. toRecord builds that payload from the stored text, locale and
 * charset; parse checks the record type, and parsePayload splits the payload back into those
 * parts.
 */
package app.nfc;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Locale;

public class TextRecord extends NfcRecord {

	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	private static final Charset UTF16_CHARSET = Charset.forName("UTF-16");
	private static final Charset ASCII_CHARSET = Charset.forName("US-ASCII");

	private String text;
	private Charset charset;
	private Locale locale;

	/**
	 * A null text becomes empty; a null locale is replaced by the default locale only at encoding
	 * time.
	 */
	public TextRecord(String text, Locale locale, boolean isUTF16) {
		this.text = text;
		if (this.text == null) {
			this.text = "";
		}
		charset = isUTF16 ? UTF16_CHARSET : UTF8_CHARSET;
		this.locale = locale;
	}

	@Override
	public NdefRecord toRecord() {
		String lang = (locale == null ? Locale.getDefault() : locale).getLanguage();
		byte[] textBytes = text.getBytes(charset);

		byte[] bytes = new byte[1 + lang.length() + textBytes.length];

		int i = 0;
		// Bit 7 marks UTF-16 and the low bits carry the language length; for "en" in UTF-8 with
		// text "hi", the payload is 0x02, 'e', 'n', 'h', 'i'.
		bytes[i++] = (byte)(lang.length() | (charset == UTF16_CHARSET ? 0x80 : 0));
		for (int j = 0; j < lang.length(); j++) {
			bytes[i++] = (byte)lang.charAt(j);
		}
		for (int j = 0; j < textBytes.length; j++) {
			bytes[i++] = textBytes[j];
		}

		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, bytes);
	}

	@Override
	public String toString() {
		return text;
	}

	private static TextRecord parsePayload(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		if (bytes.length < 1) {
			return null;
		}
		boolean isUTF16 = (bytes[0] & 0x80) == 0x80;
		// The 0x3F mask keeps six length bits and ignores bit 6. A payload with no bytes after the
		// language code returns null, so empty text does not parse.
		int langLength = (bytes[0] & 0x3F);
		if (bytes.length <= 1 + langLength) {
			return null;
		}
		Charset charset = isUTF16 ? UTF16_CHARSET : UTF8_CHARSET;
		try {
			String text = new String(bytes, 1 + langLength, bytes.length - 1 - langLength, charset);
			Locale locale = null;
			if (langLength > 0) {
				String lang = new String(bytes, 1, langLength, ASCII_CHARSET);
				locale = new Locale(lang);
			}
			return new TextRecord(text, locale, isUTF16);
		} catch (Exception e) {
			return null;
		}
	}

	public static TextRecord parse(NdefRecord ndefRecord) {
		if (ndefRecord == null) {
			return null;
		}
		if (ndefRecord.getTnf() != NdefRecord.TNF_WELL_KNOWN) {
			return null;
		}
		if (NfcRecord.bytesEqual(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
			return parsePayload(ndefRecord.getPayload());
		}
		return null;
	}

}
