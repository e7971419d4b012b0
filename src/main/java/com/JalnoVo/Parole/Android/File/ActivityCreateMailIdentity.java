/*
 * Screen for creating a mail identity for the open vault and, optionally, registering a token
 * address with it. onCreate wires the name and token fields, the create and skip buttons, and a
 * text watcher that controls the create button. onResume closes the screen when mail is unusable
 * and otherwise rebuilds the token list. Pressing create runs a ReportTask: doWork registers a
 * credential if none exists and then tries to create the token, and onAutoDismiss either leaves
 * the screen or shows the returned alternatives as radio buttons, whose checked value the next
 * create attempt sends back. The fields identityExists, permaTokenCount and suggestionButtons
 * carry state between these steps.
 */
package com.JalnoVo.Parole.Android.File;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.hydrate.BaseStream;
import app.hydrate.WrappedList;
import app.ui.poster.ReportTask;
import util.core.StringUtils;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.TextViewLinks;
import com.JalnoVo.Parole.Android.ads.AdManager;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.AddressFormat;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.VersionException;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.MessageHandler;
import com.JalnoVo.Parole.CodedException;
import com.JalnoVo.Parole.TokenCreator;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Objects;

public class ActivityCreateMailIdentity extends ParoleActivity {
	private EditText nameField;
	private EditText tokenField;
	private View publishNoticeView;
	private View maxPermaTokenView;
	private ViewGroup tokenListContainer;

	private RadioGroup suggestionGroup;
	/**
	 * Null while no alternatives are shown; checkedSuggestion reads it, so the next createIdentity
	 * sends the picked alternative along with the token.
	 */
	private ArrayList<RadioButton> suggestionButtons;

	private Button createButton;
	private Button skipButton;

	/**
	 * Labels plus the name field that explain identity creation; updateInfoVisibility hides them
	 * once a credential exists, and null entries are skipped.
	 */
	private View[] infoViews;

	/**
	 * Captured once in onCreate, before this screen can create anything; onAutoDismiss uses it to
	 * choose between plain finish and finishOrContinue after a token is linked.
	 */
	private boolean identityExists;
	/**
	 * Recomputed by refreshTokenList; both it and the text watcher treat 3 permanent tokens as the
	 * limit for creating more.
	 */
	private int permaTokenCount;

