/*
 * Runs a step-by-step guided tour made of an ordered list of TourStep objects. Each step shows an
 * HTML help page in a WebView, next to a demo list of FakeKnoten rows the user can try out.
 * Subclasses add their steps in onCreate, and onPostCreate then wires the skip button, web view
 * and knoten list and calls advance to show the first open step. User actions on the demo rows,
 * the menu and the navigation call protected hooks that subclasses answer by completing steps.
 * complete then moves the tour on or relabels the button, and when no open step is left the tour
 * is marked as taken and onTourFinished runs.
 */
package com.JalnoVo.Parole.Android.Setup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import app.data.ArrayShadowList;
import util.core.StringUtils;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.FlipDetector;
import com.JalnoVo.Android.Tools.MenuCallback;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LineButton;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.WebServer;
import com.JalnoVo.Parole.Android.Hilfe.ActivityHelp;
import com.JalnoVo.Video.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Base activity for the guided tour.
 */
public class ActivityTourBase extends DialogActivity {
    /**
     * demo knoten descriptor
     */
    protected class FakeKnoten {
        /**
         * Should match an entry of iconIds for cycleIcon to find it; an id not in the table makes
         * cycling restart at the first icon.
         */
        public int iconId;
        public String title;
        /**
         * Only toggleSelected sets this to true, and it clears every other entry when it does, so
         * at most one entry is selected.
         */
        public boolean selected;

        /**
         * Linear search of iconIds for the current iconId; returns -1 when the id is absent.
         */
        private int indexOfIcon( ){
            for ( int i = 0; i < iconIds.length; i++ )
                if ( iconIds[i] == iconId )
                    return i;
            return -1 ;
        }

        /**
         * duplicate this knoten, insert the copy below it
         * @return true if something got changed
         */
        public boolean duplicate( ) {
            // FakeKnoten does not override equals, so indexOf finds this exact instance; an entry
            // no longer in the list is left alone and false is returned.
            int i = fakeKnotenList.indexOf( this );
            if ( i < 0 )
                return false ;
            // The copy takes only icon and title, so it starts unselected even when the original
            // is selected.
            FakeKnoten copy = new FakeKnoten( );
            copy.iconId = iconId;
            copy.title = title;
            // Inserting at i + 1 puts the copy directly below; duplicating index 2 of 5 entries
            // moves the old index 3 to 4.
            fakeKnotenList.add( i + 1, copy );
            return true ;
        }

        /**
         * change icon to the next one
         */
        public void cycleIcon( ) {
            if ( iconIds.length < 1 )
                return ;
            // Wraps around: with 4 icons and the current one at index 3, (3 + 1) % 4 picks index
            // 0; an unknown icon gives -1 + 1 = 0, the first icon.
            int i = (indexOfIcon( ) + 1) % iconIds.length;
            iconId = iconIds[i];
        }

        /**
         * Called by KnotenZeileTour while its context menu is built; forwards to the
         * onKnotenDuplicated hook, which ActivityTourKeypa uses to complete its context step.
         */
        public void onKnotenEdit( ) {
            onKnotenDuplicated( );
        }

        public void startMove( ) {
            if ( knotenList == null )       // don't even have a list yet? sorry
                return ;

            // The selector is given this entry before move mode is switched on; the list is null
            // only when the layout has no att_knotenList view.
            selector.setValue( this );
            knotenList.setMoveMode( true );     // start move mode in knoten list
            onKnotenMoveStarted( );
        }

        /**
         * Turning this entry on clears all others, while turning it off changes only this entry.
         */
        public void toggleSelected( ) {
            selected = !selected;
            if ( selected )         // other knoten can never be selected, too
                for ( FakeKnoten fk: fakeKnotenList )
                    fk.selected = fk == this;
            fakeKnotenList.markDirty( );    // refresh container
        }
    }


    // ---------- data ----------

    protected class TourStep {
        /**
         * Page name under res/raw that loadStepPage requests from the web server; null hides the
         * web view while this step is shown.
         */
        String htmlFile;
        // is completed?
        boolean completed;
        // if set, completion only updates the button instead of advancing
        boolean autoAdvance;
        // was already shown
        boolean visited;

        TourStep( String html ) {
            htmlFile = html;
        }

        TourStep( String html, boolean auto ) {
            htmlFile = html;
            autoAdvance = auto;
        }

        /**
         * called when the step becomes current
         *
         * @param isActive true on the first activation of this step
         */
        void onActiveChanged( boolean isActive ) {
        }

