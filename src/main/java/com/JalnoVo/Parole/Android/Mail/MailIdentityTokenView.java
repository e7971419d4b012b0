/*
 * Lists the vault's mail tokens, builds a summary of email addresses from them, and lets the owner
 * of the shown credential pick an SMTP identity, see its PGP capability and edit a Bcc text.
 * setIdentity stores the credential and calls updateVisibility, which hides everything for a
 * credential that is not owned and otherwise calls refreshTokens. refreshTokens rebuilds the token
 * rows and then calls reloadIdentities to refill the identity spinner. setEditMode swaps the read
 * and edit fields, and leaving edit mode calls applyChanges, which writes the Bcc text and makes
 * the chosen identity the default. Views are looked up in onCreateView, so setIdentity and
 * setEditMode need it to have run first.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.hydrate.WrappedList;

import util.core.StringUtils;

import com.JalnoVo.Android.Widget.TextViewLinks;
import com.JalnoVo.Parole.AddressBook;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.AddressFormat;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.File.ActivityEmailAccount;
import com.JalnoVo.Parole.Android.File.ActivityTokenDetails;
import com.JalnoVo.Parole.Android.File.TokenLineView;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Video.R;

import java.util.Objects;

/**
 * Fragment showing the mail tokens, the smtp identity with its pgp info
 * and the bcc field.
 * <p>
 * Two modes: edit or readonly.
 */
