/*
 * Turns a text block, a Knoten type byte and a validity timestamp into share or mail text, then
 * hands it to the system share chooser or the clipboard. The type byte indexes SHARE_MESSAGES or
 * MAIL_MESSAGES: a zero entry sends the block as is, and any other entry is a string template that
 * wraps the block and a validity phrase from formatValidity. Only type 1 adds a subject, which
 * names the current file when one is known.
 */
package com.JalnoVo.Parole.Android.Tools;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import app.hydrate.Timestamp;
import common.base.ui.ClipboardHelper;
import util.core.StringUtils;

import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.text.DateFormat;

public class TokenShareHelper
{	
	private Context context;
	
	/** Mapping of KNOTEN-type to message string */
	public static final int[] SHARE_MESSAGES = 	{ 
												0, R.string.dt_infoShareRepl,
												R.string.dt_infoShareMail, R.string.dt_infoShareKonto
												};

	/** Mapping of KNOTEN-type to message string */
	public static final int[] MAIL_MESSAGES = 	{ 
												0, R.string.dt_infoMailRepl,
												R.string.dt_infoMailMail, R.string.dt_infoMailKonto
												};

	public TokenShareHelper(Context context)
	{
		super();
		this.context = context;
	}
	
	public String formatMailBody(String aBlock, byte knotenType, Timestamp aValidity)
	{
		return formatMessage(aBlock, knotenType, aValidity, MAIL_MESSAGES);
	}
	
	public String formatShareBody(String aBlock, byte knotenType, Timestamp aValidity)
	{
		return formatMessage(aBlock, knotenType, aValidity, SHARE_MESSAGES);
	}
	
	/**
	 * Returns false when the body is blank, the type has no template, or any step throws. It
	 * returns true once the chooser activity was started.
	 */
	public boolean share(String aBlock, byte knotenType, Timestamp aValidity)
	{
		try {
		String msgBody = formatShareBody(aBlock, knotenType, aValidity);
		String title = getSubject(knotenType);
		if(StringUtils.isBlank(msgBody)) return false;
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, msgBody);
		
		if(title != null) shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		shareIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.amt_header_tokenShare)));
		return true;
		}
		catch(Exception e) { return false; }
	}
	
	public String getSubject(byte knotenType)
	{
		if(knotenType == 1)		// only this type gets a subject
			return getTokenSummary(context);
				
		return null;
	}
	
	public boolean shareTransaction(RecordStore.StoredRecord rec)
	{
		if(rec == null) return false;
		// The record's name becomes the block, its type the template index, and its owner
		// timestamp the validity.
		return share(rec.getName(), rec.getType(), rec.getOwner());
	}
	
	public boolean copyToClipboard(String aBlock)
	{
		if(StringUtils.isBlank(aBlock)) return false;
		try {
		ClipboardHelper clipHelper = new ClipboardHelper(context);
		clipHelper.copy(aBlock);
		Toast.makeText(context, R.string.afi_msg_copiedToClipboard, Toast.LENGTH_SHORT).show();
			}
		catch(Exception e) { return false; }
		// Returns false if the clipboard call or the toast threw.
		return true;
	}
	
	/** Subject text naming the current file, or a generic one.
	  */
	public static String getTokenSummary(Context context)
	{
		String rt = null;
		if(context == null) return null;
		
		// A blank display name skips the file-specific template and falls through to the generic
		// title.
		String fileName = AppConfig.getDisplayName(BaumHandler.instance.currentFile);
		if(!StringUtils.isBlank(fileName)) 
			try { rt = context.getResources().getString(R.string.tm_token_repl_for, fileName); }
			catch(Exception e) { rt = null; }		// unexpected
		
		if(rt == null) return context.getResources().getString(R.string.amt_menu_token_repl);
		
		return rt;
	}

	private String formatMessage(String aBlock, byte knotenType, Timestamp aValidity, int[] msgTemplates)
	{
		if(StringUtils.isBlank(aBlock)) return null;
		
		String rt;
		// The type must index the array. For example, type 3 picks the Konto entry, while a
		// negative byte or type 4 gives null, which makes share return false.
		if(knotenType < 0 || knotenType >= msgTemplates.length) return null;
		int msgRID = msgTemplates[knotenType];
		// Entry 0 holds 0 in both arrays, so type 0 returns the block unchanged, with no validity
		// text.
		if(msgRID == 0) return aBlock;		// no extra info required
		
		String daTime = formatValidity(aValidity);
		// The template receives the block and the validity text, which is empty when no
		// validity is set.
		rt = getResources().getString(msgRID, aBlock, daTime);
		return rt;
	}
	
	private Resources getResources() { return context.getResources(); }
	
	private String formatValidity(Timestamp aValidity)
	{
		String rt = "";
		// Null or zero timestamps mean no validity; an empty text is passed into the
		// template.
		if(Timestamp.isNullOrZero(aValidity)) return "";
		// The maximum timestamp gets a fixed unlimited phrase instead of a date.
		if(Timestamp.isMax(aValidity)) return getResources().getString(R.string.dt_validUnlimited);
		
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		// The default-locale time format is used when the context yields none.
		if(timeFormat == null) timeFormat = java.text.DateFormat.getTimeInstance();
		
		long timeStamp = aValidity.getMillis();
		
		if(dateFormat != null) rt = dateFormat.format(timeStamp);
		
		if(timeFormat == null) return rt;
		
		// The result is the date, a space and the time, wrapped by the dt_valid template. With no
		// date format, the text starts with the space.
		rt = rt + " " + timeFormat.format(timeStamp);
		return getResources().getString(R.string.dt_valid, rt);
	}
}
