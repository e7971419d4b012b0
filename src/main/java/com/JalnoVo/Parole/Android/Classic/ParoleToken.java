/*
 * Turns a tag or field text into a token object chosen by the prefix before its first colon:
 * "text:", "repl:" and "contact:" select their own subclasses, and anything else becomes a plain
 * token that reports itself invalid. The factory methods set the context, node and source field
 * only after parsing, so subclasses can use them in getText, isValid and perform but not in their
 * constructors. A repl token, when performed, runs UseReplToken and then shows ReplTokenDialog,
 * whose OK button calls deliver on the same token. A contact token opens the contact's lookup URI
 * through a chooser.
 */
package com.JalnoVo.Parole.Android.Classic;

import app.hydrate.BaseStream;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import util.core.StringUtils;

import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.FieldEdit;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Parole.Android.File.UseReplToken;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

public abstract class ParoleToken
{
  protected Context context;
  protected Knoten knoten;
  protected CardField source;

  protected ParoleToken()
  {
  }

  /**
   * A missing colon (pos -1) or a leading colon (pos 0) gives a plain token holding the whole
   * text. For example "repl:05abcdeK" gives a ReplToken built from "05abcdeK", and null or empty
   * text gives a plain token holding "".
   */
  private static ParoleToken parse(String text)
  {
    if (StringUtils.isEmpty(text))
      return new PlainToken("");
    int pos = text.indexOf(":");
    if (pos < 1)
      return new PlainToken(text);
    String key = text.substring(0, pos);
    if ("text".equals(key))
      return new TextToken(text.substring(pos + 1));
    if ("repl".equals(key))
      return new ReplToken(text.substring(pos + 1));
    if ("contact".equals(key))
      return new ContactToken(text.substring(pos + 1));
    return new PlainToken(text);
  }

  public static ParoleToken fromEntry(Context context, TagList.TagEntry entry)
  {
    // A null entry passes null to parse, which yields an empty plain token; that token still gets
    // the context.
    ParoleToken token = parse(entry == null ? null : entry.getNameOrNull());
    token.context = context;
    if (entry == null)
      return token;
    // Failures reading the store or tag are swallowed, which leaves knoten and source null on that
    // token.
    try
    {
      token.knoten = entry.getStore();
      token.source = entry.getTag();
    } catch (Exception ignored)
    {
    }
    return token;
  }

  public static ParoleToken fromRecord(Context context, Knoten knoten, FieldEdit entry)
  {
    ParoleToken token = parse(entry == null ? null : entry.getText());
    token.context = context;
    token.knoten = knoten;
    // The node is taken from the argument even when entry is null; only source depends on entry.
    token.source = entry == null ? null : entry.getField();
    return token;
  }

  // Format: "repl:" + two-digit token length + token + optional key
  public static String encode(String token, String key)
  {
    // A null or empty token gives null, so no zero-length repl text is built.
    if (StringUtils.isEmpty(token))
      return null;
    int length = token.length();
    // Lengths below 10 get a leading zero to fill two digits; for example token "abc" with key "K"
    // becomes "repl:03abcK".
    String pre = "repl:" + (length < 10 ? "0" : "") + length;
    token = pre + token;
    if (key == null)
      return token;
    return token + key;
  }

  /**
   * The constructor turns a missing token into "" and an empty key into null, so isValid and
   * shouldRetry only need to check those two forms.
   */
  static class ReplToken extends ParoleToken
  {
    private String token;
    private String key;

    private ReplToken(String name)
    {
      parseToken(name);
      if (token == null)
        token = "";
      if (StringUtils.isEmpty(key))
        key = null;
    }

    /**
     * Called from the OK button of ReplTokenDialog; it does nothing when the context does not
     * resolve to a ParoleActivity.
     */
    final void deliver(String newRepl)
    {
      ParoleActivity activity = ParoleActivity.fromContext(context);
      if (activity != null)
        activity.openFile(newRepl, key);
    }

