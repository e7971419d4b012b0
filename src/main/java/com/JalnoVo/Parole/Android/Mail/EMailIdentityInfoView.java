/*
 * Shows the PGP key status of an e-mail identity as link text and sends taps on those links to the
 * key screens. setIdentity stores the credential and calls refreshLinks, which hides the root view
 * unless getValidIdentity returns a credential and then picks one of three texts. The texts depend
 * on whether the hint record is missing, verified or unverified. onCreateView must run before any
 * text can be set. onViewCreated then repeats the refresh and installs the link listener, and view
 * lookups are cached by id until onDestroyView clears them.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Android.Widget.TextViewLinks;
import com.JalnoVo.Parole.ViewIds;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.HintRecord;
import com.JalnoVo.Video.R;

import java.util.HashMap;

public final class EMailIdentityInfoView extends Fragment {
    private View rootView;
    private Credential identity;

    /**
     * Can be called before the view exists; visibility and text are only touched once the views
     * are there, so an identity set early is shown by the refresh in onViewCreated.
     */
    private void refreshLinks() {
        View view = this.rootView;
        if (view != null) {
            // The whole view is hidden while there is no valid identity.
            view.setVisibility(getValidIdentity() == null ? View.GONE : View.VISIBLE);
        }
        Credential identity = getValidIdentity();
        // findCachedView returns null while getView() is null, so without this check the setText
        // calls below would throw a NullPointerException.
        if (identity != null && getView() != null) {
            HintRecord pgpKey = identity.getHintRecord();
            if (pgpKey == null) {
                ((TextViewLinks) findCachedView(ViewIds.eii_pgpEmail)).setText(R.string.eii_pgpEmailAdd);
            } else if (pgpKey.isVerified()) {
                ((TextViewLinks) findCachedView(ViewIds.eii_pgpEmail)).setText(R.string.eii_pgpEmailValidated);
            } else {
                ((TextViewLinks) findCachedView(ViewIds.eii_pgpEmail)).setText(R.string.eii_pgpEmailValidate);
            }
        }
    }

    public final Credential getIdentity() {
        return this.identity;
    }

    public final void setIdentity(Credential credential) {
        this.identity = credential;
        refreshLinks();
    }

    /**
     * Returns null both when no identity is set and when isValid() is false, so an invalid
     * credential hides the view just like a missing one.
     */
    public final Credential getValidIdentity() {
        Credential identity = getIdentity();
        if (identity == null || !identity.isValid()) {
            return null;
        }
        return getIdentity();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view;
        // A null inflater leads to the NullPointerException below, so this method never returns
        // null.
        if (layoutInflater != null) {
            view = layoutInflater.inflate(R.layout.emailidentity_info_view, viewGroup, false);
        } else {
            view = null;
        }
        this.rootView = view;
        View view2 = this.rootView;
        if (view2 != null) {
            return view2;
        }
        throw new NullPointerException();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        refreshLinks();
        TextViewLinks textViewLinks = (TextViewLinks) findCachedView(ViewIds.eii_pgpEmail);
        if (textViewLinks != null) {
            textViewLinks.setOnLinkClickListener(new TextViewLinks.OnLinkClickListener() {
                @Override
                public final boolean onLinkClick(Uri uri) {
                    // links in the text use the pgp: scheme
                    String link = uri.toString();
                    // "pgp:Show" passes only the hint record, which may be null, while
                    // "pgp:Import" passes the whole credential; any other link returns false,
                    // meaning it was not handled here.
                    if (link.equals("pgp:Show")) {
                        Activity activity = getActivity();
                        Credential credential = getIdentity();
                        HintRecord pgpKey = credential != null ? credential.getHintRecord() : null;
                        ParoleActivity.startCall(activity, ActivityPgpKey.class, pgpKey);
                        return true;
                    }
                    if (link.equals("pgp:Import")) {
                        ParoleActivity.startCall(getActivity(), ActivityPgpImportKey.class, getIdentity());
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private HashMap _$_findViewCache;

    /**
     * A found view is stored under its id, so the second lookup of the same id skips findViewById;
     * a null result is stored too, but get then returns null again, so the search is simply
     * repeated.
     */
    public View findCachedView(int i) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (view == null) {
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            view = view2.findViewById(i);
            this._$_findViewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    public void clearViewCache() {
        HashMap hashMap = this._$_findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onDestroyView() {
        // The cache is cleared here so that a recreated view hierarchy is searched afresh instead
        // of handing back views from the destroyed one.
        super.onDestroyView();
        clearViewCache();
    }
}
