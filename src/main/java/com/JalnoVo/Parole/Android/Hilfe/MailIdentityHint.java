package com.JalnoVo.Parole.Android.Hilfe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

/**
 * Hint shown in the simplified setup when mail is started but the vault has no mail identity yet.
 * It names the address the user wanted to write to and offers to create the identity.
 */
public class MailIdentityHint {
    private final Context context;

    public MailIdentityHint(Context context) {
        this.context = context;
    }

    /**
     * Shows the hint. Returns true when it was shown, false when there is no ParoleActivity to show
     * it on or the activity is finishing.
     */
    public boolean show(Address address) {
        final ParoleActivity activity = ParoleActivity.fromContext(context);
        if ((activity == null) || activity.isFinishing())
            return false;

        String target = (address == null) ? "" : address.getDisplayName();
        if ((target == null) || target.isEmpty())
            target = (address == null) ? "" : address.getEmail();

        new AlertDialog.Builder(context)
            .setTitle(R.string.mih_title)
            .setMessage(context.getString(R.string.mih_message, (target == null) ? "" : target))
            .setPositiveButton(R.string.mih_create, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.new Navigator().createMailIdentity();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
        return true;
    }
}
