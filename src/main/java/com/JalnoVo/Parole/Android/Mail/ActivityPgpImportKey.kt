/*
 * Lets the user paste or receive PGP key text, shows it through the PgpPemView fragment, works out
 * which stored credential the key belongs to, and imports it. updatePemText is the single entry
 * point for new text, from the clipboard menu item or a string call argument. It refreshes the
 * info views and stores resolveImportTarget's result in keyToImport, which importKey then uses.
 * onCreate must set matchedKey and keyMatcher before any text arrives, because findKeyOwner and
 * resolveImportTarget compare the parsed key against them.
 */
package com.JalnoVo.Parole.Android.Mail

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import common.base.ui.ClipboardHelper
import com.JalnoVo.Android.Tools.MenuItemController
import com.JalnoVo.Android.Widget.TextViewLinks.OnLinkClickListener
import com.JalnoVo.Parole.Address
import com.JalnoVo.Parole.CardFactory
import com.JalnoVo.Parole.Android.ParoleActivity
import com.JalnoVo.Parole.Android.TextViewLinks
import com.JalnoVo.Parole.Android.ViewUtilsKt
import com.JalnoVo.Parole.Credential
import com.JalnoVo.Parole.HintRecord
import com.JalnoVo.Parole.Knoten
import com.JalnoVo.Parole.ViewIds
import com.JalnoVo.Video.R

class ActivityPgpImportKey : ParoleActivity() {

    /**
     * Restored from the saved state in onCreate. If it is present but is not a Credential with a
     * shared label, the activity finishes at once.
     */
    private var pendingItem: Knoten? = null
    private var existingKeyItem: HintRecord? = null
    private var matchedKey: Credential? = null
    /**
     * Built from matchedKey's shared label. It lets findKeyOwner return matchedKey directly, with
     * no profile lookup, when the pasted key matches that label.
     */
    private var keyMatcher: Address? = null
    /**
     * Reset to null whenever the text holds no key. It is refilled by resolveImportTarget, or
     * lazily by importKey.
     */
    private var keyToImport: Credential? = null
    private val _clipboard by lazy { ClipboardHelper(this) }
    /**
     * Starts empty, so an empty clipboard or argument is ignored until some other text has been
     * shown.
     */
    private var pemText = ""

    /**
     * Returns null when the view has no key. A key matching keyMatcher maps straight to
     * matchedKey; any other key is resolved through currentMaster's profile with both flags false.
     */
    private fun findKeyOwner() =
        pemView().key?.toString()?.let { keyText ->
            if (keyMatcher?.matches(keyText) == true) matchedKey
            else currentMaster?.profile?.resolve(Address(keyText), false, false)
        }

    private fun resolveImportTarget(): Credential? {
        // only keys carrying a shared label count as existing
        val existsKey = findKeyOwner()?.takeIf { it.hasSharedLabel() }
        // noMatch is shown when a specific credential was expected but the key resolved elsewhere.
        // For example, matchedKey A and owner B shows noMatch and hides the button. Matched A and
        // no owner shows noMatch but keeps the button, labelled Import.
        val showUnmatched = matchedKey != null && (matchedKey != existsKey)
        ViewUtilsKt.visibleOrGone(findViewById<TextView>(ViewIds.apik_noMatch), showUnmatched)
        ViewUtilsKt.visibleOrGone(findViewById<Button>(ViewIds.apik_btnSet), !showUnmatched || existsKey == null)
        if (existsKey == null) findViewById<Button>(ViewIds.apik_btnSet).setText(R.string.apik_btnImport)
        else if (existsKey.passwordText != null) findViewById<Button>(ViewIds.apik_btnSet).setText(R.string.apik_btnOverwrite)
        else findViewById<Button>(ViewIds.apik_btnSet).setText(R.string.apik_btnAdd)
        return existsKey
    }

    private fun pemView() = fragmentManager.findFragmentById(ViewIds.apik_pem) as PgpPemView

