/*
 * Fragment that shows and edits extra details of one mail identity (a Credential): its formatted
 * uid, its link to a parent node, a usage flag, the global name-me setting and a thumbnail that
 * can be pushed to the parent. setIdentity stores the credential, and refresh redraws the views
 * from it. Click and check handlers change the credential, dispatch onReset or onRefresh on
 * Channels with the root view, and mostly call refresh again. Every view field is filled in
 * onCreateView, so a refresh with a non-null identity needs that call to have run first.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.hydrate.ObjectDomain;
import common.base.ui.ClipboardHelper;
import util.core.ArrayUtil;
import util.core.FileNames;
import util.core.StringUtils;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.PickTask;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyList;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Classic.KnotenZeileLinkProp;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Video.R;

import java.util.Objects;

public class MailIdentityExtraView extends Fragment {
    private Credential identity;
    private KnotenZeileLinkProp linkRow;
    private Button globalThumbButton;
    private View globalThumbGroup;
    private ImageView globalThumbView;
    private Button linkButton;
    /**
     * Bytes that applyThumbnail last decoded and displayed, or null when none is shown; the thumb
     * button copies only these bytes to the parent.
     */
    private byte[] globalThumbBytes;
    private View rootView;
    private CheckBox mailNameMeCheckBox;
    private CheckBox usageCheckBox;
    private TextView uidView;
    private View boxIdContainer;
    private View copyUidView;

    /**
     * Click handler registered on the onStartTask list for the root view; it opens an editing
     * activity for the dispatched PickTask.
     */
    class EditorLauncher extends ClickHandlerList<PickTask>.ClickHandler {
        EditorLauncher(ClickHandlerList<PickTask> clickHandlerList, View view) {
            clickHandlerList.super(view);
        }

        @Override
        public boolean onClick(PickTask itemIcon) {
            Class<?> cls;
            // A mode value of 1 picks the classic activity, and any other value picks the
            // easy-list one.
            if (ParoleSettings.instance.mode.getValue().intValue() == 1) {
                cls = ActivityClassic.class;
            } else {
                cls = ActivityEasyList.class;
            }
            ParoleActivity.startCall(MailIdentityExtraView.this.getActivity(), cls, itemIcon);
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without attaching to the container; every findViewById below searches this
        // root.
        this.rootView = layoutInflater.inflate(R.layout.mailidentity_extra_view, viewGroup, false);
        this.uidView = (TextView) this.rootView.findViewById(R.id.mii_uid);
        this.copyUidView = this.rootView.findViewById(R.id.mii_uidCopy);
        this.boxIdContainer = this.rootView.findViewById(R.id.mii_boxIdContainer);
        this.linkRow = (KnotenZeileLinkProp) this.rootView.findViewById(R.id.mii_k_infos);
        this.linkButton = (Button) this.rootView.findViewById(R.id.mii_btnLink);
        this.linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no parent, the dialog starts a pick task and the parent is set later in its
                // onInit; with a parent, the link is cleared at once.
                if (MailIdentityExtraView.this.identity != null) {
                    if (MailIdentityExtraView.this.identity.getParent() == null) {
                        MailIdentityExtraView.this.showLinkDialog();
                    } else {
                        MailIdentityExtraView.this.identity.setParent(null);
                    }
                    // After unlinking, the refresh turns the button label back to the link text;
                    // after opening the dialog, the parent is still unchanged at this point.
                    Channels.onReset.dispatch(MailIdentityExtraView.this.rootView, MailIdentityExtraView.this.identity);
                    MailIdentityExtraView.this.refresh();
                }
            }
        });

        this.usageCheckBox = (CheckBox) this.rootView.findViewById(R.id.mii_infoUsage);
        this.usageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                if (MailIdentityExtraView.this.identity != null) {
                    // Ignored while no identity is set; refresh sets this box with setChecked,
                    // which also fires this listener whenever the state changes.
                    MailIdentityExtraView.this.identity.setSharedFlag(z);
                    Channels.onRefresh.dispatch(MailIdentityExtraView.this.rootView, MailIdentityExtraView.this.identity);
                }
            }
        });
        this.mailNameMeCheckBox = (CheckBox) this.rootView.findViewById(R.id.mii_mailNameMe);
        // Set from the global setting before the listener is attached, so this first setChecked
        // writes nothing back.
        this.mailNameMeCheckBox.setChecked(ParoleSettings.instance.mailNameMe.getValue().booleanValue());
        this.mailNameMeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                // The setting is global rather than per identity; the info view's describe reads
                // it to show the name-me text for owners.
                ParoleSettings.instance.mailNameMe.setValue(z);
                Channels.onRefresh.dispatch(MailIdentityExtraView.this.rootView, MailIdentityExtraView.this.identity);
            }
        });
        this.copyUidView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the text on screen, which refresh fills with the uuid formatted by
                // FileNames.format rather than the raw uuid.
                new ClipboardHelper(MailIdentityExtraView.this.getActivity()).copy(MailIdentityExtraView.this.uidView.getText().toString());
                Toast.makeText(MailIdentityExtraView.this.getActivity(), R.string.afi_msg_copiedToClipboard, Toast.LENGTH_SHORT).show();
            }
        });
        this.uidView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Needs open settings and an identity, and every path below returns false, so the
                // long click is never reported as consumed.
                if (ParoleActivity.settings.isOpen() && MailIdentityExtraView.this.identity != null) {
                    ParoleActivity paroleActivity = ParoleActivity.fromContext(MailIdentityExtraView.this.getActivity());
                    if (paroleActivity != null) {
                        SyncVault vault = MailIdentityExtraView.this.identity.getVault();
                        if (vault != null) {
                            VaultItem activeList = vault.getActiveList();
                            // The active list's server name comes first; without an active list,
                            // the activity-wide server name is used.
                            String tag = activeList != null ? activeList.getServerName() : ParoleActivity.getServerName();
                            if (StringUtils.isEmpty(tag)) {
                                return false;
                            }
                            Uri parse = Uri.parse(tag);
                            if (parse == null) {
                                return false;
                            }
                            // Only the scheme http leads to the page; any other scheme falls
                            // through to false.
                            if (StringUtils.equal("http", parse.getScheme())) {
                                // Replace the base address's path with the mail info page for this box and identity
                                ParoleActivity.startExternal(paroleActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(parse.getScheme() + "://" + parse.getEncodedAuthority() + "/" + "Intern/MailInfo.ksp?bid=" + FileNames.encode(vault.operations.getCredentialId()) + "&mid=" + FileNames.encode(MailIdentityExtraView.this.identity.getUuid()))));
                                return false;
                            }
                            return false;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            }
        });
        this.globalThumbGroup = this.rootView.findViewById(R.id.mii_globalThumbGroup);
        this.globalThumbView = (ImageView) this.rootView.findViewById(R.id.mii_globalThumb);
        this.globalThumbButton = (Button) this.rootView.findViewById(R.id.mii_btnGlobalThumb);
        this.globalThumbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Knoten parent;
                // All three must exist: an identity, bytes decoded by applyThumbnail and a parent
                // node to receive them.
                if (MailIdentityExtraView.this.identity != null && MailIdentityExtraView.this.globalThumbBytes != null && (parent = MailIdentityExtraView.this.identity.getParent()) != null) {
                    parent.setThumbnail(MailIdentityExtraView.this.globalThumbBytes);
                    // refresh is not called here, so the thumb group's visibility changes only on
                    // the next refresh.
                    Channels.onReset.dispatch(MailIdentityExtraView.this.rootView, MailIdentityExtraView.this.identity);
                }
            }
        });
        // Runs last, after rootView is set, because both handlers are built on it.
        createSelectors();
        return this.rootView;
    }

    private void createSelectors() {
        // requireNonNull throws if either channel list is unset; neither handler is kept in a
        // field here.
        new EditorLauncher(Objects.requireNonNull(Channels.onStartTask), this.rootView);
        new ContactPicker(this, Objects.requireNonNull(Channels.onOpenKnoten), this.rootView);
    }

    private void showLinkDialog() {
        // Does nothing without an identity.
        Credential credential = this.identity;
        if (credential != null) {
            // This label also starts the pick task's description.
            final String text = (String) getActivity().getResources().getText(R.string.mii_bntLink);
            Channels.onStartTask.dispatch(this.rootView, new PickTask() {
                // Captured when the task is built, so describe keeps naming this identity even if
                // setIdentity switches it later.
                private final Knoten current = MailIdentityExtraView.this.identity;

                {
                    // Seeds the inherited item field with the current parent; onInit passes item
                    // to setParent.
                    if (MailIdentityExtraView.this.identity != null) {
                        this.item = MailIdentityExtraView.this.identity.getParent();
                    }
                }

                @Override
                protected void onInit(boolean z) {
                    // When z is false nothing changes; the parent is written to whichever identity
                    // is current at that moment, not to the captured one.
                    if (z && MailIdentityExtraView.this.identity != null) {
                        MailIdentityExtraView.this.identity.setParent(this.item);
                        MailIdentityExtraView.this.refresh();
                    }
                }

                @Override
                public String describe() {
                    String str = text;
                    if (this.current != null) {
                        // For example, the link label, then a space, then the identity's title.
                        return str + " " + this.current.getTitle();
                    }
                    return str;
                }

                @Override
                public boolean acceptsItem(Knoten knoten) {
                    // Any node is offered as a link target.
                    return true;
                }
            });
        }
    }

    Credential getIdentity() {
        return identity;
    }

    public void setIdentity(Credential credential) {
        this.identity = credential;
        // refresh ignores a null credential, so clearing the identity leaves the previous values
        // on screen.
        refresh();
    }

    public void refresh() {
        Credential credential = this.identity;
        if (credential != null) {
            // The name-me box is shown only when the identity reports isOwner.
            this.mailNameMeCheckBox.setVisibility(credential.isOwner() ? View.VISIBLE : View.GONE);
            // With a shared label the uid row is hidden; otherwise the formatted uid is shown, and
            // the copy button copies that text.
            if (this.identity.hasSharedLabel()) {
                this.boxIdContainer.setVisibility(View.GONE);
            } else {
                this.boxIdContainer.setVisibility(View.VISIBLE);
                this.uidView.setText(FileNames.format(this.identity.getUuid(), true));
            }
            // z ends up true only when a parent source exists and hasLevel holds, and it also
            // gates the thumbnail group.
            boolean z = false;
            boolean hasParentSource = !ObjectDomain.isEmptyRef(this.identity.getParentSource());
            if (hasParentSource) {
                this.usageCheckBox.setVisibility(View.VISIBLE);
                z = this.identity.hasLevel();
                this.usageCheckBox.setChecked(z);
                this.linkRow.setVisibility(View.VISIBLE);
            } else {
                this.usageCheckBox.setVisibility(View.GONE);
                this.linkRow.setVisibility(View.GONE);
            }

            // Shown only when applyThumbnail decoded a thumbnail that differs from the parent's.
            this.globalThumbGroup.setVisibility(applyThumbnail(z) ? View.VISIBLE : View.GONE);
            // The button label follows getParent(), the same test its click handler uses.
            this.linkButton.setText(this.identity.getParent() != null ? R.string.mii_btnUnlink : R.string.mii_bntLink);
            this.linkRow.setKnoten(this.identity.getParent());
        }
    }

    // Shows the identity's own thumbnail; returns whether it differs from the linked node's thumbnail.
    private boolean applyThumbnail(boolean z) {
        // Cleared first so that a thumbnail from an earlier identity or refresh is never copied to
        // a parent.
        this.globalThumbBytes = null;
        if (!z || this.identity == null) {
            return false;
        }
        byte[] thumbnail = this.identity.getThumbnail();
        if (thumbnail == null) {
            return false;
        }
        // A decode that throws or returns null leaves globalThumbBytes null, so the thumb button
        // does nothing.
        try {
            Bitmap decodeByteArray = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
            if (decodeByteArray == null) {
                return false;
            }
            this.globalThumbView.setImageDrawable(new BitmapDrawable(decodeByteArray));
            // Kept even when there is no parent, because the thumb button checks for the parent
            // itself.
            this.globalThumbBytes = thumbnail;
        } catch (Exception unused) {
            return false;
        }
        Knoten parent = this.identity.getParent();
        if (parent == null) {
            return false;
        }
        // For example, byte arrays equal to the parent's give false and hide the group, while any
        // change in length or content gives true.
        return !ArrayUtil.equal(this.globalThumbBytes, parent.getThumbnail());
    }
}
