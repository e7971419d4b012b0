/*
 * Shows one received HTML mail: onCreate turns the mail into an AttachmentHolder through
 * createAttachment, hands it to the HTML view, and fills the sender, recipient, date and subject
 * rows from the mail's tag entries. Address rows read entries by numeric tag through getAddresses,
 * and each address is resolved to a contact credential in the mail's vault to get display names
 * and the preview icon. The reply, forward, link, record and delete menu items are enabled only
 * while the mail's tag list has a current entry. On each resume a PendingCheck marks unread mail
 * as read after a configured delay, unless the activity pauses or the mail changes first.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.hydrate.Timestamp;
import app.hydrate.TypedList;

import util.core.StringUtils;

import com.JalnoVo.Android.Tools.AvatarDrawable;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Tools.RelativeTimeFormatter;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Android.Widget.GridPanel;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.SizeListener;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.ViewTools;
import com.JalnoVo.Parole.Android.Attach.AttachedHtmlView;
import com.JalnoVo.Parole.Android.Attach.AttachmentHolder;
import com.JalnoVo.Parole.Android.Classic.KnotenAttachedList;
import com.JalnoVo.Parole.Android.Html.HtmlMailComposer;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnoten;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnotenEdit;
import com.JalnoVo.Parole.Android.Modern.KnotenActionHelper;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.MediaType;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagContainer;
import com.JalnoVo.Video.R;

import java.util.ArrayList;

public class ActivityHtmlEMail extends ParoleActivity {
	private TagContainer email;
	private AttachedHtmlView htmlView;
	private RelativeTimeFormatter dateUpdater;
	private KnotenAttachedList attachmentList;
	/**
	 * Frame entries of the mail, read once in onCreate; getAddresses filters them by id, and it
	 * returns empty lists while this is null.
	 */
	private TypedList<TagContainer.TagEntry> attachments;
	/**
	 * Only the PendingCheck stored here may still act when its delayed task runs, so setting this
	 * to null cancels the pending mark-as-read.
	 */
	private PendingCheck pendingCheck;
	private View moreView;
	private AttachmentHolder attachment;
	private SizeListener sizeListener;
	/**
	 * Set by the record menu item and committed in onResume, after the category chooser returns.
	 */
	private KnotenActionHelper knotenCreator;

	/**
	 * Marks the shown mail as read after the delay from the markMailRead setting; a new instance
	 * replaces any earlier one.
	 */
	private class PendingCheck {
		private TagContainer email;

		public PendingCheck() {
			// Clearing first makes any task scheduled by an earlier instance return early, even
			// when this instance schedules nothing.
			pendingCheck = null;
			if (ActivityHtmlEMail.this.email==null) return;
			if (ActivityHtmlEMail.this.email.isUnread()) {
				this.email = ActivityHtmlEMail.this.email;
			} else return;
			if (isFinishing()) return;
			pendingCheck = this;
			moreView.postDelayed( new Runnable() {
				@Override
				public void run() {
					// A newer PendingCheck or onPause has replaced this one, so this task no
					// longer applies.
					if (pendingCheck!=PendingCheck.this) return;
					pendingCheck = null;
					if (isFinishing()) return;
					// The task captured the mail at scheduling time; if the activity shows a
					// different mail now, that mail is left unread.
					if (ActivityHtmlEMail.this.email != PendingCheck.this.email) return;
					PendingCheck.this.email.setRead(true);
					// Redraws the detail views so they show the new read state.
					ViewTools.ViewRefresher.refresh(moreView, ActivityHtmlEMail.this.email);
				}
				}, ParoleSettings.instance.markMailRead.getValue() );
		}

	}

	private void setupMenu() {
		super.showMenuItem(R.menu.activity_html_email);
		MenuBinder menu = new MenuBinder();
		menu.bindFile();
		menu.bindHelp();
		// Appears only while the HTML view reports blocked links; choosing it lets the view load
		// them.
		menuHelper.addMenuListener(R.id.menuItem_externalLinks, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}
			@Override
			public boolean isItemEnabled(MenuItem item) {
				if (email==null || !email.getTagList().hasCurrent(false)) return false;
				return htmlView.isLinkBlocked();
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				if (email==null) return false;
				htmlView.setLoadLinks(true);
				return true;
			}});

		menuHelper.addMenuListener(R.id.menuItem_add, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}
			@Override
			public boolean isItemEnabled(MenuItem item) {
				if (email==null || !email.getTagList().hasCurrent(false)) return false;
				// The reply-style items below all depend on the syncOnExit setting as well as on a
				// current tag entry.
				if (!settings.syncOnExit) return false;
				if (email instanceof TagContainer) return true;
				return false;
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				if (email==null) return false;
				compose(HtmlMailComposer.ComposeAction.Reply);
				return true;
			}});
		menuHelper.addMenuListener(R.id.menuItem_mailReplyAll, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}
			@Override
			public boolean isItemEnabled(MenuItem item) {
				if (email==null || !email.getTagList().hasCurrent(false)) return false;
				if (!settings.syncOnExit) return false;
				if (email instanceof TagContainer) return true;
				return false;
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				if (email==null) return false;
				compose(HtmlMailComposer.ComposeAction.ReplyAll);
				return true;
			}});
		menuHelper.addMenuListener(R.id.menuItem_mailForward, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}
			@Override
			public boolean isItemEnabled(MenuItem item) {
				if (email==null || !email.getTagList().hasCurrent(false)) return false;
				if (!settings.syncOnExit) return false;
				if (email instanceof TagContainer) return true;
				return false;
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				if (email==null) return false;
				compose(HtmlMailComposer.ComposeAction.Forward);
				return true;
			}});
		menuHelper.addMenuListener(R.id.menuItemKnoten_record, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}
			@Override
			public boolean isItemEnabled(MenuItem item) {
				if (email==null || !email.getTagList().hasCurrent(false)) return false;
				// Enabled only when the current master has something in slot 1.
				return currentMaster.getSlot(1) != null;
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				KnotenActionHelper helper = new KnotenActionHelper(ActivityHtmlEMail.this, email);
				// The helper runs only after the category choice; onResume commits it.
				knotenCreator = helper.chooseCategory();
				return true;
			}});
		menuHelper.addMenuListener(R.id.menuItem_record, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}
			@Override
			public boolean isItemEnabled(MenuItem item) {
				if (email==null || !email.getTagList().hasCurrent(false)) return false;
				return true;
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				finish();
				return true;
			}});
		menuHelper.addMenuListener(R.id.menuItem_delete, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}
			@Override
			public boolean isItemEnabled(MenuItem item) {
				if (email==null || !email.getTagList().hasCurrent(false)) return false;
				return true;
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				// Result code 346 here, unlike the 345 set in onBackPressed, tells the caller
				// which way the activity was left.
				setResult(346);
				finish();
				return true;
			}});
	}

	/**
	 * Hides the whole subject row when the title is null or empty, and fills the text only when
	 * the row is shown.
	 */
	private void showSubject() {
		String winTitle = email==null ? null : email.getTitle();

		View rowView = findViewById(R.id.ahe_rowSubject);
		boolean showRow = !StringUtils.isEmpty(winTitle);
		if (rowView!=null) rowView.setVisibility(showRow ? View.VISIBLE : View.GONE);
		if (!showRow) return;

		View view = findViewById(R.id.ahe_subject);
		if (view instanceof TextView) ((TextView)view).setText(winTitle);
	}

	/**
	 * The HTML body can itself be the first attachment, so it is not counted as a file. Example:
	 * three attachments, the first holding the body, leaves 2 and gives true; a single attachment
	 * holding the body leaves 0 and gives false.
	 */
	public boolean hasFileAttachments() {
		if (email==null) return false;
		int size = email.getAttachments().size();
		if (size<1) return false;
		AttachmentHolder main = createAttachment(email);
		if (main!=null && main.attached!=null) size--;
		return size>0;
	}

	/**
	 * Tries the sender's contact image first and falls back to the mail's own icon; a false result
	 * makes onResume hide the preview.
	 */
	public boolean showPreview() {
		ImageFitView preview = findPreviewView();
		if (tryShowPreview(preview)) return true;
		return IconCache.bind(email, preview);
	}

	/**
	 * Returns true whenever a preview view and a valid sender exist, because the generated avatar
	 * is the last fallback.
	 */
	private boolean tryShowPreview(ImageFitView preview) {
		if (preview==null) return false;
		ArrayList<Address> fromAddress = getAddresses((byte) 1);
		if (fromAddress.size()<1) return false;
		Address f = fromAddress.get(0);
		Credential k = findKnoten(f);
		// A credential with a level shows its parent's icon when the parent has one.
		if (k!=null && k.hasLevel()) {
			if (IconCache.bind(k.getParent(), preview)) return true;
		}
		if (IconCache.bind(k, preview)) return true;
		// Builds a 64-size avatar from the sender's address text when no icon could be bound.
		AvatarDrawable drawable = new AvatarDrawable(64);
		drawable.setName(f.getAddress(), AvatarDrawable.AvatarStyle.EmailDirekt);
		preview.setImageDrawable(drawable.buildAvatar());
		return true;
	}

	@Override
	public void onBackPressed() {
		setResult(345);
		super.onBackPressed();
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The restored mail becomes the body holder; mail that cannot be shown as HTML closes the
		// activity before any layout is set.
		attachment = createAttachment(restoreKnoten(savedInstanceState));
		if (attachment==null) {
			finish();
			return;
		}
		email = (TagContainer) attachment.getKnoten();
		attachments = email.getFrameEntries();

		setContentView(R.layout.activity_html_email);

		htmlView = (AttachedHtmlView) findViewById(R.id.ahe_body);
		moreView = findViewById(R.id.ahe_more);

		GridPanel panelAttachList = ((GridPanel)findViewById(R.id.ahe_attachList));
		// The last argument is 1 when the body comes from an attached entry and 0 when it comes
		// from the mail's own text.
		attachmentList = new KnotenAttachedList(panelAttachList, getLayoutInflater(), attachment.attached==null ? 0 : 1);
		initAttachmentList();

		sizeListener = (SizeListener) findViewById(R.id.ahe_size);
		sizeListener.setOnCriticalListener(new SizeListener.CriticalListener() {
			@Override
			public void onCriticalChanged(boolean isCritical) {
				onSizeCritical();
			}
		});
		{
			BarButton btnMore = (BarButton) findViewById(R.id.ahe_btnMore);
			btnMore.setChecked(false);
			btnMore.setOnCheckedChangeListener(new BarButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(BarButton button, boolean isChecked) {
					setMoreVisible(isChecked);
				}
			});
		}
		htmlView.setOnPageLoadedListener( new AttachedHtmlView.OnPageLoadedListener() {
			@Override
			public void onPageLoaded() {
				refreshAfterLoad();
			}
		});
		setupMenu();
		// Links start out blocked; only the external-links menu item turns them on.
		htmlView.setLoadLinks(false);
		htmlView.setHolder(attachment);

		TextView from = (TextView) findViewById(R.id.ahe_from);
		from.setText(formatAddresses(getAddresses((byte) 1)));
		from.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Address> data = getAddresses((byte) 1);
				if (data.size()<1) return;
				// Tapping the sender opens the edit screen for the matching contact, and does
				// nothing when no credential resolves.
				Credential k = findKnoten(data.get(0));
				if (k!=null) startCall(ActivityEasyKnotenEdit.class, k);
			}
		});

		final Timestamp timestamp = email.getCreated();
		{
			final TextView dateShortView = (TextView) findViewById(R.id.ahe_dateShort);
			dateShortView.setText( MailLineBase.formatDate(timestamp, this) );
		}
		{
			final TextView dateLongView = (TextView) findViewById(R.id.ahe_dateLong);
			// The long date is rewritten on each update as relative text, and is empty for a null
			// or zero timestamp.
			dateUpdater = new RelativeTimeFormatter(dateLongView, 25) {
				@Override protected void onUpdate() {
					dateLongView.setText( Timestamp.isNullOrZero(timestamp) ? "" : format(timestamp.getMillis()) );
				}
			};
			dateUpdater.refresh();
		}

		// Each address tag fills its own row; rows with no valid address are hidden by
		// bindAddressRow.
		bindAddressRow((byte) 1, R.id.ahe_fromEmail, R.id.ahe_rowFrom);
		bindAddressRow((byte) 2, R.id.ahe_to, R.id.ahe_rowTo);
		bindAddressRow((byte) 3, R.id.ahe_cc, R.id.ahe_rowCC);
		bindAddressRow((byte) 4, R.id.ahe_bcc, R.id.ahe_rowBCC);
		bindAddressRow((byte) 5, R.id.ahe_replyTo, R.id.ahe_rowReplyTo);

		showSubject();

		// Details and attachments stay hidden until the more button or the attachment marker is
		// tapped.
		moreView.setVisibility(View.GONE);
		View hasFile = findViewById(R.id.ahe_hasAttachment);
		hasFile.setVisibility(hasFileAttachments() ? View.VISIBLE : View.GONE);
		hasFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMoreVisible(true);
			}
		});

		attachmentList.setVisible(false);
		// The list stays hidden until setMoreVisible shows it together with the details.
		attachmentList.setKnoten(email);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the relative-date updates, and clearing pendingCheck keeps the mail unread if it
		// is left before the delay ends.
		if (dateUpdater!=null) dateUpdater.stop();
		pendingCheck = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate may already have called finish, in which case email is null and the rest would
		// fail.
		if (isFinishing()) return;
		if (dateUpdater!=null) dateUpdater.refresh();

		if (!showPreview()) showMissingContent();
		if (knotenCreator!=null) {
			knotenCreator.commitPending();
			knotenCreator = null;
		}
		// The title is set again on every resume, so changes made in called activities show up.
		setTitle(email.getTitle());
		new PendingCheck();
	}

	public static boolean hasAttachmentPreview(Knoten email) {
		return createAttachment(email)!=null;
	}

	/**
	 * Only a TagContainer whose tag list has a current entry qualifies. When the flag is set, the
	 * secondary text is the body; otherwise the first attachment is used, and it is refused only
	 * when its info names a media type other than Html, so missing info is accepted.
	 */
	public static AttachmentHolder createAttachment(Knoten email) {
		Knoten target = null;
		if (email instanceof TagContainer) target = email;
		if (target==null || !target.getTagList().hasCurrent(false) ) return null;

		TagContainer mail = (TagContainer) target;
		if (mail.isFlagSet()) {
			String content = mail.getSecondaryText();
			if (StringUtils.isEmpty(content)) return null;
			return new AttachmentHolder(target, content);
		};
		Knoten.AttachmentList attach = mail.getAttachments();
		if (attach==null || attach.size()<1) return null;
		Knoten.Attachment a1 = attach.get(0);
		if (a1==null) return null;
		AttachmentInfo i1 = a1.getInfo();
		if (i1!=null) {
			if (i1.getMediaType() != MediaType.Html) return null;
		}
		return new AttachmentHolder(target, a1);
	}

	@Override
	protected void onCallResult(CallResult res) {
		// When a called ActivityEasyKnoten subclass returns 345 or 348, the call is finished here;
		// the superclass still sees every result.
		if (ActivityEasyKnoten.class.isAssignableFrom(res.target)) {
			if (res.resultCode==345 || res.resultCode==348) {
				finishCall(res);
			}
		}
		super.onCallResult(res);
	}

	/**
	 * Shows or hides the detail area and the attachment list together, so both always keep the
	 * same state.
	 */
	private void setMoreVisible(boolean isVisible) {
		int level = isVisible ? View.VISIBLE : View.GONE;
		moreView.setVisibility(level);
		attachmentList.setVisible(isVisible);
	}

	private void compose(HtmlMailComposer.ComposeAction action) {
		// Builds the conversation for the mail; only a MailConversation gets a draft composed for
		// the action, but any non-null result opens the edit screen.
		Knoten data = MailConversation.forKnoten(email, true);
		if (data==null) return;

		if (data instanceof MailConversation) {
			HtmlMailComposer composer = new HtmlMailComposer(this, (MailConversation) data);
			composer.compose(action);
		}
		startCall(ActivityEasyKnotenEdit.class, data);
	}

	/**
	 * Collects the entries whose id equals the tag and drops addresses that are not valid, so the
	 * list may be empty but is never null.
	 */
	private ArrayList<Address> getAddresses(byte recipientTag) {
		ArrayList<Address> data = new ArrayList<Address>();
		if (attachments==null) return data;

		for (TagContainer.TagEntry entry : attachments) {
			if (entry.getId()==recipientTag) {
				Address a = new Address( entry.getValue() );
				if (a.isValid()) data.add(a);
			}
		}
		return data;
	}

	/**
	 * The row is hidden when the row view exists but there is no valid address or the entry view
	 * is not a TextView; a missing row view is left alone.
	 */
	private void bindAddressRow(byte type, int idEntry, int idRow) {
		View rowView = findViewById(idRow);
		if (rowView==null) return;

		ArrayList<Address> data = getAddresses(type);
		boolean hasValue = false;
		if (data.size()>0) {
				View view = findViewById(idEntry);
				if (view instanceof TextView) {
					((TextView)view).setText( formatAddresses(data) );
					hasValue = true;
				}
		}
		rowView.setVisibility(hasValue ? View.VISIBLE : View.GONE);
	}

	/**
	 * Looks the address up in the profile of the mail's vault; without a vault no credential is
	 * found.
	 */
	private Credential findKnoten(Address address) {
		SyncVault vault = email.getVault();
		return vault==null ? null : vault.getProfile().resolve(address, false, false);
	}

	/**
	 * A resolved contact title is written before the address, and entries are joined with "; ".
	 * Example: a title T for address A and an unresolved address B give "T (A ); B".
	 */
	private String formatAddresses(ArrayList<Address> values) {
		StringBuilder sBuild = new StringBuilder();
		boolean first = true;
		for (Address a : values) {
			if (!first) sBuild.append("; ");
			first = false;

			Credential credential = findKnoten(a);
			Knoten k = credential;
			// A credential with a level takes its title from its parent, when it has one.
			if (k!=null && credential.hasLevel()) {
				Knoten parent = credential.getParent();
				if (parent!=null) k = parent;
			}
			String desc = k==null ? null : k.getTitle();

			if (StringUtils.isEmpty(desc)) {
				sBuild.append( a.toString() );
				continue;
			}

			sBuild.append( desc );
			sBuild.append( " (" );
			sBuild.append( a.toString() );
			sBuild.append( " )" );
		}
		return sBuild.toString();
	}

	private void onSizeCritical() {}

	private ImageFitView findPreviewView() {
		return (ImageFitView) findViewById(R.id.ahe_preview);
	}

	/**
	 * Attachments of a received mail are shown, not edited.
	 */
	private void initAttachmentList() {
		attachmentList.setReadOnly(true);
	}

	/**
	 * Whether links are blocked is known once the page is loaded, so the menu is built again.
	 */
	private void refreshAfterLoad() {
		refreshMenu();
	}

	/**
	 * Hides the preview when no image, icon or avatar could be bound.
	 */
	private void showMissingContent() {
		ImageFitView preview = findPreviewView();
		if (preview != null) preview.setVisibility(View.GONE);
	}
}
