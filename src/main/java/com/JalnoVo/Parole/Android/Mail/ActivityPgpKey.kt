/*
 * Shows one PGP key passed as the call argument, either a PgpPrivateKey or a HintRecord, together
 * with its armored text. The key text comes from whichever cast succeeds, and the activity
 * finishes if neither does. Share and copy menu items act on that text. The private key's encrypt
 * and sign flags are loaded into checkboxes in onResume and written back in onPause, while the
 * verified box only mirrors the public record.
 */
package com.JalnoVo.Parole.Android.Mail

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.Toast
import common.base.ui.ClipboardHelper
import com.JalnoVo.Android.Tools.MenuItemController
import com.JalnoVo.Android.Widget.WrapPanel
import com.JalnoVo.Parole.Android.ParoleActivity
import com.JalnoVo.Parole.Android.ViewUtilsKt
import com.JalnoVo.Parole.HintRecord
import com.JalnoVo.Parole.PgpPrivateKey
import com.JalnoVo.Parole.ViewIds
import com.JalnoVo.Video.R
import util.core.StringUtils

class ActivityPgpKey : ParoleActivity() {

    private var privateKey: PgpPrivateKey? = null
    private var publicKey: HintRecord? = null
    private var keyText: String? = null

    private fun pemView() = fragmentManager.findFragmentById(ViewIds.apk_pem) as PgpPemView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same argument is cast to both types. The private key's value wins over the public
        // record's text when both are available.
        privateKey = callResult?.argument as? PgpPrivateKey
        publicKey = callResult?.argument as? HintRecord
        keyText = privateKey?.value() ?: publicKey?.text()
        if (keyText == null) {
            // Finishing before setContentView means no layout is inflated, which is why onResume
            // checks isFinishing before touching views.
            finish()
            return
        }
        setContentView(R.layout.activity_pgp_key)

        // Each panel is visible only for the key type that was passed in.
        ViewUtilsKt.visibleOrGone(findViewById<WrapPanel>(ViewIds.mii_pgpPrivate), privateKey != null)
        ViewUtilsKt.visibleOrGone(findViewById<WrapPanel>(ViewIds.mii_pgpPublic), publicKey != null)

        showMenuItem(R.menu.activity_pgp_key)
        MenuBinder().bind()
        menuHelper.addMenuListener(R.id.menuItem_share, object : MenuItemController() {

            init {
                // The item hides itself when isItemEnabled is false. Because a null keyText
                // already finishes the activity, it normally stays visible.
                hideWhenDisabled = true
            }

            override fun isItemEnabled(aItem: MenuItem): Boolean {
                return keyText != null
            }

            override fun onItemSelected(aItem: MenuItem): Boolean {
                // Sends the key as plain text through a system chooser.
                val pmIntent = Intent()
                pmIntent.action = Intent.ACTION_SEND
                pmIntent.putExtra(Intent.EXTRA_TEXT, keyText)
                pmIntent.type = "text/plain"
                this@ActivityPgpKey.startActivity(
                        Intent.createChooser(pmIntent, resources.getText(R.string.mii_pgpSharePublic)))
                return true
            }
        })
        menuHelper.addMenuListener(R.id.menuItem_copyText, object : MenuItemController() {

            init {
                hideWhenDisabled = true
            }

            override fun isItemEnabled(aItem: MenuItem): Boolean {
                return keyText != null
            }

            override fun onItemSelected(aItem: MenuItem) = run {
                // Empty text reports the selection as unhandled. Copy failures are swallowed, so
                // no toast appears but the item still returns true.
                if (StringUtils.isEmpty(keyText))
                    false
                else {
                    try {
                        ClipboardHelper(this@ActivityPgpKey).copy(keyText)
                        Toast.makeText(this@ActivityPgpKey, R.string.afi_msg_copiedToClipboard, Toast.LENGTH_SHORT).show()
                    } catch (ex: Exception) {
                    }
                    true
                }
            }

        })
    }

    override fun onPause() {
        super.onPause()
        // Each flag is stored only when a private key is present. The values are read back into
        // the checkboxes on the next onResume.
        privateKey?.run { setEncrypt(findViewById<CheckBox>(ViewIds.mii_pgpEncrypt).isChecked) }
        privateKey?.run { setSign(findViewById<CheckBox>(ViewIds.mii_pgpSign).isChecked) }
    }

    override fun onResume() {
        super.onResume()
        if (isFinishing) return
        pemView().setPemText(keyText ?: "")
        // The checkboxes are reset from the key objects on every resume, so they reflect what
        // onPause last saved.
        findViewById<CheckBox>(ViewIds.mii_pgpEncrypt).isChecked = privateKey != null && privateKey!!.isEncrypted
        findViewById<CheckBox>(ViewIds.mii_pgpSign).isChecked = privateKey != null && privateKey!!.isSigned
        findViewById<CheckBox>(ViewIds.mii_pgpVerified).isChecked = publicKey != null && publicKey!!.isVerified
    }

}