        /**
         * was executed
         */
        void onCompleted( ) {
        }

        /**
         * Marks the step done even when it is not current, and advance later passes over it
         * without showing it; only the current step runs onCompleted and moves on. E.g. completing
         * step 5 while step 2 is shown only sets the flag.
         */
        public void complete( ) {
            completed = true;
            if ( currentStep != this )
                return ;
            onCompleted( );         // call executed hook

            if ( autoAdvance )
                // stay on this step, just show "next"
                updateButtonText( );
            else
                advance( );
        }

        /**
         * Unlike complete, leaves a step that is not current untouched, so it will still be shown
         * later.
         */
        public void completeIfCurrent( ) {
            if ( currentStep == this )
                complete( );
        }
    }

    /**
     * Filled from the att_knoten_icon resource by loadKnotenItems; cycleIcon steps through it in
     * this order.
     */
    private int[] iconIds;

    /**
     * Maps each KnotenZeileTour row to a FakeKnoten from fakeKnotenList; every row uses the
     * tour_line layout and is bound through setFakeKnoten.
     */
    protected class TourAdapter extends LazyListAdapter<FakeKnoten, KnotenZeileTour> {
        @Override
        protected FakeKnoten getItem( KnotenZeileTour zeile ) {
            return zeile.getFakeKnoten( );
        }

        @Override
        protected int getLayoutId( FakeKnoten entry ) {
            return R.layout.tour_line;
        }

        @Override
        protected void bind( KnotenZeileTour zeile, FakeKnoten entry ) {
            zeile.setFakeKnoten( entry );
        }
    }

    /**
     * Null when the layout has no att_knotenList view; the methods here check for that before
     * using it.
     */
    protected LazyListView knotenList;

    /**
     * data for emulated knoten views
     */
    protected ArrayShadowList<FakeKnoten> fakeKnotenList = new ArrayShadowList<>( );
    /**
     * Row size shared with TourUnitResizer: seeded from the zeileSize setting, overwritten on each
     * size change from the resizer, and reapplied in onResume.
     */
    int zoom;
    private LazyListView.ScalingUnitResizer unitResizer;
    private LazyListView.Selector selector;
    private TourAdapter adapter;
    protected Button skipButton;
    /**
     * Stays null when no server is available or it fails to start; step pages are then not loaded
     * and the web view is hidden.
     */
    protected WebServer appPaths;
    /**
     * Started in onResume and stopped in onPause; a flip up is forwarded to onHostBack.
     */
    private FlipDetector hostHelper;

    // ---------- activity ----------
    protected ArrayList<TourStep> steps = new ArrayList<>( );
    /**
     * step currently shown
     */
    protected TourStep currentStep;


    // class of the activity to start after the tour. null = none.
    private Class<?> nextActivity;

    /**
     * Looked up in onPostCreate; loadStepPage expects it to be present.
     */
    private WebView webView;

    /**
     * Returns false on the first step or before any step is active, which lets back close the
     * activity. The earlier step is shown again even if it is completed, with
     * onActiveChanged(false) because it was already visited.
     */
    private boolean goToPreviousStep( ) {
        if ( currentStep == null )
            return false ;
        int i = steps.indexOf( currentStep );
        if ( i <= 0 )
            return false ;

        // set
        currentStep = steps.get( i - 1 );
        currentStep.onActiveChanged( false );

        // update display
        updateButtonText( );
        loadStepPage( );

        return true ;
    }

    private void updateButtonText( ) {
        if ( currentStep == null || skipButton == null )
            return ;
        int i = steps.indexOf( currentStep );
        // With six steps, step 3 reads Skip while open and Next once completed, and step 6 always
        // reads Done because 5 >= 6 - 1.
        int resid = currentStep.completed ?
                R.string.att_btnNext :
                R.string.att_btnSkip;
        if ( i >= steps.size( ) - 1 )
            resid = R.string.att_btnDone;    // after this: done
        skipButton.setText( resid );
    }

