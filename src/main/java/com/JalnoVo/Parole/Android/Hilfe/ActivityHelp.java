/*
 * Shows help pages in a WebView, served from the app's local web server and chosen by a
 * HelpTarget. onCreate picks the target from the call argument, then from the intent's data URI,
 * and otherwise falls back to ParoleActivity. If QuickInfoPage is not yet loaded, a background
 * thread first starts the server and loads it, then calls loadHelp. loadHelp either loads the
 * local page on the UI thread or, when AppPermissions reports no internet permission, opens an
 * online help address in another app and finishes when that returns. HelpWebClient takes over
 * mailto, market and app links, and the menu offers page selection, reload, index, back and close.
 */
package com.JalnoVo.Parole.Android.Hilfe;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.JalnoVo.Android.Tools.AppPermissions;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.MarketLinker;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Parole.Android.Unlock.ActivityCrypterDemo;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.WebServer;
import com.JalnoVo.Video.R;

import java.io.File;
import java.util.Locale;

import app.ui.poster.PendingPost;
import util.core.StringUtils;

public class ActivityHelp extends ParoleActivity
{
	private WebView						webView;

	/**
	 * Fallback page file name that resolveHelpPage returns when no lookup matches; onCreate
	 * replaces it with the R.string.pa_main string when that string is non-empty.
	 */
	private String						defaultPage	= "help_common.asp";
	/**
	 * Assigned only in onCreate and never null after it, because an empty or missing target is
	 * replaced by a ParoleActivity target there.
	 */
	private HelpTarget					helpTarget;
	/**
	 * Progress view that is hidden once QuickInfoPage reports it is loaded, or as soon as
	 * loadHelpPage runs.
	 */
	private View						preparingView;

	/**
	 * Names the help to show in one of three ways: a class, a page key or a page file, each with
	 * an optional subject. resolveHelpPage reads the package-private pageKey and pageFile
	 * directly. A page file wins over the class, and the class wins over the key.
	 */
	public static class HelpTarget
	{
		private Class<?>	targetClass;

		String				pageKey;
		String				pageFile;
		private String		subject;

		public HelpTarget(Class<?> targetClass,String subject)
		{
			this.targetClass = targetClass;
			this.subject = subject;
		}

		/**
		 * Ignores subject, so a target that carries only a subject counts as empty and onCreate
		 * replaces it.
		 */
		public boolean isEmpty()
		{
			return targetClass == null && pageKey == null && pageFile == null;
		}

		public Class<?> getTargetClass()
		{
			return targetClass;
		}

		public String getSubject()
		{
			return subject;
		}

		/**
		 * Used for "help" data URIs, where the last path segment becomes the key that is looked up
		 * in the quick infos.
		 */
		public HelpTarget(String pageKey,String subject)
		{
			this.pageKey = pageKey;
			this.subject = subject;
		}

		/**
		 * The page file is used as given, without any lookup, and takes priority over everything
		 * else in resolveHelpPage.
		 */
		public HelpTarget(String pageFile)
		{
			this.pageFile = pageFile;
		}

		/**
		 * Stores the runtime class of the object; a null object leaves every field null, so
		 * isEmpty returns true.
		 */
		public HelpTarget(Object target)
		{
			this.targetClass = target == null ? null : target.getClass();
		}

		public HelpTarget(Object target,String subject)
		{
			this.targetClass = target == null ? null : target.getClass();
			this.subject = subject;
		}
	}

	/**
	 * Polls by re-posting itself to preparingView's message queue until QuickInfoPage.isLoaded()
	 * is true, then hides the view; onResume starts it.
	 */
	private Runnable				visibilityChecker	= new Runnable()
														{
															@Override
															public void run()
															{
																if (QuickInfoPage.isLoaded())
																	preparingView.setVisibility(View.GONE);
																else
																	preparingView.post(visibilityChecker);
															}
														};

	@Override
	protected boolean needsCompleteSync()
	{
		return false;
	}

	@Override
	protected boolean usesB38Lock()
	{
		return false;
	}

	@Override
	protected boolean isDialogAllowed()
	{
		return false;
	}

