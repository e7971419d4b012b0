/*
 * Defines six tour steps, in the order they are added in onCreate, and completes each from a
 * matching user action. Those actions are opening the navigation, preparing the menu, editing a
 * demo row, resizing rows, exiting (navigation entry, title long click or flip up) and choosing
 * help. Once the last open step is done, the activity finishes.
 */
package com.JalnoVo.Parole.Android.Setup;

import android.os.Bundle;
import android.view.Menu;

import com.JalnoVo.Video.R;

/**
 * Keypa specific take-a-tour steps.
 */
public class ActivityTourKeypa extends ActivityTourBase {
    // ---------- activity ----------

    private TourStep introStep = new IntroTourStep( this, "help_take_a_tour_1.asp" );
    private TourStep menuStep = new MenuTourStep( this, "help_take_a_tour_2.asp" );
    private TourStep contextStep = new ContextTourStep( this,  "help_take_a_tour_3.asp" );
    private TourStep resumeStep = new ResumeTourStep( this, "help_take_a_tour_4.asp", true );
    private TourStep exitStep = new ExitTourStep( this, "help_take_a_tour_5.asp" );
    private TourStep helpStep = new TourStep( "help_take_a_tour_6.asp" );

    // ---------- make present ----------
    @Override
    protected void onNaviEntryClicked( int entryId ) {
        // clicked exit or help buttons?
        if ( entryId == R.id.an_btn_lockAndExit )
            exitStep.completeIfCurrent( );
        else if ( entryId == R.id.an_btn_help )
            helpStep.completeIfCurrent( );

        // proceed with exiting or help
        super.onNaviEntryClicked( entryId );
    }

    @Override
    protected boolean onTitleLongClick( ) {
        // Uses complete, not completeIfCurrent, so a long click before the exit step marks it done
        // and advance later passes over it.
        exitStep.complete( );

        return true ;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_tour_keypa );

        // Added after setContentView and before onPostCreate, whose advance shows the intro step.
        addStep( introStep );
        addStep( menuStep );
        addStep( contextStep );
        addStep( resumeStep );
        addStep( exitStep );
        addStep( helpStep );
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
    }

    @Override
    protected void onNavMenuOpening( ) {
        super.onNavMenuOpening( );

        // opening the navi completes step 1:
        introStep.complete( );
    }

    @Override
    protected void onTourFinished( ) {
        super.onTourFinished( );
        // Ends the tour screen as soon as the last open step is completed.
        finish( );
    }

    @Override
    protected void onHostBack( ) {
        // Counts only while the exit step is showing.
        exitStep.completeIfCurrent( );
    }

    @Override
    protected void onKnotenDuplicated( ) {
        super.onKnotenDuplicated( );

        // step 3 done!
        contextStep.complete( );
    }

    @Override
    protected void onLayoutChanged( ) {
        super.onLayoutChanged( );

        // step 4 done
        resumeStep.complete( );
    }

    @Override
    protected void prepareMenu( Menu m ) {
        super.prepareMenu( m );

        // step 2 done:
        menuStep.complete( );
    }
}