    /**
     * Needs the content view to be set, and runs before the first onResume, which binds the
     * adapter. Without a list it returns early, leaving resizer, selector and adapter null.
     */
    private void setupKnotenList( ) {
        knotenList = this.findViewById( R.id.att_knotenList );
        if ( knotenList == null )
            return ;
        // init zoom based on global settings
        zoom = ParoleSettings.instance.zeileSize.getValue();

        // Row size is limited to between 10 and 90, and every change is written back into zoom.
        unitResizer = new TourUnitResizer( this, knotenList, 10.0F, 90.0F, true );
        unitResizer.setBaseItemSize( zoom );
        knotenList.setUnitResizer( unitResizer );

        selector = knotenList.new Selector( ) {
            @Override
            public boolean canSelect( Object entry ) {
                // Every demo row may be selected.
                return true;
            }
        };
        knotenList.setSelector( selector );

        // fills fakeKnotenList
        loadKnotenItems( );

        // bind the adapter to the list data
        adapter = new TourAdapter( );
        // Only the source is set here; the adapter is attached to the list in onResume.
        adapter.setSource( fakeKnotenList );
    }

    /**
     * True between onResume and onPause; TourUnitResizer reports layout changes only while it is
     * set.
     */
    boolean isResumed;

    private void loadStepPage( ) {
        if ( currentStep == null || currentStep.htmlFile == null || appPaths == null ) {   // nothing to load -> hide help
            webView.setVisibility( View.GONE );
        }
        else {
            webView.setVisibility( View.VISIBLE );
            // Pages come from the app's local web server, e.g. help_take_a_tour_1.asp is resolved
            // as res/raw/help_take_a_tour_1.asp.
            String url = appPaths.resolveUrl( "res/raw/" + currentStep.htmlFile );
            webView.loadUrl( url );
        }
    }

    // ---------- make present ----------

    @Override
    public void onBackPressed( ) {
        // Back first walks to the previous tour step; it leaves the activity only from the first
        // step.
        if ( goToPreviousStep( ) )   // handled?
            return ;
        super.onBackPressed( );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        // Set before super.onCreate so the window is created with hardware acceleration.
        getWindow( ).setFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );

        Boolean light = ParoleSettings.instance.themeLight.getValue();
        // The theme has to be applied before super.onCreate and before any layout is inflated.
        setTheme( light ? R.style.ParoleTheme_Light : R.style.ParoleTheme );

        super.onCreate( savedInstanceState );

        // Menu preparation is forwarded to prepareMenu, where subclasses can react to the menu
        // being shown.
        menuHelper.addMenuCallback( new MenuCallback( ) {
            @Override
            public void prepareMenu( int screenId, Menu menu ) {
                ActivityTourBase.this.prepareMenu( menu );
            }

            @Override
            public void createMenu( Menu menu ) {

            }
        } );

