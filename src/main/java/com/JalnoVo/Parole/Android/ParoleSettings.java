package com.JalnoVo.Parole.Android;

import android.content.Context;

import app.core.ThemeAttrs;

import com.JalnoVo.Android.Tools.PreferenceStore;
import com.JalnoVo.Parole.files.share.AppConfig;

import java.io.File;

/**
 * Every preference of the app is declared here as a field or as an unkept entry; the Source
 * objects built in the constructor supply defaults that need a Context.
 */
public class ParoleSettings extends PreferenceStore {

	/**
	 * Created during static initialisation, before the static block below runs and before the
	 * non-final default fields after it are assigned.
	 */
	public final static ParoleSettings instance = new ParoleSettings();

	static {
		// The object is not kept; only the side effect of its constructor is wanted, so this line
		// must stay even though nothing reads the result.
		new com.JalnoVo.Parole.Android.Sync.HttpSyncProvider();
	}

	/**
	 * 45 * 60 gives 2700.
	 */
	public static float defaultParoleTime = 45 * 60;
	public static int defaultLockMinutes = 30;
	public static int defaultZoomLevel = 6;
	public static int defaultTabCount = 3;

	ParolePluginManager pluginManager;

	/**
	 * This instance is built before defaultParoleTime is assigned, so the fixed default here is 0;
	 * the Source in the constructor reads defaultParoleTime when the default is asked for.
	 */
	public final FloatEntry paroleTime = new FloatEntry("paroleZeit", true, defaultParoleTime);

	/**
	 * These row sizes start at 0 and get their real defaults from the density-based Sources in the
	 * constructor.
	 */
	public final IntEntry zeileSize = new IntEntry("zeileSize", true, 0);
	public final IntEntry zeileSizeSync = new IntEntry("zeileSizeSync", true, 0);
	public final IntEntry zeileSizeUrl = new IntEntry("zeileSizeUrl", true, 0);
	public final IntEntry zeileSizeFile = new IntEntry("zeileSizeFile", true, 0);
	public final IntEntry zeileSizeParoleFile = new IntEntry("zeileSizeParoleFile", true, 0);
	public final IntEntry zeileSizeVersand = new IntEntry("zeileSizeVersand", true, 0);
	public final IntEntry zeileSizeFelder = new IntEntry("zeileSizeFelder", true, 0);
	public final IntEntry zeileSizeArchiveFolder = new IntEntry("zeileSizeArchiveFolder", true, 0);
	public final IntEntry zeileSizeMail = new IntEntry("zeileSizeMail", true, 0);
	public final IntEntry zeileSizeIdentity = new IntEntry("zeileSizeIdentity", true, 0);
	public final IntEntry zeileSizeMedia = new IntEntry("zeileSizeMedia", true, 0);

	public final IntEntry anhangThumbSize = new IntEntry("anhangThumbSize", true, 0);

	public final IntEntry iconGridSize = new IntEntry("iconGridSize", true, 0);

	public final BooleanEntry skipIntro = new BooleanEntry("skipIntro", true, false);
	public final BooleanEntry introDismissed = new BooleanEntry("introDismissed", false, false);

	{
		// These entries are constructed but not kept in fields; only what their constructors do
		// matters, so removing them is not a free change.
		new BooleanEntry("skipIntroReseted", true, false);
		new BooleanEntry("initialParole", true, false);
		new BooleanEntry("paroleRemoveable", true, true);
	}

	public final BooleanEntry themeLight = new BooleanEntry("themeLight", true, true);
	public final BooleanEntry mailTopLine = new BooleanEntry("mailTopLine", true, false);

	public final StringEntry file = new StringEntry("file", true, null);

	public final IntEntry teil = new IntEntry("teil", true, 0);
	public final IntEntry teilKnoten = new IntEntry("teilKnoten", true, 0);
	public final BooleanEntry suche = new BooleanEntry("suche", false, false);
	public final FloatEntry scaleListeOben = new FloatEntry("scaleListeOben", true, 1.0f);
	public final FloatEntry scaleListeUnten = new FloatEntry("scaleListeUnten", true, 0.5f);
	public final IntEntry fehlversuche = new IntEntry("fehlversuche", true, 0);

	{
		// A default of -1 here differs from the 0 used by the other int entries.
		new IntEntry("baumHistLen", true, -1);
	}

