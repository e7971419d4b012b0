/*
 * Converts text live in both directions between a plaintext field and a field of encrypted bytes
 * shown as Base64, hex or binary. The key field and the AES or Keypa choice build a cipher that is
 * cached until the key or the algorithm changes. Edits to the text field encrypt into the crypted
 * field, and edits to the crypted field parse and decrypt into the text field. textFocused,
 * overridden by the current focus in updateFromFocus, picks the direction. Every programmatic
 * write goes through setTextSilently, which raises suppressWatch so the write cannot trigger the
 * opposite conversion and loop.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.core.hydrate.Base64Codec;
import app.hydrate.Input;
import app.hydrate.ObjectWriter;

import com.JalnoVo.Android.Widget.CheckButton;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.crypt.AesCrypter;
import com.JalnoVo.Parole.crypt.Crypter;
import com.JalnoVo.Parole.crypt.KeypaCrypter;
import com.JalnoVo.Video.R;

import util.core.ArrayUtil;
import util.core.StringUtils;

public class ActivityCrypterDemo extends ParoleActivity {

	/**
	 * Indexed by nibble values 0 to 15 in formatHex.
	 */
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

	private EditText  keyField;
	private EditText  textField;
	private EditText  cryptedField;
	private CheckButton aesCheck;
	private CheckButton keypairCheck;
	private CheckButton base64Check;
	private CheckButton hexCheck;
	private CheckButton binCheck;
	private CheckButton groupCheck;

	/**
	 * A null value means obtainCipher rebuilds the cipher from the key on next use. It is cleared
	 * on any key edit and on an algorithm switch.
	 */
	private Crypter    cipher;
	/**
	 * When true, updateFromFocus decrypts into the text field. When false, it encrypts into the
	 * crypted field.
	 */
	private boolean    textFocused;
	/**
	 * Raised only inside setTextSilently. Every watcher and conversion method returns early while
	 * it is set.
	 */
	private boolean    suppressWatch;
	
	private void setupMenu() {
		menuHelper.setMenuResId(R.menu.activity_crypter_demo);
		MenuBinder binder = new MenuBinder();
		binder.bind();
	}
	
	/**
	 * Returns true only when decrypted text was written. An empty input, a missing cipher,
	 * unparseable bytes, or any exception from decrypt or readString (for example a wrong key)
	 * clears the text field instead.
	 */
	private boolean decryptIntoText() {
		if (suppressWatch)
			return false;

		String cryptedStr = cryptedField.getText().toString();
		if (StringUtils.isEmpty(cryptedStr))
			return setTextSilently(textField, null);

		Crypter c = obtainCipher();
		if (c == null)
			return setTextSilently(textField, null);

		byte[] crypted = parseCryptedInput();
		if (crypted == null)
			return setTextSilently(textField, null);

		try {
			byte[] decrypted = c.decrypt(crypted);
			// encryptString frames the plaintext with ObjectWriter.writeString, so it is read back
			// with readString rather than as raw bytes.
			Input  in = new Input(null, decrypted);
			String text = in.readString();
			return setTextSilently(textField, text);
		} catch (Exception e) {
			return setTextSilently(textField, null);
		}
	}
	
	private boolean encryptIntoCrypted() {
		if (suppressWatch)
			return false;

		String plainStr = textField.getText().toString();
		if (StringUtils.isEmpty(plainStr))
			return setTextSilently(cryptedField, null);
		Crypter c = obtainCipher();
		if (c == null)
			return setTextSilently(cryptedField, null);

		try
		{
			byte[] ciphered = encryptString(plainStr);
			String chars = formatBytes(ciphered);
			return setTextSilently(cryptedField, chars);
		}
		catch (Exception e) {
			return setTextSilently(cryptedField, null);
		}
	}

	/**
	 * Keys shorter than 4 characters give null, so both directions show an empty result until 4
	 * characters are typed. The algorithm is fixed when the cipher is built and reused until the
	 * cache is cleared.
	 */
	private Crypter obtainCipher() {
		if (cipher != null)
			return cipher;
		String key = keyField.getText().toString();
		if (key == null)
			return null;
		if (key.length() < 4)
			return null;
		if (aesCheck.isChecked())
			cipher = new AesCrypter(key);
		else
			cipher = new KeypaCrypter(key);

		return cipher;
	}

	/**
	 * The format is taken from the first checked button among Base64, hex and binary. If none is
	 * checked, or parsing throws, the result is null.
	 */
	private byte[] parseCryptedInput() {
		byte[] crypted;
		String cryptedStr = cryptedField.getText().toString();
		if (StringUtils.isEmpty(cryptedStr))
			return null;

		try {
			if (base64Check.isChecked()) {
				crypted = Base64Codec.decode(cryptedStr);
				return crypted;
			} else if (hexCheck.isChecked()) {
				crypted = parseHex(cryptedStr);
				return crypted;
			} else if (binCheck.isChecked()) {
				crypted = parseBinary(cryptedStr);
				return crypted;
			} else 
				return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Posting runs the update after the current check-change callback has returned, instead of
	 * inside it.
	 */
	private void scheduleUpdate() {
		textField.post(new Runnable() {
			@Override public void run() {
				updateFromFocus();
			}
		});
	}

	/**
	 * Focus wins over the stored direction: a focused text field encrypts and a focused crypted
	 * field decrypts. With neither focused, the last direction is kept.
	 */
	private void updateFromFocus() {
		if (suppressWatch)
			return;
		if (textField.hasFocus())
			textFocused = false;
		else if (cryptedField.hasFocus())
			textFocused = true;

		if (textFocused)
			decryptIntoText();
		else
			encryptIntoCrypted();
	}

	/**
	 * Digits fill the high nibble first, whitespace is skipped, and any other character returns
	 * null. For example, "A 1F" gives 0xA0, then 0xA1, then 0xF0 with p=3. p is rounded up to 4,
	 * so the result is {0xA1, 0xF0}. The buffer size (len+1)/2 is an upper bound because
	 * whitespace consumes no slot.
	 */
	private byte[] parseHex(String src) {
		if (StringUtils.isEmpty(src))
			return null;
		byte[] target = new byte[(src.length()+1)/2];
		int  p = 0;
		char[] chars = src.toCharArray();
		for (int xi=0; xi<chars.length; xi++) {
			int nibble = hexDigitValue(chars[xi]);
			if (nibble < -1)
				return null;

			if (nibble >= 0) {
				target[p/2] |= nibble << (p % 2 == 0 ? 4 : 0);
				p++;
			}
		}
		if (p % 2 == 1)
			p++;
		return ArrayUtil.copyRange(target, 0, p/2);
	}

	/**
	 * Returns -1 for whitespace, which parseHex skips, and -2 for any other non-hex character,
	 * which makes parseHex fail.
	 */
	private int hexDigitValue(char ch) {
		if (ch >= '0' && ch <= '9')
			return ch - '0';
		if (ch >= 'a' && ch <= 'f')
			return ch - 'a' + 10;
		if (ch >= 'A' && ch <= 'F')
			return ch - 'A' + 10;
		return Character.isWhitespace(ch) ?  -1 : -2;
	}

	/**
	 * Reads the cipher field directly, so obtainCipher must already have set it, as
	 * encryptIntoCrypted ensures.
	 */
	private byte[] encryptString(String text) {
		if (cipher == null || StringUtils.isEmpty(text))
			return null;
		try {
			ObjectWriter out = new ObjectWriter();
            out.writeString(text);
            byte[] crypted = cipher.encrypt(out.toBytes());
			return crypted;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crypter_demo);
		keyField   = (EditText)findViewById(R.id.acd_key);
		textField  = (EditText)findViewById(R.id.acd_text);
		cryptedField = (EditText)findViewById(R.id.acd_crypted);
		aesCheck   = (CheckButton)findViewById(R.id.b38d_crypterAES);
		keypairCheck = (CheckButton)findViewById(R.id.b38d_crypterKeypa);
		base64Check = (CheckButton)findViewById(R.id.acd_formatBase64);
		hexCheck    = (CheckButton)findViewById(R.id.acd_formatHex);
		binCheck    = (CheckButton)findViewById(R.id.acd_formatBin);
		groupCheck  = (CheckButton)findViewById(R.id.acd_formatGroup);

		// Drops the cached cipher so the next conversion uses the edited key.
		keyField.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				cipher = null;
				updateFromFocus();
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		textField.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) {
				if (suppressWatch)
					return;
				textFocused = false;
				updateFromFocus();
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		cryptedField.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) {
				if (suppressWatch)
					return;
				textFocused = true;
				updateFromFocus();
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// Uncheck events are ignored, so switching algorithms rebuilds the cipher only for the
		// newly checked button.
		CheckButton.OnCheckedChangeListener keyChange = new CheckButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CheckButton button, boolean isChecked) {
				if (!isChecked)
					return;
				cipher = null;
				scheduleUpdate();
			}
		};
		aesCheck.setOnCheckedChangeListener(keyChange);
		keypairCheck.setOnCheckedChangeListener(keyChange);

		CheckButton.OnCheckedChangeListener format = new CheckButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CheckButton button, boolean isChecked) {
				if (!isChecked)
					return;
				scheduleUpdate();
			}
		};
		base64Check.setOnCheckedChangeListener(format);
		hexCheck.setOnCheckedChangeListener(format);
		binCheck.setOnCheckedChangeListener(format);

		// Base64 output ignores grouping, so only hex and binary output is reformatted.
		groupCheck.setOnCheckedChangeListener(new CheckButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CheckButton button, boolean isChecked) {
				boolean canGroup = !base64Check.isChecked();
				if (canGroup)
					updateFromFocus();
			}
		});

		setupMenu();

		updateFromFocus();
	}

	/**
	 * Writes two characters per byte, plus a trailing space per byte when grouping. For example,
	 * {0xA1, 0xF0} becomes "A1F0" or "A1 F0 ". The & 0xff keeps a negative byte such as 0xF0 (-16)
	 * from sign-extending before the shift.
	 */
	private String formatHex(byte[] crypted) {
		boolean group = groupCheck.isChecked();
		char[] chars = new char[group ? crypted.length * 3 : crypted.length * 2];
		int p = 0;
		for (int xi=0; xi<crypted.length; xi++) {
			chars[p++] = HEX_DIGITS[(crypted[xi] & 0xff) >> 4];
			chars[p++] = HEX_DIGITS[crypted[xi] & 0x0f];
			if (group)
				chars[p++] = ' ';
		}
		return new String(chars);
	}

	/**
	 * An empty array gives "", but a null array (a failed encryption) gives null, which
	 * setTextSilently reports as failure.
	 */
	private String formatBytes(byte[] crypted) {
		if (crypted == null)
			return null;
		if (crypted.length < 1)
			return ""; //$NON-NLS-1$
		try {
			if (base64Check.isChecked()) {
				return Base64Codec.encode(crypted);
			} else if (hexCheck.isChecked()) {
				return formatHex(crypted);
			} else if (binCheck.isChecked()) {
				return formatBinary(crypted);
			} else
				return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Bits are filled most significant first, whitespace is skipped, and any other character
	 * returns null. An incomplete last byte is padded with zero low bits. For example, "101" gives
	 * 0xA0 with b=4, so p is incremented to 1 and one byte is returned.
	 */
	private byte[] parseBinary(String src) {
		if (StringUtils.isEmpty(src))
			return null;
		byte[] target = new byte[(src.length()+7)/8];
		int  b = 7;
		int  p = 0;
		char[] chars = src.toCharArray();
		for (int xi=0; xi < chars.length; xi++) {
			int bit;
			char ch = chars[xi];
			if (ch == '0')
				bit = 0;
			else if (ch == '1')
				bit = 1;
			else
				if (Character.isWhitespace(ch))
					continue;
				else
					return null;
			target[p] |= bit << b;
			b--;
			if (b < 0) {
				b = 7;
				p++;
			}
		}
		if (b < 7)
			p++;
		return ArrayUtil.copyRange(target, 0, p);
	}

	/**
	 * Writes eight characters per byte, plus a space after each byte when grouping. parseBinary
	 * skips those spaces when reading the output back.
	 */
	private String formatBinary(byte[] crypted) {
		boolean group = groupCheck.isChecked();
		char[] chars = new char[group ? crypted.length * (8 + 1) : crypted.length * 8];
		int p = 0;
		for (int xi=0; xi<crypted.length; xi++) {
			for (int b=7; b>=0; b--)
				chars[p++] = (crypted[xi] & (1 << b)) != 0 ? '1' : '0';
			if (group)
				chars[p++] = ' ';
		}
		return new String(chars);
	}

	/**
	 * Returns false without writing if a silent write is already in progress. A null value is
	 * written as an empty string, and the return value tells callers whether a real value was set.
	 * The finally block resets the flag even if setText throws.
	 */
	private boolean setTextSilently(EditText text, String newValue) {
		if (suppressWatch)
			return false;
		try {
			suppressWatch = true;
			text.setText(newValue != null ? newValue : ""); //$NON-NLS-1$
		} finally {
			suppressWatch = false;
		}
		return newValue != null;
	}
}
