/*
 * Fragment that shows one mail identity (a Credential): its icons, a description, a mail address
 * and four list rows. Each ListRow binds a bar button, an optional label and an optional row
 * container to one setting id, and reads and writes that setting as an option node in the
 * identity's vault. The white, grey, black and verified subclasses decide what a click does and
 * reach the other rows through this fragment's fields. onCreateView must run before setIdentity,
 * since refresh updates the rows and views that it builds.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Parole.Android.Attach.ActivityAttach;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Video.R;

public class MailIdentityInfoView extends Fragment {
    IdentityIcons iconsView;
    private TextView eMailView;
    private TextView descriptionView;
    private View avatarInfoView;
    private View eMailDirectRow;
    private BarButton eMailDirectButton;
    /**
     * Package-visible, like the row fields and iconsView, because the row subclasses reach them
     * through their view reference.
     */
    Credential identity;
    private View rootView;
    ListRow whiteListRow;
    ListRow greyListRow;
    ListRow blackListRow;
    ListRow verifiedListRow;

    /**
     * An inner class, so each row needs an enclosing fragment, which the subclasses pass with
     * view.super(...).
     */
    class ListRow {
        private BarButton button;
        private View listView;
        private int settingId;
        private View rowView;

        public boolean isChecked() {
            return this.button.isChecked();
        }

        /**
         * The button is set before the check, so the screen follows the request even when the
         * setting already matches.
         */
        public void setValue(boolean z) {
            this.button.setChecked(z);
            // There is nothing to write when the identity already has the setting in the requested
            // state.
            if (MailIdentityInfoView.this.identity.hasSetting(this.settingId) == z) {
                return;
            }
            if (!z) {
                MailIdentityInfoView.this.identity.removeOption(getOrCreateOption(false));
            } else if (!MailIdentityInfoView.this.identity.tryAddOption(getOrCreateOption(true))) {
                this.button.setChecked(false);
            }
        }

        // Subclasses supply the click behaviour.
        protected void onRowClick() {
            throw null;
        }

        /**
         * With a row container, only that container is toggled; otherwise the button and, if
         * present, its label are toggled one by one.
         */
        public void setRowVisible(boolean z) {
            int visibility = z ? View.VISIBLE : View.GONE;
            if (this.listView != null) {
                this.listView.setVisibility(visibility);
                return;
            }
            this.button.setVisibility(visibility);
            if (this.rowView != null) {
                this.rowView.setVisibility(visibility);
            }
        }

        /**
         * Looks its views up in rootView, so it must be built after onCreateView inflates the
         * layout.
         */
        public ListRow(int buttonId, int labelId, int rowId, int settingId) {
            this.settingId = settingId;
            this.button = (BarButton) MailIdentityInfoView.this.rootView.findViewById(buttonId);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ListRow.this.onRowClick();
                }
            };
            this.button.setOnClickListener(clickListener);
            this.rowView = MailIdentityInfoView.this.rootView.findViewById(labelId);
            // A click on the label acts like a click on the button.
            if (this.rowView != null) {
                this.rowView.setOnClickListener(clickListener);
            }
            // May be null, and setRowVisible then falls back to the button and label.
            this.listView = MailIdentityInfoView.this.rootView.findViewById(rowId);
        }

        /**
         * Looks up the vault slot for settingId and asks a CardFactory on the vault for the folder
         * only when the slot is missing and z requests creation, so the removal path may receive
         * null.
         */
        public Knoten getOrCreateOption(boolean z) {
            SyncVault vault = MailIdentityInfoView.this.identity.getVault();
            Knoten slotAt = vault.getSlot(this.settingId);
            if (slotAt == null && z) {
                return new CardFactory(vault).getFolder(this.settingId);
            }
            return slotAt;
        }

        public void refreshState() {
            boolean hasSetting = MailIdentityInfoView.this.identity.hasSetting(this.settingId);
            this.button.setChecked(hasSetting);
            // The drawable level follows the state: 1 when the option is set, 0 when it is not.
            this.button.getDrawable().setLevel(hasSetting ? 1 : 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.mailidentity_info_view, viewGroup, false);
        this.eMailView = (TextView) this.rootView.findViewById(R.id.mii_eMail);
        this.descriptionView = (TextView) this.rootView.findViewById(R.id.mii_text);
        this.avatarInfoView = this.rootView.findViewById(R.id.mii_avatarInfo);
        this.iconsView = (IdentityIcons) this.rootView.findViewById(R.id.mii_icon);
        this.eMailDirectButton = (BarButton) this.rootView.findViewById(R.id.mii_EMailDirekt);
        this.eMailDirectRow = this.rootView.findViewById(R.id.mii_rowEMailDirekt);
        // Built after inflating, since each row looks up its views in rootView; the last argument
        // is the setting id that the row reads and writes.
        this.whiteListRow = new WhiteListRow(this, R.id.mii_listWhite, R.id.mii_labelWhite, R.id.mii_rowWhite, 25);
        this.greyListRow = new GreyListRow(this, R.id.mii_listGrey, R.id.mii_labelGrey, R.id.mii_rowGrey, 27);
        this.blackListRow = new BlackListRow(this, R.id.mii_listBlack, R.id.mii_labelBlack, R.id.mii_rowBlack, 26);
        this.verifiedListRow = new VerifiedListRow(this, R.id.mii_listVerified, R.id.mii_labelVerified, R.id.mii_rowVerified, 38);
        this.avatarInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MailIdentityInfoView.this.openAttachments();
            }
        });
        this.iconsView.setOnIconClickListener(new IdentityIcons.IconActionListener() {
            @Override
            public boolean onIconAction(int i, MailIdentity mailIdentity) {
                // Only owners open attachments, but the action is reported as handled either way.
                if (MailIdentityInfoView.this.identity != null && MailIdentityInfoView.this.identity.isOwner()) {
                    MailIdentityInfoView.this.openAttachments();
                }
                return true;
            }
        });
        this.eMailDirectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MailIdentityInfoView.this.toggleDirectEMail();
            }
        });
        initRows();
        return this.rootView;
    }

    private void openAttachments() {
        Credential credential = this.identity;
        // Requires an owner and an editable identity; otherwise the avatar click does nothing.
        if (credential != null && credential.isOwner() && this.identity.isEditable()) {
            ParoleActivity.startCall(getActivity(), ActivityAttach.class, this.identity);
        }
    }

    private CharSequence describe() {
        if (this.identity == null) {
            return null;
        }
        // Precedence: the name-me text for owners while that global setting is on, then the
        // parent's title when hasLevel holds and a parent exists, then the identity's own title.
        if (this.identity.isOwner() && ParoleSettings.instance.mailNameMe.getValue().booleanValue()) {
            return getResources().getString(R.string.mailNameMe);
        }
        Knoten parent = null;
        if (this.identity.hasLevel()) {
            parent = this.identity.getParent();
        }
        if (parent != null) {
            return parent.getTitle();
        }
        return this.identity.getTitle();
    }

    private void toggleDirectEMail() {
        Credential credential = this.identity;
        // Toggles only for identities with a shared label, then reads the flag back into the
        // button.
        if (credential != null && credential.hasSharedLabel()) {
            this.identity.setFlagged(!this.identity.isFlaggedShared());
            this.eMailDirectButton.setChecked(this.identity.isFlaggedShared());
            this.iconsView.updateIcons();
        }
    }

    /**
     * Returns true only when it has shown the address; the caller hides the view otherwise.
     */
    private boolean updateEMail() {
        Credential credential = this.identity;
        if (credential == null || !credential.hasSharedLabel()) {
            return false;
        }
        Address address = new Address(this.identity.getSharedLabel());
        if (!address.isValid()) {
            return false;
        }
        // The address stays hidden when any group tag entry matches it, so a group named like the
        // shared label makes this return false.
        for (TagList.TagEntry tagEntry : this.identity.getTagList()) {
            if (tagEntry.isGroup() && address.matches(tagEntry.getNameOrNull())) {
                return false;
            }
        }
        this.eMailView.setVisibility(View.VISIBLE);
        this.eMailView.setText(address.toString());
        return true;
    }

    public void setIdentity(Credential credential) {
        this.identity = credential;
        // A null credential is stored, but nothing is redrawn.
        if (credential != null) {
            refresh();
        }
    }

    public void refresh() {
        Credential credential = this.identity;
        if (credential != null) {
            this.iconsView.setIdentity(credential, true);
            boolean isOwner = this.identity.isOwner();
            boolean hasSharedLabel = this.identity.hasSharedLabel();
            boolean z = false;
            // z means an owner without a thumbnail, which shows the avatar hint that opens
            // attachments.
            if (isOwner && this.identity.getThumbnail() == null) {
                z = true;
            }
            this.descriptionView.setText(describe());
            this.avatarInfoView.setVisibility(z && isOwner ? View.VISIBLE : View.GONE);
            // refresh hides all four rows for owners.
            if (isOwner) {
                this.whiteListRow.setRowVisible(false);
                this.greyListRow.setRowVisible(false);
                this.blackListRow.setRowVisible(false);
                this.verifiedListRow.setRowVisible(false);
            } else {
                this.whiteListRow.refreshState();
                this.greyListRow.refreshState();
                this.blackListRow.refreshState();
                this.verifiedListRow.refreshState();
                // The grey row shows only while it is set, and the verified row only when there is
                // no shared label.
                this.greyListRow.setRowVisible(this.greyListRow.isChecked());
                this.verifiedListRow.setRowVisible(!this.identity.hasSharedLabel());
                // Mode 1 shows both the white and black rows, 2 shows only white, 0 shows only
                // black, and any other value shows neither.
                byte state = this.identity.getVault().operations.getCredentialMode();
                boolean z2 = true;
                boolean z3 = state == 2 || state == 1;
                if (state != 0 && state != 1) {
                    z2 = false;
                }
                this.whiteListRow.setRowVisible(z3);
                this.blackListRow.setRowVisible(z2);
            }
            // updateEMail shows the address itself; any false result hides it here.
            if (!updateEMail()) {
                this.eMailView.setVisibility(View.GONE);
            }
            this.eMailDirectRow.setVisibility(hasSharedLabel ? View.VISIBLE : View.GONE);
            if (hasSharedLabel) {
                this.eMailDirectButton.setChecked(this.identity.isFlaggedShared());
            }
        }
    }

    private void initRows() {
    }
}