	public final BooleanEntry lockSubNodes = new BooleanEntry("lockSubNodes", true, true);

	{
		new BooleanEntry("showPlusKnoten", true, false);
	}

	public final BooleanEntry showInfoEin = new BooleanEntry("showInfoEin", true, false);
	public final BooleanEntry showInfoAus = new BooleanEntry("showInfoAus", true, false);
	public final BooleanEntry showInfo = new BooleanEntry("showInfo", true, false);
	public final LongEntry showNoInfoBis = new LongEntry("showNoInfoBis", true, 0L);
	public final BooleanEntry showAdMob = new BooleanEntry("showAdMob", true, false);

	{
		new BooleanEntry("showLocalInfo", true, false);
	}

	public final StringEntry neuerKnotenText = new StringEntry("neuerKnotenText", true, null);

	public final BooleanEntry neuerKnotenNummer = new BooleanEntry("neuerKnotenNummer", true, false);

	public final BooleanEntry lockDialogIncludeSub = new BooleanEntry("lockDialogIncludeSub", true, true);
	public final BooleanEntry lockDialogAllKeys = new BooleanEntry("lockDialogAllKeys", true, true);

	{
		new BooleanEntry("keyRoot", true, true);
	}

	public final BooleanEntry upgraded = new BooleanEntry("upgraded", true, false);
	public final BooleanEntry useSDCard = new BooleanEntry("useSDCard", true, true);
	public final BooleanEntry updatePluginStarted = new BooleanEntry("updatePluginStarted", false, false);

	{
		new BooleanEntry("openReadOnly", true, false);
	}

