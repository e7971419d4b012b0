package common.base.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Copies plain text to the system clipboard and reads it back.
 */
public class ClipboardHelper
{
	private final Context context;

	public ClipboardHelper(Context context)
	{
		this.context = context;
	}

	private ClipboardManager manager()
	{
		return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/** Puts the text on the clipboard. */
	public void copy(CharSequence text)
	{
		ClipboardManager cm = manager();
		if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/** True if the clipboard holds an item with text. */
	public boolean hasText()
	{
		CharSequence text = getText();
		return text != null && text.length() > 0;
	}

	/** The text of the clipboard's first item, or null. */
	public CharSequence getText()
	{
		ClipboardManager cm = manager();
		ClipData clip = cm == null ? null : cm.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) return null;
		return clip.getItemAt(0).coerceToText(context);
	}
}
