/*
 * Edits one mail account, made of an address, a display name and a password, and either adds it,
 * changes its password or name, or removes it through the current master's operations. onCreate
 * fills the fields from the call argument. When that argument is an Address, the address field is
 * locked and the stored password is prefilled, and the account field then decides between the add
 * path and the change path. The button runs handleButton, while the back key runs handleBackPress,
 * which asks before removing or changing. Password checks run in a ReportTask whose doWork calls
 * storeWithMode and whose onAutoDismiss shows the result, stores the account and closes.
 */
package com.JalnoVo.Parole.Android.File

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.JalnoVo.Android.Widget.EditTextSIP
import com.JalnoVo.Parole.Address
import com.JalnoVo.Parole.ViewIds
import com.JalnoVo.Parole.Android.ParoleActivity
import com.JalnoVo.Video.R
import app.ui.poster.ReportTask
import util.core.StringUtils

class ActivityEmailAccount : ParoleActivity() {
    /**
     * The account passed in by the caller; null means a new account is being added, and hasAccount
     * only tests this field.
     */
    private var account:Address? = null
    /**
     * Set true once the account has been stored or removed, or when the button handler reports it
     * is done; while true, handleBackPress lets the activity close without asking.
     */
    private var finished:Boolean = false

    /**
     * Validates the typed address and password, then starts the add task. It returns false on
     * every path, so the button handler never closes the screen itself, and closing is left to the
     * task's result-1 branch.
     */
    private fun addAccount():Boolean
    {
        val ea = findViewById<EditText>(ViewIds.aea_address)
        val sa = ea.text.toString()
        var addr = Address(sa)
        // An invalid address stops here without any message to the user.
        if (! addr.isValid) {
            return false
        }
        val ua = findViewById<EditText>(ViewIds.aea_name)
        val name = ua.text.toString()
        if (name.isNotEmpty()) {
            // A typed name is attached only when the parsed address has no name, or a name that
            // trims to empty. Otherwise the fields are rewritten from the parsed Address, and the
            // typed name is not used.
            val sn = addr.name?.trim()?.toString()
            if (StringUtils.isEmpty(sn))
            {
                addr = Address(addr, name)
            }
            else
            {
                findViewById<EditText>(ViewIds.aea_address).setText(addr.address)
                findViewById<EditText>(ViewIds.aea_name).setText(addr.name)
            }
        }
        else
        {
            // With no typed name, both fields are rewritten from the parsed Address, showing its
            // address and its name, if any, in their own fields.
            findViewById<EditText>(ViewIds.aea_address).setText(addr.address)
            findViewById<EditText>(ViewIds.aea_name).setText(addr.name)
        }

        val sip = findViewById<EditTextSIP>(ViewIds.aea_password)
        val sp = sip.text.toString()
        // A blank password, including one of spaces only, blocks the add; updateButton only checks
        // isEmpty, so the button can be enabled and still do nothing here.
        if (sp.isBlank()) {
            return false
        }

        // addr and sp are captured by the task, so edits made to the fields while it runs do not
        // change what is stored.
        object : ReportTask(this@ActivityEmailAccount, R.string.aea_actionAdd) {
            /**
             * Set by doWork. It stays 0 when there is no master, and no branch below handles 0, so
             * the screen then stays open without a message.
             */
            private var result: Byte = 0

            override fun onAutoDismiss() {
                when (result)
                {
                    // Result 1 hides any earlier error, stores the address and password in the
                    // master's operations and closes; doWork only sets a result after finding
                    // currentMaster non-null.
                    1.toByte() ->
                    {
                        this@ActivityEmailAccount.finished = true
                        val tx = findViewById<TextView>(ViewIds.aea_error)
                        tx.visibility = View.GONE
                        Toast.makeText(context, R.string.aea_msgAdded, Toast.LENGTH_LONG).show()
                        val master = currentMaster
                        master!!.operations.store(addr, sp)
                        this@ActivityEmailAccount.finish()
                    }
                    // Results 2 and 3 show the domain or login error string and keep the screen
                    // open for another try.
                    2.toByte() ->
                    {
                        val tx = findViewById<TextView>(ViewIds.aea_error)
                        tx.setText(R.string.aea_errorDomain)
                        val v = findViewById<TextView>(ViewIds.aea_error)
                        v.visibility = View.VISIBLE
                    }
                    3.toByte() ->
                    {
                        val tx = findViewById<TextView>(ViewIds.aea_error)
                        tx.setText(R.string.aea_errorLogin)
                        val v = findViewById<TextView>(ViewIds.aea_error)
                        v.visibility = View.VISIBLE
                    }
                }
            }

            override fun doWork() {
                if (currentMaster == null) {
                    return
                }
                // A new account is checked with mode 3, while startChangeTask passes 0 for an
                // existing one.
                result = currentMaster!!.operations.storeWithMode(addr, sp, 3.toByte())
            }
        }.start()

        return false
    }

