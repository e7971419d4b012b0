/*
 * Start screen of the app. It first checks for a blocking or upgrade case, starts setup when
 * needed, and then, once its loader view has been drawn, decides with continueStart where to go.
 * The launching intent is kept in launchIntent. onResume first applies its StartWith mode and any
 * local file from a VIEW intent, then takeLaunchIntent consumes it and stores the data URI and
 * subject of a SENDTO or VIEW intent for chooseDestination. The draw callback calls
 * continueStart(true) once, and later resumes call continueStart(false). Navigation buttons exist
 * only after the loader reports all done, so each refresh checks naviButtons for null.
 */
package com.JalnoVo.Parole.Android;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.hydrate.BaseStream;
import com.JalnoVo.Android.Tools.AppPermissions;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Create;
import com.JalnoVo.Parole.Android.File.ActivitySetupFirst;
import com.JalnoVo.Parole.Android.Preferences.AboutActivity;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.Android.Setup.ActivitySetup;
import com.JalnoVo.Parole.Android.Setup.SetupConfig;
import com.JalnoVo.Video.R;
import util.core.AppLog;

import java.io.File;

public class ActivityMain extends ParoleActivity {

	private static final int splashImages[] = {
		R.raw.common_v2,
		R.raw.favicon,
		R.raw.favicon2
	};

	/**
	 * Held from takeLaunchIntent until MailtoHandler accepts them in chooseDestination, which then
	 * clears both.
	 */
	private Uri pendingUri;
	private String pendingSubject;
	/**
	 * Set in onCreate and cleared by takeLaunchIntent, so each launching intent is taken once per
	 * creation.
	 */
	private Intent launchIntent;
	private DrawInformerView loader;
	private View splashView, naviView, setupInfoView;
	// true until the loader view has been drawn
	private boolean awaitingDraw = true;
	private NaviButtons naviButtons;


	private void setupMenu() {
		menuHelper.setMenuResId(R.menu.activity_main);
		MenuBinder binder = new MenuBinder();
		binder.bindHome();
		binder.bindNavigation();
		binder.bindActions();
		binder.bindSearch();
	}