        hostHelper = new FlipDetector( this, true ) {
            @Override
            protected void onFlipUp( ) {
                ActivityTourBase.this.onHostBack( );
            }
        };

    }

    /**
     * Hook for the flip-up gesture; empty here.
     */
    protected void onHostBack( ) {

    }

    /**
     * Hook reached from FakeKnoten.onKnotenEdit; empty here.
     */
    protected void onKnotenDuplicated( ) {
    }


    @Override
    protected void onPause( ) {
        super.onPause( );
        // Balances addUse in onResume, so the BaumHandler use count drops while the tour is
        // hidden.
        BaumHandler.instance.releaseUse( );

        isResumed = false;

        hostHelper.stopListening( );
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
        // Views are looked up here rather than in onCreate because subclasses call setContentView
        // after super.onCreate.
        skipButton = findViewById( R.id.att_btnSkip );
        if ( skipButton != null )
            skipButton.setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick( View v ) {
                    // Skip, Next and Done all go through advance, which jumps to the next open
                    // step or, past the last one, ends the tour.
                    advance( );
                }
            } );

        webView = (WebView) findViewById( R.id.html );

        // the help pages come from the app's local web server, started here if no screen did yet
        appPaths = ParoleActivity.getSyncRunner( );
        // A server that reports it could not start is dropped, so loadStepPage hides the web view
        // instead of loading from it.
        if ( appPaths != null && !appPaths.ensureStarted( ) )
            appPaths = null;

        configureWebView( webView );

        setupKnotenList( );

        // The first advance starts at index 0, so subclasses must have added their steps by now;
        // with no steps the tour ends at once and onResume then finishes the activity.
        advance( );
    }

    @Override
    protected void onResume( ) {
        super.onResume( );
        BaumHandler.instance.addUse( );

        // currentStep stays null only when no steps were added, and then there is nothing to show.
        if( currentStep == null ){
            finish();
            return ;
        }

        if ( knotenList != null ) {
            // Reapplies the size kept in zoom and rebinds the adapter each time the activity comes
            // back.
            unitResizer.setBaseItemSize( zoom );
            // rebind, when adapter in place
            knotenList.setItems( adapter );
        }

        isResumed = true;

        hostHelper.startListening( );
    }

    /**
     * make navi
     */
    protected void buildMenu( ) {
        // Installs TourNavMenu, whose entries are reported through onNaviEntryClicked.
        setNavi( new TourNavMenu( ));
    }

    protected void loadKnotenItems( ) {
        String[] names = getResources( ).getStringArray( R.array.att_knoten_names );
        // Kept in iconIds so cycleIcon uses the same table.
        iconIds = getResources( ).getIntArray( R.array.att_knoten_icon );
        if ( names == null || iconIds == null )
            return ;

        // Clearing first makes a repeated call replace the rows instead of appending; names and
        // icon ids are parallel, so 5 names and 4 icons give 4 rows.
        fakeKnotenList.clear( );
        // only as many as both arrays provide
        int n = Math.min( names.length, iconIds.length );
        for ( int i = 0; i < n; i++ ) {
            FakeKnoten fk = new FakeKnoten( );
            fk.iconId = iconIds[i];
            fk.title = names[i];
            fakeKnotenList.add( fk );
        }
    }

    /**
     * move on to the next step that is not completed yet
     */
    protected void advance( ) {
        // Search starts after the current step, or at 0 when none is active yet. Every step passed
        // gets onActiveChanged and is marked visited, even completed ones; e.g. from step 2 with
        // step 3 completed, step 3 is activated and passed and step 4 is shown.
        int i = 0;
        if ( currentStep != null )
            i = steps.indexOf( currentStep ) + 1;

        for ( ; i < steps.size( ); i++ ) {
            currentStep = steps.get( i );
            currentStep.onActiveChanged( !currentStep.visited );
            currentStep.visited = true;
            if ( !currentStep.completed ) {
                updateButtonText( );
                loadStepPage( );
                return ;
            }
        }

        // no further steps: all complete.
        // done. go the next activity. Or leave
        ParoleSettings.instance.tourTaken.setValue( true );
        // Subclasses end the activity here; it runs before the optional next activity is started.
        onTourFinished( );

        if ( nextActivity == null )
            return ;
        Intent i1 = new Intent( this, nextActivity );
        startActivity( i1 );
    }

    /**
     * Hook run when no open step remains; empty here.
     */
    protected void onTourFinished( ) {
    }

    /**
     * Returns the HelpCache folder inside the app cache directory; with prepare set it also tries
     * to create it.
     */
    private File helpCacheDir( boolean prepare ) {
        File cacheDir = getCacheDir( );
        File cd1 = new File( cacheDir, "HelpCache" );
        if ( prepare )
            cd1.mkdirs( );
        return cd1;
    }

    protected void onNaviEntryClicked( int entryId ) {
        // Only help is handled here; subclasses complete their steps before calling this.
        if ( entryId == R.id.an_btn_help ) {
            Intent i1 = new Intent( this, ActivityHelp.class );
            startActivity( i1 );

        }
    }

    protected void onNavMenuOpening( ) {
    }

    protected void prepareMenu( Menu menu ) {
    }

    protected void onKnotenMoveStarted( ) {
    }


    /**
     * toggle the visibility of the knoten list
     *
     * @param visible
     */
    protected void setKnotenListVisible( boolean visible ) {
        if ( knotenList != null )
            knotenList.setVisibility( visible ? View.VISIBLE : View.GONE );
    }

    /**
     * Called by TourUnitResizer when the row size changes while resumed; empty here.
     */
    protected void onLayoutChanged( ) {
    }

    /**
     * Null steps are ignored, and the order of the calls is the order of the tour.
     */
    protected void addStep( TourStep tourStep ) {
        if ( tourStep != null )
            steps.add( tourStep );
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView( WebView webView ) {
        if ( webView == null )
            return ;

        // apply settings
        WebSettings s = webView.getSettings( );

        s.setJavaScriptEnabled( true );
        s.setSupportZoom( true );
        s.setBuiltInZoomControls( true );

        // enable panning, zooming
        s.setUseWideViewPort( true );
        s.setLoadWithOverviewMode( true );

        // Each storage setup has its own try, so a failure is logged and neither stops the other
        // nor the installing of the web view client.
        try {
            File sd1 = helpCacheDir( true );
            final String cacheDir1 = sd1.getAbsolutePath( );
            s.setAppCachePath( cacheDir1 );
            s.setAppCacheEnabled( true );
        }
        catch ( Exception exception ) {
            Log.e( "TakeATour", "cacheDir", exception );
        }

        try {
            File sd = helpCacheDir( true );
            final String cacheDirDB = sd.getAbsolutePath( );
            s.setDatabasePath( cacheDirDB );
            s.setDatabaseEnabled( true );
            WebIconDatabase.getInstance( ).open( cacheDirDB );
        }
        catch ( Exception exception ) {
            Log.e( "TakeATour", "DBcacheDir", exception );
        }

        // intercept app links
        webView.setWebViewClient( new TourWebViewClient( ));
    }

    /**
     * Navigation panel built from the appnavi_tour layout; each bound entry reports its id to
     * onNaviEntryClicked and then closes the dialog.
     */
    protected class TourNavMenu extends Navi {

        private NavMenuDialog dialog;

        private View menuView;

        public TourNavMenu( ) {
            ViewGroup root = (ViewGroup) getWindow( ).getDecorView( ).getRootView( );
            // Inflated against the decor root without being attached, since NavMenuDialog hosts
            // the view.
            menuView = getLayoutInflater( ).inflate( R.layout.appnavi_tour, root, false );

            bindNaviButton( R.id.an_btn_easy );
            bindNaviButton( R.id.an_btn_browse );
            bindNaviButton( R.id.an_btn_admin );
            bindNaviButton( R.id.an_btn_changeFile );
            bindNaviButton( R.id.an_btn_fileSettings );
            bindNaviButton( R.id.an_btn_preferences );
            bindNaviButton( R.id.an_btn_syncSettings );
            bindNaviButton( R.id.an_btn_mailSettings );
            bindNaviButton( R.id.an_btn_about );
            bindNaviButton( R.id.an_btn_help );
            bindNaviButton( R.id.an_btn_kontakt );
            bindNaviButton( R.id.an_btn_lockAndExit );
        }

        @Override
        protected DialogActivity.NaviDialog createDialog( ) {
            // Runs each time a dialog is created, before it exists.
            onNavMenuOpening( );

            // Kept so that entry clicks can dismiss it; while it is null, a click only runs the
            // handler.
            dialog = new NavMenuDialog( );
            return dialog;
        }

        /**
         * Entries are LineButton fragments found through the activity's fragment manager; an id
         * with no such fragment is skipped.
         */
        private void bindNaviButton( final int buttonId ) {
            @SuppressWarnings("deprecation")
            LineButton entry = (LineButton) getFragmentManager( ).findFragmentById( buttonId );
            if ( entry == null )
                return ;
            entry.setClickListener( new android.view.View.OnClickListener( ) {
                @Override
                public void onClick( View v ) {
                    onNaviEntryClicked( buttonId );
                    if ( dialog != null )
                        dialog.dismiss( );
                }
            } );
        }

        private class NavMenuDialog extends NaviDialog {
            public NavMenuDialog( ) {
                super( menuView );
            }
        }
    }

    private class TourWebViewClient extends WebViewClient {

        /**
         * @return if the url is for this app
         */
        private boolean isAppUrl( String url ) {
            // Only the app scheme counts; an empty string or an unparsable url is not an app url.
            if ( StringUtils.isEmpty( url ) )
                return false ;
            Uri uri1 = Uri.parse( url );
            if ( uri1 == null )
                return false ;
            if ( StringUtils.equal( "app", uri1.getScheme( ) ) )
                return true ;

            return false ;
        }

        @Override
        public void onLoadResource( WebView view, String url ) {
            super.onLoadResource( view, url );
        }

        /**
         * The loaded page's title becomes the activity title; an empty title keeps the old one.
         */
        @Override
        public void onPageFinished( WebView view, String url ) {
            super.onPageFinished( view, url );

            // use the page title
            String title = view.getTitle( );
            if ( !StringUtils.isEmpty( title ) )
                setTitle( title );
        }

        @Override
        public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
            // Every failure is logged, including app urls.
            Log.w( "TakeATour", "failed " + errorCode + " : " + failingUrl );
            if ( isAppUrl( failingUrl ) )     // app urls are our own. don't show an error page
                return ;
            super.onReceivedError( view, errorCode, description, failingUrl );
        }

        /**
         * Returning true keeps app urls out of the WebView; all other urls load normally in it.
         */
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            if ( isAppUrl( url ) )     // app urls are our own
                return true ;

            return false ;
        }
    }
}