    /**
     * Reads a two-digit length, then that many characters as the token and the rest as the key;
     * "03abcK" gives token "abc" and key "K". A non-numeric length, or text shorter than the
     * stated length, throws in parseInt or substring, and that is ignored.
     */
    private void parseToken(String name)
    {
      if ((name == null) || (name.length() < 2))
        return;
      try
      {
        int len2 = Integer.parseInt(name.substring(0, 2));
        token = name.substring(2, 2 + len2);
        if (token.length() < len2)
          return;
        key = name.substring(2 + len2);
      } catch (Exception ignored)
      {
      }
    }

    @Override
    public String getText()
    {
      if (!isValid())
        return "";
      // The localized prefix is followed by the token; when a key exists, only a localized key
      // label is appended, never the key text.
      String res = context.getResources().getString(R.string.kfs_replTokenPre) + " " + token;
      if (key == null)
        return res;
      return res + " " + context.getResources().getString(R.string.kfs_replTokenKey);
    }

    @Override
    public boolean isValid()
    {
      return !StringUtils.isEmpty(token);
    }

    private boolean isReplAllowed()
    {
      if (StringUtils.isEmpty(token))
        return false;

      // A MailConversation node allows repl only when it has a lead; any other node, including
      // null, allows it.
      return !(knoten instanceof MailConversation) || ((MailConversation) knoten).hasLead();
    }

    @Override
    public void perform()
    {
      super.perform();
      if (!isReplAllowed())
        return;
      Toast.makeText(context, "ReplToken", Toast.LENGTH_SHORT).show();
      // The run renames the master node whose UUID matches the repl root to the key, and records
      // this in applied so the dialog can choose its message.
      new UseReplToken(context)
      {
        private boolean applied;

        @Override
        protected void onVaultChanged(SyncVault master, SyncVault repl)
        {
          BaseStream found = master.getDomain().findByUuid(repl.getRoot().getId());
          if (found instanceof Knoten)
            ((Knoten) found).setName(key);
          applied = true;
        }

        @Override
        protected boolean shouldRetry()
        {
          // A retry is requested only when a key is present.
          return key != null;
        }

        @Override
        protected void onFinished()
        {
          // firstToken comes from UseReplToken; an empty value suppresses the dialog.
          showDownloadDialog(firstToken(), applied);
        }
      }.addTokenText(token);
    }

    private void showDownloadDialog(String name, boolean ok)
    {
      if (StringUtils.isEmpty(name))
        return;
      ParoleActivity activity = ParoleActivity.fromContext(context);
      if (activity == null)
        return;
      // The dialog gets this token as owner so its OK button can call deliver with name.
      new ReplTokenDialog(this, context, ok, name).show();
    }

  }

  /**
   * parse always passes a non-null substring, so this token is valid even when the text after
   * "text:" is empty.
   */
  private static class TextToken extends ParoleToken
  {
    private String text;

    private TextToken(String name)
    {
      text = name;
    }

    @Override
    public String getText()
    {
      return text;
    }

    @Override
    public boolean isValid()
    {
      return text != null;
    }
  }

  /**
   * Always invalid; getText returns the unparsed input, or "" for empty input.
   */
  private static class PlainToken extends ParoleToken
  {
    private String value;

    private PlainToken(String name)
    {
      value = name;
    }

    @Override
    public boolean isValid()
    {
      return false;
    }

    @Override
    public String getText()
    {
      return value;
    }
  }

  public abstract String getText();

  public abstract boolean isValid();

  /**
   * Does nothing by default; ReplToken and ContactToken override it.
   */
  public void perform()
  {
  }

  /**
   * The key is the text after "contact:", appended to the contacts lookup URI when performed.
   */
  private static class ContactToken extends ParoleToken
  {
    private String key;

    private ContactToken(String text)
    {
      key = text;
    }

    @Override
    public String getText()
    {
      return key;
    }

    @Override
    public boolean isValid()
    {
      return key != null;
    }

    @Override
    public void perform()
    {
      Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(uri);
      try
      {
        // If the chooser cannot be started, the failure is logged and the user sees nothing.
        context.startActivity(Intent.createChooser(intent, "Contact"));
      }
      catch (Exception ex)
      {
        Log.e("Contact", "show", ex);
      }

    }

  }

}