	/**
	 * Only warns with a toast. Nothing is blocked for a read-only store.
	 */
	private void warnIfReadOnly() {
		BaseStream master = currentMaster;
		if (master == null) { return; }
		if (master.getDomain().getStore().isReadOnly()) {
			// file is readonly
			Toast.makeText(this, R.string.txt_msg_fileIsReadOnly, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Reads launchIntent without clearing it. A non-zero StartWith extra becomes the mode and
	 * clears stayOnMain. For ACTION_VIEW, only an absolute "file" URI whose path exists is opened.
	 * A relative URI, another scheme, a missing file or a caught exception is ignored. isAbsolute
	 * is checked before getScheme is compared.
	 */
	private void applyLaunchIntent() {
		if (null == launchIntent) { return; }
		int startWith = launchIntent.getIntExtra("com.JalnoVo.Parole.StartWith", 0);
		if (startWith != 0) {
			ParoleSettings.instance.mode.setValue(startWith);
			// avoid to stay on main
			ParoleSettings.instance.stayOnMain.setValue(false);
		}
		String action = launchIntent.getAction();
		if (!Intent.ACTION_VIEW.equals(action)) { return; }
		String givenFile = launchIntent.getDataString();
		try {
			Uri uri = Uri.parse(givenFile);
			if (uri == null) { return; }
			if (!uri.isAbsolute()) { return; }
			if (!uri.getScheme().equals("file")) { return; }
			String path = uri.getPath();
			if (!new File(path).exists()) { return; }
			// open uri
			settings.openPath(path, null, 0, false, true);
		} catch (Exception e) {
		}
	}


	private void takeLaunchIntent() {
		if (null == launchIntent) { return; }
		Intent intent = launchIntent;
		launchIntent = null;
		String action = intent.getAction();
		warnIfReadOnly();
		if (Intent.ACTION_MAIN.equals(action)) {
			ParoleSettings.instance.introDismissed.getValue();
		}
		else if (Intent.ACTION_SEARCH.equals(action)) {
			// SEARCH
			String query = intent.getStringExtra(SearchManager.QUERY);
			AppLog.debug("search", "query = " + query);
		}
		else if (Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)) {
			pendingUri = intent.getData();
			try {
				pendingSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			} catch (Exception e) {
			}
		}
	}


	/**
	 * A pending skip activity or result handler in SetupConfig sends the user to the setup screen
	 * instead of the start screen.
	 */
	private boolean showPendingSetup() {
		SetupConfig setupConfig = SetupConfig.instance;
		if (setupConfig.skipActivity != null || setupConfig.resultHandler != null) {
			Navigator navigator = new Navigator();
			navigator.showSetup();
			return true;
		}
		return false;
	}


	/**
	 * spenden is true only on the call from the loader's draw callback. openRequestedFile may
	 * handle the start alone; otherwise the chooseDestination code picks the action. 0 builds the
	 * menu once, guarded by menuReady. 1 marks the app opened and shows setup or the start screen.
	 * 2 and 3 only mark it opened. 4 also refreshes the buttons and shows the start screen without
	 * the setup check.
	 */
	private void continueStart(boolean spenden) {
		if (openRequestedFile(spenden)) {
			return;
		}
		int id = chooseDestination(spenden);
		switch (id) {
			case 0:
				if (!settings.menuReady) {
					refreshMenu();
					settings.menuReady = true;
				}
				break;
			case 1:
				appState.markOpened();
				if (!showPendingSetup()) {
					if (naviButtons!= null) { naviButtons.refresh(); }
					new Navigator().showStart();
				}
				break;
			case 2:
				appState.markOpened();
				break;
			case 3:
				appState.markOpened();
				break;
			case 4:
				appState.markOpened();
				if (naviButtons!= null) { naviButtons.refresh(); }
				new Navigator().showStart();
				break;
		}
	}


	/**
	 * Applies only in mode 10, only on the call after the loader draws, not when a screen of the
	 * app started this one (without an action) to go on with the file it opened, and only when a
	 * master file has been preselected. The opened file goes through Navigator.prepare, as in
	 * chooseDestination (a missing SD card brings up its notice).
	 */
	private boolean openRequestedFile(boolean spenden) {
		int mode = ParoleSettings.instance.mode.getValue();
		if (mode != 10) {
			return false;
		}
		if (!spenden || getIntent().getAction() == null) {
			return false;
		}
		// open preselected file
		String requestedFile = ParoleSettings.instance.masterFile.getValue();
		if (requestedFile == null) {
			return false;
		}
		settings.openPath(requestedFile, null, 0, false, false);
		// A failed prepare still counts as handled, so no other destination is chosen.
		if (!new Navigator().prepare()) {
			return true;
		}
		// browse videos
		startCall(ActivityVideoList.class, null);
		return true;
	}


	// decides which start action continueStart takes (0 to 4)
	private int chooseDestination(boolean spenden) {
		// If prepare fails, the result is 3 when a master exists and is unlocked, else 0. A
		// pending URI needs a valid endpoint; after one state refresh without one,
		// ActivityB38Create is called and the result is 1. A URI accepted by MailtoHandler gives
		// 2; otherwise the code falls through. Then stayOnMain gives 1, the first call with
		// startOnMain in a ready state gives 4, a pending action gives 2, and anything else gives
		// 1.
		Navigator nav = new Navigator();
		if (!nav.prepare()) {
			if (currentMaster == null) {
				return 0;
			}
			if (settings.isUnlocked()) {
				return 3;
			}
			return 0;
		}
		if (pendingUri != null) {
			if (! currentMaster.hasValidEndpoint()) {
				settings.refreshState();
			}
			if (!currentMaster.hasValidEndpoint()) {
				startCall(ActivityB38Create.class, null);
				return 1;
			}
			MailtoHandler mailtoHandler = new MailtoHandler();
			if (mailtoHandler.open(pendingUri, pendingSubject)) {
				pendingUri = null;
				pendingSubject = null;
				settings.pendingRedirect = true;
				return 2;
			}
		}
		if (ParoleSettings.instance.stayOnMain.getValue()) {
			return 1;
		}
		if (spenden) {
			if (ParoleSettings.instance.startOnMain.getValue()) {
				if (appState.isReady()) {
					return 4;
				}
			}
		}
		if (pendingAction != null) {
			return 2;
		}
		return 1;
	}


	@Override
	protected boolean usesB38Lock() {
		// The lock applies only while stayOnMain is set.
		return ParoleSettings.instance.stayOnMain.getValue();
	}


	@Override
	protected void onSynced(boolean synced) {
		super.onSynced(synced);
		if (naviButtons != null) {
			naviButtons.refresh();
		}
	}


	@Override
	public void onBackPressed() {
		new Navigator().close();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppPermissions.clearPermissionCache();

		setContentView(R.layout.activity_main);

		for (int resId : splashImages) {
		}

		// check for necessary setup actions
		StartupChecker checker = new StartupChecker();
		// Each check that finishes or replaces this screen ends onCreate, so no view or intent
		// setup below runs.
		if (checker.checkAndFinish()) { return; }
		if (checker.launchUpgradeIfNeeded()) { return; }

		// With active or pending files, AboutActivity opens only on the first such start. The flag
		// is set here and reset once both lists are empty, so it can show again later.
		if (appState.getActiveFiles().size() > 0 || appState.getPendingFiles().size() > 0) {
			boolean started = ParoleSettings.instance.updatePluginStarted.getValue();
			ParoleSettings.instance.updatePluginStarted.setValue(true);
			if (!started) {
				// show about activity
				startActivity(new Intent(this, AboutActivity.class));
			}
		} else {
			ParoleSettings.instance.updatePluginStarted.setValue(false);
		}

		naviView = findViewById(R.id.am_navi);
		naviView.setVisibility(View.INVISIBLE);

		splashView = findViewById(R.id.am_splash);

		setupInfoView = findViewById(R.id.am_setupInfo);
		setupInfoView.setVisibility(View.INVISIBLE);

		loader = (DrawInformerView)findViewById(R.id.am_loader);
		loader.setOnDrawn(new Runnable() {
			@Override
			public void run() {
				awaitingDraw = false;
				// Clearing awaitingDraw first lets later onResume and onFileChanged calls take
				// over the start logic.
				continueStart(true);
			}
		});

		loader.setOnAllDone(new Runnable() {
			@Override
			public void run() {
				naviView.setVisibility(View.VISIBLE);
				splashView.setVisibility(View.INVISIBLE);
				// initialize after screen has built up
				naviButtons = new NaviButtons();
			}
		});

		// build menu
		setupMenu();

		// remember incoming intent
		launchIntent = getIntent();

		// Paired with settings.release in onDestroy.
		settings.initialize();

		int prompt = ActivitySetup.nextSetupStep();
		// Step 1 starts the first setup activity. onCallResult finishes this screen if nothing is
		// set up when it returns.
		if (prompt == 1) {
			startCall(SetupConfig.instance.firstActivity, null);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		settings.release();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onRestart() {
		super.onRestart();
	}


	@Override
	protected void onResume() {
		// Runs before super.onResume and before takeLaunchIntent clears launchIntent, so the
		// StartWith mode and a file given by a VIEW intent are applied first.
		applyLaunchIntent();
		super.onResume();
		// An activity finished during onCreate, by a block or an upgrade, goes no further.
		if (isFinishing()) { return; }
		takeLaunchIntent();
		// Before the first draw, the draw callback makes this call itself, with spenden true.
		if (!awaitingDraw) {
			continueStart(false);
		}
		if (naviButtons != null) {
			naviButtons.refresh();
		}
		// setupFinished acts as a one-shot flag: the setup info shows on the first resume after it
		// is set, and the flag is cleared here.
		setupInfoView.setVisibility(ParoleSettings.instance.setupFinished.getValue() ? View.VISIBLE : View.GONE);
		ParoleSettings.instance.setupFinished.setValue(false);
	}


	@Override
	protected void onStart() {
		super.onStart();
		settings.started = true;
	}


	@Override
	protected void onStop() {
		// Flags are reset and the background service started only when the activity is really
		// finishing, not when it is merely stopped.
		if (isFinishing()) {
			// reset on fully finish
			ParoleSettings.instance.stayOnMain.setValue(false);
			ParoleSettings.instance.paroleSavedUse.setValue(true);
			ParoleSettings.instance.setupUseLocal.setValue(false);
			settings.started = false;
			ParoleHintergrundService.startBackgroundService(this);
		}
		super.onStop();
	}


	@Override
	protected boolean isDialogAllowed() {
		return true;
	}


	@Override
	protected void onCallResult(CallResult cr) {
		super.onCallResult(cr);
		// This activity finishes only after the first setup activity returns and
		// isNothingSetUp agrees.
		if (cr.target == SetupConfig.instance.firstActivity) {
			if (ActivitySetupFirst.isNothingSetUp()) {
				finish();
			}
		}
	}


	@Override
	protected void onContentShown(boolean fileReady) {
		super.onContentShown(fileReady);
		if (naviButtons != null) {
			naviButtons.refresh();
		}
	}


	/**
	 * A file chosen in this screen's navigation (openFileWithPassword, when no start screen
	 * followed): the start screen starts again with it, as when another screen opens a file. A
	 * screen not drawn yet goes on with it by itself.
	 */
	@Override
	protected void onFileChanged() {
		super.onFileChanged();
		if (!awaitingDraw) {
			new Navigator().restart();
		}
	}


	@Override
	public boolean onSearchRequested() {
		return false;
	}


	private class StartupChecker {


		private ParoleLocator finishIfBlocked;


		public StartupChecker() {
			finishIfBlocked = new ParoleLocator(ActivityMain.this);
		}


		// return true, if Activity must finish
		public boolean checkAndFinish() {
			// A true result from launchParole means this screen must close.
			if (!finishIfBlocked.launchParole()) {
				return false;
			}
			// finish
			finish();
			return true;
		}


		// return true, if the upgrade activity was started
		public boolean launchUpgradeIfNeeded() {
			// The upgrade screen opens only when isParoleInstalled is true and upgraded is not yet
			// set. If no activity handles the intent, startup continues normally.
			if (!finishIfBlocked.isParoleInstalled()) {
				return false;
			}
			if (ParoleSettings.instance.upgraded.getValue()) {
				return false;
			}
			Intent intent = new Intent(ActivityMain.this, ActivityUpgrade.class);
			try {
				startActivity(intent);
				finish();
				return true;
			} catch (ActivityNotFoundException xx) {
			}
			return false;
		}
	}


	private class NaviButtons extends AppNavi {

		public NaviButtons() {
			// Bound to naviView, which becomes visible in the loader's all-done callback just
			// before this is built.
			super(true, naviView);
		}


		@Override
		protected void init() {
			addEasyButton(R.id.am_btn_easy);
			addMailBoxButton(R.id.am_btn_mailBox);
			addMailButton(R.id.am_btn_mail);
			addPublishButton(R.id.am_btn_putToServer);
			addAdminButton(R.id.am_btn_admin);
			addTourButton(R.id.am_btn_tour);
		}

	}

}