	/**
	 * Every item except cancel is enabled only while ParoleActivity.appState.isReady() holds.
	 */
	private void setupMenu()
	{
		super.showMenuItem(R.menu.activity_help);
		menuHelper.addMenuListener(R.id.menuItem_helpSelect,new MenuItemController()
		{

			@Override
			public boolean isItemEnabled(MenuItem item)
			{
				return ParoleActivity.appState.isReady();
			}

			@Override
			public boolean onItemSelected(MenuItem item)
			{
				new DialogTask<HelpSelectDialog>(menuHelper)
				{

					@Override
					public HelpSelectDialog createDialog()
					{
						return new HelpSelectDialog(manager);
					}

					@Override
					public void onFinished(HelpSelectDialog dialog)
					{
						// A null selection leaves the current page unchanged.
						HelpTarget help = dialog.getSelection();
						if (help == null)
							return;
						String url = buildHelpUrl(help);
						webView.loadUrl(url);
					}

				}.show();
				return true;
			}
		});

		menuHelper.addMenuListener(R.id.menuItem_helpReload,new MenuItemController()
		{

			@Override
			public boolean isItemEnabled(MenuItem item)
			{
				return ParoleActivity.appState.isReady();
			}

			@Override
			public boolean onItemSelected(MenuItem item)
			{
				webView.reload();
				return true;
			}
		});

		menuHelper.addMenuListener(R.id.menuItem_helpIndex,new MenuItemController()
		{

			@Override
			public boolean isItemEnabled(MenuItem item)
			{
				return ParoleActivity.appState.isReady();
			}

			@Override
			public boolean onItemSelected(MenuItem item)
			{
				// The index page gets the current target as query parameters A (the class's simple
				// name) and S (the subject), which HelpIndexPage copies into its BezugA and BezugS
				// template variables.
				String url = getNotifier().getBaseUrl() + "/res/raw/helpindex.asp";
				if (helpTarget != null && helpTarget.targetClass != null)
				{
					// Example: a target class ActivityHelp with subject "x" yields
					// "?A=ActivityHelp&S=x".
					url += "?A=" + Uri.encode(helpTarget.targetClass.getSimpleName());
					if (!StringUtils.isEmpty(helpTarget.subject))
						url += "&S=" + Uri.encode(helpTarget.subject);
				}
				webView.loadUrl(url);
				return true;
			}
		});

		menuHelper.addMenuListener(R.id.menuItem_back,new MenuItemController()
		{

			@Override
			public boolean isItemEnabled(MenuItem item)
			{
				return ParoleActivity.appState.isReady();
			}

			@Override
			public boolean onItemSelected(MenuItem item)
			{
				webView.goBack();
				return true;
			}
		});

		menuHelper.addMenuListener(R.id.menuItem_cancel,new MenuItemController()
		{
			@Override
			public boolean isItemEnabled(MenuItem item)
			{
				return true;
			}

			@Override
			public boolean onItemSelected(MenuItem item)
			{
				finish();
				return true;
			}
		});
	}

	/**
	 * Maps the intent's data URI by its authority: "help" makes a page-key target from the last
	 * path segment, and "page" makes a page-file target from it. For example, authority "page"
	 * with path "/a/b.asp" gives pageFile "b.asp". No intent, no data, or any other authority
	 * returns null.
	 */
	private HelpTarget readTargetFromIntent()
	{
		Intent i = getIntent();
		if (i == null)
			return null;
		Uri data = i.getData();
		if (data == null)
			return null;
		if (StringUtils.equal("help",data.getAuthority()))
			return new HelpTarget(data.getLastPathSegment(),null);
		if (StringUtils.equal("page",data.getAuthority()))
			return new HelpTarget(data.getLastPathSegment());
		return null;
	}

	private class HelpWebClient extends WebViewClient
	{
		/**
		 * Returns true when the app consumed the URL itself, so the WebView must not load it.
		 * Mailto is tried first, then market, then the app scheme.
		 */
		private boolean shouldOpenInternally(String url)
		{
			if (StringUtils.isEmpty(url))
				return false;
			Uri uri = Uri.parse(url);
			if (uri == null)
				return false;

			if (handleMailto(uri))
				return true;
			if (handleMarket(uri))
				return true;
			if (StringUtils.equal("app",uri.getScheme()))
			{
				// substring(4) drops the "app:" prefix, so "app:crypterDemo" becomes "crypterDemo"
				// and starts ActivityCrypterDemo. Any other app: URL still returns true and
				// nothing is opened.
				String path = uri.toString().substring(4);
				if (StringUtils.equal(path,"crypterDemo"))
				{
					startCall(ActivityCrypterDemo.class,null);
				}
				return true;
			}
			return false;
		}

