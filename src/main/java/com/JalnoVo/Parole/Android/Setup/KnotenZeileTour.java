/*
 * Demo row for the tour's knoten list, bound by TourAdapter to one FakeKnoten through
 * setFakeKnoten. Title, icon and selection come from that FakeKnoten, while expander and status
 * level live only in this view. Clicks toggle the expander, selection and status level or cycle
 * the icon. The header's context menu offers duplicate and move, which call back into the
 * FakeKnoten, and building that menu also fires onKnotenEdit.
 */
package com.JalnoVo.Parole.Android.Setup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.Classic.KnotenView;
import com.JalnoVo.Video.R;

/**
 * knoten view used only for tour.
 */
@SuppressWarnings("SameParameterValue")
public class KnotenZeileTour extends KnotenView {
    // shows +/_
    private boolean expanded = false;
    // status indicator's level
    private int statusLevel = 0;
    /**
     * Null until the adapter binds a FakeKnoten; each handler checks for null.
     */
    private ActivityTourBase.FakeKnoten fakeKnoten;

    // ---------- listeners ----------

    public KnotenZeileTour( Context context ) {
        this( context, null );
    }


    public KnotenZeileTour( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    /**
     * @return the fake knoten connected to this view
     */
    public ActivityTourBase.FakeKnoten getFakeKnoten( ) {
        return fakeKnoten;
    }

    // -------------------- setup --------------------

    @Override
    protected void onFinishInflate( ) {
        super.onFinishInflate( );

        // sync views with the data
        refresh( );

        if ( expander != null )
            expander.setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick( View v ) {
                    expanded = !expanded;
                    updateExpander( );
                }
            } );
        // click text toggles selection
        headerText.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                if ( fakeKnoten != null )
                    fakeKnoten.toggleSelected( );
                // Only this row's check mark is redrawn here; other rows rely on the list refresh
                // started by markDirty.
                updateCheckedState( );
            }
        } );
        // click img cycles the icon
        iconView.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                onIconClicked( );
            }
        } );
        if ( statusIndicator != null )
            statusIndicator.setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick( View v ) {
                    // Cycles through 0, 1, 2, 3 and back to 0.
                    statusLevel = (statusLevel + 1) % 4;
                    updateStatusIndicator( );
                }
            } );

        setupContextMenu( );
    }

    @SuppressWarnings("ConstantConditions")
    private void setupContextMenu( ) {
        // register context menu
        DialogManager dm = DialogManager.fromContext( getContext( ) );
        if ( dm == null )
            return ;    // context without DialogManager
        ContextMenuHelper ch = new ContextMenuHelper( headerText, R.menu.knoten_menu_tour ) {

            // is shown
            @Override
            protected boolean canShow( DialogManager.MenuContext args ) {
                // Hands the bound knoten to the menu context; an unbound row shows no menu.
                args.data = fakeKnoten;
                return fakeKnoten != null;
            }

            @Override
            protected void onCreateContextMenu( ContextMenu menu, DialogManager.MenuContext args ) {
                readOnly = fakeKnoten != null;

                // Building the menu counts as an edit, which reaches the activity's
                // onKnotenDuplicated hook.
                if( fakeKnoten != null )
                    fakeKnoten.onKnotenEdit( );     // edit fired!
            }
        };

        // compose menu
        ch.addListener( R.id.menuItemKnoten_duplicate, new MenuItemController( ) {
            @Override
            public boolean isItemEnabled( MenuItem item ) {
                return readOnly;
            }

            @Override
            public boolean onItemSelected( MenuItem item ) {
                if ( fakeKnoten != null )
                    fakeKnoten.duplicate( );
                // Reports the click as handled even for an unbound row.
                return true ;
            }
        } );
        ch.addListener( R.id.menuItemKnoten_move, new MenuItemController( ) {
            {
                // The move item is hidden rather than greyed out when disabled.
                hideWhenDisabled = true;
            }

            @Override
            public boolean isItemEnabled( MenuItem item ) {
                return readOnly;
            }

            @Override
            public boolean onItemSelected( MenuItem item ) {
                if ( fakeKnoten != null )
                    fakeKnoten.startMove( );
                return true ;
            }
        } );
        dm.registerContextMenu( ch );
    }


    private void onIconClicked( ) {
        if ( fakeKnoten != null )
            fakeKnoten.cycleIcon( );
        showKnotenIcon( );
    }

    // -------------------- update --------------------

    private void updateExpander( ) {
        if ( expander != null )
            expander.setLevel( expanded ? 1 : 0 );
    }

    private void updateCheckedState( ) {
        boolean isChecked = (fakeKnoten == null) ? false : fakeKnoten.selected;
        setChecked( isChecked );
        headerText.setSelectedKnoten( isChecked );
    }

    private void updateStatusIndicator( ) {
        if ( statusIndicator != null )
            statusIndicator.setStatusLevel( statusLevel );
    }


    public void showKnotenIcon( ) {
        int iconId = (fakeKnoten == null) ? 0 : fakeKnoten.iconId;
        // Id 0, used when no knoten is bound, counts as no icon.
        iconVisible = iconId > 0;
        // set icon
        if ( iconView != null ) {
            int iconResId = IconCache.byId( iconId ) . resId;
            iconView.setImageResource( iconResId );
        }
    }

    // -------------------- static setup --------------------

    public void setFakeKnoten( ActivityTourBase.FakeKnoten knoten ) {
        fakeKnoten = knoten;
        String text = fakeKnoten == null ? null : fakeKnoten.title;
        // Title set before refresh so all parts show the same entry.
        headerText.setText( text );

        refresh( );            // sync UI
    }

    // -------------------- update list item's layout  --------------------

    void setLineHeight( int height ) {
        // Needs existing layout params, so it works only once the row is inside a parent.
        getLayoutParams( ).height = height;
        requestLayout( );
    }

    @Override
    public void refresh( ) {
        showKnotenIcon( );
        updateStatusIndicator( );
        updateExpander( );
        updateCheckedState( );
    }
}