	/*
	 * Sets up the options menu with the entry for the replacement token dialog.
	 */
	private void setupMenu () {
		showMenuItem(R.menu.activity_create_mail_identity);

		new MenuBinder().bindFile();

		// With hideWhenDisabled set, the entry is hidden rather than greyed out whenever appState
		// does not allow replacement tokens.
		menuHelper.addMenuListener(R.id.menuItem_ersatzToken, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}

			@Override
			public boolean isItemEnabled(MenuItem mi) {
				return appState.allowsErsatzToken();
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				new DialogTask<ErsatzTokenDialog>(menuHelper) {

					@Override
					public ErsatzTokenDialog createDialog () {
						return new ErsatzTokenDialog();
					}

					// Nothing to do here because the dialog itself writes the token into
					// tokenField before dismissing.
					@Override
					public void onFinished(ErsatzTokenDialog token) {}
				}.show();

				return true;
			}

		});
	}

	/** Reloads the token list whenever a token row reports a change. */
	private static class TokenListLoader extends ClickHandlerList<Object>.ClickHandler {
		private final ActivityCreateMailIdentity owner;

		TokenListLoader (ActivityCreateMailIdentity owner, ClickHandlerList<Object> handlers, View view) {
			handlers.super(view);
			this.owner = owner;
		}

		@Override
		public boolean onClick (Object item) {
			owner.refreshTokenList();
			return true;
		}
	}

	private void registerTokenListLoader () {
		// requireNonNull makes registration fail at once with a NullPointerException if the shared
		// listener list is absent; tokenListContainer must already be assigned.
		new TokenListLoader(this, Objects.requireNonNull(TokenLineView.tokenListeners), tokenListContainer);
	}

	/**
	 * Ready means a vault is open, unlocked and mail is enabled in settings; callers finish the
	 * activity when it is not.
	 */
	private boolean isMailReady () {
		BaseStream store = currentMaster;
		if (store == null || !currentMaster.isUnlocked()) {
			return false;
		} else {
			if (!ParoleActivity.settings.mailEnabled) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The name, token and suggestion are read before the task starts, so doWork uses the values
	 * present at the click. Without an active list the publish flow runs instead and nothing is
	 * created.
	 */
	final void createIdentity () {

		if (!isMailReady()) {
			finish();
			return;
		}

		if (currentMaster.getActiveList() == null) {
			new PublishFlow().start();

			return;
		}

		final String name = nameField.getText().toString();
		final String token = tokenField.getText().toString();
		final String suggestion = checkedSuggestion();

		new ReportTask(menuHelper, R.string.acmi_task) {
			private String[] tokens;
			private boolean created;
			private boolean linked;

			// A missing record or any exception is ignored, so a failed link never aborts identity
			// creation.
			private void linkRecord (String type) {
				try {
					Knoten rec = currentMaster.operations.findCredentialByName(type);
					if (rec == null)
						return;

					rec.linkTo(new CardFactory(currentMaster).create(38));

				} catch (Exception ee) {
				}
			}

			@Override
			protected void doWork () throws
			               VersionException,
					CodedException, IOException, NoSuchAlgorithmException {

				if (currentMaster == null) {
					return;
				}

				// Registration happens only when no credential exists; if register returns false,
				// doWork stops with created still false and onAutoDismiss returns early.
				if (!currentMaster.operations.hasCredential()) {

					progressInfo.setLabel(getContext().getString(R.string.acmi_task_request));

					if (!currentMaster.operations.register())
						return;

					created = true;

					Credential rec = currentMaster.operations.getCredential();

					if (rec != null) {
						currentMaster.operations.storeName(name);

						currentMaster.sync();

						linkRecord("keypasupport");
						linkRecord("keypaecho");

					}
				}

				// An empty token means only the identity was requested.
				if (StringUtils.isEmpty(token)) {
					return;
				}

				VaultItem list = currentMaster.getActiveList();
				if (list == null) {
					progressInfo.setLabel(getContext().getString(R.string.acmi_token_notCreated));
					return;
				}

				TokenCreator creator = new TokenCreator(list);

				progressInfo.setLabel(getContext().getString(R.string.acmi_task_token));

				// Three outcomes: null means no token was made, a non-null name means the token
				// was linked, otherwise tags hold alternatives to offer.
				MessageHandler.SessionInfo result = creator.create(token, suggestion);

				if (result == null) {
					progressInfo.setLabel(getContext().getString(R.string.acmi_token_notCreated));
					return;
				}

				if (result.name != null) {
					linked = true;

					Credential key = currentMaster.operations.getCredential();
					// Only a blank name is filled, so a name the user entered is never replaced.
					if (key != null && StringUtils.isEmpty(key.getName())) {
						/*
						 * Fill in the blank in the mail identity.
						 */
						key.setName(result.name);
					}

				} else {
					this.tokens = result.tags;
				}
			}

			@Override
			protected void onAutoDismiss () {
				if (!currentMaster.operations.hasCredential()) {
					return;
				}

				updateInfoVisibility();
				nameField.setFocusable(false);

				enableMailSync();

				// A new identity leaves the screen when the token was linked or none was given; a
				// rejected token falls through to the suggestion handling below.
				if (created) {
					skipButton.setVisibility(View.GONE);
					Toast.makeText(ActivityCreateMailIdentity.this, R.string.acmi_msg_identityCreated, Toast.LENGTH_LONG).show();

					if (linked || StringUtils.isEmpty(token)) {
						finishOrContinue();
						return;
					}
				}

				if (linked) {
					refreshTokenList();

					if (identityExists) {
						ActivityCreateMailIdentity.this.finish();
					} else {
						finishOrContinue();
					}

					return;
				}

				// No alternatives: the group is hidden and the list cleared, so the next attempt
				// sends a null suggestion.
				if (tokens == null || tokens.length < 1) {
					suggestionGroup.setVisibility(View.GONE);
					suggestionButtons = null;

					return;
				}

				// the token was not accepted: offer the suggested alternatives
				suggestionGroup.removeAllViews();
				suggestionGroup.setVisibility(View.VISIBLE);

				suggestionButtons = new ArrayList<>();

				for (int i = 0; i < tokens.length; ++i) {
					RadioButton button = new RadioButton(ActivityCreateMailIdentity.this);

					// Ids 1000 + i keep the buttons distinct inside the group; the first one is
					// pre-checked, so a retry without a choice sends tokens[0].
					button.setId(1000 + i);
					button.setText(tokens[i]);

					if (i < 1) {
						button.setChecked(true);
					}

					suggestionGroup.addView(button);
					suggestionButtons.add(button);
				}
			}

		}.start();
	}

	/**
	 * Returns the text of the first checked button, or null when none is checked or no suggestions
	 * exist.
	 */
	private String checkedSuggestion () {
		if (suggestionButtons == null) {
			return null;
		}

		for (RadioButton button : suggestionButtons) {
			if (!button.isChecked()) {
				continue;
			}

			return button.getText().toString();
		}

		return null;
	}

	private void updateInfoVisibility () {
		SyncVault store = currentMaster;
		final boolean fine = store != null && store.operations.hasCredential();
		// Info views are shown only while no credential exists.
		final int vState = fine ? View.GONE : View.VISIBLE;

		for (View iv : infoViews) {
			if (iv != null) {
				iv.setVisibility(vState);
			}
		}
	}

	/**
	 * Rebuilds one row per mail token and counts the non-temporary ones. Example: three permanent
	 * and one temporary token give a count of 3, so the limit notice is shown, the hint changes
	 * and create is disabled. Below the limit the button is left as is; the text watcher enables
	 * it again.
	 */
	final void refreshTokenList () {
		tokenListContainer.removeAllViews();

		WrappedList<RecordStore.RecordBinding> tokens = TokenLineView.filterMailTokens(currentMaster, true, false);

		permaTokenCount = 0;
		if (tokens != null && tokens.size() > 0)
			for (RecordStore.RecordBinding token : tokens) {
				TokenLineView view = new TokenLineView(this);

				view.setToken(token);
				tokenListContainer.addView(view);

				if (!view.isTemporary()) {
					permaTokenCount++;
				}
			}

		boolean maxPermaReached = permaTokenCount >= 3;

		maxPermaTokenView.setVisibility(maxPermaReached ? View.VISIBLE : View.GONE);

		tokenField.setHint(maxPermaReached  ? R.string.acmi_maxPermaTokenHint
		                                    : R.string.acmi_hint_token);

		if (maxPermaReached) {
			createButton.setEnabled(false);
		}
	}

	/**
	 * Before setup is completed the screen just finishes; otherwise a DeferredAction is built
	 * whose execute opens setup through the Navigator.
	 */
	private void finishOrContinue () {
		if (!ActivitySetupFirst.isSetupCompleted()) {

			finish();

		} else {
			new DeferredAction() {

				@Override
				protected void execute (Navigator navi) {
					navi.showSetup();
				}
			};
		}
	}

	/**
	 * Sets the locked flag on the registry entry for the current file and saves at once. It does
	 * nothing without a credential, a matching entry, or when the entry is already locked, so
	 * repeated calls do not save again.
	 */
	private void enableMailSync () {
		SyncVault store = currentMaster;
		if (store == null) {
			return;
		}

		if (!store.operations.hasCredential()) {
			return;
		}

		FileRegistry registry = FileRegistry.getInstance(this);

		FileItem fileItem = registry.findByPath(settings.filePath);
		if(fileItem == null || fileItem.isLocked()) {
			return;
		}

		fileItem.setLocked(true);

		registry.saveToPrefsNow();
	}

	@Override
	public String getSubtitle () {
		// A subtitle appears only once the vault has a credential.
		SyncVault store = currentMaster;
		return store != null && store.operations.hasCredential()
				? "HasMail"
				: null;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_mail_identity);

		setupMenu();

		getNavi().setEnabled(false);

		SyncVault store = currentMaster;
		identityExists = store != null && store.operations.hasCredential();

		nameField = findViewById(R.id.acmi_name);
		tokenField = findViewById(R.id.acmi_token);
		suggestionGroup = findViewById(R.id.acmi_vorschlag);
		publishNoticeView = findViewById(R.id.acmi_needPublish);
		maxPermaTokenView = findViewById(R.id.acmi_maxPermaToken);

		createButton = findViewById(R.id.acmi_btnCreate);
		createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View v) {
				createIdentity();
			}
		});

		skipButton = findViewById(R.id.acmi_btnSkip);
		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View v) {
				finish();
			}
		});
		// Skipping is offered only while the first setup is not completed.
		skipButton.setVisibility(ActivitySetupFirst.isSetupCompleted() ? View.GONE : View.VISIBLE);

		tokenField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged (Editable s) {
				// Any edit unchecks the chosen alternative, so checkedSuggestion returns null
				// unless the user picks one again.
				if (suggestionButtons != null) {
					suggestionGroup.clearCheck();
				}

				/*
				 * A token needs at least 5 characters and fewer than 3 permanent tokens may
				 * exist; without an identity an empty token is allowed too.
				 */
				String text = AddressFormat.format(s.toString(), true);
				boolean showButton = (text.length() < 0 || text.length() >= 5)
						&
						permaTokenCount < 3
						|
						(!currentMaster.operations.hasCredential() && StringUtils.isEmpty(text));

				// Visibility and enabled state follow the same flag.
				createButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
				createButton.setEnabled(showButton);
			}

			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {}
		});

		suggestionGroup.setVisibility(View.GONE);

		tokenListContainer = findViewById(R.id.acmi_tokenList);

		// For a new identity, the file's display name fills the name field, and the token field
		// too when its formatted form has at least 5 characters; a formatted length of 4 fills
		// only the name.
		if (currentMaster != null) {
			if (!identityExists) {
				String query = AppConfig.getDisplayName(settings.filePath);
				if (query != null) {
					nameField.setText(query);

					boolean useAsToken = false;

					String token = AddressFormat.format(query, true);
					if (token.length() < 0 || token.length() >= 5) {
						useAsToken = true;
					}

					if (useAsToken) {
						tokenField.setText(query);
					}
				}
			}
		}

		((TextViewLinks)findViewById(R.id.acmi_label_token)).setOnLinkClickListener(
				new TextViewLinks.OnLinkClickListener() {
					@Override
					public boolean onLinkClick(Uri href) {
						showHelp();
						return true;
					}
				}
		);

		infoViews = new View[]{
			findViewById(R.id.acmi_info),
			findViewById(R.id.acmi_info2),
			findViewById(R.id.acmi_label_name),
			findViewById(R.id.acmi_label_name2),
			nameField
		};

		registerTokenListLoader();
	}

	@Override
	protected void onResume () {
		super.onResume();

		// finish() does not stop this method, so the isFinishing check is needed to skip the
		// refresh below.
		if (!isMailReady()) {
			finish();
		}
		if (isFinishing()) {
			return;
		}

		refreshTokenList();
		updateInfoVisibility();

		// The publish notice matches createIdentity, which starts the publish flow when there is
		// no active list.
		boolean flag = currentMaster.getActiveList() != null;

		publishNoticeView.setVisibility(flag ? View.GONE : View.VISIBLE);
	}

	/**
	 * Dialog that makes a replacement token from a phrase and puts it into the token field.
	 */
	private class ErsatzTokenDialog extends Dialog {
		private TextView phraseView;
		private TextView tokenView;

		/**
		 * Prefilled with the saved phrase. Make builds a token from the phrase and the typed token
		 * text; a null result leaves the dialog open, while success fills the token field, saves
		 * the phrase and dismisses.
		 */
		public ErsatzTokenDialog () {
			super(menuHelper.getThemedContext());
			setContentView(R.layout.dialog_ersatz_token);

			phraseView = findViewById(R.id.det_phrase);
			tokenView = findViewById(R.id.det_token);

			phraseView.setText(ParoleSettings.instance.tokenPhrase.getValue());

			Button btn = findViewById(R.id.det_make);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick (View v) {
					String phrase = phraseView.getText().toString();
					String token = AdManager.getInstance().makeToken(phrase, tokenView.getText().toString());
					if (token == null) {
						return;
					}

					tokenField.setText(token);
					ParoleSettings.instance.tokenPhrase.setValue(phrase);
					dismiss();
				}
			});
		}
	}
}
