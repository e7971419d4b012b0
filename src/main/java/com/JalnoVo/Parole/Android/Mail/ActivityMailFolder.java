/*
 * Edits one Knoten as a mail folder. onCreate first checks that the master is unlocked and that a
 * live Knoten can be restored; if not, it finishes at once, and otherwise it wires the checkbox to
 * flag 34, the icon image to a selection screen, and a tick icon that closes the screen. onResume
 * fills the name field and icon from the Knoten, and onPause writes the name back, so typed text
 * reaches the Knoten whenever the screen leaves the foreground. An icon picked on the selection
 * screen comes back through onCallResult, and views are looked up once and kept by findCachedView.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Android.ActivitySelectKnotenByIcon;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.ViewIds;
import com.JalnoVo.Video.R;

import java.util.HashMap;
import java.util.concurrent.Callable;

final public class ActivityMailFolder extends ParoleActivity
{
    /**
     * Raw map from boxed view id to view, created on first use by findCachedView.
     */
    private HashMap viewCache;
    private Knoten knoten;
    private final DialogActivity.IconController titleBar2 = new DialogActivity.IconController();

    @Override
    protected void onCreate(final Bundle savedState)
    {
        super.onCreate(savedState);

        this.setContentView(R.layout.activity_mail_folder);

        // The Callable returns true when setup may continue and false when the activity must
        // close, so despite its name should_finish is true on success.
        final boolean    should_finish = new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                if (getMaster() == null || !getMaster().isUnlocked())
                {
                    // Dann sind wir an der falschen Stelle.
                    return false;
                }

                Knoten    _knoten = restoreKnoten(savedState);

                // Only a non-null Knoten that reports isAlive is accepted; anything else ends the
                // activity.
                if (_knoten == null || !_knoten.isAlive())
                {
                    // Kein valider Knoten gewaehlt.
                    return false;
                }

                // The knoten field is set only here, so every later method relies on onCreate
                // having reached this point.
                ActivityMailFolder.this.knoten  = _knoten;

                return true;
            }
        }.call();

        if (!should_finish)
        {
            // Returning skips all view wiring; onResume then sees isFinishing and does not touch
            // the unset knoten.
            finish();
            return;
        }

        final CheckBox chkQuick   = (CheckBox) findCachedView(ViewIds.amf_chkQuick);
        // The initial state is set before the listener is attached, so this setChecked does not
        // call setQuickFlag.
        chkQuick.setChecked(hasQuickFlag());
        chkQuick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,final boolean isChecked)
            {
                setQuickFlag(isChecked);
            }
        });

        final ImageView    aktion = (ImageView) findCachedView(ViewIds.amf_icon);
        aktion.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                launchSelect();
            }
        });

        titleBar2.setIconResource(R.drawable.img_btn_tick);
        getNavi().setEnabled(false);
        titleBar2.setIconClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                finish();
            }
        });

        final DialogActivity.TitleBar    activeTitleBar = getActiveTitleBar();

        if (activeTitleBar != null)
        {
            activeTitleBar.setTitleRes(R.string.amf_title);
        }
    }

    @Override
    protected void onPause()
    {
        // Runs on every pause, including when the icon selection screen opens, so the edited name
        // is stored before leaving the foreground.
        knoten.setName(((EditText) findCachedView(ViewIds.amf_name)).getText().toString());
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (isFinishing())
        {
            return;
        }

        ((EditText)findCachedView(ViewIds.amf_name)).setText(knoten.getName());
        // The icon is bound again on each resume, so an icon chosen through onCallResult shows
        // once this screen is back in front.
        IconCache.bind(knoten,(ImageView) findCachedView(ViewIds.amf_icon));
    }

    private void launchSelect()
    {
        final ActivitySelectKnotenByIcon.SelectionState        selectionState = new ActivitySelectKnotenByIcon.SelectionState();

        // The selection screen starts from the edited Knoten as its root, in mode 3.
        selectionState.root = knoten;
        selectionState.mode = 3;

        ParoleActivity.startCall(this,ActivitySelectKnotenByIcon.class,selectionState);
    }

    public boolean hasQuickFlag()
    {
        // The quick setting is stored as flag 34 on the Knoten; the checkbox reads and writes it
        // only through these two methods.
        return knoten.hasFlag(34);
    }

    public void setQuickFlag(final boolean visible)
    {
        if (visible) knoten.setFlag(34); else knoten.clearFlag(34);
    }

    @Override
    protected void onCallResult(final CallResult result)
    {
        final Object              value = result.result;
        // A result that is not a SelectionState, or one with nothing chosen, goes to the base
        // class instead.
        final ActivitySelectKnotenByIcon.SelectionState    selection = (value instanceof ActivitySelectKnotenByIcon.SelectionState) ? (ActivitySelectKnotenByIcon.SelectionState) value : null;
        final Knoten                chosen = (selection != null) ? selection.chosen : null;

        if (chosen != null)
        {
            if (knoten != null && chosen != null)
            {
                // The chosen Knoten is copied into the edited one, and the icon type is set to 3
                // after the copy so the copy cannot overwrite it.
                knoten.copyFrom(chosen);
                knoten.setIconType((byte) 3);
            }
        }
        else
        {
            super.onCallResult(result);
        }
    }

    public View findCachedView(final int id)
    {
        if (viewCache == null)
        {
            viewCache = new HashMap();
        }

        // Ids are boxed with Integer.valueOf to serve as map keys; a view not yet in the map is
        // found with findViewById and stored.
        View view = (View)viewCache.get(Integer.valueOf(id));

        if (view == null)
        {
            view = findViewById(id);
            viewCache.put(Integer.valueOf(id),view);
        }

        return view;
    }
}
