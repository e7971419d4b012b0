/*
 * Runs an in-app WebView browser whose pages, links, downloads and media can be attached to a
 * knoten of the open vault, stored in the safe video list, or handed back to the calling activity
 * as a result URL. onCreate reads BrowserArgs, picks the default and current knoten and wires the
 * WebView to ViewClient, ChromeClient, DownloadHandler and the JsBridge; onResume then loads the
 * start page once the vault is not locked. Attach requests from menus, downloads and URL
 * selections go through attachUrl to UrlAttacher, which starts an AttachTask that loads the
 * resource in the background into currentKnoten or, in cache mode, into the video list. The media
 * menu item runs a script through JsBridge, whose results VideoFinder turns into a direct attach
 * or a URL choice in ActivitySelectUrl, answered through onCallResult and handleSelectedUrl. The
 * activity's fields, above all currentKnoten, autoAttach, pageLoading and ViewClient's URL lists,
 * are shared by the inner classes.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.AppPermissions;
import com.JalnoVo.Android.Tools.UndoDialogFragment;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.ListItemAction;
import com.JalnoVo.Android.Widget.MarketLink;
import com.JalnoVo.Android.Widget.SelfScrollableContainer;
import com.JalnoVo.Android.Widget.TextViewLinks;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.WebServer;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnotenEdit;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyList;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.SelectKnotenCall;
import com.JalnoVo.Parole.Android.Safe.VideoList;
import com.JalnoVo.Parole.Android.Tools.AnalyticsEvents;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.plugin.PluginDescriptor;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.FieldListNode;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.MediaType;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.crypt.ReportStorage;
import com.JalnoVo.Video.R;

import app.dto.Dto;
import app.ui.poster.ReportTask;
import app.data.ArrayShadowList;
import app.hydrate.ObjectDomain;
import app.threads.TaskManager;
import util.core.AppLog;
import util.core.FileNames;
import util.core.StringUtils;
import app.core.hydrate.Base64Codec;
import app.ui.BaseWebViewClient;
import lib.core.android.args.IntentArgs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ActivityAttachBrowser extends ParoleActivity {
	static private final String TAG = "Browser";

	/**
	 * Mime filter for media attachments: video, audio and generic binary content pass. It is
	 * handed to AttachTask by VideoFinder and by selection action 3, so a media link that turns
	 * out to be, say, "text/html" is rejected by isAllowedUrl instead of being stored.
	 */
	private static Pattern mediaTypePattern = Pattern.compile("video/.*|audio/.*|application/octet-stream.*");

	/**
	 * Container into which ChromeClient inflates a WebView for each window a page opens; when it
	 * is null, openNewTab refuses and the default WebChromeClient handling applies.
	 */
	private ViewGroup tabsContainer;
	/** The knoten, we will use, when asked for a new Knoten. */
	private Knoten defaultKnoten;
	/** The knoten, the URL is currently attached to. */
	private Knoten currentKnoten;
	/**
	 * When true, attach actions store into a knoten; when false (the deliverUrl start argument)
	 * attachOrDeliver and the download dialog return the URL to the caller instead. It turns true
	 * again as soon as a knoten is chosen, created or saved into.
	 */
	private boolean autoAttach = true;
	/**
	 * True from ViewClient.onPageStarted until onLoadDone; it keeps progressPoller running,
	 * selects clear icon level 1 and makes the clear button stop the load.
	 */
	private boolean pageLoading;
	/**
	 * Set by loadUrlIfAllowed and reset by onPageStarted; while it is set, the URL field losing
	 * focus does not start a second load of the same text.
	 */
	private boolean urlFromInput;
	/**
	 * Set by onReceivedError and reset by navigate; onPageFinished skips the focus request and the
	 * lastPageUrl update for a failed load.
	 */
	private boolean loadFailed;
	private BrowserArgs browserArgs;
	/**
	 * JavaScript interface registered in the WebView under the name "Terra"; it holds the media
	 * URLs and frame count reported by the last script run.
	 */
	private JsBridge videoBridge;
	/**
	 * Per-vault cache root, computed once by getCacheRoot and reused for the browser cache and the
	 * database directories.
	 */
	private File cacheDirectory;
	private LazyListView tabList;
	private LazyListView.ScalingUnitResizer tabListResizer;
	/**
	 * One entry per window opened by a page; each BrowserTab adds itself in its constructor, and
	 * the list feeds the tab list adapter and the enabled state of the tabs menu item.
	 */
	private ArrayShadowList<BrowserTab> tabs = new ArrayShadowList<BrowserTab>();
	/** base url of the local server */
	private String serverUrl;
	/** the url, the user wanted to be loaded */
	private String startUrl;
	/** the url the user or the external app wants us to load with precedence. */
	private String initialUrl;
	/** url of the last finished page */
	private String lastPageUrl;
	/**
	 * Guards loadStartPage so the start page is loaded only on the first resume with an unlocked
	 * vault, not on every resume.
	 */
	private boolean startupDone;
	/** classic user interface */
	private boolean classicMode;
	/**
	 * State shared with ActivitySelectUrl for both the resource list and the video choice; it is
	 * cleared on each top-level navigation.
	 */
	private ActivitySelectUrl.Selection selectUrlState = new ActivitySelectUrl.Selection();
	/** stop loading, if the url matches the quitPattern */
	private Pattern quitPattern;
	/** allowed mime types of downloads */
	private Pattern downloadPattern;
	/**
	 * Keeps showLoginDialog from opening a second login dialog while one is still shown; reset in
	 * the dialog's onFinished.
	 */
	private boolean authDialogShown;
	private AuthPanel authPanel;
	private MailImporter mailImporter = new MailImporter();
	/** attachments are stored in the safe video list */
	private boolean cacheMode;
	/**
	 * Created lazily in VideoFinder.reportTextFor and then reused for every later lookup.
	 */
	private ReportStorage reportStore;
	private ImageFitView backButton;
	private EditTextSIP urlField;
	/** The displayed Web page */
	private WebView webView;
	private ImageFitView faviconView;
	private TextView titleView;
	private ErrorPanel errorPanel;
	/**
	 * Supplies the title bar input; when it returns one, it replaces the page's own URL field in
	 * onCreate.
	 */
	private DialogActivity.SipController urlBar = new DialogActivity.SipController();
	private EditText sendTextField;
	private Button sendButton;
	private ViewClient viewClient;
	private ChromeClient chromeClient;
	private DownloadHandler downloadHandler;
	private DialogActivity.ProgressController progressController = new DialogActivity.ProgressController();
	private DialogActivity.IconController iconController = new DialogActivity.IconController();
	/** background container for the full screen video. */
	private ViewGroup customViewContainer;
	private WebFelder felderView;

	/**
	 * Polls the WebView's load progress every 50 ms into the progress bar. It stops rescheduling
	 * itself as soon as no page is loading or the reported progress is not positive, so each
	 * onPageStarted posts it anew.
	 */
	private Runnable progressPoller = new Runnable() {
		@Override
		public void run() {
			if (!pageLoading)
				return;
			int percent = webView.getProgress();
			if (percent <= 0)
				return;
			progressController.setProgress(percent);
			webView.postDelayed(progressPoller, 50L);
		}
	};

	/**
	 * Returns false when the felder view has no fields. If the page has no focused text input, a
	 * TAB key is sent first so the focus moves into a page field before the field texts are typed;
	 * the key goes out on the main thread, where KeySender dispatches it directly.
	 */
	private boolean fillInFelder() {
		if (!felderView.hasFelder())
			return false;
		WebView.HitTestResult hitTestResult = webView.getHitTestResult();
		// leave an input field by a tab key
		if (hitTestResult == null || hitTestResult.getType() != WebView.HitTestResult.EDIT_TEXT_TYPE || !webView.hasFocus())
			new KeySender(null).sendKeyCode(SystemClock.uptimeMillis(), KeyEvent.KEYCODE_TAB);
		return felderView.sendFelderText();
	}

	/**
	 * The cache root is the app cache directory plus a subdirectory named after the sanitized base
	 * name of the current vault's path, so each vault has its own browser cache and database; with
	 * no vault open the plain cache directory is used. The result is kept, so a later vault change
	 * does not move it.
	 */
	private File getCacheRoot() {
		if (cacheDirectory != null)
			return cacheDirectory;

		File dir = getCacheDir();
		SyncVault master = ParoleActivity.currentMaster;
		String masterName = master != null ? FileNames.baseName(ObjectDomain.getPath(master)) : null;
		cacheDirectory = masterName != null ? new File(dir, FileNames.sanitize(masterName)) : dir;
		return cacheDirectory;
	}

	/**
	 * Reads the start URL stored by saveStartPage: in slot 37 of the current vault it returns the
	 * first entry that has a value, whose tag has flag 2 and that parses to an absolute http or
	 * https URL. Entries failing any test are skipped; null when no vault, no slot, no tag list or
	 * no match.
	 */
	public static String getSavedStartUrl() {
		SyncVault master = ParoleActivity.currentMaster;
		if (master == null)
			return null;
		Knoten knoten = master.getSlot(37);
		if (knoten == null || knoten.getTagList() == null)
			return null;
		for (TagList.TagEntry entry : knoten.getTagList()) {
			if (!entry.hasValue() || !entry.getTag().hasFlag((short) 2))
				continue;
			String value = entry.getName();
			if (StringUtils.isEmpty(value))
				continue;
			Uri uri = Uri.parse(value);
			if (!isHttpUri(uri))
				continue;
			return uri.toString();
		}
		return null;
	}

	/**
	 * Used when the app lacks internet permission. With an initial URL that is not a page of the
	 * local server, the plugin dialog (if the setting asks for it) or an external viewer is tried;
	 * otherwise, or if both fail, the missing plugin prompt is shown. Every path returns true, so
	 * onResume does not finish the activity from here.
	 */
	private boolean offerExternalBrowser() {
		boolean external = !StringUtils.isEmpty(initialUrl);
		if (external) {
			if (serverUrl == null)
				serverUrl = getNotifier().getBaseUrl();
			if (!StringUtils.isEmpty(serverUrl))
				external = !initialUrl.startsWith(serverUrl);
		}
		if (external) {
			if (ParoleSettings.instance.askForInternalBrowser.getValue() && showPluginDialog())
				return true;
			if (startExternalIntent())
				return true;
		}
		new MissingPluginPrompt(R.array.plugin_network).show();
		return true;
	}

	/**
	 * Start URL precedence: the URL from the intent or saved state, then the saved start URL of
	 * the vault, then the local server's in-app start page. The server is started first so its
	 * base URL is valid. When a URL was passed in, the caret moves to the field's start so the
	 * beginning of the URL is visible.
	 */
	private void loadStartPage() {
		if (startupDone)
			return;
		startupDone = true;
		if (StringUtils.isEmpty(startUrl))
			startUrl = getSavedStartUrl();
		else if (!StringUtils.isEmpty(initialUrl))
			urlField.setSelection(0);

		if (StringUtils.isEmpty(startUrl)) {
			WebServer server = getNotifier();
			server.ensureStarted();
			startUrl = server.getBaseUrl();
			startUrl = startUrl + "/res/raw/inappstart.asp";
		}
		if (!StringUtils.isEmpty(startUrl))
			webView.loadUrl(startUrl);
	}

	private void loadUrlFromField() {
		navigate(Uri.parse(urlField.getText().toString()));
	}

	private void updateBackButton() {
		backButton.setVisibility(showBackButton() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Level 1 while a page loads (the button stops loading), level 2 while the field has focus
	 * (the button edits the text), level 0 otherwise (the button loads the field's URL); these
	 * match the branches of the clear listener in onCreate.
	 */
	private void updateClearIcon() {
		Drawable clearDrawable = urlField.getClearDrawable();
		if (clearDrawable == null)
			return;
		int level = 0;
		if (pageLoading)
			level = 1;
		else if (urlField.hasFocus())
			level = 2;
		clearDrawable.setLevel(level);
	}

	/**
	 * Blanks every flag-2 entry of slot 37 from index 1 on, which removes what getSavedStartUrl
	 * would find; index 0 is skipped because storeUrl keeps the title there.
	 */
	private void clearSavedUrls() {
		Knoten knoten = ParoleActivity.currentMaster.getSlot(37);
		if (knoten == null)
			return;
		TagList tags = knoten.getTagList();
		if (tags == null)
			return;
		for (int i = 1; i < tags.size(); i++) {
			TagList.TagEntry entry = tags.get(i);
			if (entry.getTag().hasFlag((short) 2))
				entry.setName("");
		}
	}

	/**
	 * Stores the page URL into a new target knoten first, then queues every resource the page
	 * loaded plus the page URL at the front if missing. The media script runs with the task
	 * attached before the task starts, so media found later arrive through JsBridge.endVideoList
	 * and queueUrls and are loaded in doWork's second pass.
	 */
	private boolean savePage() {
		if (!saveUrl())
			return false;
		Knoten target = currentKnoten;
		String url = webView.getUrl();
		ArrayList<String> urls = new ArrayList<String>();
		urls.addAll(viewClient.loadedUrls);
		if (!urls.contains(url))
			urls.add(0, url);
		SavePageTask task = new SavePageTask(target, url, urls);
		videoBridge.getVideos(task);
		task.start();
		return true;
	}

	/**
	 * Needs an absolute URL in the field. It then creates a new knoten below the target via
	 * createTargetKnoten and writes the URL and title into it; any failed step returns false
	 * without changing autoAttach.
	 */
	private boolean saveUrl() {
		String url = urlField.getText().toString();
		if (StringUtils.isEmpty(url))
			return false;
		if (!Uri.parse(url).isAbsolute())
			return false;
		if (!createTargetKnoten())
			return false;
		if (!storeUrl(currentKnoten))
			return false;
		autoAttach = true;
		return true;
	}

	/**
	 * Writes the field's URL into slot 37, creating a card there when the slot is empty, so
	 * getSavedStartUrl returns it on the next start.
	 */
	private boolean saveStartPage() {
		Knoten knoten = ParoleActivity.currentMaster.getSlot(37);
		if (knoten == null)
			knoten = new CardFactory(ParoleActivity.currentMaster).create();
		if (knoten == null)
			return false;
		ParoleActivity.currentMaster.setSlot(37, knoten);
		return storeUrl(knoten);
	}

	/**
	 * The back button is hidden when the back key already walks the browser history; otherwise a
	 * resource flag decides, so it may differ between configurations.
	 */
	private boolean showBackButton() {
		if (ParoleSettings.instance.browserBackHistory.getValue())
			return false;
		return getResources().getBoolean(R.bool.show_search_title_icon);
	}

	/**
	 * canShow accepts long presses on images, image links and plain links only, and stores the hit
	 * test result as menu data; the item handlers below read the link or image URL from it and
	 * ignore any other data.
	 */
	private void setupContextMenu() {
		ContextMenuHelper contextMenu = new ContextMenuHelper(webView, R.menu.attach_browser_context) {
			@Override
			protected boolean canShow(DialogManager.MenuContext target) {
				WebView.HitTestResult hitTestResult = webView.getHitTestResult();
				int type = hitTestResult.getType();
				if (type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE && type != WebView.HitTestResult.IMAGE_TYPE) {
					if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
						target.data = hitTestResult;
						return true;
					}
					return false;
				}
				target.data = hitTestResult;
				return true;
			}
		};
		menuHelper.registerContextMenu(contextMenu);
		// Attaches the pressed link or image, or delivers its URL to the caller when autoAttach is
		// off; attaching this way closes the browser when loading is done.
		contextMenu.addListener(R.id.menuItem_attach, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				return canAttach();
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				Object data = getHostRef().data;
				if (!(data instanceof WebView.HitTestResult))
					return true;
				String extra = ((WebView.HitTestResult) data).getExtra();
				return attachOrDeliver(extra);
			}
		});
		// Attaches the pressed target without the deliver branch and without closing, so the user
		// can keep browsing and attach more.
		contextMenu.addListener(R.id.menuItem_attach_continue, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				return canAttach();
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				Object data = getHostRef().data;
				if (!(data instanceof WebView.HitTestResult))
					return true;
				WebView.HitTestResult result = (WebView.HitTestResult) data;
				return attachUrl(result.getExtra());
			}
		});
		// Loads the link straight into the WebView, without the mail import check done by
		// loadUrlIfAllowed.
		contextMenu.addListener(R.id.menuItem_navigate, new MenuItemController() {
			@Override
			public boolean onItemSelected(MenuItem item) {
				Object data = getHostRef().data;
				if (!(data instanceof WebView.HitTestResult))
					return true;
				String extra = ((WebView.HitTestResult) data).getExtra();
				webView.loadUrl(extra);
				return true;
			}
		});
		// Lets the user pick the target knoten, then attaches the pressed link into it. Classic
		// mode preselects the current knoten; a newly created knoten also gets the page URL and
		// title before the attachment. The entry is hidden in cache mode, where attachments go to
		// the video list.
		contextMenu.addListener(R.id.menuItem_selectKnoten, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}


			private String getLinkUrl() {
				DialogManager.MenuContext target = getHostRef();
				if (target == null)
					return null;
				Object data = target.data;
				if (!(data instanceof WebView.HitTestResult))
					return null;
				return ((WebView.HitTestResult) data).getExtra();
			}

			@Override
			public boolean isItemEnabled(MenuItem item) {
				return !cacheMode;
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				final String linkUrl = getLinkUrl();
				SelectKnotenCall call = new SelectKnotenCall() {
					{
						knoten = classicMode ? currentKnoten : null;
					}

					@Override
					protected void onResult(boolean ok) {
						if (ok) {
							Knoten selected = knoten;
							if (selected != null) {
								currentKnoten = selected;
								autoAttach = true;
								if (knoten.isNew())
									storeUrl(knoten);
								String url = linkUrl;
								if (url != null)
									attachUrl(url);
							}
						}
					}

					@Override
					public String getHeader() {
						return getResources().getString(R.string.aab_selectZielKnotenHeader);
					}
				};
				if (classicMode)
					startCall(ActivityClassic.class, call);
				else
					startCall(ActivityEasyList.class, call);
				return true;
			}
		});
	}

	/**
	 * Registers the options menu items; each controller's isItemEnabled is asked on menu
	 * preparation, and items with hideWhenDisabled disappear instead of greying out.
	 */
	private void setupMenu() {
		menuHelper.setMenuResId(R.menu.attach_browser);
		// Enabled only for an editable vault with text in the URL field. With autoAttach the page
		// URL is attached and the browser stays open; otherwise it is attached or delivered via
		// attachOrDeliver.
		menuHelper.addMenuListener(R.id.menuItem_attach, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				if (!ParoleActivity.settings.editable)
					return false;
				return !StringUtils.isEmpty(urlField.getText().toString());
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				if (autoAttach)
					return attachUrl(webView.getUrl());
				return attachOrDeliver(webView.getUrl());
			}
		});
		menuHelper.addMenuListener(R.id.menuItem_cancel, new MenuItemController() {
			@Override
			public boolean onItemSelected(MenuItem item) {
				finish();
				return true;
			}

			@Override
			public boolean isItemEnabled(MenuItem item) {
				return true;
			}
		});
		// Clears the WebView cache, cookies, form data and the cache directories, then confirms
		// with a toast whatever clearBrowserCache returned.
		menuHelper.addMenuListener(R.id.menuItem_clearCache, new MenuItemController() {
			@Override
			public boolean onItemSelected(MenuItem item) {
				clearBrowserCache();
				Toast.makeText(ActivityAttachBrowser.this, R.string.msg_cacheCleared, Toast.LENGTH_SHORT).show();
				return true;
			}

			@Override
			public boolean isItemEnabled(MenuItem item) {
				return true;
			}
		});
		// Shown only in expert mode once resources were loaded; opens ActivitySelectUrl with every
		// loaded resource URL, and the user's chosen action comes back through onCallResult to
		// handleSelectedUrl.
		menuHelper.addMenuListener(R.id.menuItem_resources, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}


			@Override
			public boolean isItemEnabled(MenuItem item) {
				return ParoleActivity.appState.isExpertMode() && viewClient.loadedUrls.size() > 0;
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				String[] empty = new String[viewClient.loadedUrls.size()];
				String[] urls = viewClient.loadedUrls.toArray(empty);
				ActivitySelectUrl.Params startParams = new ActivitySelectUrl.Params();
				startParams.urls.set(urls);
				startParams.pageUrl.set(webView.getUrl());
				startCall(ActivitySelectUrl.class, selectUrlState, startParams);
				return true;
			}
		});
		// Passes the current page as a Uri, or null when there is no page or it cannot be parsed;
		// the settings result codes are handled in onCallResult.
		menuHelper.addMenuListener(R.id.menuItem_settings, new MenuItemController() {
			@Override
			public boolean onItemSelected(MenuItem item) {
				String url = webView.getUrl();
				Uri uri;
				if (url != null) {
					try {
						uri = Uri.parse(url);
					} catch (Exception e) {
						uri = null;
					}
				} else {
					uri = null;
				}
				startCall(ActivityBrowserSettings.class, null, uri);
				return true;
			}

			@Override
			public boolean isItemEnabled(MenuItem item) {
				return true;
			}
		});
		// Opens the field's text in another app able to browse it; a missing app or a bad URL is
		// reported by a toast with the exception message.
		menuHelper.addMenuListener(R.id.menuItem_browse, new MenuItemController() {
			@Override
			public boolean onItemSelected(MenuItem item) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				try {
					intent.setData(Uri.parse(urlField.getText().toString()));
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(ActivityAttachBrowser.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				return true;
			}

			@Override
			public boolean isItemEnabled(MenuItem item) {
				return true;
			}
		});
		menuHelper.addMenuListener(R.id.menuItem_saveUrl, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				if (!ParoleActivity.settings.editable)
					return false;
				return !StringUtils.isEmpty(urlField.getText().toString());
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				return saveUrl();
			}
		});
		menuHelper.addMenuListener(R.id.menuItem_savePage, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				if (!ParoleActivity.settings.editable)
					return false;
				return !StringUtils.isEmpty(urlField.getText().toString());
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				savePage();
				return true;
			}
		});
		menuHelper.addMenuListener(R.id.menuItem_browserTabs, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}


			@Override
			public boolean isItemEnabled(MenuItem item) {
				return tabs.size() > 0;
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				tabList.setVisibility(View.VISIBLE);
				return true;
			}
		});
		// Runs the media script without a save task, so JsBridge.endVideoList creates a
		// VideoFinder that reports or offers the media found.
		menuHelper.addMenuListener(R.id.menuItem_videos, new MenuItemController() {
			@Override
			public boolean onItemSelected(MenuItem item) {
				videoBridge.getVideos();
				return true;
			}
		});
		// Chooses the knoten whose fields fill in page forms. In easy mode a card element used as
		// target is expanded first. On success the felder view, current knoten and saved
		// credentials follow the choice, and classic mode also makes it the default knoten.
		menuHelper.addMenuListener(R.id.menuItem_webFelder, new MenuItemController() {
			@Override
			public boolean onItemSelected(MenuItem item) {
				SelectKnotenCall call = new SelectKnotenCall() {
					{
						if (classicMode) {
							knoten = currentKnoten;
						} else {
							Knoten target = currentKnoten;
							if (target == null)
								target = defaultKnoten;
							if (CardFactory.isCardElement(target))
								target.setExpanded(true);
						}
						knoten = classicMode ? currentKnoten : null;
					}

					@Override
					protected void onResult(boolean ok) {
						if (ok && knoten != null) {
							felderView.setKnoten(knoten);
							currentKnoten = knoten;
							authPanel.fillSavedCredentials();
							autoAttach = true;
							if (classicMode)
								defaultKnoten = knoten;
						}
					}

					@Override
					public String getHeader() {
						return getResources().getString(R.string.aab_selectWebFelderKnotenHeader);
					}
				};
				if (classicMode)
					startCall(ActivityClassic.class, call);
				else
					startCall(ActivityEasyList.class, call);
				return true;
			}
		});
		menuHelper.addMenuListener(R.id.menuItem_edit, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				// The menu entry is hidden in classic mode, where editing is not offered.
				hideWhenDisabled = classicMode;
				if (classicMode)
					return false;
				return currentKnoten != null;
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				if (currentKnoten == null)
					return false;
				startCall(ActivityEasyKnotenEdit.class, currentKnoten);
				return true;
			}
		});
		// Enabled only when the felder view holds fields; fillInFelder types them into the page.
		menuHelper.addMenuListener(R.id.menuItem_fillIn, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				return felderView.hasFelder();
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				return fillInFelder();
			}
		});
	}

	/**
	 * Returns false when the plugin descriptor has no package name, so the caller can try an
	 * external viewer. Otherwise the dialog is shown and true returned; closing it without opening
	 * the market or an external browser finishes the activity.
	 */
	private boolean showPluginDialog() {
		final PluginDescriptor plugin = new PluginDescriptor(getBaseContext(), R.array.plugin_network);
		if (StringUtils.isEmpty(plugin.packageName))
			return false;

		new DialogTask<PluginDialog>(menuHelper) {
			@Override
			public void onFinished(PluginDialog dialog) {
				if (!dialog.handled)
					ActivityAttachBrowser.this.finish();
			}

			@Override
			public PluginDialog createDialog() {
				return new PluginDialog(plugin);
			}
		}.show();
		return true;
	}

	/**
	 * Request code 29234 is matched in onActivityResult, which finishes this activity when the
	 * external viewer returns. A missing handler or a bad URL makes the start throw, giving false.
	 */
	private boolean startExternalIntent() {
		if (StringUtils.isEmpty(initialUrl))
			return false;

		try {
			startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(initialUrl)), 29234);
			return true;
		} catch (Exception anyExc) {
			return false;
		}
	}

	/**
	 * Can the current knoten take an attachment?
	 * Without a knoten, a new one will be created.
	 */
	private boolean canAttach() {
		// Checks in order: an existing current knoten decides by its writability; with createSub a
		// new knoten will be made anyway; without a default knoten createTargetKnoten falls back
		// to the quick knoten; otherwise the default's writability decides.
		Knoten current = currentKnoten;
		if (current != null)
			return current.isWritable();

		if (browserArgs.createSub.get())
			return true;

		Knoten def = defaultKnoten;
		if (def == null)
			return true;

		return def.isWritable();
	}

	/**
	 * Empty the WebView cache.
	 * @return true, if the cache directories have been cleared.
	 */
	private boolean clearBrowserCache() {
		// The app cache is switched off while the cache is cleared and switched on again in the
		// finally block, even when deleting the directories throws. Cookies, saved passwords and
		// form data are cleared too, and files still present afterwards are logged.
		try {
			webView.getSettings().setAppCacheEnabled(false);
			webView.clearCache(true);
		} catch (Exception e) {
			AppLog.errorWithThrowable(TAG, "clearCache", e);
		}
		clearCookies(this);

		try {
			return clearAllCaches(this);
		} finally {
			logCache();
			webView.getSettings().setAppCacheEnabled(true);
		}
	}

	/**
	 * JavaScript, DOM storage, gesture zoom and multiple windows are enabled; the latter makes
	 * pages' new windows arrive at ChromeClient.onCreateWindow. The clients and the bridge are
	 * created before registration, and the app cache and databases live under the per-vault cache
	 * root. A failure in either directory setup is logged and leaves that feature at the WebView
	 * default.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView() {
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setDomStorageEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false); // use only gestures
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSavePassword(false);
		settings.setSupportMultipleWindows(true);
		settings.setUserAgentString(ParoleSettings.instance.userAgent.getValue());

		viewClient = new ViewClient();
		downloadHandler = new DownloadHandler();
		chromeClient = new ChromeClient();
		videoBridge = new JsBridge("Terra");
		webView.setWebViewClient(viewClient);
		webView.setDownloadListener(downloadHandler);
		webView.setWebChromeClient(chromeClient);
		videoBridge.registerIn(webView);
		String path = "";
		try {
			path = getBrowserCacheDir(true).getAbsolutePath();
			settings.setAppCachePath(path);
			settings.setAppCacheEnabled(true);
		} catch (Exception e) {
			AppLog.errorWithThrowable(TAG, "cacheDir", e);
		}
		try {
			path = getDbDir(true).getAbsolutePath();
			settings.setDatabasePath(path);
			settings.setDatabaseEnabled(true);
			WebIconDatabase.getInstance().open(path);
		} catch (Exception e) {
			AppLog.errorWithThrowable(TAG, "DBcacheDir", e);
		}
	}

	/**
	 * find a suitable Knoten, because we have a URL to attach.
	 */
	private void prepareCurrentKnoten() {
		// Order of choice: keep an existing current knoten; use the default knoten unless
		// createSub asks for a new one; otherwise create one. The quick text becomes the new
		// knoten's title once and is then cleared, so a second creation keeps the page title. A
		// toast tells when no knoten could be found.
		if (currentKnoten != null)
			return;

		if (defaultKnoten != null && !browserArgs.createSub.get()) {
			currentKnoten = defaultKnoten;
			return;
		}

		if (createTargetKnoten()) {
			storeUrl(currentKnoten);
			String quickText = browserArgs.quickText.get();
			if (!StringUtils.isEmpty(quickText)) {
				currentKnoten.setTitle(quickText);
				browserArgs.quickText.set(null);
			}
			autoAttach = true;
		}
		if (currentKnoten == null)
			Toast.makeText(this, R.string.msg_noQuickKnoten, Toast.LENGTH_LONG).show();
	}

	/**
	 * Create a new knoten below the default knoten or the quick knoten.
	 */
	private boolean createTargetKnoten() {
		// Needs an open vault. The parent is the default knoten unless useQuick is set; with none,
		// findDefaultKnoten supplies the quick knoten; in easy mode a card element's parent is
		// used instead. The new child is a MailConversation under a conversation and a
		// FieldListNode appended at the end otherwise; a dead child is deleted and false returned.
		// A toast names which parent was used.
		SyncVault master = ParoleActivity.currentMaster;
		if (master != null && master.isOpen()) {
			Knoten target = browserArgs.useQuick.get() ? null : defaultKnoten;

			boolean usedQuick;
			boolean usedParent;
			if (target == null) {
				target = findDefaultKnoten();
				usedQuick = true;
				usedParent = false;
			} else if (!classicMode && CardFactory.isCardElement(target)) {
				target = target.getParent();
				usedQuick = false;
				usedParent = true;
			} else {
				usedQuick = false;
				usedParent = false;
			}

			if (target == null)
				return false;

			// The new knoten's kind follows its parent, so a link stored under a mail conversation
			// becomes part of that conversation.
			Knoten newParent = (target instanceof MailConversation)
					? new MailConversation(target) : new FieldListNode(target, Placement.Hinten);
			if (newParent == null)
				return false;

			// a link to a conversation with a single mail marks it as read
			if (target instanceof MailConversation &&
					newParent instanceof MailConversation &&
					((MailConversation) target).getMessageArray().length == 1) {
				// Only a conversation with exactly one message is marked read; in classic mode the
				// new child keeps its own read state.
				target.setRead(true);
				if (!classicMode)
					newParent.setRead(true);
			}

			// A child that did not become alive is deleted at once so no half-created entry stays
			// in the vault.
			if (!newParent.isAlive()) {
				newParent.delete(true);
				return false;
			}

			currentKnoten = newParent;
			storeUrl(currentKnoten);
			currentKnoten.refreshState();
			if (usedQuick)
				Toast.makeText(this, R.string.aab_usedQuick, Toast.LENGTH_SHORT).show();
			else if (usedParent)
				Toast.makeText(this, R.string.aab_usedParent, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, R.string.aab_usedTarget, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	/**
	 * @return null, if there is no default
	 */
	private Knoten findDefaultKnoten() {
		// Tries the resolved slot 14 if it is valid, then a knoten of the card factory's default
		// type, and finally creates slot 14; null only when no vault is open.
		SyncVault master = ParoleActivity.currentMaster;
		if (master != null && master.isOpen()) {
			Knoten k = ParoleActivity.currentMaster.getResolvedSlot(14);
			if (k != null && k.isValid())
				return k;

			CardFactory factory = new CardFactory(ParoleActivity.currentMaster);
			CardFactory.FactoryResult factoryResult = factory.find(factory.getDefaultType());
			if (factoryResult != null) {
				Knoten found = factoryResult.knoten;
				if (found != null)
					return found;
			}
			return factory.createSlot(14);
		}
		return null;
	}

	private void logCache() {
		logCacheFiles(cacheDirectory);
	}

	/**
	 * Code 1214 carries a selected URL; code 29234 is the external viewer started by
	 * startExternalIntent, and finishing returns before the superclass sees it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1214 && data != null) {
			handleSelectedUrl(resultCode, data.getData());
		} else if (requestCode == 29234) {
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back closes the innermost thing first: full screen video, then the tab list, then the login
	 * panel, then one history step when that setting is on; only then does the activity itself go
	 * back.
	 */
	@Override
	public void onBackPressed() {
		if (chromeClient.exitCustomView())
			return;
		if (tabList.getVisibility() == View.VISIBLE) {
			tabList.setVisibility(View.GONE);
			return;
		}
		if (authPanel.cancelLogin())
			return;
		if (ParoleSettings.instance.browserBackHistory.getValue() && webView.canGoBack()) {
			errorPanel.setErrorShown(false);
			webView.goBack();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * The back button's visibility comes from a resource flag, so it is recomputed when the
	 * configuration changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		updateBackButton();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		AppPermissions.setContext(this);
		// The cache root is fixed before clearAllCaches runs, because the cache directories are
		// derived from it.
		cacheDirectory = getCacheRoot();
		if (ParoleSettings.instance.browserClearCacheOnExit.getValue())
			clearAllCaches(this);
		browserArgs = new BrowserArgs();
		browserArgs.readFrom(getIntent());
		// A caller asking for a delivered URL starts with autoAttach off, which routes attach
		// actions to deliverUrl until a knoten is chosen.
		autoAttach = !browserArgs.deliverUrl.get();
		String quitRegEx = browserArgs.quitRegEx.get();
		if (!StringUtils.isEmpty(quitRegEx))
			quitPattern = Pattern.compile(quitRegEx);
		String mimeTypeRegEx = browserArgs.mimeTypeRegEx.get();
		if (!StringUtils.isEmpty(mimeTypeRegEx))
			downloadPattern = Pattern.compile(mimeTypeRegEx);
		// The createBox argument switches attachments to the safe video list; AttachTask and the
		// selectKnoten item check this flag.
		cacheMode = browserArgs.createBox.get();
		setContentView(R.layout.activity_attach_browser);
		// Mode value 1 means the classic user interface; it selects ActivityClassic for knoten
		// choice and skips parent lookup for card elements.
		classicMode = ParoleSettings.instance.mode.getValue() == 1;
		// Without a restored default knoten createSub is forced, so an attachment then creates a
		// fresh knoten rather than using none.
		defaultKnoten = restoreKnoten(bundle);
		if (defaultKnoten == null)
			browserArgs.createSub.set(true);
		currentKnoten = browserArgs.createSub.get() ? null : defaultKnoten;
		Knoten current = currentKnoten;
		// A read-only default is not used as current knoten; prepareCurrentKnoten will then create
		// a writable one.
		if (current != null && !current.isWritable())
			currentKnoten = null;
		errorPanel = new ErrorPanel();
		urlField = urlBar.getInput();
		// Without a title bar the page's own url field is used.
		EditTextSIP pageUrlField = (EditTextSIP) findViewById(R.id.aab_url);
		if (urlField == null)
			urlField = pageUrlField;
		else
			pageUrlField.setVisibility(View.GONE);
		urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		urlField.setImeOptions(EditorInfo.IME_ACTION_GO);
		backButton = (ImageFitView) findViewById(R.id.aab_back);
		webView = (WebView) findViewById(R.id.aab_browser);
		titleView = (TextView) findViewById(R.id.aab_title);
		faviconView = (ImageFitView) findViewById(R.id.aab_icon);
		customViewContainer = (ViewGroup) findViewById(R.id.aab_container);
		felderView = (WebFelder) findViewById(R.id.aab_felder);
		felderView.setRaum((Freiraum) findViewById(R.id.aab_felderRaum));
		tabsContainer = (ViewGroup) findViewById(R.id.aab_tabs);
		tabList = (LazyListView) findViewById(R.id.aab_tabList);
		// With a title bar present, its input is shown in input mode as the URL field.
		if (getActiveTitleBar() != null)
			urlBar.setInputMode(true);
		urlField.setClearTextVisible(true);
		Drawable drawable = getResources().getDrawable(R.drawable.btn_browse_navigate);
		urlField.setClearDrawable(drawable);
		titleView.setText("");
		faviconView.setImageBitmap(null);
		// Limits the title bar buttons to the caller's count; BrowserTab raises it later so the
		// tabs item fits.
		setMaxButtons(browserArgs.maxButtons.get());
		authPanel = new AuthPanel();
		configureWebView();
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.goBack();
			}
		});
		sendTextField = (EditText) findViewById(R.id.aab_sendText);
		sendButton = (Button) findViewById(R.id.aab_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendText(sendTextField.getText().toString());
			}
		});
		// The keyboard's Go action loads the field's text and gives focus back to the page.
		urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					loadUrlFromField();
					webView.requestFocus();
					return true;
				}
				return false;
			}
		});
		// Three behaviours, matching updateClearIcon's levels: while loading the button stops the
		// load; with focus it edits the text; otherwise it loads the field's URL. Returning false
		// leaves the default clear behaviour to the field.
		urlField.setOnClearClickListener(new EditTextSIP.OnClearClickListener() {
			@Override
			public boolean onClear(EditTextSIP sip) {
				if (pageLoading) {
					webView.stopLoading();
				} else {
					if (urlField.hasFocus()) {
						String text = urlField.getText().toString();
						if (StringUtils.isEmpty(text)) {
							// restore the url, the activity was started with
							Intent intent = getIntent();
							if (intent == null)
								return false;
							String dataString = intent.getDataString();
							if (StringUtils.isEmpty(dataString))
								return false;
							urlField.setText(dataString);
							return true;
						}
						// reduce the url to the root of the site
						Uri uri = Uri.parse(text);
						// An absolute URL is cut down to scheme and host with path "/" and empty
						// query and fragment; when the text already equals that root, false hands
						// over to the default clear.
						if (uri != null && uri.isAbsolute()) {
							String root = uri.buildUpon().path("/").query("").fragment("").build().toString();
							if (StringUtils.equal(root, text))
								return false;
							urlField.setText(root);
							return true;
						}
						return false;
					}
					loadUrlFromField();
				}
				return true;
			}
		});
		// textOnFocus records the text when the field gains focus. On losing focus the text is
		// loaded only if it changed since then and differs from the last finished page, and not
		// when a load was just started from the input.
		urlField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			private String textOnFocus;

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				updateClearIcon();
				if (hasFocus) {
					textOnFocus = urlField.getText().toString();
				} else if (!urlFromInput) {
					String text = urlField.getText().toString();
					if (!StringUtils.sameText(textOnFocus, text) && !StringUtils.equal(text, lastPageUrl))
						loadUrlFromField();
				}
			}
		});
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					WebView.HitTestResult hitTestResult = webView.getHitTestResult();
					if (hitTestResult != null)
						hitTestResult.getType();
				}
				return false;
			}
		});
		setupMenu();
		setupContextMenu();
		felderView.setKnoten(defaultKnoten);
		felderView.setOnSendTextListener(new WebFelder.SendTextListener() {
			@Override
			public void send(String text) {
				sendText(text);
			}
		});
		// A restored instance resumes the page saved in onSaveInstanceState; a fresh start uses
		// the intent's data URL. initialUrl keeps this value for offerExternalBrowser.
		SavedState state = new SavedState();
		state.restoreState(bundle);
		if (state.restored) {
			startUrl = state.loadUrl.get();
		} else {
			Intent intent = getIntent();
			if (intent != null)
				startUrl = intent.getDataString();
		}
		initialUrl = startUrl;
		// The tab list is resizable between 10 and 90 units; its size is kept in the URL list setting
		// (zeileSizeUrl).
		tabListResizer = tabList.new ScalingUnitResizer(10.0F, 90.0F, true) {
			@Override
			public void onItemSizeChanged(int unit) {
				ParoleSettings.instance.zeileSizeUrl.setValue(unit);
			}
		};
		tabListResizer.setBaseItemSize(ParoleSettings.instance.zeileSizeUrl.getValue());
		tabList.setUnitResizer(tabListResizer);
		// The adapter reads the tabs list directly, so tabs added by BrowserTab appear in the list
		// view.
		LazyListAdapter<BrowserTab, TabLine> adapter = new TabAdapter();
		tabList.setItems(adapter);
		adapter.setSource(tabs);
	}

	@Override
	protected void onDestroy() {
		// Caches are cleared only when the activity really finishes, not when it is destroyed for
		// a configuration change.
		super.onDestroy();
		if (isFinishing() && ParoleSettings.instance.browserClearCacheOnExit.getValue())
			clearAllCaches(this);
		defaultKnoten = null;
		currentKnoten = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		// On finishing, full screen video is left and the page replaced by a blank one, which ends
		// media playback and scripts before the cache is cleared.
		super.onPause();
		if (isFinishing()) {
			chromeClient.exitCustomView();
			webView.loadUrl("about:blank");
			webView.stopLoading();
			webView.clearView();
			if (ParoleSettings.instance.browserClearCacheOnExit.getValue())
				clearBrowserCache();
		}
	}

	/** The open vault has a password and is not unlocked. */
	private boolean isLocked() {
		SyncVault master = ParoleActivity.currentMaster;
		return master != null && master.hasPassword() && !master.isUnlocked();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing())
			return;
		// With a locked vault neither the start page is loaded nor the permission check made; both
		// run on a later resume once it is unlocked.
		boolean locked = isLocked();
		if (!locked)
			loadStartPage();
		ParoleActivity.appState.setActivity(this);
		updateBackButton();
		updateUserAgent(true);
		felderView.reloadFelder();
		if (!locked && !AppPermissions.hasInternetPermission() && !offerExternalBrowser())
			finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// loadUrl holds the page shown, which onCreate loads after a restore; nextUrl holds the
		// field's current text.
		super.onSaveInstanceState(bundle);
		SavedState state = new SavedState();
		state.loadUrl.set(webView.getUrl());
		state.nextUrl.set(urlField.getText().toString());
		state.saveState(bundle);
	}

	private boolean loadUrlIfAllowed(String url) {
		// Mail links of the vault's server are handed to MailImporter, whose dialog decides about
		// loading, so false means nothing was loaded here. urlFromInput and lastPageUrl are set
		// before the load so the focus listener does not load the same URL again.
		if (url == null)
			return false;
		if (mailImporter.handle(url))
			return false;
		urlFromInput = true;
		lastPageUrl = null;
		webView.loadUrl(url);
		errorPanel.setErrorShown(false);
		return true;
	}

	private void sendText(String text) {
		new KeySender(text).send();
	}

	private void updateUrlField(String url) {
		// Pages of the local server show an empty field. For other pages the caret moves to the
		// start when the field is not focused, so the scheme and host stay visible. The server's
		// base URL is fetched once and kept.
		if (StringUtils.isEmpty(url)) {
			urlField.setText("");
			return;
		}
		if (serverUrl == null)
			serverUrl = getNotifier().getBaseUrl();
		String server = serverUrl;
		// pages of the local server are not shown
		if (server != null && url.startsWith(server)) {
			urlField.setText("");
		} else {
			urlField.setText(url);
			if (!urlField.hasFocus())
				urlField.setSelection(0);
		}
	}

	@Override
	protected boolean needsFile() {
		// True while the arguments are not yet read, so the file requirement holds until the
		// caller's needB38 says otherwise.
		BrowserArgs params = browserArgs;
		return params == null || params.needB38.get();
	}

	protected void onCloseRequested() {
		finish();
	}

	private boolean looksLikeHost(String text) {
		if (StringUtils.isEmpty(text))
			return false;
		if (!text.contains("."))
			return false;
		return !text.contains(" ");
	}

	private boolean deliverUrl(String url) {
		// Only an absolute URL is delivered: it becomes the data of an OK result and the activity
		// finishes; anything else returns false and the browser stays open.
		if (url == null)
			return false;
		Uri uri = Uri.parse(url);
		if (uri != null && uri.isAbsolute()) {
			Intent intent = new Intent();
			intent.setData(Uri.parse(url));
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		return false;
	}

	/** The title bar shows at most count buttons. */
	private void setMaxButtons(int count) {
		DialogActivity.TitleBar bar = getActiveTitleBar();
		if (bar != null)
			bar.setMaxItemCount(count);
	}

	/** A drawable as PNG bytes, drawn at its own size (16 pixels when it has none). */
	private static byte[] encodeIcon(Drawable drawable) {
		// Sizes below one or unknown fall back to 16 pixels, so a drawable without intrinsic size
		// becomes a 16 by 16 PNG. The bitmap is recycled once compressed.
		int width = Math.max(1, drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 16);
		int height = Math.max(1, drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 16);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		bitmap.recycle();
		return out.toByteArray();
	}

	private boolean storeIcon(Knoten knoten) {
		// A missing favicon clears the knoten's icon; a present one is stored as PNG bytes and
		// flag 2 is set on the knoten.
		if (knoten == null)
			return false;
		Drawable drawable = faviconView.getDrawable();
		byte[] icon;
		if (drawable == null)
			icon = null;
		else
			icon = encodeIcon(drawable);
		knoten.setIcon(icon);
		if (icon == null) {
			knoten.setIconType((byte) 0);
		} else {
			knoten.setIconType((byte) 0);
			knoten.setFlag(2);
		}
		return true;
	}

	private void updateUserAgent(boolean reloadIfChanged) {
		// Without reloadIfChanged the setting is just applied. Otherwise the page is reloaded only
		// when the effective agent string changed; an empty setting means the WebView default, so
		// going from default to "" with an unchanged default string causes no reload.
		WebSettings settings = webView.getSettings();
		if (!reloadIfChanged) {
			settings.setUserAgentString(ParoleSettings.instance.userAgent.getValue());
		} else {
			String oldAgent = settings.getUserAgentString();
			String agent = ParoleSettings.instance.userAgent.getValue();
			settings.setUserAgentString(agent);
			if (StringUtils.equal(oldAgent, agent))
				return;
			if (StringUtils.isEmpty(agent) && StringUtils.equal(oldAgent, settings.getUserAgentString()))
				return;
			webView.reload();
		}
	}

	/**
	 * Write the url of the page and its title into the knoten.
	 */
	private boolean storeUrl(Knoten knoten) {
		// The first flag-2 entry after index 0 gets the URL and entry 0 the title, which falls
		// back to the URL. With no such entry the title is set and a new URL field with the card's
		// scope plus flag 2 is appended, except when entry 0 is already a flag-2 entry and URL and
		// title are the same. Without a tag list only the title is stored and false returned.
		String url = urlField.getText().toString();
		storeIcon(knoten);
		String title = webView.getTitle();
		if (StringUtils.isEmpty(title))
			title = url;
		TagList tags = knoten.getTagList();
		if (tags == null) {
			knoten.setTitle(title);
			return false;
		}
		for (int i = 1; i < tags.size(); i++) {
			TagList.TagEntry entry = tags.get(i);
			if (entry.getTag().hasFlag((short) 2)) {
				entry.setName(url);
				tags.get(0).setName(title);
				return true;
			}
		}
		knoten.setTitle(title);
		if (tags.size() > 0 && StringUtils.equal(url, title) && tags.get(0).getTag().hasFlag((short) 2))
			return true;
		short flags = (short) (knoten.getCardScope() | 2);
		String label = getResources().getString(R.string.aab_urlLabel);
		tags.addEntry(new CardField(label, null, flags), url);
		return true;
	}

	@Override
	protected void onCallResult(ParoleActivity.CallResult result) {
		// From the settings screen the user agent is re-applied; result code RESULT_FIRST_USER + 1
		// clears the saved start URLs and RESULT_FIRST_USER saves the current URL as start page.
		// URL selections go to handleSelectedUrl with the result code as action.
		Class<?> activityClass = result.target;
		if (activityClass == ActivityBrowserSettings.class) {
			updateUserAgent(true);
			int resultCode = result.resultCode;
			if (resultCode == RESULT_FIRST_USER + 1)
				clearSavedUrls();
			else if (resultCode == RESULT_FIRST_USER)
				saveStartPage();
		} else if (activityClass == ActivitySelectUrl.class) {
			Intent data = result.data;
			if (data != null)
				handleSelectedUrl(result.resultCode, data.getData());
		}
		super.onCallResult(result);
	}

	private boolean isUserAgent(int index) {
		// Compares the current setting with entry index of the user agent array; an index outside
		// the array gives false.
		String[] agents = getResources().getStringArray(R.array.userAgents);
		if (index < agents.length && index >= 0)
			return StringUtils.equal(ParoleSettings.instance.userAgent.getValue(), agents[index]);
		return false;
	}

	private boolean handleSelectedUrl(int action, Uri uri) {
		// Action 1 attaches the URL as a download into the current knoten, preparing one first;
		// action 3 attaches it as media with the page title and closes when done; action 2 opens
		// it in the browser. Other actions and a null Uri give false.
		if (uri == null)
			return false;
		if (action == 1) {
			prepareCurrentKnoten();
			attachDownload(uri, currentKnoten);
		} else {
			if (action == 3)
				return attachUrl(uri.toString(), true, mediaTypePattern);
			if (action != 2)
				return false;
			navigate(uri);
		}
		return true;
	}

	private boolean attachOrDeliver(String url) {
		// Delivers when autoAttach is off; otherwise attaches and closes the browser once loading
		// finishes.
		if (!autoAttach)
			return deliverUrl(url);
		return attachUrl(url, false, true, null);
	}

	private boolean attachUrl(String url) {
		return attachUrl(url, false, null);
	}

	private boolean attachUrl(String url, boolean useTitle, Pattern pattern) {
		return attachUrl(url, useTitle, false, pattern);
	}

	private static boolean isHttpUri(Uri uri) {
		// True only for absolute URLs with scheme exactly "http" or "https"; relative or other
		// schemes give false.
		if (uri != null && uri.isAbsolute()) {
			String scheme = uri.getScheme();
			return StringUtils.equal("http", scheme) || StringUtils.equal("https", scheme);
		}
		return false;
	}

	private File getDbDir(boolean create) {
		// The database directory sits beside the browser cache under the per-vault root; create
		// makes it if missing.
		File cache = getCacheRoot();
		File dbCache = new File(cache, "browserDB");
		if (create)
			dbCache.mkdirs();
		return dbCache;
	}

	private boolean attachUrl(String url, boolean useTitle, boolean closeWhenDone, Pattern pattern) {
		return new UrlAttacher(url, useTitle, closeWhenDone, pattern).start();
	}

	private boolean attachDownload(final Uri uri, final Knoten target) {
		// Needs a writable target. The page URL is read on the UI thread before the task starts
		// and sent as referer, together with the user agent and the login of the auth panel for
		// the same host. An OK result is set only when something was loaded.
		if (uri != null && target != null && target.isWritable()) {
			final String pageUrl = webView.getUrl();
			new AttachmentLoader(menuHelper, R.string.task_attachDownload) {
				@Override
				protected void onAutoDismiss() {
					super.onAutoDismiss();
					if (anyLoaded)
						ActivityAttachBrowser.this.setResult(RESULT_OK);
				}

				@Override
				protected void doWork() throws Exception {
					setReferer(pageUrl);
					setUserAgent(ParoleSettings.instance.userAgent.getValue());
					setCredentials(authPanel.credentialsFor(uri));
					loadUri(uri, null);
				}

				@Override
				protected ObjectDomain getConfig() {
					Knoten node = target;
					return node == null ? null : node.getDomain();
				}

				@Override
				protected Knoten getActiveSession() {
					return target;
				}
			}.start();
			return true;
		}
		return false;
	}

	private void logCacheFiles(File f) {
		// Walks the tree depth first and logs each regular file; unreadable directories are
		// skipped.
		if (f != null && f.exists()) {
			if (f.isFile()) {
				AppLog.warn(TAG, "cache f " + f.getAbsolutePath());
			} else {
				File[] fList = f.listFiles();
				if (fList == null)
					return;
				for (int i = 0; i < fList.length; i++)
					logCacheFiles(fList[i]);
			}
		}
	}

	/**
	 * Delete all files in the directory and its subdirectories.
	 * @param f Directory
	 */
	private static void deleteFiles(File f) {
		// Subdirectories are emptied recursively before they are removed; files that cannot be
		// deleted, and anything still listed afterwards, are logged. Any exception ends the walk
		// silently.
		try {
			if (f != null && f.canRead()) {
				File[] ff = f.listFiles();
				for (int i = 0; i < ff.length; i++) {
					if (ff[i].isDirectory()) {
						deleteFiles(ff[i]);
						ff[i].delete();
					} else if (!ff[i].delete()) {
						AppLog.warn(TAG, "undeleted " + ff[i].getAbsolutePath());
					}
				}

				ff = f.listFiles();
				for (int i = 0; i < ff.length; i++)
					AppLog.warn(TAG, "undeleted " + ff[i].getAbsolutePath());
			}
		} catch (Exception e) {
			/**/
		}
	}

	private void selectUserAgent(int index) {
		// Indices outside the agent array use entry 0. Choosing the agent already set stores ""
		// instead, which returns to the WebView default, so calling selectUserAgent(3) twice
		// toggles agent 3 on and off.
		String current = ParoleSettings.instance.userAgent.getValue();
		String[] agents = getResources().getStringArray(R.array.userAgents);
		String agent = agents[index >= agents.length || index < 0 ? 0 : index];
		String newAgent = StringUtils.equal(current, agent) ? "" : agent;
		ParoleSettings.instance.userAgent.setValue(newAgent);
		updateUserAgent(true);
	}

	private boolean clearAllCaches(Context context) {
		// Deletes the contents of both cache directories without creating them; an exception is
		// logged and gives false.
		try {
			deleteFiles(getBrowserCacheDir(false));
			deleteFiles(getDbDir(false));
			return true;
		} catch (Exception e) {
			AppLog.errorWithThrowable(TAG, "clearCache", e);
			return false;
		}
	}

	private boolean showLoginDialog(final String realm, String account) {
		// Shown only once at a time, for an absolute page URL with a host, and only when the
		// current knoten holds both a user name and a password; OK types them in through
		// fillInFelder. The WebView's own login handling is never taken over, as every path
		// returns false.
		if (authDialogShown)
			return false;
		if (webView.getUrl() == null)
			return false;
		Uri uri = Uri.parse(webView.getUrl());
		if (!uri.isAbsolute())
			return false;
		if (StringUtils.isEmpty(uri.getHost()))
			return false;
		if (!new Credentials(currentKnoten).isComplete())
			return false;
		authDialogShown = true;
		new DialogTask<Dialog>(menuHelper) {
			@Override
			public Dialog createDialog() {
				return new AlertDialog.Builder(manager.getThemedContext())
						.setTitle(R.string.aab_autoLoginTitle).setMessage(realm)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								fillInFelder();
							}
						}).create();
			}

			@Override
			public void onFinished(Dialog dialog) {
				authDialogShown = false;
			}
		}.show();
		return false;
	}

	private boolean navigate(Uri uri) {
		if (uri == null)
			return false;
		loadFailed = false;
		String url = uri.toString();
		if (StringUtils.isEmpty(url))
			return false;
		titleView.setText("");
		faviconView.setImageBitmap(null);
		if (uri.isAbsolute())
			return loadUrlIfAllowed(url);
		if (looksLikeHost(url))
			return loadUrlIfAllowed("http://" + url);
		return loadUrlIfAllowed("http://www.google.com.au/search?q=" + Uri.encode(url));
	}

	public static void clearCookies(Context context) {
		// Cookies, saved passwords and form data are cleared in two separate tries, so a failure
		// in one still lets the other run; a null context does nothing.
		if (context == null)
			return;
		try {
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			if (cookieManager != null)
				cookieManager.removeAllCookie();
		} catch (Exception e) {
			// nothing happens, when no cookies were stored.
		}
		try {
			WebViewDatabase database = WebViewDatabase.getInstance(context);
			if (database != null) {
				database.clearUsernamePassword();
				database.clearFormData();
			}
		} catch (Exception e) {
			// nothing happens, when no cookies were stored.
		}
	}

	private File getBrowserCacheDir(boolean create) {
		// The browser cache directory lies under the per-vault root; create makes it if missing.
		File dir = getCacheRoot();
		File browserDir = new File(dir, "browser");
		if (create)
			browserDir.mkdirs();
		return browserDir;
	}

	protected boolean usesOwnTitle() {
		return false;
	}

	/**
	 * Binds BrowserTab items from the tabs list to TabLine rows; getItem maps a row back to its
	 * tab for taps.
	 */
	private class TabAdapter extends LazyListAdapter<BrowserTab, TabLine> {
		@Override
		protected BrowserTab getItem(TabLine view) {
			return view.tab;
		}

		@Override
		protected void bind(TabLine view, BrowserTab item) {
			view.setTab(item);
		}

		@Override
		protected TabLine createView(BrowserTab item) {
			return new TabLine();
		}

		@Override
		protected int getLayoutId(BrowserTab item) {
			return R.layout.activity_attach_browser_tab_line;
		}
	}

	/**
	 * One row of the tab list showing a tab's title, URL and icon; tapping the row or its icon
	 * loads that tab's page into the main browser.
	 */
	private class TabLine extends SelfScrollableContainer implements LazySelectable, ListItemAction {
		private BrowserTab tab;
		private AutoSizeText titleView;
		private AutoSizeText urlView;
		private ImageFitView iconView;

		public TabLine() {
			super(ActivityAttachBrowser.this);
			getLayoutInflater().inflate(R.layout.activity_attach_browser_tab_line, this);
			titleView = (AutoSizeText) findViewById(R.id.aabtl_title);
			urlView = (AutoSizeText) findViewById(R.id.aabtl_url);
			iconView = (ImageFitView) findViewById(R.id.aabtl_icon);
			iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					registerWithParents();
				}
			});
		}

		/** Load the page of the tab into the main browser. */
		private boolean registerWithParents() {
			// A tab that has not started a page yet has no URL and gives false. If the load is
			// diverted to the mail import dialog, the list stays open.
			BrowserTab current = tab;
			String url = current == null ? null : current.url;
			if (url == null)
				return false;
			if (!loadUrlIfAllowed(url))
				return false;

			tabList.setVisibility(View.GONE);
			AnalyticsEvents.sendNavigateTab(getContext());
			return true;
		}

		void setTab(BrowserTab newTabData) {
			tab = newTabData;
			updateViews();
		}

		public void updateViews() {
			// Tabs without a received favicon show the default browse icon.
			BrowserTab current = tab;
			if (current == null)
				return;
			urlView.setText(current.url);
			titleView.setText(tab.title);
			Bitmap icon = tab.icon;
			if (icon != null)
				iconView.setImageBitmap(icon);
			else
				iconView.setImageResource(R.drawable.img_btn_browse);
		}

		@Override
		public void refresh(boolean force) {
			updateViews();
		}

		@Override
		public void refresh() {
			updateViews();
		}

		@Override
		public void onTap() {
			registerWithParents();
		}

		@Override
		public void setListSelected(boolean selected) {
		}
	}

	/** executes the attachment of a URL file */
	private class UrlAttacher {
		/**
		 * Holds one attach request until start decides how to load it.
		 */
		private String url;
		private boolean useTitle;
		private boolean closeWhenDone;
		private Pattern mimePattern;

		public UrlAttacher(String anUrl, boolean useTitle, boolean close, Pattern pattern) {
			url = anUrl;
			this.useTitle = useTitle;
			closeWhenDone = close;
			mimePattern = pattern;
		}

		private boolean attachBlob() {
			return new BlobUrl(url).handle();
		}

		/**
		 * Blob URLs go to BlobUrl. Outside cache mode a writable knoten must exist, created if
		 * needed. Pages on youtube.com are loaded through the cache path, other URLs directly;
		 * once a task is started the result is true whatever it loads.
		 */
		public boolean start() {
			if (StringUtils.isEmpty(url))
				return false;
			if (url.startsWith("blob:"))
				return attachBlob();

			if (!cacheMode) {
				prepareCurrentKnoten();
				if (currentKnoten == null)
					return false;
				if (!currentKnoten.isWritable())
					return false;
			}

			if (checkLoginThenLoad(url, useTitle, closeWhenDone, mimePattern))
				return true;

			loadWithTask(url, useTitle, false, closeWhenDone, mimePattern);
			return true;
		}

		/**
		 * Matches hosts ending in "youtube.com" case-insensitively, so "m.youtube.com" counts as
		 * well.
		 */
		private boolean isYoutubeUrl(String urlString) {
			if (urlString == null)
				return false;
			Uri uri = Uri.parse(urlString);
			if (uri != null && uri.isAbsolute()) {
				String h = uri.getHost();
				if (h != null && h.toLowerCase(Locale.getDefault()).endsWith("youtube.com"))
					return true;
			}
			return false;
		}

		/** Downloads from youtube pages are loaded into the cache, after an optional warning. */
		private boolean checkLoginThenLoad(final String url, final boolean useTitle, final boolean close,
				final Pattern pattern) {
			// The check is made on the page shown, not on the URL to attach. When the restriction
			// warning is enabled, loading waits for the dialog, and its checkbox turns the warning
			// off for later attachments.
			if (!isYoutubeUrl(webView.getUrl()))
				return false;

			if (ParoleSettings.instance.showDownloadRestriction.getValue()) {
				new DialogTask<DownloadRestrictionDialog>(menuHelper) {
					@Override
					public void onFinished(DownloadRestrictionDialog dialog) {
						if (dialog.notAgainBox.isChecked())
							ParoleSettings.instance.showDownloadRestriction.setValue(false);
						UrlAttacher.this.loadWithTask(url, useTitle, true, close, pattern);
					}

					@Override
					public DownloadRestrictionDialog createDialog() {
						return new DownloadRestrictionDialog();
					}
				}.show();
			} else {
				loadWithTask(url, useTitle, true, close, pattern);
			}
			return true;
		}

		private void loadWithTask(String urlString, boolean useTitle, boolean useCache, boolean closeWhenDone,
				Pattern pattern) {
			// A blocked mime type also calls onLoadFinished, which does nothing in this class.
			new AttachTask(urlString, useTitle, useCache, closeWhenDone, pattern) {
				@Override
				protected void onUrlBlocked() {
					super.onUrlBlocked();
					UrlAttacher.this.onLoadFinished();
				}
			}.start();
		}

		// overwrite this
		protected void onLoadFinished() {
		}
	}

	/** executes the attachment of a URL file in background. */
	private class AttachTask extends AttachmentLoader {
		/**
		 * Everything the background work needs from the UI is copied in the constructor on the UI
		 * thread, so doWork does not touch the WebView. urlBlocked records that isMimeAccepted
		 * rejected the content.
		 */
		private boolean urlBlocked;
		private String url;
		private boolean cache;
		private boolean closeWhenDone;
		private Pattern mimePattern;
		private VideoList safeStoreRef;
		private String pageUrl;
		private Knoten knoten;
		private String docTitle;
		private String altTitle;
		private TempAttachment attachResult = null;

		/**
		 * The progress label tells whether the resource goes into the cache or is downloaded.
		 */
		public AttachTask(boolean useCache) {
			super(menuHelper, useCache ? R.string.task_attachCache : R.string.task_attachDownload);
		}

		public AttachTask(String urlString, boolean useTitle, boolean useCache, boolean closeWhenDone,
				Pattern pattern) {
			this(useCache);
			url = urlString;
			cache = useCache;
			this.closeWhenDone = closeWhenDone;
			mimePattern = pattern;
			// The video list is only used in cache mode; otherwise the resource goes into the
			// knoten captured here.
			safeStoreRef = cacheMode ? VideoList.getInstance(ActivityAttachBrowser.this) : null;
			pageUrl = webView.getUrl();
			knoten = currentKnoten;
			docTitle = webView.getTitle();
			altTitle = useTitle ? docTitle : null;
		}

		private void attachDirect(Uri uri) throws Exception {
			// An OK result is set only when loadUri reports that it stored something.
			if (loadUri(uri, null))
				ActivityAttachBrowser.this.setResult(RESULT_OK);
		}

		private void attachWithSafe(Uri uri) throws Exception {
			// the file with the entries will be reloaded, so close it
			if (ParoleActivity.settings.isCurrentFileOpen())
				ParoleActivity.currentMaster.getDomain().flush();

			// A temporary attachment and a video list item are created before loading. On a
			// failure, or when nothing was stored, the item and temp file are removed unless the
			// item is already present; a success commits the temp attachment into the item. The
			// item's progress reporter is detached on every path.
			attachResult = new TempAttachment();
			VideoList.VideoItem item = safeStoreRef.addUri(uri, docTitle);
			item.setCached(cache);
			item.attachTask(progressReporter);
			boolean vaultWasChanged;
			try {
				vaultWasChanged = loadUri(uri, null);
			} catch (Throwable ex) {
				if (!item.isPresent()) {
					attachResult.deleteTemp();
					item.remove();
				}
				item.attachTask(null);
				throw ex;
			}

			if (vaultWasChanged) {
				ActivityAttachBrowser.this.setResult(RESULT_OK);
				attachResult.commit(item);
			} else if (!item.isPresent()) {
				attachResult.deleteTemp();
				item.remove();
			}
			item.attachTask(null);
		}

		/** Apply the mime type restrictions of the task and of the start parameters. */
		private boolean isAllowedUrl(String mimeType) {
			// Empty mime types pass. Otherwise both the task's pattern and the start argument's
			// pattern must find a match, so "video/mp4" passes mediaTypePattern and "text/html"
			// does not.
			if (StringUtils.isEmpty(mimeType))
				return true;
			Pattern pattern = mimePattern;
			if (pattern != null && !pattern.matcher(mimeType).find())
				return false;
			return downloadPattern == null || downloadPattern.matcher(mimeType).find();
		}

		private void showResultToast() {
			// Resource id 0 means the caller gave no message, so nothing is shown.
			int resourceId = browserArgs.mimeTypeMessageId.get();
			if (resourceId == 0)
				return;
			try {
				Toast.makeText(ActivityAttachBrowser.this, resourceId, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				/**/
			}
		}

		/** if there is an alternate title, take it. */
		@Override
		protected String processName(String attachmentName) {
			// The page title chosen by useTitle wins, then the attachment's own name, then the
			// page title as fallback.
			if (!StringUtils.isEmpty(altTitle))
				return altTitle;
			if (!StringUtils.isEmpty(attachmentName))
				return attachmentName;
			return docTitle;
		}

		@Override
		protected void doWork() throws Exception {
			// Agent, referer and host-bound credentials are set before loading so the request
			// matches what the browser itself sent.
			Uri uri = Uri.parse(url);
			setUserAgent(ParoleSettings.instance.userAgent.getValue());
			setReferer(pageUrl);
			setCredentials(authPanel.credentialsFor(uri));
			if (cacheMode)
				attachWithSafe(uri);
			else
				attachDirect(uri);
		}

		@Override
		protected ObjectDomain getConfig() {
			Knoten node = getActiveSession();
			return node == null ? null : node.getDomain();
		}

		@Override
		protected Knoten getActiveSession() {
			// In cache mode the session is the temporary attachment made by attachWithSafe;
			// otherwise the knoten captured at construction.
			return cacheMode ? attachResult.getAttachment() : knoten;
		}

		protected void onUrlBlocked() {
			showResultToast();
		}

		@Override
		protected void onAutoDismiss() {
			// With something loaded an OK result is set; with nothing loaded and no blocked mime
			// type the browser stays open. A blocked mime type shows the caller's message, and in
			// both other cases closeWhenDone finishes the activity.
			super.onAutoDismiss();
			if (anyLoaded) {
				ActivityAttachBrowser.this.setResult(RESULT_OK);
			} else {
				if (!urlBlocked)
					return;
				onUrlBlocked();
			}
			if (closeWhenDone)
				ActivityAttachBrowser.this.finish();
		}

		@Override
		protected boolean isMimeAccepted(String mimeType) {
			// Rejection is remembered so onAutoDismiss can tell a blocked mime type from a failed
			// load.
			if (isAllowedUrl(mimeType))
				return true;
			urlBlocked = true;
			return false;
		}
	}

	/** Offers the import of mails, when a mail link of the vault's server is opened. */
	private class MailImporter {
		/**
		 * The parser is kept between calls and rebuilt by getParser when the current vault
		 * changes.
		 */
		private MailLinkParser parser;

		/**
		 * Acts only for an editable vault that can import mail and for a URL the parser
		 * recognises. True means the import dialog was shown, so callers skip their own load; the
		 * dialog loads the page if the user declines the import.
		 */
		public boolean handle(final String url) {
			if (StringUtils.isEmpty(url))
				return false;
			if (!ParoleActivity.settings.editable)
				return false;
			if (ParoleActivity.currentMaster == null)
				return false;
			if (!ParoleActivity.currentMaster.operations.canImportMail())
				return false;
			final String mailId = getParser().mailIdOf(url);
			if (mailId == null)
				return false;
			new DialogTask<MailImportDialog>(menuHelper) {
				@Override
				public void onFinished(MailImportDialog dialog) {
					if (dialog.loadPage) {
						webView.loadUrl(url);
						errorPanel.setErrorShown(false);
					}
				}

				@Override
				public MailImportDialog createDialog() {
					return new MailImportDialog(mailId);
				}
			}.show();
			return true;
		}

		private MailLinkParser getParser() {
			MailLinkParser current = parser;
			if (current == null || !current.isFor(ParoleActivity.currentMaster))
				parser = new MailLinkParser(ParoleActivity.currentMaster);
			return parser;
		}

		private class MailLinkParser {
			private ObjectDomain.Ref<SyncVault> masterRef;
			private String host;

			public MailLinkParser(SyncVault master) {
				masterRef = ObjectDomain.refOf(master);
				if (master == null)
					return;
				try {
					VaultItem vaultItem = master.getVaultItem();
					if (vaultItem == null)
						return;
					String serverUrl = vaultItem.getServerName();
					if (serverUrl == null)
						return;
					String rest;
					if (serverUrl.startsWith("http://")) {
						rest = serverUrl.substring(7);
					} else {
						if (!serverUrl.startsWith("https://"))
							return;
						rest = serverUrl.substring(8);
					}
					int indexOf = rest.indexOf('/');
					if (indexOf < 1)
						return;
					host = rest.substring(0, indexOf);
				} catch (Exception e) {
					/**/
				}
			}

			public boolean isFor(SyncVault master) {
				return ObjectDomain.refersTo(master, masterRef);
			}

			public String mailIdOf(String url) {
				if (url != null && host != null) {
					String rest;
					if (url.startsWith("http://")) {
						rest = url.substring(7);
					} else {
						if (!url.startsWith("https://"))
							return null;
						rest = url.substring(8);
					}
					if (!rest.startsWith(host))
						return null;
					String path = rest.substring(host.length());
					int indexOf = path.indexOf('?');
					if (indexOf < 0)
						return null;
					if (!path.substring(0, indexOf).endsWith("/Member/EMail.aspx"))
						return null;
					indexOf++;
					String query = path.substring(indexOf);
					if (!query.startsWith("id="))
						return null;
					return query.substring(3);
				}
				return null;
			}
		}
	}

	/** Confirm the import of a mail into the vault. */
	private class MailImportDialog extends Dialog {
		/**
		 * Read by MailImporter when the dialog closes; true means the mail page should be loaded
		 * in the browser after all.
		 */
		boolean loadPage = false;
		private String mailId;
		private Button okButton;
		private CheckBox bindEmailBox;
		private CheckBox bccBox;
		View notAvailableView;

		public MailImportDialog(String id) {
			super(menuHelper.getThemedContext());
			mailId = id;
			setContentView(R.layout.dialog_mail_import);
			setTitle(R.string.dmi_title);
			((Button) findViewById(R.id.dmi_btnCancel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadPage = true;
					dismiss();
				}
			});
			okButton = (Button) findViewById(R.id.dmi_btnOK);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitImport();
				}
			});
			bindEmailBox = (CheckBox) findViewById(R.id.dmi_bindEMail);
			bccBox = (CheckBox) findViewById(R.id.dmi_BCC);
			notAvailableView = findViewById(R.id.dmi_msgNotAvailable);
			notAvailableView.setVisibility(View.GONE);
		}

		/**
		 * The check boxes are read on the UI thread before the background import. A failed import
		 * shows the not-available message and keeps the dialog open; a successful one shows a
		 * toast and closes it.
		 */
		private void submitImport() {
			final boolean bind = bindEmailBox.isChecked();
			final boolean bcc = bccBox.isChecked();
			new ReportTask(getContext(), R.string.dmi_title) {
				private boolean imported;

				@Override
				protected void onDetailsToggled(boolean canceled) {
					if (!canceled) {
						loadPage = true;
						dismiss();
					}
				}

				@Override
				protected void onAutoDismiss() {
					if (!imported) {
						notAvailableView.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(getContext(), R.string.dmi_msgImported, Toast.LENGTH_SHORT).show();
						dismiss();
						refreshParent();
					}
				}

				@Override
				protected void doWork() {
					imported = ParoleActivity.currentMaster.operations.importMail(mailId, bcc, bind);
				}
			}.start();
		}

		protected void refreshParent() {
			new ParoleActivity.DeferredAction() {
				@Override
				protected void execute(ParoleActivity.Navigator nav) {
					nav.showStart();
				}
			};
		}
	}

	/** Input fields to log into a password protected website. */
	private class AuthPanel {
		/**
		 * pendingAuth is the WebView's handler waiting for an answer; the user name and password
		 * last sent are kept for credentialsFor, which downloads use for the same host.
		 */
		private HttpAuthHandler pendingAuth;
		private String authHost;
		private String userName;
		private String password;
		private View panelView;
		private TextView realmView;
		private EditText usernameField;
		private GeheimEingabe passwordField;
		private Button loginButton;

		public AuthPanel() {
			panelView = findViewById(R.id.aab_auth);
			realmView = (TextView) panelView.findViewById(R.id.auc_realm);
			usernameField = (EditText) panelView.findViewById(R.id.auc_username);
			passwordField = (GeheimEingabe) getFragmentManager().findFragmentById(R.id.auc_pwd);
			loginButton = (Button) panelView.findViewById(R.id.auc_login);
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitCredentials();
					setPanelVisible(false);
				}
			});

			// The plain text switch is restored from the settings only when the password field can
			// persist that choice.
			if (passwordField.canPersist() && ParoleSettings.instance.saveParoleKlartext.getValue()) {
				passwordField.setPlainText(true);
				passwordField.setPlainChecked(ParoleSettings.instance.paroleKlartext.getValue());
			}

			panelView.setVisibility(View.GONE);
		}

		private void submitCredentials() {
			// Without a pending request nothing is sent. The credentials are kept only when
			// proceed did not throw.
			if (pendingAuth == null)
				return;

			String name = usernameField.getText().toString();
			String pwd = passwordField.getText();
			try {
				pendingAuth.proceed(name, pwd);
				pendingAuth = null;
				userName = name;
				password = pwd;
			} catch (Exception e) {
				/**/
			}
		}

		private void fillSavedCredentials() {
			// Only while the panel is shown; the fields are cleared unless the current knoten
			// holds both a user name and a password.
			if (!isPanelVisible())
				return;

			Credentials saved = new Credentials(currentKnoten);
			if (!saved.isComplete()) {
				passwordField.clear();
				usernameField.setText("");
			} else {
				usernameField.setText(saved.userName);
				passwordField.setText(saved.password);
			}
		}

		private void saveCredentials() {
			// Remembers whether the password was shown as plain text, and the checked state, for
			// the next panel.
			if (passwordField.canPersist()) {
				ParoleSettings.instance.saveParoleKlartext.setValue(passwordField.isPlainText());
				if (passwordField.isPlainText())
					ParoleSettings.instance.paroleKlartext.setValue(passwordField.isPlainChecked());
			}
		}

		/**
		 * Put sent text into the login fields.
		 * @return true if the text was assigned to the login fields.
		 */
		public boolean usePassword(String text) {
			// The first text sent goes into the user name and moves the focus to the password;
			// text sent while the password has focus goes there.
			if (!isPanelVisible())
				return false;
			if (StringUtils.isEmpty(text))
				return false;

			if (passwordField.hasAnyFocus()) {
				passwordField.setText(text);
			} else {
				usernameField.setText(text);
				passwordField.focusPasswordField();
			}
			return true;
		}

		public boolean isPanelVisible() {
			return panelView.getVisibility() == View.VISIBLE;
		}

		public boolean cancelLogin() {
			if (!isPanelVisible())
				return false;
			setPanelVisible(false);
			return true;
		}

		public void showAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// The handler and host are replaced and the last credentials cleared, so a new host
			// never gets the old login; saved credentials of the current knoten are filled in.
			pendingAuth = handler;
			setPanelVisible(true);
			realmView.setText(realm);
			authHost = host;
			userName = null;
			password = null;
			fillSavedCredentials();
		}

		public void setPanelVisible(boolean value) {
			boolean wasVisible = isPanelVisible();
			panelView.setVisibility(value ? View.VISIBLE : View.GONE);
			// Hiding the panel cancels the pending request, and the plain text choice is saved only
			// when the panel was visible.
			if (!value) {
				if (pendingAuth != null)
					pendingAuth.cancel();
				pendingAuth = null;
				if (wasVisible)
					saveCredentials();
			}
		}

		public String credentialsFor(Uri uri) {
			// Returns "user:password" only for a URI whose host equals the auth host ignoring
			// case, so "Example.org" matches "example.org"; null when nothing was sent yet.
			if (StringUtils.isEmpty(userName))
				return null;
			if (authHost == null)
				return null;
			if (uri == null)
				return null;
			String h = uri.getHost();
			if (StringUtils.isEmpty(h))
				return null;
			// The credentials apply only when the requested host is the auth host.
			if (!authHost.equalsIgnoreCase(h))
				return null;

			return userName + ":" + password;
		}
	}

	/** Login data stored in the fields of a knoten. */
	private static class Credentials {
		/**
		 * Filled from the knoten's tag list in the constructor; fields stay null when no matching
		 * entry exists.
		 */
		public String userName;
		public String password;
		public String host;
		public final Knoten knoten;

		public Credentials(Knoten knoten) {
			this.knoten = knoten;
			read();
		}

		/**
		 * Kind 2 entries give the password and kind 1 entries the user name, a later non-empty
		 * entry replacing an earlier one. The host comes from the first flag-2 entry that parses
		 * to an absolute URL. An entry that throws is skipped.
		 */
		private void read() {
			Knoten source = knoten;
			if (source == null || source.getTagList() == null)
				return;
			for (TagList.TagEntry entry : source.getTagList()) {
				try {
					String value = entry.getName();
					if (StringUtils.isEmpty(value))
						continue;
					CardField field = entry.getTag();
					if (field == null)
						continue;
					if (field.getKind() == 2)
						password = value;
					else if (field.getKind() == 1)
						userName = value;
					if (host != null || !field.hasFlag((short) 2))
						continue;
					Uri uri = Uri.parse(value);
					if (!uri.isAbsolute())
						continue;
					host = uri.getHost();
				} catch (Exception e) {
					/**/
				}
			}
		}

		public boolean isComplete() {
			return !StringUtils.isEmpty(password) && !StringUtils.isEmpty(userName);
		}
	}

	/**
	 * Offer an additional plugin or an external browser.
	 */
	private class PluginDialog extends Dialog {
		/**
		 * handled becomes true when the market is opened or an external browser was started;
		 * showPluginDialog finishes the activity when it stays false.
		 */
		public boolean handled;
		private PluginDescriptor plugin;
		private CheckBox notAgainBox;

		public PluginDialog(PluginDescriptor descriptor) {
			super(menuHelper.getThemedContext());
			plugin = descriptor;
			setContentView(R.layout.dialog_permission_or_extern_browser);
			setTitle(R.string.dpe_title);
			notAgainBox = (CheckBox) findViewById(R.id.dpe_notAgain);
			((TextView) findViewById(R.id.dpe_pluginName)).setText(plugin.title);
			final MarketLink marketButton = (MarketLink) findViewById(R.id.dpe_pluginLink);
			View.OnClickListener openMarket = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handled = true;
					marketButton.launchMarket();
				}
			};
			marketButton.setPackage(plugin.packageName);
			marketButton.setImageResource(plugin.iconResId);
			marketButton.setOnClickListener(openMarket);
			findViewById(R.id.dpe_btnPlugin).setOnClickListener(openMarket);
			findViewById(R.id.dpe_btnExtern).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (notAgainBox.isChecked())
						ParoleSettings.instance.askForInternalBrowser.setValue(false);
					handled = ActivityAttachBrowser.this.startExternalIntent();
				}
			});
		}
	}

	/** Warn about the restricted download of videos. */
	private class DownloadRestrictionDialog extends Dialog {
		/**
		 * Only the not-again box is read by checkLoginThenLoad, which loads the video after the
		 * dialog in any case.
		 */
		private CheckBox notAgainBox;

		public DownloadRestrictionDialog() {
			super(menuHelper.getThemedContext());
			setContentView(R.layout.dialog_download_restriction);
			setTitle(R.string.ddr_title);
			notAgainBox = (CheckBox) findViewById(R.id.ddr_notAgain);
		}
	}

	/** Tells, that no video was found on the page. */
	private class NoVideoDialog extends Dialog {
		/**
		 * selectedUrl is set by a help link click and loaded by showVideoCount when the dialog
		 * closes.
		 */
		private String selectedUrl;
		private CheckBox notAgainBox;

		public NoVideoDialog(int countFrames) {
			super(menuHelper.getThemedContext());
			setContentView(R.layout.dialog_no_video);
			setTitle(R.string.dnv_title);
			TextView msgView = (TextView) findViewById(R.id.dnv_msg);
			// A frame count below one means nothing found; otherwise the message says how many
			// frames could not be searched.
			if (countFrames < 1)
				msgView.setText(R.string.aab_msg_noVideo);
			else
				msgView.setText(ActivityAttachBrowser.this.getResources()
						.getString(R.string.aab_msg_foundFrames, countFrames));
			notAgainBox = (CheckBox) findViewById(R.id.dnv_notAgain);
			TextViewLinks helpView = (TextViewLinks) findViewById(R.id.dnv_help);
			helpView.setOnLinkClickListener(new TextViewLinks.OnLinkClickListener() {
				@Override
				public boolean onLinkClick(Uri uri) {
					selectedUrl = uri.toString();
					dismiss();
					return true;
				}
			});
		}
	}

	/**
	 * Displays a text telling the reason for a broken page and add a button
	 * for each Android activity, that can handle the url.
	 */
	private class ErrorPanel {
		/**
		 * errorShown mirrors the panel's visibility so setErrorShown only changes views on a real
		 * switch.
		 */
		private boolean errorShown;
		private PackageManager packageManager;
		private View errorView;
		private TextView urlView;
		private TextView descriptionView;
		/** container for buttons to launch some activities. */
		private ViewGroup appListView;
		private View appListLabel;

		public ErrorPanel() {
			errorView = findViewById(R.id.aab_errorInfo);
			errorView.setVisibility(View.GONE);
			urlView = (TextView) findViewById(R.id.aab_errorUrl);
			descriptionView = (TextView) findViewById(R.id.aab_errorDescription);
			appListView = (ViewGroup) findViewById(R.id.aab_appList);
			appListLabel = findViewById(R.id.aab_appListLabel);
		}

		/**
		 * The WebView becomes invisible rather than gone, so its layout is kept for when the panel
		 * is hidden again.
		 */
		public void setErrorShown(boolean error) {
			if (error == errorShown)
				return;

			errorShown = error;
			errorView.setVisibility(errorShown ? View.VISIBLE : View.GONE);
			webView.setVisibility(errorShown ? View.INVISIBLE : View.VISIBLE);
		}

		public void showError(int errorCode, String description, String failingUrl) {
			// Only absolute URLs are handled, and the panel appears only when some activity can
			// view the URL; otherwise the WebView's own error page stays. The app buttons are
			// rebuilt on each error.
			if (failingUrl == null)
				return;
			Uri uri = Uri.parse(failingUrl);
			if (!uri.isAbsolute())
				return;

			AppLog.warn(TAG, "schema = " + uri.getScheme());

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			if (packageManager == null)
				packageManager = getPackageManager();

			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			if (list != null && list.size() >= 1) {
				descriptionView.setText(description);
				urlView.setText(failingUrl);
				appListView.removeAllViews();
				for (ResolveInfo info : list)
					new AppButton(info, intent);
				setErrorShown(true);

				appListLabel.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
			}
		}

		/**
		 * Each instance adds one button to the app list that starts one resolved activity with a
		 * copy of the failing URL's intent.
		 */
		private class AppButton {
			private Intent launchIntent;
			private Drawable background;

			public AppButton(ResolveInfo info, Intent srcIntent) {
				if (srcIntent != null && info != null) {
					launchIntent = new Intent(srcIntent);
					ActivityInfo activity = info.activityInfo;
					launchIntent.setComponent(new ComponentName(activity.packageName, activity.name));
					View button = getLayoutInflater().inflate(R.layout.extern_app, appListView, false);
					appListView.addView(button);

					ImageView appIcon = (ImageView) button.findViewById(R.id.ea_appIcon);
					TextView appName = (TextView) button.findViewById(R.id.ea_appLabel);

					background = button.getBackground();

					View.OnClickListener click = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							launchApp();
						}
					};

					View.OnTouchListener touch = new View.OnTouchListener() {
						@Override
						@SuppressLint("ClickableViewAccessibility")
						public boolean onTouch(View view, MotionEvent event) {
							updatePressed(event);
							return false;
						}
					};

					appIcon.setOnClickListener(click);
					appName.setOnClickListener(click);
					appIcon.setOnTouchListener(touch);
					appName.setOnTouchListener(touch);

					// An activity whose label is just its class name is shown with its
					// application's label instead.
					String label = info.activityInfo.loadLabel(packageManager).toString();
					if (StringUtils.equal(label, info.activityInfo.name))
						label = info.activityInfo.applicationInfo.loadLabel(packageManager).toString();

					Drawable iconDrawable = info.activityInfo.loadIcon(packageManager);
					if (iconDrawable != null)
						appIcon.setImageDrawable(iconDrawable);

					appName.setText(label);
				}
			}

			protected void updatePressed(MotionEvent event) {
				int action = event.getActionMasked();
				if (action != MotionEvent.ACTION_DOWN) {
					if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
						setPressedState(false);
				} else {
					setPressedState(true);
				}
			}

			/**
			 * The pressed state is removed from the current states and added again when requested:
			 * old {enabled} with state true gives {enabled, pressed}, and false gives {enabled}.
			 */
			private void setPressedState(boolean state) {
				int[] old = background.getState();
				int[] states = new int[old.length + 1];
				int n = 0;
				for (int s : old)
					if (s != android.R.attr.state_pressed)
						states[n++] = s;
				if (state)
					states[n++] = android.R.attr.state_pressed;
				background.setState(Arrays.copyOf(states, n));
			}

			private void launchApp() {
				// A failure to start the app is ignored; the panel stays as it is.
				try {
					startActivity(launchIntent);
				} catch (Throwable x) {
					/**/
				}
			}
		}
	}

	/** Download confirmation for files. */
	private class DownloadDialog extends Dialog {
		/**
		 * True only when the attach button closed the dialog; cancelling or dismissing leaves it
		 * false.
		 */
		public boolean attachChosen;

		public DownloadDialog(String filename, String url) {
			super(menuHelper.getThemedContext());
			setContentView(R.layout.attach_download_file_dialog);
			TextView filenameView = (TextView) findViewById(R.id.adfd_name);
			if (StringUtils.isEmpty(filename))
				filenameView.setVisibility(View.GONE);
			else
				filenameView.setText(filename);

			((TextView) findViewById(R.id.adfd_url)).setText(url);

			((Button) findViewById(R.id.adfd_btnCancel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			((Button) findViewById(R.id.adfd_btnAttach)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					attachChosen = true;
					dismiss();
				}
			});
		}

		/**
		 * The continue box is optional in the layout; a missing box counts as unchecked.
		 */
		public boolean isContinueChecked() {
			CheckBox continueCheckBox = (CheckBox) findViewById(R.id.adfd_continue);
			return continueCheckBox != null && continueCheckBox.isChecked();
		}
	}

	/**
	 * Asks before attaching a download; downloads with a not allowed mime type are ignored.
	 */
	private class DownloadHandler implements DownloadListener {
		/**
		 * check the MIME-Type of a download.
		 * @return true, if the mime type does not match the allowed ones.
		 */
		private boolean isBlockedByPattern(String dataTypeString) {
			// An empty mime type or no download pattern blocks nothing; otherwise the type must
			// find a match in the pattern.
			if (StringUtils.isEmpty(dataTypeString))
				return false;
			if (downloadPattern == null)
				return false;
			return !downloadPattern.matcher(dataTypeString).find();
		}

		@Override
		public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType,
				long contentLength) {
			// The file name shown is taken from the Content-Disposition header; blocked mime types
			// are dropped without asking.
			final String filename = AttachmentLoader.parseParameterValue(contentDisposition);
			if (isBlockedByPattern(mimeType))
				return;

			new DialogTask<DownloadDialog>(menuHelper) {
				@Override
				public void onFinished(DownloadDialog dialog) {
					if (!dialog.attachChosen)
						return;
					// With autoAttach off, an unchecked continue box delivers the URL to the
					// caller and closes; a checked one attaches and keeps browsing.
					if (!dialog.isContinueChecked() && !autoAttach) {
						deliverUrl(url);
						return;
					}
					attachUrl(url);
				}

				@Override
				public DownloadDialog createDialog() {
					return new DownloadDialog(filename, url);
				}
			}.show();
		}
	}

	/**
	 * Attaches all resources of a page in background.
	 */
	private class SavePageTask extends AttachmentLoader {
		/**
		 * span tracks progress across both passes; pendingUrls collects media from JsBridge, which
		 * calls queueUrls on another thread, hence the locking.
		 */
		TaskManager.Span span;
		private int frameIndex;
		private ArrayList<String> pendingUrls = new ArrayList<String>();
		private Knoten knoten;
		private String pageUrl;
		private ArrayList<String> urlList;

		public SavePageTask(Knoten assignTo, String u, ArrayList<String> filterUrls) {
			super(menuHelper, R.string.task_savePage);
			knoten = assignTo;
			pageUrl = u;
			urlList = filterUrls;
		}

		private void saveResources(ArrayList<String> urls) {
			// Each URL adds one progress step, even null ones. The page referer is set from the
			// second URL on, since savePage puts the page URL first when it was missing. A failed
			// URL is logged and skipped, and cancellation stops the loop.
			if (urls != null && urls.size() >= 1) {
				for (String sUrl : urls) {
					if (TaskManager.isThreadCanceled())
						return;
					if (frameIndex++ > 0)
						setReferer(pageUrl);
					span.addProgress(1L);
					if (sUrl == null)
						continue;
					Uri uri = Uri.parse(sUrl);
					if (uri != null && uri.isAbsolute()) {
						setCredentials(authPanel.credentialsFor(uri));
						try {
							loadUri(uri, null);
						} catch (Exception e) {
							AppLog.errorWithThrowable("attacher", "save", e);
						}
					}
				}
			}
		}

		/**
		 * Called by JsBridge.endVideoList; URLs queued before doWork takes its copy are loaded in
		 * the second pass.
		 */
		public void queueUrls(ArrayList<String> list) {
			if (list == null)
				return;
			synchronized (pendingUrls) {
				pendingUrls.addAll(list);
			}
		}

		@Override
		protected void onAutoDismiss() {
			super.onAutoDismiss();
			if (anyLoaded)
				ActivityAttachBrowser.this.setResult(RESULT_OK);
		}

		/**
		 * The first pass loads the URL list; the second loads queued media, continuing the
		 * progress from the first pass's count.
		 */
		@Override
		protected void doWork() {
			setUserAgent(ParoleSettings.instance.userAgent.getValue());
			span = new TaskManager.Span();
			span.startRun(urlList.size(), (byte) 0);
			span.setLimit(R.string.aab_msg_saveResources);
			saveResources(urlList);

			ArrayList<String> nextUrls = new ArrayList<String>();
			synchronized (pendingUrls) {
				nextUrls.addAll(pendingUrls);
			}

			if (nextUrls.size() > 0) {
				span.startRun(urlList.size() + nextUrls.size(), (byte) 0);
				span.setProgress((long) urlList.size());
				saveResources(nextUrls);
			}

			// move videos and audios to the front, then the images
			int fields = knoten.getAttachments().size();
			// Attachments after index 0 are reordered: videos and audios move forward, images
			// follow, and any other type stops later moves. For [page, image, video, other]: the
			// image keeps index 1, the video moves to index 1, and the other stays, giving [page,
			// video, image, other].
			if (fields < 2)
				return;
			int position = 0;
			int images = 0;
			for (int i = 1; i < fields; i++) {
				// The list is read again for each field, since a move builds it anew.
				Knoten.Attachment field = knoten.getAttachments().get(i);
				AttachmentInfo info = field.getInfo();
				if (info != null) {
					MediaType type = AttachmentFiles.typeOfInfo(info);
					int next;
					if (type != MediaType.Video && type != MediaType.Audio) {
						if (type == MediaType.Image) {
							images++;
							next = position;
							position += images;
						} else {
							next = position;
							position = fields;
						}
					} else {
						position++;
						next = position;
					}
					if (position < i)
						knoten.moveStreamTo(field.getKeys(), position);
					position = next;
				}
			}
		}

		@Override
		protected ObjectDomain getConfig() {
			Knoten node = knoten;
			return node == null ? null : node.getDomain();
		}

		@Override
		protected Knoten getActiveSession() {
			return knoten;
		}
	}

	/** Check a page for all videos and audios. */
	private class VideoFinder {
		/**
		 * Results are copied from the bridge in the constructor, so a later script run does not
		 * change what is reported.
		 */
		private ArrayList<String> videoUrls = new ArrayList<String>();
		private ArrayList<String> audioUrls = new ArrayList<String>();
		private String[] otherExtensions = {".js", ".css", "css", ".gif", ".png", ".jpg", ".json", ".htm", ".html", ".php"};
		private String[] mp4Extension = {".mp4"};
		private int frameCount;
		private String pageUrl;

		public VideoFinder() {
			// The scan is posted to the UI thread because the bridge calls endVideoList on its own
			// thread.
			if (videoBridge == null)
				return;
			videoUrls.addAll(videoBridge.videos);
			audioUrls.addAll(videoBridge.audios);
			frameCount = videoBridge.frameCount;
			pageUrl = videoBridge.pageUrl;
			scheduleScan();
		}

		/**
		 * The first video wins, then the first audio; with neither, other loaded URLs are offered,
		 * and only when none qualify the frame count is reported.
		 */
		private void reportFindings() {
			AnalyticsEvents.sendVideoScriptResult(getBaseContext(), videoUrls.size(), audioUrls.size(), frameCount,
					reportTextFor());
			if (videoUrls.size() > 0)
				openVideo(videoUrls.get(0));
			else if (audioUrls.size() > 0)
				openVideo(audioUrls.get(0));
			else if (!loadAlternatives(null))
				showVideoCount(frameCount);
		}

		private void scheduleScan() {
			webView.post(new Runnable() {
				@Override
				public void run() {
					VideoFinder.this.reportFindings();
				}
			});
		}

		private String reportTextFor() {
			// The page host is looked up in the report storage and the result Base64-encoded; any
			// failure gives null.
			String url = pageUrl;
			if (url == null)
				return null;
			Uri uri = Uri.parse(url);
			if (uri == null)
				return null;
			try {
				String host = uri.getHost();
				if (StringUtils.isEmpty(host))
					return null;
				if (reportStore == null)
					reportStore = new ReportStorage("report");
				return Base64Codec.encode(reportStore.lookup(host));
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * A normal URL is attached as media. A blob URL either shows the user agent dialog or,
		 * when that agent is already active, offers alternatives starting with the http URL inside
		 * the blob.
		 */
		private boolean openVideo(String url) {
			if (url == null)
				return false;
			BlobUrl blobRef = new BlobUrl(url);
			if (!blobRef.isBlob())
				return openSingleUrl(url);
			if (blobRef.handle())
				return true;
			if (!loadAlternatives(blobRef.extractHttpUrl()))
				showVideoCount(frameCount);
			return true;
		}

		/**
		 * With the dialog enabled it is shown and may load a help link; otherwise a toast tells
		 * that nothing was found or how many frames could not be searched.
		 */
		private void showVideoCount(final int countFrames) {
			if (ParoleSettings.instance.showNoVideo.getValue()) {
				new DialogTask<NoVideoDialog>(menuHelper) {
					@Override
					public void onFinished(NoVideoDialog dialog) {
						if (dialog.notAgainBox.isChecked())
							ParoleSettings.instance.showNoVideo.setValue(false);
						if (dialog.selectedUrl != null)
							ActivityAttachBrowser.this.loadUrlIfAllowed(dialog.selectedUrl);
					}

					@Override
					public NoVideoDialog createDialog() {
						return new NoVideoDialog(countFrames);
					}
				}.show();
			} else if (countFrames < 1) {
				Toast.makeText(ActivityAttachBrowser.this, R.string.aab_msg_noVideo, Toast.LENGTH_SHORT).show();
			} else {
				String messageHead = getResources().getString(R.string.aab_msg_foundFrames, countFrames);
				Toast.makeText(ActivityAttachBrowser.this, messageHead, Toast.LENGTH_SHORT).show();
			}
		}

		private boolean loadAlternatives(String bureauUrl) {
			// Candidates are ordered: the given URL, then sub-requests seen by the view client,
			// then loaded resources, skipping empties, the page URL and duplicates. The client's
			// lists are copied first because the WebView keeps filling them.
			if (viewClient == null)
				return false;
			String pageUrl = webView.getUrl();

			ArrayList<String> preferedUrls = new ArrayList<String>();
			ArrayList<String> mp4Urls = new ArrayList<String>();

			if (bureauUrl != null)
				preferedUrls.add(bureauUrl);
			ArrayList<String> frameUrls = new ArrayList<String>();
			ArrayList<String> resourceUrls = new ArrayList<String>();
			try {
				// work on copies, the lists are filled by the web view
				synchronized (viewClient.blockedUrls) {
					frameUrls.addAll(viewClient.blockedUrls);
				}
				resourceUrls.addAll(viewClient.loadedUrls);
			} catch (Exception arrayModificationException) {
				AppLog.infoWithThrowable(TAG, "find", arrayModificationException);
			}

			for (String u : frameUrls) {
				if (StringUtils.isEmpty(u) || StringUtils.equal(u, pageUrl) || preferedUrls.contains(u))
					continue;
				preferedUrls.add(u);
				if (!viewClient.loadedUrls.contains(u))
					mp4Urls.add(u);
			}

			for (String u : resourceUrls) {
				if (StringUtils.isEmpty(u) || StringUtils.equal(u, pageUrl) || preferedUrls.contains(u))
					continue;
				preferedUrls.add(u);
			}

			if (preferedUrls.size() < 1)
				return false;

			ArrayList<Uri> goods = new ArrayList<Uri>();
			ArrayList<Uri> bads = new ArrayList<Uri>();
			ArrayList<Uri> toOpen = new ArrayList<Uri>();

			// Kind -1 is dropped as not a video and -2 (no path) is ignored; mp4 paths go first
			// and unknown ones after them in the list offered.
			for (String s : preferedUrls) {
				try {
					Uri uri = Uri.parse(s);
					int kind = classifyUrl(uri);
					if (kind == -1)
						bads.add(uri);
					else if (kind == 0)
						toOpen.add(uri);
					else if (kind == 1)
						goods.add(uri);
				} catch (Exception e) {
					/**/
				}
			}
			// False when only non-video URLs remain, so the caller reports the frame count
			// instead.
			if (goods.size() + toOpen.size() < 1)
				return false;

			AppLog.info(TAG, "Search " + preferedUrls.size() + " good " + goods.size());
			goods.addAll(toOpen);
			selectVideoUrls(goods);
			return true;
		}

		/**
		 * Attached as media with the page title and closing when done, the same as selection
		 * action 3.
		 */
		private boolean openSingleUrl(String url) {
			return attachUrl(url, true, mediaTypePattern);
		}

		/**
		 * Try to mark the video link as good or bad.
		 * @return 0 : unknown; 1 : mp4 file; -1 : not a video file; -2 : no path.
		 */
		private int classifyUrl(Uri uri) {
			if (uri == null)
				return -2;
			String path = uri.getEncodedPath();
			if (StringUtils.isEmpty(path))
				return -2;
			// The path is lowercased, so "/Clip.MP4" ends in ".mp4" and counts as mp4; extensions
			// are tested against the path only, never the query.
			String u = path.toLowerCase();
			for (String s : mp4Extension)
				if (u.endsWith(s))
					return 1;
			for (String s : otherExtensions)
				if (u.endsWith(s))
					return -1;
			return 0;
		}

		/**
		 * Propose a list of urls to the user.
		 * @return false, if the list is empty
		 */
		private boolean selectVideoUrls(ArrayList<Uri> list) {
			if (list != null && list.size() >= 1) {
				String[] uriStrings = new String[list.size()];
				for (int i = 0; i < list.size(); i++)
					uriStrings[i] = list.get(i).toString();

				ActivitySelectUrl.Params startParams = new ActivitySelectUrl.Params();
				startParams.urls.set(uriStrings);
				startParams.pageUrl.set(webView.getUrl());
				startParams.mode.set(1);
				startCall(ActivitySelectUrl.class, selectUrlState, startParams);
				return true;
			}
			return false;
		}
	}

	/** A "blob:" url of a html5 video. */
	private class BlobUrl {
		/**
		 * The raw URL as given; isBlob checks its "blob:" prefix.
		 */
		public final String url;

		public BlobUrl(String url) {
			this.url = url;
		}

		/**
		 * Tell the user, that the video can't be downloaded with the current user agent.
		 * @return true.
		 */
		public boolean showBlobDialog() {
			// OK selects user agent 3 through selectUserAgent; cancel leaves the agent unchanged.
			new DialogTask<Dialog>(menuHelper) {
				@Override
				public Dialog createDialog() {
					return createBuilder()
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									selectUserAgent(3);
								}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.setMessage(R.string.aab_dlgBlobMessage)
							.setTitle(R.string.aab_dlgBlobTitle)
							.create();
				}

				@Override
				public void onFinished(Dialog dialog) {
				}
			}.show();
			return true;
		}

		/**
		 * @return the http url inside the blob url, null if there is none.
		 */
		public String extractHttpUrl() {
			if (!isBlob())
				return null;
			String encoded = url.substring(5);
			if (!encoded.startsWith("http"))
				return null;

			if (!encoded.startsWith("http://") && !encoded.startsWith("https://")) {
				encoded = Uri.decode(encoded);
				if (!encoded.startsWith("http://") && !encoded.startsWith("https://"))
					return null;
			}
			return encoded;
		}

		/**
		 * True when the dialog was shown; false when agent 3 is already active, so the caller goes
		 * on with the alternatives.
		 */
		public boolean handle() {
			if (!isUserAgent(3))
				return showBlobDialog();
			return false;
		}

		public boolean isBlob() {
			String value = url;
			return value != null && value.startsWith("blob:");
		}
	}

	/**
	 * Javascript interface of the browser, collects the media of a page.
	 */
	private class JsBridge {
		protected int frameCount;
		protected String pageUrl;
		private SavePageTask task;
		protected ArrayList<String> videos = new ArrayList<String>();
		protected ArrayList<String> audios = new ArrayList<String>();
		public final String name;

		public JsBridge(String instanceName) {
			name = instanceName;
		}

		@JavascriptInterface
		public void endVideoList() {
			// With no save task the results go to a new VideoFinder; with one, videos and audios
			// are queued into it and the task released, so the next script run starts a
			// VideoFinder again.
			SavePageTask lTask = task;
			if (lTask == null) {
				new VideoFinder();
			} else {
				ArrayList<String> list = new ArrayList<String>();
				list.addAll(videos);
				list.addAll(audios);
				lTask.queueUrls(list);
				task = null;
			}
		}

		/**
		 * Get a Javascript fragment, to find videos on a web page.
		 */
		public String getVideoScript() {
			// The script reports each video and audio element's current source, or its first
			// source element, for the document and every frame it can reach. Frames that cannot be
			// read are counted and reported through reportFrames, and endVideoList closes the run;
			// "[name]" is replaced by the bridge's registered name.
			String js = "";
			js += "function addMedia (element) {";
			js += "if (!element) return; ";
			js += "if (element.currentSrc) { ";
			js += "[name].reportMedia (element.tagName, element.currentSrc,''); } ";
			js += "else { ";
			js += "var s = element.getElementsByTagName ('source'); ";
			js += "if (s && s.length)  [name].reportMedia (element.tagName, s[0].src, s[0].type); ";
			js += "} ";
			js += "} ";
			js += "function findIn (doc) {";
			js += "if (!doc) return; ";
			js += "var v = doc.getElementsByTagName ('video'); ";
			js += "for (var i=0;i<v.length;i++) ";
			js += "{ addMedia (v[i]); } ";
			js += "var a = doc.getElementsByTagName ('audio'); ";
			js += "for (var i=0;i<a.length;i++) ";
			js += "{ addMedia (a[i]); } ";
			js += "} ";
			js += "findIn (document); ";
			js += "var hf=0;";
			js += "for (var i=0;i<frames.length;i++) ";
			js += "{ ";
			js += " try ";
			js += "{ var f = frames[i]; ";
			js += "f = window.frames[i]; ";
			js += "var fd= f.contentWindow; ";
			js += "if (!fd) fd=f.contentDocument; ";
			js += "if (fd && fd.document) fd=fd.document; ";
			js += "if (!fd) fd=f.document; ";
			js += "if (fd) findIn (fd); ";
			js += "else hf++; } ";
			js += " catch (err) { hf++; } ";
			js += "} ";
			js += "[name].reportFrames (hf); ";
			js += "[name].endVideoList (); ";
			return js.replace("[name]", name);
		}

		public void getVideos() {
			getVideos(null);
		}

		public void registerIn(WebView view) {
			if (view != null)
				view.addJavascriptInterface(this, name);
		}

		@JavascriptInterface
		public void report(String s) {
			AppLog.info("report", s);
		}

		@JavascriptInterface
		public void reportAudio(String url) {
			if (StringUtils.isEmpty(url))
				return;
			if (StringUtils.equal(url, "undefined"))
				return;
			audios.add(url);
		}

		public void reportBlob(String url) {
			if (StringUtils.isEmpty(url))
				return;
			if (StringUtils.equal(url, "undefined"))
				return;
		}

		@JavascriptInterface
		public void reportFrames(String value) {
			if (StringUtils.isEmpty(value))
				return;
			try {
				frameCount = Integer.parseInt(value);
			} catch (Exception e) {
				/**/
			}
		}

		@JavascriptInterface
		public void reportMedia(String type, String url, String mimes) {
			if (StringUtils.isEmpty(url))
				return;
			if (StringUtils.equal(url, "undefined"))
				return;

			if (StringUtils.equal(type, "VIDEO"))
				videos.add(url);
			else if (StringUtils.equal(type, "AUDIO"))
				audios.add(url);
			else
				videos.add(url);
		}

		@JavascriptInterface
		public void reportVideo(String url) {
			if (StringUtils.isEmpty(url))
				return;
			if (StringUtils.equal(url, "undefined"))
				return;
			videos.add(url);
		}

		/**
		 * The script is wrapped in an immediately called function and run as a javascript: URL in
		 * the main WebView.
		 */
		public void runScript(String js) {
			if (StringUtils.isEmpty(js))
				return;

			js = "javascript:(function() { " + js;
			js += " })()";
			webView.loadUrl(js);
		}

		@JavascriptInterface
		public void showLog(String s) {
			AppLog.info(TAG, "js : " + s);
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(ActivityAttachBrowser.this, toast, Toast.LENGTH_SHORT).show();
		}

		public void getVideos(SavePageTask aTask) {
			// The task and page are set and the lists reset before the script runs, so every
			// report of this run lands in fresh lists.
			pageUrl = webView.getUrl();
			task = aTask;
			videos.clear();
			audios.clear();
			frameCount = 0;
			String js = getVideoScript();
			runScript(js);
		}
	}

	private class ChromeClient extends WebChromeClient {
		/**
		 * customView is the full screen view shown, and customViewCallback the WebView's callback
		 * to tell when it is hidden.
		 */
		private View customView;
		/** Video was in parent container, put it there again or remove it, if not. */
		private ViewGroup customViewParent;
		private WebChromeClient.CustomViewCallback customViewCallback;

		/**
		 * True when a full screen view was closed, which lets onBackPressed and onPause stop
		 * there.
		 */
		public boolean exitCustomView() {
			if (customView == null)
				return false;
			hideCustomView(true);
			return true;
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			return super.getDefaultVideoPoster();
		}

		@Override
		public View getVideoLoadingProgressView() {
			return super.getVideoLoadingProgressView();
		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage message) {
			AppLog.debug(TAG, "java error " + message.message());
			return super.onConsoleMessage(message);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			if (openNewTab(view, isDialog, isUserGesture, resultMsg))
				return true;
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}

		@Override
		public void onHideCustomView() {
			hideCustomView(false);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
			return super.onJsBeforeUnload(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
				JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public boolean onJsTimeout() {
			return super.onJsTimeout();
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
			faviconView.setImageBitmap(icon);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			updateUrlField(webView.getUrl());
			titleView.setText(title);
		}

		@Override
		public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
			super.onReceivedTouchIconUrl(view, url, precomposed);
		}

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			if (view == null)
				return;

			AppLog.info(TAG, "show custom View");
			if (isFinishing()) {
				AppLog.info(TAG, "finishing");
				if (callback != null)
					callback.onCustomViewHidden();
				return;
			}

			if (customViewCallback != null)
				customViewCallback.onCustomViewHidden();
			customView = view;
			ViewParent parent = view.getParent();
			customViewParent = parent instanceof ViewGroup ? (ViewGroup) parent : null;
			customViewCallback = callback;
			customViewContainer.addView(view);
			view.bringToFront();
		}

		/**
		 * notify is true when the app closes the view (back key, pause) and false when the WebView
		 * itself asked, so the callback is not called back into the WebView's own hide.
		 */
		private void hideCustomView(boolean notify) {
			View video = customView;
			if (video == null)
				return;
			customView = null;
			if (customViewParent != null) {
				customViewParent.addView(video);
				video.bringToFront();
			} else {
				customViewContainer.removeView(video);
			}
			if (notify && customViewCallback != null)
				customViewCallback.onCustomViewHidden();

			customViewParent = null;
			customViewCallback = null;
		}

		/**
		 * Open a new browser tab for the window.
		 * @return true, if a new tab could be opened.
		 */
		private boolean openNewTab(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// Dialog windows and a missing container are refused.
			if (tabsContainer == null)
				return false;
			if (isDialog)
				return false;
			try {
				// Inflating with a root returns the container itself, so the new WebView is found
				// by its layout id; giving it a generated id right away keeps the next lookup from
				// finding this tab again.
				View tabLayout = getLayoutInflater().inflate(R.layout.browsertab, tabsContainer);
				if (tabLayout == null)
					return false;
				WebView tabView = (WebView) (tabLayout instanceof WebView ?
						tabLayout : tabLayout.findViewById(R.id.aab_tab_browser));
				if (tabView == null)
					return false;
				// The new WebView goes to the page through the transport message, which the
				// WebView then loads into.
				tabView.setId(View.generateViewId());
				new BrowserTab(tabView);
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(tabView);
				resultMsg.sendToTarget();
				return true;
			} catch (Exception e) {
				AppLog.infoWithThrowable(TAG, "create Tab", e);
				return false;
			}
		}
	}

	/**
	 * Links whose scheme the browser does not load itself (mailto, market, tel, intent, ...) go to
	 * the app's mail composer or to another app.
	 */
	private class UrlSchemeHandler {
		boolean handle(String url) {
			Uri uri = Uri.parse(url);
			// Schemes the WebView loads itself give false. A mailto link goes to the app's mail
			// composer first; other schemes go to any app that views them, and true is returned
			// even when none exists so the WebView does not try.
			String scheme = uri == null ? null : uri.getScheme();
			if (scheme == null)
				return false;
			scheme = scheme.toLowerCase(Locale.ROOT);
			if (scheme.equals("http") || scheme.equals("https") || scheme.equals("about") || scheme.equals("data")
					|| scheme.equals("javascript") || scheme.equals("blob") || scheme.equals("file"))
				return false;
			if (scheme.equals("mailto") && new MailtoHandler().open(url))
				return true;
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (Exception e) {
				AppLog.info(TAG, "no app for " + scheme);
			}
			return true;
		}
	}

	/** Inject custom behavior into the web view. */
	private class ViewClient extends BaseWebViewClient {
		/**
		 * Every resource the main WebView loads is recorded here; savePage, the resources menu and
		 * loadAlternatives read it, and a new top-level navigation clears it.
		 */
		private ArrayList<String> loadedUrls = new ArrayList<String>();
		/**
		 * Sub-requests seen by shouldInterceptRequest, which runs off the UI thread, so all access
		 * holds its lock.
		 */
		private ArrayList<String> blockedUrls = new ArrayList<String>();

		/** The page itself and what it sends (not a plain GET) are no frames to record. */
		private boolean isBlockedRequest(WebResourceRequest request) {
			return request.isForMainFrame() || !"GET".equalsIgnoreCase(request.getMethod());
		}

		private String urlOf(WebResourceRequest request) {
			Uri uri = request.getUrl();
			return uri == null ? null : uri.toString();
		}

		/**
		 * Only plain GET sub-requests are recorded; main frame loads and other methods are
		 * skipped.
		 */
		private boolean tryStoreIframe(WebResourceRequest request) {
			if (request == null)
				return false;
			if (isBlockedRequest(request))
				return false;
			String urlString = urlOf(request);
			if (urlString == null)
				return false;
			AppLog.info(TAG, "other Frame: " + urlString);
			synchronized (blockedUrls) {
				blockedUrls.add(urlString);
			}
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			loadedUrls.add(url);
			super.onLoadResource(view, url);
		}

		/**
		 * A failed load keeps the previous lastPageUrl and does not take focus from the error
		 * panel.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			onLoadDone();
			if (!loadFailed) {
				webView.requestFocus();
				lastPageUrl = url;
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			urlFromInput = false;
			updateUrlField(url);
			iconController.setIconBitmap(favicon);
			progressController.setMax(100);
			progressController.setProgress(-1);
			progressController.setProgressVisible(true);
			pageLoading = true;
			webView.postDelayed(progressPoller, 50L);
			felderView.setShowFelder(false);
			updateClearIcon();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			loadFailed = true;
			AppLog.warn(TAG, "error " + failingUrl);
			onLoadDone();
			errorPanel.showError(errorCode, description, failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			authPanel.showAuthRequest(view, handler, host, realm);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			tryStoreIframe(request);
			return super.shouldInterceptRequest(view, request);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (quitPattern != null && quitPattern.matcher(url).find()) {
				setResult(RESULT_FIRST_USER);
				finish();
				return true;
			}
			if (ActivityAttachBrowser.this.new UrlSchemeHandler().handle(url))
				return true;
			if (mailImporter.handle(url))
				return true;

			// Cleared under the lock because shouldInterceptRequest may add to the list at the
			// same time.
			synchronized (blockedUrls) {
				blockedUrls.clear();
			}
			loadedUrls.clear();
			selectUrlState.clear();
			faviconView.setImageBitmap(null);
			titleView.setText(null);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		protected void onLoginRequest(WebView view, String realm, String account, String args) {
			super.onLoginRequest(view, realm, account, args);
			AppLog.info(TAG, "LoginRequest " + account + " :" + realm);
			showLoginDialog(realm, account);
		}

		@Override
		protected void onPageCommitted(WebView view, String url) {
			super.onPageCommitted(view, url);
		}

		private void onLoadDone() {
			progressController.setProgressVisible(false);
			pageLoading = false;
			updateClearIcon();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return super.shouldOverrideUrlLoading(view, request);
		}
	}

	/**
	 * A page opened in a new window.
	 */
	private class BrowserTab {
		/**
		 * url, title and icon are kept up to date by the tab's own clients for TabLine.
		 */
		public String url;
		public String title;
		public Bitmap icon;
		private WebView tabView;
		private TabViewClient viewClient;

		public BrowserTab(WebView view) {
			tabView = view;
			if (tabView == null)
				return;
			// The first tab raises the title bar button limit: a caller limit of 2 or more grows
			// by one, anything lower becomes 2, so 0 gives 2 and 3 gives 4.
			boolean firstTab = tabs.size() < 1;
			tabs.add(this);
			WebSettings settings = tabView.getSettings();
			settings.setPluginState(WebSettings.PluginState.ON);
			settings.setLoadWithOverviewMode(true);
			settings.setSavePassword(false);
			settings.setUserAgentString(ParoleSettings.instance.userAgent.getValue());
			viewClient = new TabViewClient();
			tabView.setWebViewClient(viewClient);
			tabView.setWebChromeClient(new TabChromeClient());
			// The limit change is posted so it runs after the current window creation has
			// returned.
			if (firstTab) {
				// make room for the tab button
				webView.post(new Runnable() {
					@Override
					public void run() {
						int maxButtons = browserArgs.maxButtons.get();
						int count = maxButtons >= 2 ? maxButtons + 1 : 2;
						setMaxButtons(count);
					}
				});
			}
			// Every new tab shows a timed hint whose undo action opens the tab list.
			webView.post(new Runnable() {
				@Override
				public void run() {
					UndoDialogFragment hint = new UndoDialogFragment();
					hint.setMessage(getString(R.string.aab_showTabText));
					hint.setLayoutId(R.layout.show_browser_tab_dialog);
					hint.setListener(new UndoDialogFragment.UndoListener() {
						@Override
						public void onUndo() {
							tabList.setVisibility(View.VISIBLE);
						}

						@Override
						public void onTimeout() {
						}
					});
					hint.show(ActivityAttachBrowser.this);
				}
			});
		}

		private class TabChromeClient extends WebChromeClient {
			/**
			 * Keeps the tab's latest icon and title for the tab list.
			 */
			@Override
			public void onReceivedIcon(WebView view, Bitmap loadedIcon) {
				icon = loadedIcon;
				super.onReceivedIcon(view, loadedIcon);
			}

			@Override
			public void onReceivedTitle(WebView view, String newTitle) {
				title = newTitle;
				super.onReceivedTitle(view, newTitle);
			}
		}

		private class TabViewClient extends BaseWebViewClient {
			/**
			 * The tab's URL follows each started, finished and redirected page, so the tab list
			 * loads the most recent one.
			 */
			@Override
			public void onPageFinished(WebView view, String newUrl) {
				url = newUrl;
				super.onPageFinished(view, newUrl);
			}

			@Override
			public void onPageStarted(WebView view, String newUrl, Bitmap favicon) {
				url = newUrl;
				icon = favicon;
				super.onPageStarted(view, newUrl, favicon);
			}

			/**
			 * Returning false lets the tab's WebView load every URL itself, without the main view
			 * client's checks.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
				url = newUrl;
				return false;
			}
		}
	}

	/** Types text into the focused field of the web page. */
	private class KeySender {
		/**
		 * Text to type; null when only single key codes are sent, as in fillInFelder.
		 */
		public final String text;
		private final boolean legacy;
		private Instrumentation instrumentation;

		public KeySender(String text) {
			this.text = text;
			// Before KITKAT events are dispatched straight to the WebView; from KITKAT on an
			// Instrumentation is used on background threads.
			legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
			if (!legacy)
				instrumentation = new Instrumentation();
		}

		/**
		 * Instrumentation's synchronous sends are not allowed on the main thread, so there the
		 * event is dispatched to the WebView directly.
		 */
		private void sendKey(KeyEvent event) {
			if (legacy || Looper.myLooper() == Looper.getMainLooper())
				webView.dispatchKeyEvent(event);
			else
				instrumentation.sendKeySync(event);
		}

		private void sendKeyCode(long time, int keyCode) {
			sendKey(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0));
			sendKey(new KeyEvent(time, time, KeyEvent.ACTION_UP, keyCode, 0));
		}

		/**
		 * Legacy platforms get one multi-character key event; newer ones type the string through
		 * Instrumentation.
		 */
		private void sendChars(long time, String chars) {
			if (legacy) {
				KeyEvent event = new KeyEvent(time, chars, 0, 0);
				webView.dispatchKeyEvent(event);
			} else {
				instrumentation.sendStringSync(chars);
			}
		}

		private void sendText(long time) {
			// Tabs become TAB keys and newlines ENTER keys, so "user\tpwd\n" fills two fields and
			// submits; every other character is sent on its own.
			for (int i = 0; i < text.length(); i++) {
				char charAt = text.charAt(i);
				if (charAt != '\t') {
					if (charAt != '\n')
						sendChars(time, text.substring(i, i + 1));
					else
						sendKeyCode(time, KeyEvent.KEYCODE_ENTER);
				} else {
					sendKeyCode(time, KeyEvent.KEYCODE_TAB);
				}
			}
		}

		public void send() {
			// Empty text does nothing; visible login fields take the text first. From KITKAT on
			// the typing runs on a new thread because Instrumentation blocks and cannot run on the
			// main thread.
			if (StringUtils.isEmpty(text))
				return;
			if (authPanel.usePassword(text))
				return;
			final long time = SystemClock.uptimeMillis();
			webView.requestFocus();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				sendText(time);
			} else {
				// synchronous key events must not be sent from the main thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						KeySender.this.sendText(time);
					}
				}).start();
			}
		}
	}

	/** Start parameters of the activity. */
	public static class BrowserArgs extends IntentArgs {
		/**
		 * Fields are read from the starting intent by name with the defaults given; createSub
		 * defaults to true, so a new knoten is made unless the caller says otherwise, and
		 * maxButtons and mimeTypeMessageId of 0 mean no limit change and no message.
		 */
		public final StringField quickText = new StringField("quickText");
		public final BooleanField needB38 = new BooleanField("needB38", true);
		public final BooleanField createSub = new BooleanField("createSub", true);
		public final BooleanField useQuick = new BooleanField("useQuick", false);
		public final BooleanField deliverUrl = new BooleanField("deliverUrl", false);
		public final StringField quitRegEx = new StringField("quitRegEx");
		public final BooleanField createBox = new BooleanField("createBox", false);
		public final IntField maxButtons = new IntField("maxButtons", 0);
		public final StringField mimeTypeRegEx = new StringField("mimeTypeRegEx");
		public final IntField mimeTypeMessageId = new IntField("mimeTypeMessageId", 0);
	}

	/**
	 * Written in onSaveInstanceState and read in onCreate; only loadUrl is used on restore.
	 */
	private static class SavedState extends Dto {
		public final StringField nextUrl = new StringField("nextUrl");
		public final StringField loadUrl = new StringField("loadUrl");
	}
}