    /**
     * Does nothing without a parsed key, or when currentMaster is null. If keyToImport is still
     * null, it resolves the key in the profile, or else builds a new Credential in CardFactory's
     * folder 19 from the key text. It then shares the PEM text, shows a toast and closes.
     */
    private fun importKey() {
        if (!pemView().hasKey())
            return
        if (keyToImport == null)
            keyToImport = currentMaster?.let { master ->
                val key = pemView().key
                master.profile?.resolve(key, false, false)
                    ?: key?.let { Credential(CardFactory(master).getFolder(19), it.toString(), true) }
            }
        keyToImport?.run {
            requestShare(pemView().pemText)
            Toast.makeText(this@ActivityPgpImportKey, R.string.apik_keyAdded, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun openExistingKey(): Boolean {
        existingKeyItem?.run { startCall(ActivityPgpKey::class.java, this) }
        // Always reports the link click as handled, even when there is no existing record to open.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pgp_import_key)
        pendingItem = restoreKnoten(savedInstanceState)
        matchedKey = pendingItem?.let { if (it is Credential) it.takeIf { it.hasSharedLabel() } else null }
        // Without a pending item the screen runs in plain paste mode, with the identity section
        // hidden.
        if (pendingItem != null && matchedKey == null) {
            finish()
            return
        }
        // The PEM info section stays hidden until the first text reaches updatePemText.
        ViewUtilsKt.visibleOrGone(findViewById<LinearLayout>(ViewIds.apik_pemInfo), false)
        val email = matchedKey?.sharedLabel
        keyMatcher = Address(email)
        existingKeyItem = matchedKey?.run { hintRecord }
        ViewUtilsKt.visibleOrGone(findViewById<LinearLayout>(ViewIds.apik_identInfo), matchedKey != null)
        if (matchedKey != null) {
            findViewById<TextView>(ViewIds.apik_email).text = email
            findViewById<TextViewLinks>(ViewIds.apik_existingKey).run {
                // The link wording depends on whether the matched credential already has a hint
                // record.
                setText(if (existingKeyItem == null) R.string.apik_keyAdd else R.string.apik_keyOverwrite)
                setOnLinkClickListener(object : OnLinkClickListener {
                    override fun onLinkClick(link: Uri?): Boolean {
                        return openExistingKey()
                    }
                })
            }
        }
        findViewById<Button>(ViewIds.apik_btnSet).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                importKey()
            }
        })
        showMenuItem(R.menu.activity_pgp_import_key)
        MenuBinder().bind()
        menuHelper.addMenuListener(R.id.menuItem_pasteText, object : MenuItemController() {
            override fun onItemSelected(aItem: MenuItem) = run {
                // A null clipboard becomes the empty string, which the equality check in
                // updatePemText skips while nothing has been shown.
                updatePemText(_clipboard.text?.toString() ?: "")
                true
            }
        })
        (callResult?.argument as? String)?.let { updatePemText(it) }
    }

    private fun updatePemText(text: String) {
        if (text == pemText)
            return
        pemText = text
        pemView().setPemText(text)
        ViewUtilsKt.visibleOrGone(findViewById<LinearLayout>(ViewIds.apik_pemInfo), true)
        // The hint and the error show exactly when the text holds no parsable key, and the PEM
        // view shows only when it does.
        ViewUtilsKt.visibleOrGone(findViewById<TextView>(ViewIds.apik_pemHint), !pemView().hasKey())
        pemView().rootView?.let { ViewUtilsKt.visibleOrGone(it, pemView().hasKey()) }
        ViewUtilsKt.visibleOrGone(findViewById<TextView>(ViewIds.apik_error), !pemView().hasKey())
        if (!pemView().hasKey()) {
            // Clearing here stops importKey from reusing a target resolved for earlier text.
            keyToImport = null
            ViewUtilsKt.visibleOrGone(findViewById<TextView>(ViewIds.apik_noMatch), false)
            ViewUtilsKt.visibleOrGone(findViewById<Button>(ViewIds.apik_btnSet), false)
            return
        }
        keyToImport = resolveImportTarget()
    }

    companion object

}