		/**
		 * Returning true keeps the WebView from navigating to a link that one of the handlers
		 * consumed.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,String url)
		{
			return shouldOpenInternally(url);
		}

		@Override
		public void onLoadResource(WebView view,String url)
		{
			super.onLoadResource(view,url);
		}

		@Override
		public void onReceivedError(WebView view,int errorCode,String description,String failingUrl)
		{
			Log.w("Help","failed " + errorCode + " : " + failingUrl);
			// A load error on a mailto, market or app URL is dispatched to its handler here, and
			// the default error handling is skipped.
			if (shouldOpenInternally(failingUrl))
			{
				return;
			}
			super.onReceivedError(view,errorCode,description,failingUrl);
		}
	}

	/**
	 * May run on the background thread started in onCreate, which is why the local path goes
	 * through loadOnUiThread.
	 */
	private void loadHelp()
	{
		if (AppPermissions.hasInternetPermission())
			loadOnUiThread();
		else
			openOnlineHelp();
	}

	/**
	 * Builds the online help address from resolveHelpPage, the onlineHelpGroup string and the
	 * default locale's language, which is added only when non-empty. Before QuickInfoPage has
	 * loaded, lookups may fall back to defaultPage.
	 */
	private void openOnlineHelp()
	{
		String url = "http://www.helpdesk.example/Help.aspx?page=" + resolveHelpPage(helpTarget);
		url += "&prod=" + (getResources().getString(R.string.onlineHelpGroup));
		String language = Locale.getDefault().getLanguage();
		if (!StringUtils.isEmpty(language))
			url += "&lang=" + language;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		try
		{
			intent.setData(Uri.parse(url));
			// The request code is matched in onActivityResult, so this activity finishes once the
			// external viewer returns; if starting the viewer throws, it finishes at once.
			startActivityForResult(intent,13568);
		}
		catch (Exception ignoredG)
		{
			Log.e("help","callApp",ignoredG);
			finish();
		}
	}

	/**
	 * The WebView must be touched on the main thread, so calls from other threads are posted
	 * through PendingPost onto webView.
	 */
	private void loadOnUiThread()
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			loadHelpPage();
		else
			PendingPost.post(webView,new Runnable()
			{
				@Override
				public void run()
				{
					loadHelpPage();
				}
			});
	}