	public final BooleanEntry recoverAllErrors = new BooleanEntry("recoverAllErrors", true, true);
	public final BooleanEntry msgShownReadOnly = new BooleanEntry("msgShownReadOnly", false, false);
	public final BooleanEntry msgShownEdit = new BooleanEntry("msgShownEdit", false, false);
	/**
	 * The default server address is the only non-null string default in this class.
	 */
	public final StringEntry syncServer = new StringEntry("syncServer", true, "http://sync.example/sync/");
	public final StringEntry localName = new StringEntry("localName", true, null);
	public final StringEntry attachPath = new StringEntry("attachPath", true, null);
	public final StringEntry tempPath = new StringEntry("tempPath", true, null);
	public final IntEntry pwdGenLength = new IntEntry("pwdGenLength", true, 8);
	public final IntEntry pwdGenFlags = new IntEntry("pwdGenFlags", true, 0);
	public final StringListEntry shareApps = new StringListEntry("shareApps", true, null);
	public final IntEntry shareKind = new IntEntry("shareKind", true, 0);
	public final BooleanEntry browserBackHistory = new BooleanEntry("browserBackHistory", true, true);
	public final BooleanEntry browserClearCacheOnExit = new BooleanEntry("browserClearCacheOnExit", true, false);
	public final BooleanEntry showAdminLink = new BooleanEntry("showAdminLink", true, true);
	public final BooleanEntry showRelatedList = new BooleanEntry("showRelatedList", true, false);
	public final IntEntry classicLayout = new IntEntry("classicLayout", true, 0);
	public final BooleanEntry classicLayoutRotate = new BooleanEntry("classicLayoutRotate", true, false);
	public final IntEntry tempPurgeLevel = new IntEntry("tempPurgeLevel", true, 1);
	/**
	 * Array entries default to null, so readers must handle a missing array.
	 */
	public final IntArrayEntry rollenReihenfolge = new IntArrayEntry("rollenReihenfolge", true, null);
	public final StringEntry masterFile = new StringEntry("masterFile", true, null);
	public final LongEntry markMailRead = new LongEntry("markMailRead", true, 1000L);
	public final BooleanEntry datumShowSpan = new BooleanEntry("datumShowSpan", true, true);
	public final StringEntry userAgent = new StringEntry("userAgent", true, null);
	public final IntEntry mode = new IntEntry("mode", true, 0);
	public final BooleanEntry checkServerSyncStatus = new BooleanEntry("checkServerSyncStatus", true, true);
	public final BooleanEntry downloadRetryShort = new BooleanEntry("downloadRetryShort", true, false);
	public final BooleanEntry retryRequest = new BooleanEntry("retryRequest", true, true);
	public final BooleanEntry showKnotenAnzahl = new BooleanEntry("showKnotenAnzahl", true, false);
	public final BooleanEntry screenshot = new BooleanEntry("screenshot", true, false);
	public final BooleanEntry mailAsMessages = new BooleanEntry("mailAsMessages", true, false);
	public final BooleanEntry freifahrt = new BooleanEntry("freifahrt", true, true);
	public final BooleanEntry stayOnMain = new BooleanEntry("stayOnMain", false, false);
	public final BooleanEntry startOnMain = new BooleanEntry("startOnMain", true, false);
	public final BooleanEntry saveParoleKlartext = new BooleanEntry("saveParoleKlartext", true, false);
	public final BooleanEntry paroleKlartext = new BooleanEntry("paroleKlartext", true, false);
	public final BooleanEntry exitOnQuickLock = new BooleanEntry("exitOnQuickLock", true, false);
	public final BooleanEntry quickAttach = new BooleanEntry("quickAttach", true, false);
	public final StringEntry quickAttachFile = new StringEntry("quickAttachFile", true, null);
	public final IntEntry quickAttachTarget = new IntEntry("quickAttachTarget", true, 0);
	public final BooleanEntry lockOnScreenOff = new BooleanEntry("lockOnScreenOff", true, false);
	public final BooleanEntry lockOnScreenDown = new BooleanEntry("lockOnScreenDown", true, true);
	public final BooleanEntry colorLoader = new BooleanEntry("colorLoader", true, false);
	public final BooleanEntry canRefreshKonto = new BooleanEntry("canRefreshKonto", true, false);
	public final BooleanEntry mailNameMe = new BooleanEntry("mailNameMe", true, true);
	public final BooleanEntry mailSyncLater = new BooleanEntry("mailSyncLater", false, false);
	public final BooleanEntry mailSyncAfterSend = new BooleanEntry("mailSyncAfterSend", true, false);
	public final BooleanEntry menuHasButton = new BooleanEntry("menuHasButton", true, true);
	public final BooleanEntry titleBarWhenEdit = new BooleanEntry("titleBarWhenEdit", true, true);
	public final IntEntry setupCompleted = new IntEntry("setupCompleted", true, 0);
	public final LongEntry setupCompletedAt = new LongEntry("setupCompletedAt", true, 0L);
	public final BooleanEntry tourTaken = new BooleanEntry("tourTaken", true, false);
	public final BooleanEntry setupUseLocal = new BooleanEntry("setupUseLocal", false, false);
	public final BooleanEntry setupFinished = new BooleanEntry("setupFinished", false, false);
	/**
	 * The default of 4 is used until another value is stored.
	 */
	public final IntEntry lastCrypter = new IntEntry("lastCrypter", true, 4);
	public final BooleanEntry showNoVideo = new BooleanEntry("showNoVideo", true, true);
	public final BooleanEntry attachDelete = new BooleanEntry("attachDelete", true, false);
	public final BooleanEntry allowNoCrypter = new BooleanEntry("allowNoCrypter", true, false);
	public final StringEntry tokenPhrase = new StringEntry("tokenPhrase", true, null);
	/**
	 * videoBookmarkID and videoBookmarkPosition are two separate arrays; they hold nothing that
	 * ties their lengths together.
	 */
	public final StringArrayEntry videoBookmarkID = new StringArrayEntry("videoBookmarkID", true, null);
	public final IntArrayEntry videoBookmarkPosition = new IntArrayEntry("videoBookmarkPosition", true, null);
	/**
	 * The three paroleSaved arrays are likewise stored independently of each other.
	 */
	public final StringArrayEntry paroleSavedID = new StringArrayEntry("paroleSavedID", true, null);
	public final StringArrayEntry paroleSaved = new StringArrayEntry("paroleSaved", true, null);
	public final StringArrayEntry paroleSavedP = new StringArrayEntry("paroleSavedP", true, null);
	public final BooleanEntry paroleSavedUse = new BooleanEntry("paroleSavedUse", false, true);
	public final StringEntry paroleSetup = new StringEntry("paroleSetup", false, null);
	public final BooleanEntry showMailSyncSendDialog = new BooleanEntry("showMailSyncSendDialog", true, true);
	public final IntEntry neueBoxArt = new IntEntry("neueBoxArt", true, 0);
	public final BooleanEntry globalStackMove = new BooleanEntry("globalStackMove", true, false);
	public final BooleanEntry globalStackAutoRemove = new BooleanEntry("globalStackAutoRemove", true, true);
	public final BooleanEntry safeUseSD = new BooleanEntry("safeUseSD", true, false);
	public final BooleanEntry showDownloadRestriction = new BooleanEntry("showDownloadRestriction", true, true);
	public final BooleanEntry askForNetworkPermission = new BooleanEntry("askForNetworkPermission", true, true);
	public final BooleanEntry askForInternalBrowser = new BooleanEntry("askForInternalBrowser", true, true);
	public final BooleanEntry foundTreeData = new BooleanEntry("foundTreeData", true, false);
	public final BooleanEntry fastStatus = new BooleanEntry("fastStatus", true, false);
	public final BooleanEntry showArchiveFolders = new BooleanEntry("showArchiveFolders", true, false);
	public final IntEntry appNaviFiles = new IntEntry("appNaviFiles", true, 2);
	public final IntEntry askRateUs = new IntEntry("askRateUs", true, 2);
	public final IntEntry lastUsed = new IntEntry("lastUsed", true, 0);
	public final IntEntry dayUsedCount = new IntEntry("dayUsedCount", true, 1);
	public final LongEntry askRateUsAt = new LongEntry("askRateUsAt", false, 0L);
	public final BooleanEntry rateUsOnB38 = new BooleanEntry("rateUsOnB38", false, false);
	public final IntEntry rateAppStatus = new IntEntry("rateAppStatus", true, 0);
	/**
	 * Days of use before the first rating prompt, and between later ones.
	 */
	public static int rateUsFirstDays = 5;
	public static int rateUsNextDays = 30;
	public final LongEntry rateAppStatusChanged = new LongEntry("rateAppStatusChanged", false, 0L);

