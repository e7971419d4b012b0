/*
 * Shows the change-to-Aurita notice as a dialog using the DialogManager's themed context, closed
 * by its OK button; each construction sends the changed-to-Aurita analytics event, whether or not
 * the dialog is shown.
 */
package com.JalnoVo.Parole.Android.Setup;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Parole.Android.Tools.AnalyticsEvents;
import com.JalnoVo.Parole.ViewIds;
import com.JalnoVo.Video.R;

public final class ChangeAuritaDialog extends Dialog {

    public ChangeAuritaDialog( DialogManager dialogs ) {
        super( dialogs.getThemedContext( ) );

        setContentView( R.layout.dialog_change2aurita );
        setTitle( R.string.c2a_title );
        ( ( Button ) this.findViewById( ViewIds.c2a_btnOk ) ).setOnClickListener( new View.OnClickListener( ) {
            @Override
            public final void onClick( View it ) {
                dismiss( );
            }
        } );
        AnalyticsEvents.sendChangedToAurita( getContext( ) );
    }
}
