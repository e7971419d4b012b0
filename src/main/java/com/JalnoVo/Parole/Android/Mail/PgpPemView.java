/*
 * Fragment that shows a PEM text block with the public key details parsed from it. setPemText
 * stores the text, puts it into the view and parses it with KeyringParser; showKeyInfo then shows
 * either an error line or the key's user ids, key id, fingerprint and bit strength. Child views
 * are found through a lazily filled id-to-view cache that is cleared in onDestroyView. hasKey and
 * getKey read the last parsed result.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.Android.ViewUtilsKt;
import com.JalnoVo.Parole.Android.pgp.PgpPublicKeyInfo;
import com.JalnoVo.Video.R;

import java.util.HashMap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PgpPemView extends Fragment {
    /**
     * Starts empty, so setPemText with an empty string does nothing.
     */
    private String pemText = "";
    private PgpPublicKeyInfo keyInfo;

    private View rootView;

    public final String getPemText() {
        return this.pemText;
    }

    public final void setPemText(String value) {
        // Null-safe equality: unchanged text skips the view update and the parse. The view must
        // already exist, since the lookup returns null before onCreateView.
        if (Intrinsics.areEqual((Object) value, (Object) this.pemText)) {
            return;
        }
        this.pemText = value;
        ((TextView) _$_findCachedViewById(com.JalnoVo.Parole.ViewIds.ppv_pem)).setText((CharSequence) value);
        this.showKeyInfo(PgpPublicKeyInfo.KeyringParser.parse(value));
    }

    public final View getRootView() {
        return this.rootView;
    }

    public final boolean hasKey() {
        // A key counts only if parsing succeeded and found an owner.
        PgpPublicKeyInfo keyInfo = this.keyInfo;
        return keyInfo != null && keyInfo.getOwnerFound();
    }

    public final Address getKey() {
        PgpPublicKeyInfo keyInfo = this.keyInfo;
        return keyInfo != null ? keyInfo.getOwner() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null inflater leaves rootView null, which Intrinsics.throwNpe turns into an exception
        // instead of returning null.
        this.rootView = inflater != null ? inflater.inflate(R.layout.pgp_pem_view, container, false) : null;
        View root = this.rootView;
        if (root == null) {
            Intrinsics.throwNpe();
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private final void showKeyInfo(PgpPublicKeyInfo keyInfo) {
        this.keyInfo = keyInfo;
        // A null parse result shows the error view and hides the properties; otherwise the reverse
        // happens and the fields are filled.
        boolean hasKey = this.keyInfo != null;
        TextView errorView = (TextView) this._$_findCachedViewById(com.JalnoVo.Parole.ViewIds.ppv_error);
        Intrinsics.checkExpressionValueIsNotNull(errorView, "ppv_error");
        ViewUtilsKt.visibleOrGone(errorView, !hasKey);
        LinearLayout propsLayout = (LinearLayout) this._$_findCachedViewById(com.JalnoVo.Parole.ViewIds.ppv_props);
        Intrinsics.checkExpressionValueIsNotNull(propsLayout, "ppv_props");
        ViewUtilsKt.visibleOrGone(propsLayout, hasKey);
        if (keyInfo != null) {
            TextView textView = (TextView) this._$_findCachedViewById(com.JalnoVo.Parole.ViewIds.ppv_emails);
            Intrinsics.checkExpressionValueIsNotNull(textView, "ppv_emails");
            // User ids are joined one per line with no prefix, no suffix and no limit (-1), so the
            // "..." truncation text never applies.
            textView.setText(CollectionsKt.joinToString(keyInfo.getUserIds(), (CharSequence) "\n", (CharSequence) "", (CharSequence) "", -1, (CharSequence) "...", null));
            textView = (TextView) this._$_findCachedViewById(com.JalnoVo.Parole.ViewIds.ppv_keyID);
            Intrinsics.checkExpressionValueIsNotNull(textView, "ppv_keyID");
            textView.setText((CharSequence) keyInfo.getKeyIdHex());
            textView = (TextView) this._$_findCachedViewById(com.JalnoVo.Parole.ViewIds.ppv_fingerprint);
            Intrinsics.checkExpressionValueIsNotNull(textView, "ppv_fingerprint");
            textView.setText((CharSequence) keyInfo.getFingerprintHex());
            textView = (TextView) this._$_findCachedViewById(com.JalnoVo.Parole.ViewIds.ppv_bits);
            Intrinsics.checkExpressionValueIsNotNull(textView, "ppv_bits");
            // Bit strength is shown as a decimal number.
            textView.setText((CharSequence) String.valueOf(keyInfo.getBitStrength()));
        }
    }

    private HashMap viewCache;

    /**
     * Returns a cached child by id and looks it up in the fragment's view on a miss; with no view
     * yet it returns null and caches nothing.
     */
    public View _$_findCachedViewById(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(viewId);
        if (view == null) {
            android.view.View view1 = this.getView();
            if (view1 == null) {
                return null;
            }

            view = view1.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return view;
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cache drops views of the destroyed hierarchy, so a recreated view is looked
        // up fresh.
        this.clearViewCache();
    }
}