	{
		new BooleanEntry("rateAppReady", true, false);
	}

	public final StringEntry deviceId = new StringEntry("deviceId", true, null);
	public final BooleanEntry changed2Aurita = new BooleanEntry("changed2Aurita", true, false);

	/**
	 * Length of the trial that starts with the first open file.
	 */
	public static int trialDays = 30;
	public final LongEntry trialEnd = new LongEntry("trialEnd", true, 0L);
	public final BooleanEntry showSyncBar = new BooleanEntry("showSyncBar", true, false);
	public final BooleanEntry forceSyncBar = new BooleanEntry("forceSyncBar", true, false);
	public final BooleanEntry hideSyncBar = new BooleanEntry("hideSyncBar", true, false);
	public final BooleanEntry dialogMode = new BooleanEntry("dialogMode", true, false);
	public final BooleanEntry exitOnBack = new BooleanEntry("exitOnBack", true, false);
	public final BooleanEntry b38Requested = new BooleanEntry("b38Requested", false, false);
	public final IntEntry fileCounter = new IntEntry("fileCounter", true, 0);
	public final BooleanEntry fileHintShown = new BooleanEntry("fileHintShown", true, false);
	public final BooleanEntry alwaysShowStart = new BooleanEntry("alwaysShowStart", true, false);
	public final BooleanEntry naviInitialized = new BooleanEntry("naviInitialized", true, false);
	public final BooleanEntry offerPublish = new BooleanEntry("offerPublish", true, true);
	public final BooleanEntry addReceiversHint = new BooleanEntry("addReceiversHint", true, true);
	/**
	 * Developer switches: devMode turns on admin mode, devOptions the expert options.
	 */
	public final BooleanEntry devMode = new BooleanEntry("devMode", true, false);
	public final BooleanEntry devOptions = new BooleanEntry("devOptions", true, false);
	public final BooleanEntry favoritesOnly = new BooleanEntry("favoritesOnly", true, false);
	public final BooleanEntry iconLoadOnClick = new BooleanEntry("iconLoadOnClick", true, false);
	public final BooleanEntry indentThread = new BooleanEntry("indentThread", true, true);
	public final StringEntry lastFilePath = new StringEntry("lastFilePath", true, null);
	public final StringEntry lastPath = new StringEntry("lastPath", true, null);
	public final BooleanEntry setupFlag = new BooleanEntry("setupFlag", true, false);
	public final BooleanEntry showSyncLog = new BooleanEntry("showSyncLog", true, true);
	public final BooleanEntry treeView = new BooleanEntry("treeView", true, false);

