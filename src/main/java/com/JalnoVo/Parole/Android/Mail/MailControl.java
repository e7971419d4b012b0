/*
 * A fragment that shows the outgoing mails of one conversation node in a lazily rendered list,
 * with per-row status, recipient flags and a context menu, plus buttons to open, create or extend
 * the conversation. setContainer drives the view: from the node it decides whether the list or a
 * no-mail prompt is shown, then calls reloadList, which copies the conversation's messages into
 * the mails list that the adapter reads. Recipient sends run as ReportTask background work and
 * reload the list when at least one insert succeeded. onCreateView has to run before setContainer,
 * since setContainer touches the views it looks up.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import util.core.FileNames;
import app.data.ArrayShadowList;
import util.func.AttachCallback;
import app.hydrate.WrappedList;
import app.threads.TaskManager;
import app.ui.poster.ReportTask;

import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Tools.RelativeTimeFormatter;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.SelfScrollableContainer;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Classic.MailAttachAction;
import com.JalnoVo.Parole.Android.Setup.SetupConfig;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.ReportChannel;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagContainer;
import com.JalnoVo.Video.R;

import java.util.Objects;

public class MailControl extends Fragment {
	/**
	 * Four drawables per flag, picked in FlagView.bind by index (remote ? 0 : 1) + (checked ? 2 :
	 * 0); for example a checked flag that is not remote uses index 3.
	 */
	private static final int[] privateIcons = new int[] {
			R.drawable.img_mail_private_no_change,
			R.drawable.img_mail_private_no_fix,
			R.drawable.img_mail_private_yes_change,
			R.drawable.img_mail_private_yes_fix
	};
	private static final int[] forwardIcons = new int[] {
			R.drawable.img_mail_forward_yes_change,
			R.drawable.img_mail_forward_yes_fix,
			R.drawable.img_mail_forward_no_change,
			R.drawable.img_mail_forward_no_fix
	};
	private static final int[] feedbackIcons = new int[] {
			R.drawable.img_mail_feedback_yes_change,
			R.drawable.img_mail_feedback_yes_fix,
			R.drawable.img_mail_feedback_no_change,
			R.drawable.img_mail_feedback_no_fix
	};
	private View rootView;
	private MailLabels rowRenderer;
	private DialogManager menuHelper;
	private Checkable checkable;
	/**
	 * The adapter's source list; reloadList refills it, and markDirty is called on it whenever
	 * rowHeight may have changed.
	 */
	private ArrayShadowList<ReportChannel> mails = new ArrayShadowList<ReportChannel>();
	private Knoten container;
	LazyListView listView;
	private View emptyView;
	private BarButton sendAllButton;
	private ViewGroup buttons;
	private View bezugMoveButton;
	private TextView bezugText;
	private View bezugGroup;
	private TextView noMailText;
	private ImageView arrowButton;
	/**
	 * Starts as true; when false, the arrow and button bar are hidden and tapping the empty view
	 * opens the receiver screen instead of the attach dialog.
	 */
	private boolean editMode = true;
	private MailConversation mailbox;
	private boolean wideFlags;
	private boolean dateLang;
	/**
	 * Always 25, 16 or 9 once loadDisplaySettings has run; each row builds its
	 * RelativeTimeFormatter with it and builds a new one when getFlags() no longer matches.
	 */
	private int rowHeight = 25;
	LazyListView.ScalingUnitResizer unitResizer;
	/**
	 * Run, when set, at the start of every updateSendAllButton call.
	 */
	AttachCallback progressTask;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Comparing old and new values lets rows be marked dirty only when the height really
		// changes, e.g. from 25 to 9 when the long-date layout stops applying.
		int oldHeight = rowHeight;
		loadDisplaySettings();
		if (oldHeight != rowHeight) {
			mails.markDirty();
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup group,
			Bundle savedInstanceState) {
		this.menuHelper = DialogManager.fromContext(getActivity());
		this.rootView = inflater.inflate(R.layout.mail_control, group, false);
		rowRenderer = new MailLabels(getActivity());
		listView = rootView.findViewById(R.id.mc_versandList);
		// The resizer is bounded to 10 and 90 units; the stored size, which
		// ListResizer.onItemSizeChanged saves, is reapplied right after construction.
		unitResizer = new ListResizer(this, Objects.requireNonNull(listView), 10.0F, 90.0F, true);
		unitResizer.setBaseItemSize(ParoleSettings.instance.zeileSizeVersand.getValue());
		listView.setUnitResizer(unitResizer);
		emptyView = rootView.findViewById(R.id.mc_leer);
		emptyView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a conversation the tap does nothing; outside edit mode it only opens the
				// receiver screen, and in edit mode it shows the attach dialog and reloads once
				// mails are added.
				if (mailbox == null) {
					return;
				}
				if (!editMode) {
					ParoleActivity.startCall(
							getActivity(),
							ActivityReceivers.class,
							mailbox);
					return;
				}
				(new MailAttachAction(mailbox, rootView) {
					@Override
					protected void onMailsAdded() {
						reloadList();
					}
				}).showAttachDialog();
			}
		});
		// Loaded before the adapter is attached so any row bound from here on reads the current
		// rowHeight, dateLang and wideFlags.
		loadDisplaySettings();
		LazyListAdapter adapter = new MailAdapter();
		listView.setItems(adapter);
		adapter.setSource(mails);
		sendAllButton = rootView.findViewById(R.id.mc_sendAll);
		sendAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAll();
			}
		});
		rootView.findViewById(R.id.mc_btnAddReceivers).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// hasNewReceivers calls attachToParent, so the check itself performs the attach; a
				// true result reloads the list, a false one shows a toast.
				if (hasNewReceivers()) {
					reloadList();
					return;
				}
				Toast.makeText(getActivity(), R.string.mc_msgNoNewReceivers, Toast.LENGTH_SHORT).show();
			}
		});
		rootView.findViewById(R.id.mc_btnSelectReceivers).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mailbox == null) {
					return;
				}
				ParoleActivity.startCall(
						getActivity(),
						ActivityReceivers.class,
						mailbox);
			}
		});
		buttons = rootView.findViewById(R.id.mc_buttons);
		bezugText = rootView.findViewById(R.id.mc_bezug);
		bezugText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mailbox == null) {
					return;
				}
				MailConversation parent = mailbox.findParent();
				if (parent == null) {
					return;
				}
				// The parent opens in the messages screen or the thread screen, depending on the
				// mailAsMessages setting.
				ParoleActivity.startCall(rootView.getContext(), ParoleSettings.instance.mailAsMessages.getValue() ? ActivityMessages.class : ActivityMailThread.class, parent);
			}
		});
		bezugGroup = rootView.findViewById(R.id.mc_bezugGroup);
		bezugMoveButton = rootView.findViewById(R.id.mc_btnBezugMove);
		bezugMoveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mailbox == null) {
					return;
				}
				MailConversation parent = mailbox.findParent();
				if (parent == null) {
					return;
				}
				// setContainer is then called with the same node, so it takes the
				// unchanged-container branch, refreshing the reference row and reloading the list.
				container.moveTo(parent);
				setContainer(container);
			}
		});
		arrowButton = rootView.findViewById(R.id.mc_btnRechts);
		arrowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a conversation the arrow adds mails; without one it opens a mail when the
				// vault has a credential and otherwise goes through createMail.
				if (mailbox != null) {
					(new MailAttachAction(mailbox, rootView) {
						@Override
						protected void onMailsAdded() {
							reloadList();
						}
					}).showAttachDialog();
					return;
				}
				if (hasMailbox()) {
					openMail();
				}
				else {
					createMail();
				}
			}
		});
		noMailText = rootView.findViewById(R.id.mc_msgNoMail);
		noMailText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasMailbox()) {
					openMail();
				}
				else {
					createMail();
				}
			}
		});
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing null runs setContainer's no-conversation branch when a container was set, and in
		// any case empties mails through reloadList.
		setContainer(null);
	}

	/**
	 * Returns false without a conversation; otherwise the result of attachToParent, which is
	 * called as part of the check.
	 */
	private boolean hasNewReceivers() {
		return mailbox != null && mailbox.attachToParent();
	}

	/**
	 * Without a credential this falls through to startNewMail; with one it looks up the
	 * conversation for the node, passing true only for tag containers, and opens it in the screen
	 * chosen by mailAsMessages.
	 */
	private void openMail() {
		if (container == null) {
			return;
		}
		SyncVault vault = container.getVault();
		if (vault == null) {
			return;
		}
		if (!vault.operations.hasCredential()) {
			startNewMail();
			return;
		}
		MailConversation mailbox;
		if (container instanceof TagContainer) {
			mailbox = MailConversation.forKnoten(container, true);
		}
		else {
			mailbox = MailConversation.forKnoten(container, false);
		}
		if (mailbox == null) {
			return;
		}
		ParoleActivity.startCall(rootView.getContext(), ParoleSettings.instance.mailAsMessages.getValue() ? ActivityMessages.class : ActivityMailThread.class, mailbox);
	}

	/**
	 * Starts a new mail only when the vault exists and has no credential; with a credential it
	 * does nothing.
	 */
	private void createMail() {
		if (container == null) {
			return;
		}
		SyncVault vault = container.getVault();
		if (vault == null) {
			return;
		}
		if (vault.operations.hasCredential()) {
			return;
		}
		startNewMail();
	}

	/**
	 * True only when a container with a vault exists and that vault has a credential; it chooses
	 * between opening and creating a mail and picks the no-mail text.
	 */
	private boolean hasMailbox() {
		SyncVault vault = container == null ? null : container.getVault();
		return vault != null && vault.operations.hasCredential();
	}

	/**
	 * Returns early when keepData is set, there is no vault, the vault already has a credential,
	 * or no ParoleActivity is found. An unpublished vault goes through the whole publish flow with
	 * a mail identity; a published one only creates the identity.
	 */
	private void startNewMail() {
		if (SetupConfig.instance.keepData) {
			return;
		}
		SyncVault vault = container == null ? null : container.getVault();
		if (vault == null) {
			return;
		}
		if (vault.operations.hasCredential()) {
			return;
		}
		ParoleActivity activity = ParoleActivity.fromContext(getActivity());
		if (activity == null) {
			return;
		}
		if (!vault.operations.isPublished()) {
			ParoleActivity.PublishFlow flow = activity.new PublishFlow();
			flow.withMailIdentity();
			flow.start();
			return;
		}
		activity.new PublishFlow().createMailIdentity();
	}

	/**
	 * The reference row shows only for non-primary conversations: a found parent gets the link
	 * text and move button; otherwise the text says whether getParentUuid is nil or not, and the
	 * move button is hidden.
	 */
	private void updateBezugView() {
		if (mailbox == null) {
			return;
		}
		if (mailbox.isPrimary()) {
			bezugGroup.setVisibility(View.GONE);
			return;
		}
		bezugGroup.setVisibility(View.VISIBLE);
		if (mailbox.findParent() != null) {
			bezugText.setText(R.string.mc_bezug);
			bezugMoveButton.setVisibility(View.VISIBLE);
			return;
		}
		if (!FileNames.isNil(mailbox.getParentUuid())) {
			bezugText.setText(R.string.mc_bezugWeg);
		}
		else {
			bezugText.setText(R.string.mc_bezugOhne);
		}
		bezugMoveButton.setVisibility(View.GONE);
	}

	/**
	 * progressTask runs before the editMode check, so it is called even when the button is left
	 * untouched outside edit mode.
	 */
	private void updateSendAllButton() {
		if (progressTask != null) {
			progressTask.run();
		}
		if (!editMode) {
			return;
		}
		if (mailbox != null) {
			sendAllButton.setVisibility(mailbox.hasUnsentMessage() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Worked values: the long-date layout gives 25; otherwise mailTopLine gives 16 when on and 9
	 * when off. wideFlags also needs the long-date layout, so it is false whenever dateLang is
	 * false.
	 */
	private void loadDisplaySettings() {
		Resources res = getResources();
		dateLang = res.getBoolean(R.bool.vz_datumLang);
		wideFlags = dateLang && res.getBoolean(R.bool.vz_flagsBreit);
		if (dateLang) {
			rowHeight = 25;
		}
		else {
			if (ParoleSettings.instance.mailTopLine.getValue()) {
				rowHeight = 16;
			}
			else {
				rowHeight = 9;
			}
		}
	}

	/**
	 * Clears first so a missing conversation leaves an empty list; the local array shadows the
	 * field, so this.mails is the adapter's list. The send-all button is updated only when a
	 * conversation exists.
	 */
	public void reloadList() {
		mails.clear();
		if (mailbox == null) {
			return;
		}
		ReportChannel[] mails = mailbox.getMessageArray();
		for (int i = 0; i < mails.length; ++i) {
			this.mails.add(mails[i]);
		}
		updateSendAllButton();
	}

	/**
	 * Runs only for a conversation with an unsent message inside a ParoleActivity. The task adds
	 * each lead address recursively, stops early on cancel and counts the calls that return true;
	 * with a count above zero it reloads the list and creates a MailSettingsChecker.
	 */
	public void sendAll() {
		if (mailbox == null) {
			return;
		}
		if (!mailbox.hasUnsentMessage()) {
			return;
		}
		if (!(getActivity() instanceof ParoleActivity)) {
			return;
		}
		DialogActivity activity = (ParoleActivity) getActivity();
		new ReportTask(activity.menuHelper, R.string.mc_task_Send) {
			int count;

			@Override
			protected void doWork() {
				Credential[] addrs = mailbox.getLeadAddresses();
				for (int i = 0; i < addrs.length &&
						!TaskManager.isThreadCanceled(); ++i) {
					if (addReceiver(mailbox, addrs[i], true)) {
						++count;
					}
				}
			}

			@Override
			protected void onAutoDismiss() {
				if (count > 0) {
					reloadList();
					new MailSettingsChecker(getContext());
				}
			}
		}.start();
	}

	/**
	 * A new container resets the layout: a non-conversation node hides the list, button bar and
	 * reference row and sets arrow level 0, while a conversation shows the list scrolled to the
	 * end with arrow level 1. The same non-null container only refreshes the reference row. Every
	 * call ends by reloading the list.
	 */
	public void setContainer(final Knoten container) {
		if (this.container != container) {
			this.container = container;
			mailbox = container instanceof MailConversation ? (MailConversation) container : null;
			if (mailbox == null) {
				listView.setVisibility(View.GONE);
				arrowButton.getDrawable().setLevel(0);
				buttons.setVisibility(View.GONE);
				bezugGroup.setVisibility(View.GONE);
				// Example: a node that is not a container, in a vault with a credential, leaves
				// hasParent false, so the arrow and prompt are hidden.
				boolean hasParent = container != null && container.isContainer();
				hasParent |= !hasMailbox();
				if (hasParent) {
					arrowButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
					noMailText.setVisibility(View.VISIBLE);
				}
				else {
					arrowButton.setVisibility(View.GONE);
					noMailText.setVisibility(View.GONE);
				}
				noMailText.setText(hasMailbox() ? R.string.mc_createMail : R.string.mc_noMailbox);
				// The registered Checkable mirrors whether a conversation is shown: unchecked
				// here, checked in the other branch.
				if (checkable != null) {
					checkable.setChecked(false);
				}
			}
			else {
				listView.setVisibility(View.VISIBLE);
				arrowButton.getDrawable().setLevel(1);
				arrowButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
				buttons.setVisibility(editMode ? View.VISIBLE : View.GONE);
				noMailText.setVisibility(View.GONE);
				listView.scrollToEnd();
				if (checkable != null) {
					checkable.setChecked(true);
				}
				updateBezugView();
			}
		}
		else if (this.container != null) {
			updateBezugView();
		}
		reloadList();
		if (container == null) {
		}
	}

	/**
	 * Repeated values are ignored; with a conversation shown the new mode is applied to the button
	 * bar and arrow at once.
	 */
	public void setEditMode(boolean editMode) {
		if (this.editMode == editMode) {
			return;
		}
		this.editMode = editMode;
		// With no conversation shown only the stored flag changes here; visibilities are applied
		// on the next setContainer.
		if (mailbox == null) {
			return;
		}
		buttons.setVisibility(editMode ? View.VISIBLE : View.GONE);
		arrowButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
	}

	/**
	 * Recomputes the prompt text from hasMailbox without touching any visibility.
	 */
	public void updateNoMailText() {
		noMailText.setText(hasMailbox() ? R.string.mc_createMail : R.string.mc_noMailbox);
	}

	/**
	 * Returns false for a null or empty list or a null conversation. Otherwise every address goes
	 * through addKey on the conversation and, when recursive, on each ancestor from findParent;
	 * the result is true if any addKey call returned true.
	 */
	public static boolean addAll(WrappedList<Credential> addrs, MailConversation mailbox, boolean recursive) {
		boolean changed = false;
		if (addrs == null || addrs.size() < 1) {
			return false;
		}
		if (mailbox == null) {
			return false;
		}
		while (mailbox != null) {
			for (Credential addr:addrs) {
				boolean replaced = mailbox.addKey(addr);
				if (replaced) {
					changed = true;
				}
			}
			if (!recursive) {
				break;
			}
			mailbox = mailbox.findParent();
		}
		return changed;
	}

	/**
	 * Recurses up to the top parent first, so ancestors receive the address before their children;
	 * the parents' results are ignored and only this conversation's insert decides the return. A
	 * canceled thread or an address already present returns false without inserting.
	 */
	public static boolean addReceiver(MailConversation mailbox, Credential addr, boolean recursive) {
		if (mailbox == null || addr == null) {
			return false;
		}
		if (recursive) { // add parents first:
			MailConversation parentMail = mailbox.findParent();
			if (parentMail != null) {
				addReceiver(parentMail, addr, recursive);
			}
		}
		if (TaskManager.isThreadCanceled()) {
			return false;
		}
		if (mailbox.containsRecipient(addr)) {
			return false;
		}
		return mailbox.insertKey(addr);
	}

	/**
	 * Returns true once the task has started, not when the insert succeeds; the list reloads later
	 * only if addReceiver returned true.
	 */
	private boolean sendReceiverAsync(final Credential rcp) {
		if (container == null) {
			return false;
		}
		if (rcp == null) {
			return false;
		}
		if (!(getActivity() instanceof ParoleActivity)) {
			return false;
		}
		DialogActivity activity = (ParoleActivity) getActivity();
		new ReportTask(activity.menuHelper, R.string.mc_task_Send) {
			int count;

			@Override
			protected void onAutoDismiss() {
				if (count > 0) {
					reloadList();
				}
			}

			@Override
			protected void doWork() {
				boolean done = addReceiver(mailbox, rcp, true);
				if (done) {
					++count;
				}
			}
		}.start();
		return true; // async!
	}

	/**
	 * The task tries to insert the alternative and the main entry, skipping any for which isOwner
	 * is true; each successful tryInsert raises count, so count ends between 0 and 2 and the list
	 * reloads when it is above zero.
	 */
	private boolean sendMail(final ReportChannel mail) {
		if (container == null) {
			return false;
		}
		if (mail == null) {
			return false;
		}
		if (!(getActivity() instanceof ParoleActivity)) {
			return false;
		}
		DialogActivity activity = (ParoleActivity) getActivity();
		new ReportTask(activity.menuHelper, R.string.mc_task_Send) {
			int count;

			@Override
			protected void onAutoDismiss() {
				if (count > 0) {
					reloadList();
				}
			}

			@Override
			protected void doWork() {
				Credential alt = mail.getAltEntry();
				Credential main = mail.getMainEntry();
				boolean ok;
				if (!alt.isOwner()) {
					ok = mailbox.tryInsert(alt);
					if (ok) {
						++count;
					}
				}
				if (!main.isOwner()) {
					ok = mailbox.tryInsert(main);
					if (ok) {
						++count;
					}
				}
			}
		}.start();
		return true; // async!
	}

	public void setCheckable(Checkable checkable) {
		this.checkable = checkable;
	}

	/**
	 * Every item uses the same code-built MailRow, binding goes through setMail, and getItem reads
	 * back the mail a row currently holds.
	 */
	private class MailAdapter extends LazyListAdapter<ReportChannel, MailRow> {
		@Override
		protected MailRow createView(ReportChannel obj) {
			return new MailRow();
		}

		@Override
		protected void bind(MailRow view, ReportChannel parent) {
			view.setMail(parent);
		}

		@Override
		protected ReportChannel getItem(MailRow view) {
			return view.registerWithParents();
		}

		@Override
		protected int getLayoutId(ReportChannel obj) {
			return 0;
		}
	}

	/**
	 * One list row: binds a mail to status, sender and recipient lines, three flag icons and a
	 * context menu. setMail and the lazy-list callbacks all go through refresh, which rebuilds the
	 * time formatter when rowHeight changed.
	 */
	private class MailRow extends SelfScrollableContainer implements LazySelectable {
		private AutoSizeText line1Text;
		private AutoSizeText line2Text;
		private AutoSizeText line3Text;
		private IdentityIcons senderIcon;
		private IdentityIcons receiverIcon;
		private ImageFitView statusIcon;
		private ViewGroup flagsView;
		private ViewGroup flagsEditView;
		private FlagView privateFlag;
		private FlagView forwardFlag;
		private FlagView feedbackFlag;
		private ReportChannel mail;
		private ReportChannel.Outcome status;
		private String statusPrefix;
		private MailLabels.TextSink line1Callback;
		private MailLabels.TextSink line2Callback;
		private SelfScrollableContainer textsView;
		private RelativeTimeFormatter autoSize;

		public MailRow() {
			super(getActivity());
			getActivity().getLayoutInflater().inflate(R.layout.versand_zeile, this);
			line1Text = findViewById(R.id.vz_zeile1);
			line2Text = findViewById(R.id.vz_zeile2);
			line3Text = findViewById(R.id.vz_zeile3);
			senderIcon = findViewById(R.id.vz_iconSender);
			receiverIcon = findViewById(R.id.vz_iconReceiver);
			statusIcon = findViewById(R.id.vz_iconStatus);
			flagsView = findViewById(R.id.vz_flags);
			flagsEditView = findViewById(R.id.vz_flags_edit);
			// Bits 2, 8 and 4 are masked against mail.getFlags() in FlagView.bind and passed to
			// updateMessageFlags when toggled.
			privateFlag = new FlagView(
					R.id.vz_flag_private,
					2,
					privateIcons);
			feedbackFlag = new FlagView(
					R.id.vz_flag_feedback,
					8,
					feedbackIcons);
			forwardFlag = new FlagView(
					R.id.vz_flag_forward,
					4,
					forwardIcons);
			line1Callback = new MailLabels.TextSink() {
				@Override
				protected void writeText(CharSequence text) {
					line2Text.setText(text);
				}
			};
			line2Callback = new MailLabels.TextSink() {
				@Override
				protected void writeText(CharSequence text) {
					line3Text.setText(text);
				}
			};
			textsView = findViewById(R.id.vz_texte);
			textsView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onRowClick();
				}
			});
			flagsView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openDetails();
				}
			});
			line1Text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleTextSize();
				}
			});
			setupMenu();
		}

		/**
		 * Called by updateStatus and by the formatter's onUpdate; the text is the status label, a
		 * space, and the state's time as formatted by the row's RelativeTimeFormatter.
		 */
		private void updateTexts() {
			if (status == null) {
				return;
			}
			if (statusPrefix == null) {
				// The prefix is cached per refresh; refresh clears it so a recycled or updated
				// row picks up the new status text.
				statusPrefix = getResources().getString(getStatusText()) + " ";
			}
			statusIcon.setImageResource(getStatusIcon());
			line1Text.setText(statusPrefix + autoSize.format(status.value.getMillis()));
		}

		private void updateStatus() {
			if (mail == null) {
				line1Text.setText("");
			}
			else if (!mail.hasReports()) {
				line1Text.setText(R.string.mc_status_notSend);
				statusIcon.setImageResource(R.drawable.img_mailstatus_not_sent);
			}
			else {
				status = mail.getState();
				if (status == null) {
					line1Text.setText(R.string.mc_status_unknown);
					statusIcon.setImageResource(R.drawable.img_mailstatus_not_sent);
				}
				else {
					updateTexts();
				}
			}
		}

		/**
		 * Returns false with no mail bound, which the details menu item passes on as its result.
		 */
		private boolean openDetails() {
			if (mail == null) {
				return false;
			}
			ActivityVersand.MailContext ctx = new ActivityVersand.MailContext(mailbox, mail);
			ParoleActivity.startCall(getContext(), ActivityVersand.class, ctx);
			return true;
		}

		/**
		 * Ignored in the long-date layout, where rowHeight is fixed at 25; otherwise flipping
		 * mailTopLine switches rowHeight between 16 and 9 and the whole list is marked dirty.
		 */
		private void toggleTextSize() {
			if (getResources().getBoolean(R.bool.vz_datumLang)) {
				return;
			}
			boolean big = ParoleSettings.instance.mailTopLine.getValue();
			ParoleSettings.instance.mailTopLine.setValue(!big);
			loadDisplaySettings();
			mails.markDirty();
		}

		@Override
		public void setLazySelected(boolean selected) {
			setSelected(selected);
		}

		/**
		 * One toggleable flag icon that moves between the flags group and the edit group,
		 * depending on the remote argument and wideFlags.
		 */
		private class FlagView {
			private ImageFitView icon;
			private int flagBit;
			private int[] icons;
			private boolean checked;
			private boolean hidden;

			public FlagView(int id, int bit, int[] icons) {
				icon = MailRow.this.findViewById(id);
				this.flagBit = bit;
				this.icons = icons;
				icon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Outside the edit group a tap opens details; inside it the flag is
						// toggled through the conversation and the icon changes only if
						// updateMessageFlags returns true.
						if (!hidden) {
							openDetails();
							return;
						}
						if (!mailbox.updateMessageFlags(
								mail,
								flagBit,
								!checked)) {
							return;
						}
						checked = !checked;
						// Only offsets 0 or 2 are used because a flag is editable only when bound
						// with remote true, which adds nothing to the index.
						int offset = checked ? 2 : 0;
						icon.setImageResource(FlagView.this.icons[offset]);
					}
				});
			}

			/**
			 * Example: flags 6 with bit 4 gives checked; remote false adds 1 and checked adds 2,
			 * so icons[3] is shown. The icon moves between groups only when the hidden state
			 * changes, so it is never removed from a group it is not in.
			 */
			public void bind(boolean remote, int flags) {
				checked = (flags & flagBit) == flagBit;
				int offset = remote ? 0 : 1;
				offset += checked ? 2 : 0;
				icon.setImageResource(icons[offset]);
				boolean newHidden = remote && wideFlags;
				if (newHidden == hidden) {
					return;
				}
				hidden = newHidden;
				if (hidden) {
					flagsView.removeView(icon);
					flagsEditView.addView(icon);
				}
				else {
					flagsEditView.removeView(icon);
					flagsView.addView(icon);
				}
			}
		}

		/**
		 * hideWhenDisabled hides each send, unsend, remove and resend item while its isItemEnabled
		 * is false; canShow stores the row's mail in the menu context and refuses the menu when no
		 * mail is bound.
		 */
		private void setupMenu() {
			ContextMenuHelper menu = new ContextMenuHelper(
					textsView,
					R.menu.versand_zeile) {
				@Override
				protected boolean canShow(DialogManager.MenuContext ctx) {
					ctx.data = mail;
					return ctx.data != null;
				}
			};
			menuHelper.registerContextMenu(menu);
			menu.addListener(R.id.menuItemVersand_send
					, new MenuItemController() {
						{
							hideWhenDisabled = true;
						}

						@Override
						public boolean isItemEnabled(MenuItem item) {
							if (mail == null) {
								return false;
							}
							// Send is offered only for mails that have no reports yet.
							return !mail.hasReports();
						}

						@Override
						public boolean onItemSelected(MenuItem item) {
							if (mail == null) {
								return false;
							}
							// The row refreshes right after the task starts; the list reload comes
							// later, when the task ends with a count above zero.
							if (outer().sendReceiverAsync(mail.getMainEntry())) {
								refresh();
								updateSendAllButton();
							}
							return true;
						}
					});
			menu.addListener(R.id.menuItemVersand_unsend
					, new MenuItemController() {
						{
							hideWhenDisabled = true;
						}

						@Override
						public boolean isItemEnabled(MenuItem item) {
							if (mail == null) {
								return false;
							}
							return mail.isOwnOnly();
						}

						@Override
						public boolean onItemSelected(MenuItem item) {
							if (mail == null) {
								return false;
							}
							// Both unsend and remove recheck their enabling condition because the
							// mail can change between menu display and selection.
							if (!mail.isOwnOnly()) {
								return false; // invalid
							}
							mailbox.removeFromKeyList(mail.getMainEntry());
							refresh();
							updateSendAllButton();
							return true;
						}
					});
			menu.addListener(R.id.menuItemVersand_remove
					, new MenuItemController() {
						{
							hideWhenDisabled = true;
						}

						@Override
						public boolean isItemEnabled(MenuItem item) {
							if (mail == null) {
								return false;
							}
							return mail.isRemoteEmpty();
						}

						@Override
						public boolean onItemSelected(MenuItem item) {
							if (mail == null) {
								return false;
							}
							if (!mail.isRemoteEmpty()) {
								return false;
							}
							// Removal changes the list contents, so the whole list reloads instead
							// of only this row.
							mailbox.removeByKey(mail.getMainEntry());
							reloadList();
							return true;
						}
					});
			menu.addListener(R.id.menuItemVersand_resend
					, new MenuItemController() {
						{
							hideWhenDisabled = true;
						}

						@Override
						public boolean isItemEnabled(MenuItem item) {
							if (mail == null) {
								return false;
							}
							return !mail.isRemoteEmpty();
						}

						@Override
						public boolean onItemSelected(MenuItem item) {
							if (mail == null) {
								return false;
							}
							if (mail.isRemoteEmpty()) {
								return false;
							}
							outer().sendMail(mail);
							return true;
						}
					});
			menu.addListener(R.id.menuItemVersand_details
					, new MenuItemController() {
						@Override
						public boolean isItemEnabled(MenuItem item) {
							if (mail == null) {
								return false;
							}
							return true;
						}

						@Override
						public boolean onItemSelected(MenuItem item) {
							return openDetails();
						}
					});
		}

		/**
		 * Codes 1 to 6 map to icons in the same order as getStatusText maps them to labels; any
		 * other code falls back to not-sent.
		 */
		private int getStatusIcon() {
			if (status == null) {
				return R.drawable.img_mailstatus_not_sent;
			}
			switch (status.code) {
				default:
					return R.drawable.img_mailstatus_not_sent;
				case 1:
					return R.drawable.img_mailstatus_prepared;
				case 2:
					return R.drawable.img_mailstatus_denied;
				case 3:
					return R.drawable.img_mailstatus_pending;
				case 4:
					return R.drawable.img_mailstatus_server_delivered;
				case 5:
					return R.drawable.img_mailstatus_client_delivered;
				case 6:
					return R.drawable.img_mailstatus_read;
			}
		}

		private int getStatusText() {
			if (status == null) {
				return R.string.mc_status_unknown;
			}
			switch (status.code) {
				default:
					return R.string.mc_status_unknown;
				case 1:
					return R.string.mc_status_Sent;
				case 2:
					return R.string.mc_status_Denied;
				case 3:
					return R.string.mc_status_Pending;
				case 4:
					return R.string.mc_status_Delivered;
				case 5:
					return R.string.mc_status_Received;
				case 6:
					return R.string.mc_status_Read;
			}
		}

		/**
		 * The old formatter is stopped even when no mail is bound and is replaced only when
		 * rowHeight changed. statusPrefix is cleared before the new state is read so updateTexts
		 * rebuilds the label.
		 */
		private void refresh() {
			if (autoSize != null) {
				autoSize.stop();
			}
			if (mail == null) {
				return;
			}
			if (autoSize == null || autoSize.getFlags() != rowHeight) {
				autoSize = new RelativeTimeFormatter(line1Text, rowHeight) {
					@Override
					protected void onUpdate() {
						updateTexts();
					}
				};
			}
			MailLabels.MailIdentityRow addrs = rowRenderer.createIdentity(mailbox, mail);
			boolean remoteEmpty = mail.isRemoteEmpty();
			boolean wideFlagsAllowed = remoteEmpty && wideFlags;
			int flags = mail.getFlags();
			// The plain flags group shows only in the long-date layout when the edit group is not
			// in use; the edit group shows for remote-empty mails when wideFlags is on.
			flagsView.setVisibility(dateLang && !wideFlagsAllowed ? View.VISIBLE : View.GONE);
			flagsEditView.setVisibility(wideFlagsAllowed ? View.VISIBLE : View.GONE);
			privateFlag.bind(remoteEmpty, flags);
			feedbackFlag.bind(remoteEmpty, flags);
			forwardFlag.bind(remoteEmpty, flags);
			statusPrefix = null;
			status = mail.getState();
			addrs.bindSender(senderIcon, line1Callback);
			addrs.bindRecipient(receiverIcon, line2Callback);
			addrs.setRowBackground(textsView);
			statusIcon.setVisibility(dateLang ? View.VISIBLE : View.GONE);
			updateStatus();
		}

		ReportChannel registerWithParents() {
			return mail;
		}

		void setMail(ReportChannel obj) {
			mail = obj;
			statusPrefix = null;
			refresh();
		}

		/**
		 * Selects the row if needed, then opens details; the click is always reported as handled.
		 */
		protected boolean onRowClick() {
			if (!isSelected()) {
				setLazySelected(true);
			}
			openDetails();
			return true;
		}

		@Override
		public void refresh(boolean force) {
			refresh();
		}

		/**
		 * Refreshes only when the row becomes selected; deselection leaves it as it is.
		 */
		@Override
		public void enable(boolean selected) {
			if (selected) {
				refresh();
			}
		}

		final MailControl outer() {
			return MailControl.this;
		}
	}
}