	/**
	 * buildHelpUrl also makes sure the server is started and QuickInfoPage is loaded before the
	 * URL is formed.
	 */
	private void loadHelpPage()
	{
		preparingView.setVisibility(View.GONE);
		String url = buildHelpUrl(helpTarget);
		webView.loadUrl(url);
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// Any other request code goes to the ParoleActivity handling.
		if (requestCode == 13568)
		{
			finish();
			return;
		}
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public void onBackPressed()
	{
		// Back walks the WebView history first and leaves the activity only when no page is left.
		if (webView.canGoBack())
		{
			webView.goBack();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		String defaultPageRes = getResources().getString(R.string.pa_main);
		if (!StringUtils.isEmpty(defaultPageRes))
			defaultPage = defaultPageRes;

		webView = (WebView) findViewById(R.id.html);
		preparingView = findViewById(R.id.ah_preparing);
		configureWebView(webView);

		// Priority: a non-empty call argument, then the intent URI, then a ParoleActivity target
		// with no subject.
		this.helpTarget = getCallArgument(HelpTarget.class);
		if (this.helpTarget == null || this.helpTarget.isEmpty())
			this.helpTarget = readTargetFromIntent();
		if (this.helpTarget == null || this.helpTarget.isEmpty())
			this.helpTarget = new HelpTarget(ParoleActivity.class,null);

		// Set before loadHelp, which checks the internet permission through AppPermissions.
		AppPermissions.setContext(getBaseContext());

		setupMenu();

		// Starting the server and loading QuickInfoPage run off the main thread, and loadHelp then
		// posts the WebView work back to it.
		if (QuickInfoPage.isLoaded())
			loadHelp();
		else
			new Thread()
			{
				@Override
				public void run()
				{
					WebServer webServer = getNotifier();
					webServer.ensureStarted();
					QuickInfoPage.loadFromApp(webServer.getServer());
					loadHelp();
				}
			}.start();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Starts the polling that hides preparingView; when the data is not loaded yet, it keeps
		// re-posting itself.
		visibilityChecker.run();
	}

	/**
	 * Returns false for non-mailto URIs. It also returns false when both the in-app composer and
	 * the SENDTO activity fail, so the WebView may then try the link itself.
	 */
	private boolean handleMailto(Uri uri)
	{
		if (uri == null || !StringUtils.equal("mailto",uri.getScheme()))
			return false;
		// The in-app composer is tried first; the system SENDTO intent is the fallback.
		if (new MailtoHandler().open(uri.toString()))
			return true;

		Intent sendIntent = new Intent(Intent.ACTION_SENDTO,uri);
		try
		{
			startActivity(sendIntent);
			return true;
		}
		catch (Exception ignored)
		{
		}
		return false;
	}

	/**
	 * Versucht, eine Hilfeseite zu finden, die zur PageActivity passt.
	 * 
	 * @return Dateiname für eine Hilferesource
	 */
	private String resolveHelpPage(HelpTarget target)
	{
		// Order: a null target gives defaultPage, then pageFile as given, then an InfoLookup by
		// class and subject, then an InfoLookup by pageKey and subject, and finally defaultPage
		// when both lookups return null.
		if (target == null)
			return defaultPage;
		if (target.pageFile != null)
			return target.pageFile;

		Class targetClass = target.getTargetClass();
		InfoLookup info = new InfoLookup(QuickInfoPage.quickInfos,targetClass,target.getSubject());
		String helpPage = info.lookup();
		if (helpPage == null && target.pageKey != null)
			helpPage = new InfoLookup(QuickInfoPage.quickInfos,target.pageKey,target.getSubject()).lookup();

		if (helpPage == null)
			return defaultPage;
		return helpPage;
	}

	/**
	 * Each call restarts nothing that is already running but guarantees the server and
	 * QuickInfoPage data before resolving. The result is the server base URL + "/res/raw/" + the
	 * page, for example base + "/res/raw/help_common.asp".
	 */
	protected String buildHelpUrl(HelpTarget target)
	{
		WebServer webServer = getNotifier();
		webServer.ensureStarted();
		QuickInfoPage.loadFromApp(webServer.getServer());
		String url = webServer.getBaseUrl() + "/res/raw/";
		return url + resolveHelpPage(target);
	}

	/**
	 * The "HelpCache" folder under the app cache directory; with create set, mkdirs is called and
	 * its result is ignored.
	 */
	private File cacheDirectory(boolean create)
	{
		File cacheDir = getCacheDir();
		File helpCache = new File(cacheDir,"HelpCache");
		if (create)
			helpCache.mkdirs();
		return helpCache;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView(WebView webView)
	{
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		// The app-cache and database setups sit in separate try blocks, so a failure in one still
		// lets the other run and the WebViewClient be installed.
		try
		{
			settings.setAppCachePath(cacheDirectory(true).getAbsolutePath());
			settings.setAppCacheEnabled(true);
		}
		catch (Exception ex)
		{
			Log.e("Help","cacheDir",ex);
		}
		try
		{
			String path = cacheDirectory(true).getAbsolutePath();
			settings.setDatabasePath(path);
			settings.setDatabaseEnabled(true);

			WebIconDatabase dbi = WebIconDatabase.getInstance();
			dbi.open(path);
		}
		catch (Exception ex)
		{
			Log.e("Help","DBcacheDir",ex);
		}
		webView.setWebViewClient(new HelpWebClient());
	}

	/**
	 * Returns false for non-market URIs; for market URIs, the result of launchStore decides
	 * whether the link counts as handled.
	 */
	private boolean handleMarket(Uri uri)
	{
		if (uri == null || !StringUtils.equal("market",uri.getScheme()))
			return false;

		MarketLinker marketLinker = new MarketLinker(this);
		marketLinker.setQuery(uri.toString().substring(9));
		return marketLinker.launchStore();
	}

}