	/**
	 * The Source objects are not kept; each one is tied to the entry passed in and computes that
	 * entry's default from the Context when asked.
	 */
	public ParoleSettings() {
		// Defaults that depend on the context (display density, resources, storage)
		new DefaultSource<Integer>(zeileSize) {
			@Override
			protected Integer provideDefault(Context context) {
				// The base row height is 40 scaled by display density, for example 2.0 * 40 = 80
				// pixels after rounding.
				return Math.round(context.getResources().getDisplayMetrics().density * 40.0f);
			}
		};
		new DefaultSource<Integer>(zeileSizeSync) {
			@Override
			protected Integer provideDefault(Context context) {
				// With a density of 2.0 this gives 2.0 * 40 * 2 = 160.
				return Math.round(context.getResources().getDisplayMetrics().density * 40.0f * 2.0f);
			}
		};
		new DefaultSource<Integer>(zeileSizeUrl) {
			@Override
			protected Integer provideDefault(Context context) {
				// With a density of 2.0 this gives 120.
				return Math.round(context.getResources().getDisplayMetrics().density * 40.0f * 1.5f);
			}
		};
		new DefaultSource<Integer>(zeileSizeFile) {
			@Override
			protected Integer provideDefault(Context context) {
				return Math.round(context.getResources().getDisplayMetrics().density * 40.0f);
			}
		};
		new DefaultSource<Integer>(zeileSizeParoleFile) {
			@Override
			protected Integer provideDefault(Context context) {
				return Math.round(context.getResources().getDisplayMetrics().density * 40.0f * 2.0f);
			}
		};
		new DefaultSource<Integer>(zeileSizeVersand) {
			@Override
			protected Integer provideDefault(Context context) {
				// With a density of 2.0 this gives 2.0 * 40 * 1.8 = 144.
				return Math.round(context.getResources().getDisplayMetrics().density * 40.0f * 1.8f);
			}
		};
		new DefaultSource<Integer>(zeileSizeFelder) {
			@Override
			protected Integer provideDefault(Context context) {
				return Math.round(context.getResources().getDisplayMetrics().density * 40.0f * 1.8f);
			}
		};
		new DefaultSource<Integer>(zeileSizeMail) {
			@Override
			protected Integer provideDefault(Context context) {
				return Math.round(context.getResources().getDisplayMetrics().density * 40.0f * 1.8f);
			}
		};
		new DefaultSource<Integer>(zeileSizeIdentity) {
			@Override
			protected Integer provideDefault(Context context) {
				return Math.round(context.getResources().getDisplayMetrics().density * 40.0f * 1.5f);
			}
		};
		new DefaultSource<Integer>(zeileSizeMedia) {
			@Override
			protected Integer provideDefault(Context context) {
				return Math.round(context.getResources().getDisplayMetrics().density * 40.0f * 1.5f);
			}
		};
		new DefaultSource<String>(neuerKnotenText) {
			@Override
			protected String provideDefault(Context context) {
				return context.getResources().getString(com.JalnoVo.Video.R.string.neuerKnoten);
			}
		};
		new DefaultSource<String>(localName) {
			@Override
			protected String provideDefault(Context context) {
				return ThemeAttrs.getLocalName();
			}
		};
		new DefaultSource<String>(attachPath) {
			@Override
			protected String provideDefault(Context context) {
				File folder = AppConfig.getExternalDir();
				// Falls back to the root path when no folder is available, so this default is
				// never null.
				return folder == null ? "/" : folder.getAbsolutePath();
			}
		};
		new DefaultSource<String>(tempPath) {
			@Override
			protected String provideDefault(Context context) {
				// External cache can be unavailable, for example with storage unmounted; the
				// default is then null and callers must handle that.
				File folder = context.getExternalCacheDir();
				return folder == null ? null : folder.getAbsolutePath();
			}
		};
		new DefaultSource<Float>(paroleTime) {
			@Override
			protected Float provideDefault(Context context) {
				// Read when asked, so the 2700 assigned after this instance, or a setup's own
				// value (the video safe sets 9000), is the default.
				return defaultParoleTime;
			}
		};
	}
}