public class MailIdentityTokenView
        extends Fragment {
    private View contentRoot;                // root of mail token content area
    private ViewGroup tokenListView;         // token list
    private Credential mailItem;             // current item to be shown
    private TextView tokenInfoView;          // display text about tokens
    private TextViewLinks createTokenLink;   // button to create new token
    private TextView emailInfoView;          // display text about email addresses
    private TextViewLinks currentEmailLink;  // show current email or create new
    private TextView pgpInfoView;            // PGP key info display

    private Spinner smtpSpinner;             // show selectable identites
    /**
     * Only looked up in dev or debug builds; otherwise it stays null and both updateBccField and
     * applyChanges skip the Bcc text.
     */
    private EditText bccField;               // additional Bcc addresses
    private TextView smtpFullView;           // full address for selected identity (email)
    private boolean editMode;                // true for edit mode, else read only
    /**
     * Once true it stays true, and applyChanges writes nothing until it is set.
     */
    private boolean edited;                  // edit mode was entered at least once
    private View smtpEditView;               // edit mode fields
    private View smtpReadView;               // read mode fields for identity
    /**
     * Built by setupSpinner; reloadIdentities returns early while it is still null.
     */
    private ArrayAdapter<AddressBook> smtpAdapter;
    /**
     * Rebuilt on each reload; getSelectedIdentity returns null until the first reload has set it.
     */
    private AddressBook.AddressLookup selection;
    /**
     * True only inside updateVisibility, so spinner callbacks raised by that refresh skip
     * onIdentityChanged.
     */
    private boolean refreshing;              // refresh in progress
    private View rootView; // root for checking visibility

    /**
     * Create or refresh all tokens.
     */
    final void refreshTokens() {
        // Rows are cleared before the vault check, so the list is left empty when no vault is
        // available.
        tokenListView.removeAllViews();
        ParoleActivity main = ParoleActivity.fromContext(getActivity());
        SyncVault cp = main == null ? null : main.getMaster();
        if (cp == null) {
            return;
        }
        // The domain becomes a suffix for each name, for example "x.org" gives "@x.org"; a null
        // domain gives an empty suffix, so names stand alone.
        String domain = cp.operations.getDomain();
        if (domain == null) {
            domain = "";
        } else {
            domain = "@" + domain;
        }
        int emails = 0;
        int tokenCount = 0;
        StringBuilder emailList = new StringBuilder();
        WrappedList<RecordStore.RecordBinding> tokens = TokenLineView.filterMailTokens(cp, false, true);
        if (tokens != null) {
            // Every token becomes a row and counts toward tokenCount, but only tokens whose sync
            // record has a non-empty name add to the email count and list.
            for (RecordStore.RecordBinding t : tokens) {
                TokenLineView token = new TokenLineView(getActivity());
                token.setToken(t);
                tokenListView.addView(token);
                tokenCount += 1;
                RecordStore.StoredRecord sr = t.syncRecord();
                if (sr != null && !StringUtils.isEmpty(sr.getName())) {
                    emails += 1;
                    if (emailList.length() > 0) {
                        emailList.append("; ");
                    }
                    emailList.append(AddressFormat.format(sr.getName(), false));
                    emailList.append(domain);
                }
            }
        }
        // The create link is shown only when no token row was added.
        createTokenLink.setVisibility(tokenCount > 0 ? View.GONE : View.VISIBLE);
        tokenInfoView.setText(R.string.mii_tokenInfo);
        emailInfoView.setText(emails > 0 ? R.string.mii_emailInfo : R.string.mii_emailInfoNo);
        if (emails > 0) {
            currentEmailLink.setText(emailList.toString());
        } else {
            currentEmailLink.setText(R.string.mii_emailCreatePerma);
        }
        // The identity spinner is refilled on each token refresh so that both match the same vault
        // state.
        reloadIdentities();
    }

    /**
     * Refresh the smtp account selection.
     */
    private void reloadIdentities() {
        // Nothing is loaded for a missing or not owned credential, or before setupSpinner has
        // created the adapter.
        if (mailItem == null
                || !mailItem.isOwner()
                || smtpAdapter == null) {
            return;
        }
        selection = new AddressBook.AddressLookup(mailItem.getVault());
        smtpAdapter.clear();
        smtpAdapter.addAll(selection.identities);
        // The default identity is selected and also shown directly, so the details are filled
        // without waiting for the selection listener.
        smtpSpinner.setSelection(selection.getDefaultIndex());
        showIdentity(selection.getDefault());
        updateBccField();
    }

    /**
     * Called when the user selects another identity.
     */
    private void onIdentityChanged() {
    }

    /**
     * Open details screen for the selected smtp account.
     */
    final boolean openSelectedIdentity() {
        // Returns true only when a details screen was started.
        AddressBook ai = getSelectedIdentity();
        if (ai == null) {
            return false;
        } else if (ai.isToken()) {
            // For a token identity the stored record is looked up by token name in the vault's
            // record store; a null at any step ends with false.
            SyncVault master = mailItem == null ? null : mailItem.getVault();
            RecordStore notes = master == null ? null : master.getRecordStore();
            RecordStore.StoredRecord sr = notes == null ? null
                    : notes.findByName(ai.getTokenName());
            if (sr != null) {
                return ParoleActivity.startCall(getActivity(), ActivityTokenDetails.class, sr);
            }
        } else if (ai.isEmailAccount()) {
            // An email account identity opens the account screen with its address; any other kind
            // of identity yields false.
            return ParoleActivity.startCall(getActivity(), ActivityEmailAccount.class, ai.getAddress());
        }
        return false;
    }

    /**
     * Open the selected pgp key, if any.
     *
     * @return true for success.
     */
    final boolean openPgpKey() {
        // Returns false when there is no identity, when it has no PGP key, or when startCall
        // reports failure.
        AddressBook ai = getSelectedIdentity();
        if (ai == null) {
            return false;
        } else if (!ai.hasPgpKey()) {
            return false;
        } else {
            if (!ParoleActivity.startCall(getActivity(), ActivityPgpKey.class, ai.getPgpKey())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Every view is looked up before setupSpinner and registerListeners run, because they use
        // smtpSpinner, tokenListView and contentRoot.
        rootView = inflater.inflate(R.layout.mailidentity_token_view, container, false);
        contentRoot = rootView.findViewById(R.id.mit_root);
        tokenListView = rootView.findViewById(R.id.mii_tokenList);
        tokenInfoView = rootView.findViewById(R.id.mii_tokenInfo);
        createTokenLink = rootView.findViewById(R.id.mii_createToken);
        emailInfoView = rootView.findViewById(R.id.mii_emailInfo);
        currentEmailLink = rootView.findViewById(R.id.mii_emailCurrent);
        smtpSpinner = rootView.findViewById(R.id.mii_smtpAdress);
        smtpFullView = rootView.findViewById(R.id.mii_smtpFull);
        pgpInfoView = rootView.findViewById(R.id.mii_pgpInfo);
        smtpEditView = rootView.findViewById(R.id.mii_smtpEdit);
        smtpReadView = rootView.findViewById(R.id.mii_smtpView);
        // Starts in read mode, matching editMode being false.
        smtpEditView.setVisibility(View.GONE);
        setupSpinner();
        registerListeners();

        // The Bcc field is bound only in these builds.
        if (ParoleActivity.appState.isDevBuild()
                || ParoleActivity.appState.isDebugMode()) {
            bccField = rootView.findViewById(R.id.mii_smtpBcc);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the identity list from the vault each time the fragment returns to the
        // foreground.
        reloadIdentities();
    }

    /**
     * Attach the various event handlers now that all views are available.
     */
    private void registerListeners() {
        // The binders are created and not kept; requireNonNull throws NullPointerException when a
        // static handler list is null.
        new TokenListBinder(this, Objects.requireNonNull(TokenLineView.tokenListeners), tokenListView);
        new ContentRootBinder(this, Objects.requireNonNull(Channels.contentUri), contentRoot);
    }

    /**
     * Set up the smtp identity spinner and its selection listener.
     */
    private void setupSpinner() {
        smtpAdapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item);
        smtpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        smtpSpinner.setAdapter(smtpAdapter);
        smtpSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Selections are ignored when there is no owned credential or when its vault has
                // no address.
                if (mailItem == null
                        || !mailItem.isOwner()) {
                    return;
                }
                SyncVault master = mailItem.getVault();
                if (master == null
                        || master.operations.getAddress() == null) {
                    return;
                }
                // During a refresh onIdentityChanged is skipped, but the details of the picked
                // identity are still shown.
                if (!refreshing) {
                    onIdentityChanged();
                }
                showIdentity(smtpAdapter.getItem(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Return the selected identity, depending on the edit mode.
     *
     * @return current identity.
     */
    private AddressBook getSelectedIdentity() {
        if (selection != null
                && smtpAdapter != null) {
            // In edit mode the spinner item is returned, which may be a choice not yet saved; in
            // read mode the lookup's default is returned.
            return editMode ? smtpAdapter.getItem(smtpSpinner.getSelectedItemPosition()) : selection.getDefault();
        }
        return null;
    }

    /**
     * Update the Bcc field including visibility.
     */
    private void updateBccField() {
        if (bccField == null
                || mailItem == null) {
            return;
        }
        // The text comes from the credential's user address.
        String bcc = mailItem.getUserAddress().toString();
        bccField.setText(bcc);
        boolean hasBcc = !StringUtils.isEmpty(bcc);
        // Shown in edit mode or when the text is non-empty, and editable only in edit mode; in
        // read mode an empty text hides the field.
        bccField.setVisibility(editMode || hasBcc ? View.VISIBLE : View.GONE);
        bccField.setEnabled(editMode);
    }

    public void updateVisibility() {
        if (mailItem == null) {
            return;
        }
        refreshing = true;
        boolean mit = mailItem.isOwner();
        // A credential that is not owned hides the whole fragment, and its tokens are not
        // refreshed.
        rootView.setVisibility(mit ? View.VISIBLE : View.GONE);
        if (contentRoot != null) {
            contentRoot.setVisibility(mit ? View.VISIBLE : View.GONE);
        }
        if (mit) {
            refreshTokens();
        }
        refreshing = false;
    }

    public void setIdentity(Credential mailItem) {
        this.mailItem = mailItem;
        // A null credential is stored, but the views are left as they were.
        if (this.mailItem != null) {
            updateVisibility();
        }
    }

    /**
     * Toggle between read and edit mode.
     *
     * @param edit pass true for edit, false for read mode.
     */
    public void setEditMode(boolean edit) {
        // A repeated call does nothing, so applyChanges runs only on an actual switch from edit to
        // read.
        if (editMode == edit) {
            return;
        }
        editMode = edit;
        edited |= editMode;
        smtpEditView.setVisibility(editMode ? View.VISIBLE : View.GONE);
        smtpReadView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // Leaving edit mode saves first; updateBccField runs afterwards so the Bcc field's
        // visibility and enabled state follow the new mode.
        if (!editMode) {
            applyChanges();
        }
        updateBccField();
    }

    /**
     * Display the selected Identity.
     *
     * @param ai smtp identity
     */
    private void showIdentity(AddressBook ai) {
        if (ai == null) {
            return;
        }
        smtpFullView.setText(ai.getAddress().toString());
        pgpInfoView.setVisibility(ai.hasPgpKey() ? View.VISIBLE : View.GONE);
        // The PGP text is set even when the view is hidden.
        pgpInfoView.setText(pgpInfoFor(ai));
    }

    /**
     * Determine the correct pgp info string based
     * on signing and encryption capabilities.
     */
    private int pgpInfoFor(AddressBook ai) {
        if (ai == null
                || !ai.hasPgpKey()) {
            return R.string.mii_pgpInfoUnavailable;
        }
        int caps = ai.getPgpMode();
        // Mode 0 maps to none, 1 to encrypt, 2 to sign, and any other value, such as 3, to encrypt
        // and sign.
        switch (caps) {
            case 0:
                return R.string.mii_pgpInfoNone;
            case 1:
                return R.string.mii_pgpInfoEncrypt;
            case 2:
                return R.string.mii_pgpInfoSign;
            default:
                return R.string.mii_pgpInfoEncryptSign;
        }
    }

    /**
     * Saves the changes made in edit mode.
     */
    public void applyChanges() {
        // Nothing is written unless edit mode has been entered at least once.
        if (mailItem != null
                && edited) {
            if (bccField != null) {
                // The Bcc text is written before the spinner checks, so it is saved even when the
                // spinner is empty.
                mailItem.setUserAddress(new Address(bccField.getText().toString()));
            }
            if (smtpAdapter == null
                    || smtpAdapter.getCount() < 1) {
                return;
            }
            AddressBook ai = (AddressBook) smtpSpinner.getSelectedItem();
            // makeDefault is called only when the selected identity is not already the default;
            // the identity is then shown again.
            if (ai == null
                    || ai.isDefault()) {
                return;
            }
            ai.makeDefault();
            showIdentity(ai);
        }
    }
}