    /**
     * Returns true when the back key is consumed, either because a dialog is now open or because
     * saveAccount has already finished the activity. For a new account, or after finished is set,
     * nothing is asked and anything typed is dropped.
     */
    private fun handleBackPress():Boolean
    {
        if (finished) {
            return false
        }
        if (!hasAccount()) {
            return false
        }
        val ua = findViewById<EditText>(ViewIds.aea_name)
        val su = ua.text.toString()
        val sip = findViewById<EditTextSIP>(ViewIds.aea_password)
        val sp = sip.text.toString()
        // An empty password on an existing account means removal: Yes removes it through
        // saveAccount with two nulls, and No just closes.
        if (sp.isEmpty()) {
            AlertDialog.Builder(this).setMessage(R.string.aea_askRemove)
                .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        saveAccount(null, null)
                    }
                })
                .setNegativeButton(android.R.string.no, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        finish()
                    }
                })
                .show()
            return true
        }

        // A password that differs from the stored one is only applied after startChangeTask checks
        // it; No closes and leaves the stored password as it was.
        if (sp != storedPassword())
        {
            AlertDialog.Builder(this).setMessage(R.string.aea_askChange)
                .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        startChangeTask()
                    }
                })
                .setNegativeButton(android.R.string.no, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        finish()
                    }
                })
                .show()
            return true
        }

        // The same password with a new name is saved directly, without a storeWithMode check.
        if (account?.name != su) {
            return saveAccount(su, sp)
        }
        return false
    }

    override fun onBackPressed() {
        if (! handleBackPress()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)

        setContentView(R.layout.activity_email_account)
        // The call argument is the Address to edit; any other type, or none, leaves account null
        // and the screen in add mode.
        account = getCallArgument() as? Address
        val ea = findViewById<EditText>(ViewIds.aea_address)
        ea.setText(account?.address)
        val ua = findViewById<EditText>(ViewIds.aea_name)
        ua.setText(account?.name)
        val eab = findViewById<EditText>(ViewIds.aea_address)
        // The address of an existing account cannot be edited; edits only touch its name and
        // password.
        eab.isEnabled = !hasAccount()

        val b1 = findViewById<Button>(ViewIds.aea_btnAdd)
        b1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // finished takes the handler's return; addAccount and startChangeTask return
                // false, so in those cases the screen closes only from the task's result-1 branch.
                finished = handleButton()
                if (finished) {
                    finish()
                }
            }
        })

        // One watcher on both the password field and the address field keeps the button's state
        // and label current; the name field is not watched.
        val tw1 =
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    updateButton()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }
            }

        // The stored password is prefilled before the watcher is attached, so this setText does
        // not trigger updateButton; the explicit call at the end sets the initial state.
        if (hasAccount()) {
            val sp2 = storedPassword()
            val passin = sp2
            val sip = findViewById<EditTextSIP>(ViewIds.aea_password)
            sip.setText(passin)
        }

        val sip = findViewById<EditTextSIP>(ViewIds.aea_password)
        sip.addTextChangedListener(tw1)
        val ea2 = findViewById<EditText>(ViewIds.aea_address)
        ea2.addTextChangedListener(tw1)
        updateButton()
    }

    private fun handleButton():Boolean
    {
        if (hasAccount())   // changes existing account
        {
            return changeAccount(true)
        }
        return addAccount()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Builds the changed Address from the current account and the typed name, then checks the
     * typed password with storeWithMode mode 0; only on result 1 is it stored and the screen
     * closed. It returns false, even when no task starts because the password is empty or the
     * address is invalid.
     */
    private fun startChangeTask():Boolean
    {
        val ua = findViewById<EditText>(ViewIds.aea_name)
        val su = ua.text.toString()
        val sip = findViewById<EditTextSIP>(ViewIds.aea_password)
        val sp = sip.text.toString()

        val o = Address(account, su)
        if (sp.isNotEmpty() && o.isValid) {
            object : ReportTask(this@ActivityEmailAccount, R.string.aea_actionChange) {
                private var result: Byte = 0

                override fun onAutoDismiss() {
                    when (result)
                    {
                        1.toByte() ->
                        {
                            this@ActivityEmailAccount.finished = true
                            val tx = findViewById<TextView>(ViewIds.aea_error)
                            tx.visibility = View.GONE
                            currentMaster?.operations?.store(o, sp)
                            Toast.makeText(context, R.string.aea_msgChanged, Toast.LENGTH_LONG).show()
                            this@ActivityEmailAccount.finish()
                        }
                        2.toByte() ->
                        {
                            val tx = findViewById<TextView>(ViewIds.aea_error)
                            tx.setText(R.string.aea_errorDomain)
                            val v = findViewById<TextView>(ViewIds.aea_error)
                            v.visibility = View.VISIBLE
                        }
                        3.toByte() ->
                        {
                            val tx = findViewById<TextView>(ViewIds.aea_error)
                            tx.setText(R.string.aea_errorLogin)
                            val v = findViewById<TextView>(ViewIds.aea_error)
                            v.visibility = View.VISIBLE
                        }
                    }
                }

                override fun doWork() {
                    if (currentMaster == null) {
                        return
                    }
                    result = currentMaster!!.operations.storeWithMode(o, sp, 0.toByte())
                }
            }.start()
        }
        return false
    }

    /**
     * Null when there is no master, no account or no match in the account store, and null compares
     * unequal to any typed password.
     */
    private fun storedPassword():String? {
        val crs = currentMaster?.operations?.accountStore?.findAccount(account)
        return crs?.password
    }

    private fun hasAccount():Boolean
    {
        return account != null
    }

    /**
     * Applies an edit to an existing account in this order: an empty password removes it, a
     * different password goes through startChangeTask, a new name is saved directly, and otherwise
     * nothing has changed. Returns false for a new account.
     */
    private fun changeAccount(keepOpen:Boolean):Boolean
    {
        val kontoReplaces = hasAccount()
        if (!kontoReplaces){
            return false
        }
        val ua = findViewById<EditText>(ViewIds.aea_name)
        val su = ua.text.toString()
        val sip = findViewById<EditTextSIP>(ViewIds.aea_password)
        val sp = sip.text.toString()

        // an empty password removes the account
        if (sp.isEmpty())
        {
            saveAccount(null, null)
            return true
        }

        if (sp != storedPassword()) {
            return startChangeTask()
        }

        if (account?.name != su) {
            return saveAccount(su, sp)
        }

        // With nothing changed, finish runs only when keepOpen is true; handleButton passes true,
        // and its click handler also finishes on a true return.
        if (keepOpen) {
            finish()
        }
        return true
    }

    /**
     * For an existing account the button is always enabled, labelled change or remove depending on
     * whether the password field is empty. For a new account it is enabled only when the address
     * is valid and a password is typed.
     */
    private fun updateButton()
    {
        val kontoExists = hasAccount()
        if (kontoExists)
        {
            findViewById<Button>(ViewIds.aea_btnAdd).isEnabled = true
            val t = findViewById<EditTextSIP>(ViewIds.aea_password).text
            val isChange = !t.isEmpty()
            if (isChange) {
                findViewById<Button>(ViewIds.aea_btnAdd).setText(R.string.aea_btnChange)
            } else {
                findViewById<Button>(ViewIds.aea_btnAdd).setText(R.string.aea_btnRemove)
            }
            return
        }

        val s = findViewById<EditText>(ViewIds.aea_address).text.toString()
        val o = Address(s)
        findViewById<Button>(ViewIds.aea_btnAdd).isEnabled =
            o.isValid && !findViewById<EditTextSIP>(ViewIds.aea_password).text.toString().isEmpty()
    }

    private fun saveAccount(name:String?, password: String?):Boolean
    {
        // A non-null name replaces the account's name before storing; a null password is passed on
        // as removal, and the toast reports removed or changed to match. Always closes the screen
        // and returns true.
        if (name != null) {
            account = Address(account, name)
        }

        currentMaster?.operations?.store(account,  password)   // null removes
        Toast.makeText(this, if (password == null) R.string.aea_msgRemoved else R.string.aea_msgChanged, Toast.LENGTH_SHORT).show()
        finished = true
        finish()
        return true
    }
}
