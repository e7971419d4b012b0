/*
 * An Activity base class that can replace the window title with a custom bar. The bar holds an
 * icon, the title text, an input field, a progress bar, extra views and a row of action items with
 * an overflow button. The title bar is built from the options menu: buildMenu runs the usual menu
 * hooks on a fresh menu, and rebuildMenu decides which items get a slot and which go to a
 * drop-down dialog. A Navi object supplies a sliding panel dialog that opens from the icon or
 * title. A night mode read from the theme is forced into the resources and the dialog contexts.
 * Call order matters: onCreate requests the custom title feature, each setContentView binds the
 * bar's views, and onPostCreate builds the first menu.
 */
package com.JalnoVo.Android.Tools;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.JalnoVo.Android.Widget.AnimationResIds;
import com.JalnoVo.Android.Widget.AttrIds;
import com.JalnoVo.Android.Widget.DrawableRes;
import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.InfoBar;
import com.JalnoVo.Android.Widget.IntegerRes;
import com.JalnoVo.Android.Widget.LayoutIds;
import com.JalnoVo.Android.Widget.TitleMenuBar;
import com.JalnoVo.Android.Widget.TranslatePanel;

import core.app.common.anim.SlideInterpolator;
import app.ui.poster.ReportTask;
import util.func.AttachCallback;
import util.core.AppLog;
import core.app.ui.NightModeHelper;
import core.app.ui.ThemeHelper;
import core.app.ui.TitleBarHelper;

import java.util.ArrayList;

/**
 * Most title bar operations first check titleBar.active, which stays false unless the theme
 * enabled the menu bar and a setContentView override has run, so the controllers below can be used
 * before or without a title bar.
 */
public class DialogActivity extends Activity {
	/**
	 * Supplies menu content, managed dialogs and context menus for every menu path below, and is
	 * reset in onDestroy.
	 */
	public final DialogManager menuHelper = new DialogManager(this);
	/**
	 * When set, it receives each fragment as it attaches and is cleared before the activity is
	 * destroyed.
	 */
	FragmentDialog fragmentHost;
	protected InfoBar infoBar;
	private TitleBar titleBar = new TitleBar();
	private final Navi defaultNavi = new DefaultNavi();
	/**
	 * Never null after construction, because setNavi substitutes defaultNavi for a null argument.
	 */
	private Navi currentNavi = defaultNavi;
	/**
	 * null means the system configuration is used unchanged; TRUE or FALSE forces night or day
	 * mode; it is set from the theme in setTheme.
	 */
	Boolean nightMode;
	private PendingTasks pendingTasks;
	/**
	 * Cache key for nightResources: the cached object is reused only while super.getResources()
	 * returns this same instance; theme changes, night mode changes and onPause clear both fields.
	 */
	private Resources originalResources;
	private Resources nightResources;
	
	/** called after the title bar menu has been rebuilt */
	protected void onMenuRebuilt() {
	}
	
	/**
	 * Collects click handlers that run once, after super.onDestroy; a handler added twice runs
	 * twice, and null handlers are never stored.
	 */
	private class PendingTasks {
		private ArrayList<ClickHandlerList<?>.ClickHandler> tasks = new ArrayList<ClickHandlerList<?>.ClickHandler>();
		
		public void runPendingTasks() {
			for (ClickHandlerList<?>.ClickHandler task : tasks) {
				task.run();
			}
		}
		
		public void add(final ClickHandlerList<?>.ClickHandler clickHandler) {
			if (clickHandler != null) tasks.add(clickHandler);
		}
	}
	
	protected boolean onTitleClickIntercepted() {
		return false;
	}
	
	protected boolean onTitleLongClick() {
		return false;
	}
	
	/**
	 * Each call creates a new menu and runs onCreatePanelMenu, the helper's items and
	 * onPrepareOptionsMenu in that order, so subclasses see the same hooks as a normal options
	 * menu; nothing is cached between calls.
	 */
	private TitleSubMenu buildMenu() {
		TitleSubMenu menu = new TitleSubMenu(this);
		onCreatePanelMenu(Menu.NONE, menu);
		menuHelper.populateMenu(Menu.NONE, menu);
		onPrepareOptionsMenu(menu);
		return menu;
	}
	
	public TitleBar getActiveTitleBar() {
		// Returns null until initViews has run with the menu bar enabled.
		return titleBar.active ? titleBar : null;
	}
	
	public class TitleBar {
		private TextView titleText;
		private View titleContainer;
		private View nonActionView;
		private ImageFitView iconView;
		private ImageView naviMarker;
		private EditTextSIP sipInput;
		private ProgressBar progressBar;
		private ViewGroup extraContainer;
		
		/**
		 * Set to true only in initViews and never cleared afterwards, including by reset.
		 */
		private boolean active;
		private boolean menuBarEnabled;
		private TitleMenuBar menuBar;
		private MenuItemView overflowItem;
		private ArrayList<MenuItemView> menuItems = new ArrayList<MenuItemView>();
		private int iconRes;
		private TitleBarHelper titleBarHelper;
		/**
		 * rebuildMenu allows maxItemCount + 1 slots, so the overflow button can take a slot beyond
		 * the item limit.
		 */
		private int maxItemCount = 100;
		private boolean overflowShown;
		private View.OnClickListener iconClickListener;
		private boolean iconOpensMenu;
		private boolean inputMode;
		private boolean actionVisible;
		/**
		 * Slot count used while in input mode with actions visible; the default 0 leaves only room
		 * for the overflow button in that mode.
		 */
		private int reducedLimit = 0;
		private boolean iconVisible;
		private int configBoolRes;
		
		private int overflowIconRes = DrawableRes.titlebar_menuicon;
		
		private TitleBar() {
		}
		
		/**
		 * Only a theme attribute of boolean type with a nonzero value enables the bar; any other
		 * type, or a missing theme, leaves it disabled.
		 */
		private void enableMenuBar() {
			if (!menuBarEnabled) {
				Resources.Theme theme = getTheme();
				if (theme == null) return;
				TypedValue typedValue = new TypedValue();
				theme.resolveAttribute(AttrIds.menuTitleBar, typedValue, true);
				if (typedValue.type == TypedValue.TYPE_INT_BOOLEAN && typedValue.data != 0) {
					menuBarEnabled = true;
				}
			}
			
			if (!menuBarEnabled) return;
			
			// requestWindowFeature must run before content is set, which is why onCreate calls
			// this. A false result disables the bar, so initViews then does nothing.
			menuBarEnabled = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		
		/**
		 * Clears only the menu state; the bound views and the active flag stay as they are.
		 */
		private void reset() {
			if (menuBar != null) {
				menuBar.removeAllViews();
			}
			overflowItem = null;
			menuItems.clear();
			overflowShown = false;
		}
		
		/**
		 * Runs after every setContentView override, so a second layout rebinds all views and
		 * installs the click listeners again.
		 */
		private void initViews() {
			if (!menuBarEnabled) return;
			active = true;
			
			// setFeatureInt installs the custom title layout now that the content is set; the
			// findViewById calls below depend on it.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, LayoutIds.menutitlebar);
			titleContainer = findViewById(IdRes.tb_container);
			titleBarHelper = new TitleBarHelper(DialogActivity.this, titleContainer);
			
			titleText = (TextView)findViewById(IdRes.tb_title);
			nonActionView = findViewById(IdRes.tb_nonAction);
			iconView = (ImageFitView)findViewById(IdRes.tb_icon);
			naviMarker = (ImageView)findViewById(IdRes.tb_naviMarker);
			menuBar = (TitleMenuBar)findViewById(IdRes.tb_actionPanel);
			progressBar = (ProgressBar) findViewById(IdRes.tb_progress);
			sipInput = (EditTextSIP) findViewById(IdRes.tb_input);
			extraContainer = (ViewGroup) findViewById(IdRes.tb_extra);
			// The progress bar and the input field start hidden; ProgressController and
			// setInputMode show them later.
			progressBar.setVisibility(View.GONE);
			sipInput.setVisibility(View.GONE);
			try {
				// The activity's own icon and label seed the bar; if the component cannot be
				// found, the icon and the title keep their layout defaults.
				ActivityInfo actInfo = getPackageManager().getActivityInfo(getComponentName(),
						PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
				iconRes = actInfo.getIconResource();
				iconView.setImageResource(iconRes);
				// labelRes 0 means there is no label resource, so the label is loaded through the
				// package manager instead.
				if (actInfo.labelRes != 0) {
					setTitleRes(actInfo.labelRes);
				} else {
					setTitle(actInfo.loadLabel(getPackageManager()));
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
			iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onIconClick(v);
				}
			});
			iconView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return onIconLongClick(v);
				}
			});
			// Taps on the title area first go to the intercept hook. With iconOpensMenu they act
			// like an icon tap; otherwise they open the navi, except while the input field is
			// shown.
			nonActionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onTitleClickIntercepted()) return;
					if (iconOpensMenu) {
						onIconClick(v);
					} else if (!inputMode) {
						showNavi();
					}
				}
			});
			// Applies the current navi's marker and background state now that the views exist.
			currentNavi.updateVisibility();
		}
		
		public void setMaxItemCount(final int itemCount) {
			// Negative counts are clamped to 0, and an unchanged value skips the rebuild.
			int count = Math.max(0, itemCount);
			if (maxItemCount == count) return;
			maxItemCount = count;
			if (!active) return;
			rebuildMenu();
		}
		
		public ProgressBar getProgressBar() {
			return progressBar;
		}
	
		public boolean setTitleRes(int resId) {
			if (!active) return false;
			titleText.setText(resId);
			return true;
		}
		
		/**
		 * Example with a bar max of 4, no extra views and maxItemCount 100: maxShown = min(4, 101)
		 * = 4. For six visible items, five of them flagged for the bar, 5 > 4 sets overflowShown,
		 * so menuCount = min(3, 5) = 3, giving three items plus overflow. For three visible items
		 * all flagged, no overflow is needed and all three are shown.
		 */
		public void rebuildMenu() {
			if (!active) return;
			TitleSubMenu menu = buildMenu();
			ArrayList<TitleMenuItem> shownInMenuBar = new ArrayList<TitleMenuItem>();
			int visibleCount = 0;
			for (int i = 0; i < menu.size(); ++i) {
				TitleMenuItem item = menu.getItemAt(i);
				if (!item.isVisible()) continue;
				visibleCount++;
				if (item.isShowingInActionBar()) {
					shownInMenuBar.add(item);
				}
			}
			
			// Remembered so that an empty menu notifies onMenuRebuilt only when the bar actually
			// lost items.
			final int oldMenuItemCount = menuBar.getChildCount();
			menuBar.removeAllViews();
			overflowItem = null;
			menuItems.clear();
			overflowShown = false;
			if (visibleCount < 1) {
				if (oldMenuItemCount > 0) onMenuRebuilt();
				return;
			}
			
			final int maxMenuVisible = menuBar.getMax();
			// With no slots available, the bar stays cleared and onMenuRebuilt is not called.
			if (maxMenuVisible < 1) return;
			
			// Reduced mode applies only while typing with actions kept visible; in it the slot
			// count comes from reducedLimit.
			final boolean reducedMode = inputMode && actionVisible;
			final int menuLimit = reducedMode ? reducedLimit : maxMenuVisible;
			
			// Any extra view takes the whole bar, so maxShown becomes 0 and overflowShown is true
			// whenever any item is flagged for the bar or any visible item is not.
			int maxShown = Math.min(
					extraContainer.getChildCount() > 0 ? 0 : menuLimit, 
					maxItemCount + 1);
			int menuCount = shownInMenuBar.size();
			// Overflow is needed when the flagged items exceed the slots, or when some visible
			// item is not flagged and could only be reached through the drop-down. A subclass can
			// also force it, except in reduced mode.
			overflowShown =  menuCount > maxShown || menuCount < visibleCount
					|| (!reducedMode && isOverflowForced());
		
			if (overflowShown) { 
				// One slot is reserved for the overflow button; with maxShown 0 this gives -1, so
				// the loop adds no items and only the overflow button appears.
				menuCount = Math.min(maxShown - 1, menuCount);
			}
			
			for (int i = 0; i < menuCount; ++i) {
				MenuItemView iView = new MenuItemView(DialogActivity.this, shownInMenuBar.get(i));
				menuItems.add(iView);
				menuBar.addView(iView.iconView);
			}

			if (overflowShown) { // add overflow menu
				// overflowItem was cleared above, so a new overflow view is created on each
				// rebuild.
				if (overflowItem == null) {
					overflowItem = new MenuItemView(DialogActivity.this, overflowIconRes);
				}
				menuBar.addView(overflowItem.iconView);
			}
			
			onMenuRebuilt();
		}
		
		public void refreshIcon() {
			if (!active) return;
			iconView.setImageResource(iconRes);
		}
		
		/**
		 * When a custom icon listener is set, long clicks are not consumed; otherwise the subclass
		 * hook decides.
		 */
		private boolean onIconLongClick(View v) {
			return iconClickListener != null ? false : onTitleLongClick();
		}
		
		public void setReducedLimit(int limit) {
			limit = Math.max(0, limit);
			if (reducedLimit == limit) return;
			reducedLimit = limit;
			if (!active) return;
			rebuildMenu();
		}
		
		public void setTitleBarBackground(int res) {
			titleContainer.setBackgroundResource(res);
		}
		
		/**
		 * Builds a menu only to test whether it is empty; the dialog builds its own. A true result
		 * tells onKeyDown that the menu key was consumed.
		 */
		public boolean showOverflowMenu() {
			if (!active) return false;
			if (buildMenu().size() < 1) return false;
			new DialogTask<MenuDropDialog>(DialogActivity.this) {
				@Override
				public MenuDropDialog createDialog() {
					return new MenuDropDialog();
				}
				
				@Override
				public void onFinished(MenuDropDialog dialog) {
				}
			}.show();
			return true;
		}
		
		/**
		 * The input field replaces the title text. The icon and the actions stay only if
		 * iconVisible or actionVisible is set, and the navi panel follows the icon. The rebuild is
		 * needed because reduced mode depends on inputMode.
		 */
		public void setInputMode(boolean newInputMode) {
			if (inputMode == newInputMode) return;
			inputMode = newInputMode;
			if (!active) return;
			sipInput.setVisibility(inputMode ? View.VISIBLE : View.GONE);
			titleText.setVisibility(inputMode ? View.GONE : View.VISIBLE);
			iconView.setVisibility(inputMode && !iconVisible ? View.GONE : View.VISIBLE);
			menuBar.setVisibility(inputMode && !actionVisible ? View.GONE : View.VISIBLE);
			currentNavi.setPanelVisible(!inputMode || iconVisible);
			extraContainer.setVisibility(inputMode ? View.GONE : View.VISIBLE);
			rebuildMenu();
		}
		
		/**
		 * refreshMax runs before the rebuild because rebuildMenu reads menuBar.getMax(). The
		 * configured boolean is read again because its value may depend on the new configuration;
		 * failures are logged and not rethrown.
		 */
		void onConfigChanged(Configuration newConfig) {
			if (!active) return;
			menuBar.refreshMax(true);
			rebuildMenu();
			if (configBoolRes == 0) return;
			try {
				setIconVisible(getResources().getBoolean(configBoolRes));
			} catch (Throwable th) {
				AppLog.warnWithListener("DialogActivity", "config changed", th);
			}
		}
		
		/**
		 * The value is always stored, but views change only while in input mode; outside it the
		 * icon is shown, and setInputMode applies the stored value later.
		 */
		public void setIconVisible(boolean shown) {
			if (iconVisible == shown) return;
			iconVisible = shown;
			if (!active || !inputMode || iconView == null) return;
			iconView.setVisibility(iconVisible ? View.VISIBLE : View.GONE);
			currentNavi.setPanelVisible(iconVisible);
		}
		
		/**
		 * Like setIconVisible, this only touches views in input mode. Showing the actions triggers
		 * a rebuild so reducedLimit applies; hiding them does not.
		 */
		public void setActionVisible(boolean actionsVisible) {
			if (actionVisible == actionsVisible) return;
			actionVisible = actionsVisible;
			if (!active) return;
			if (!inputMode) return;
			menuBar.setVisibility(actionVisible ? View.VISIBLE : View.GONE);
			if (actionVisible) refreshMenu();
		}
		
		/**
		 * Hides, in a system options menu, every item whose id is already on the bar. Only a null
		 * menu returns false; an empty bar returns true without hiding anything.
		 */
		private boolean hideDuplicateItems(Menu menu) {
			if (menu == null) return false;
			if (menuItems.size() < 1) return true;
			int count = menu.size();
			for (int i = 0; i < count; ++i) {
				MenuItem item = menu.getItem(i);
				if (isInMenuBar(item)) {
					item.setVisible(false);
				}
			}
			return true;
		}
		
		public ImageView getOverflowIcon() {
			return overflowItem == null ? null : overflowItem.iconView;
		}
		
		public EditTextSIP getSipInput() {
			return sipInput;
		}
		
		/**
		 * Matches by item id only, so every menu item that shares the id of a bar item counts as
		 * present.
		 */
		private boolean isInMenuBar(MenuItem item) {
			if (item == null) return false;
			int checkId = item.getItemId();
			for (MenuItemView iView : menuItems) {
				if (iView.getItemId() == checkId) return true;
			}
			return false;
		}
		
		/**
		 * A custom listener fully replaces the default behaviour of opening the navi.
		 */
		private void onIconClick(View v) {
			if (iconClickListener != null) {
				iconClickListener.onClick(v);
			} else {
				openNavi();
			}
		}
		
		public boolean setTitle(CharSequence newTitle) {
			if (!active) return false;
			titleText.setText(newTitle);
			return true;
		}
		
		public void setTitleBackground(Drawable background) {
			titleContainer.setBackgroundDrawable(background);
		}
		
		public Drawable getTitleBackground() {
			return titleContainer.getBackground();
		}
		
		/**
		 * Returns the requested state, not success: the result is false both when the bar is
		 * inactive and when disabling.
		 */
		public boolean setHelperEnabled(final boolean enabled) {
			if (!active) return false;
			titleBarHelper.setEnabled(enabled);
			return enabled;
		}
		
		/** @return added view */
		public View addExtraView(final int layoutRes) {
			// The container is passed only so the inflated view gets its layout params. The view
			// is then attached explicitly, and the rebuild moves every action into the overflow
			// because extra views take all slots.
			View view = getLayoutInflater().inflate(layoutRes, extraContainer, false);
			if (view == null) return null;
			extraContainer.addView(view);
			rebuildMenu();
			return view;
		}
		
		/**
		 * @param configBoolRes boolean resource that controls the visibility of the icon while in input mode;
		 * it is read again on configuration changes */
		public void setConfigBoolRes(int configBoolRes) {
			// Setting 0 stops the tracking but leaves the current iconVisible value unchanged;
			// resource errors here are ignored silently.
			if (this.configBoolRes == configBoolRes) return;
			this.configBoolRes = configBoolRes;
			if (configBoolRes == 0) return;
			try {
				setIconVisible(getResources().getBoolean(configBoolRes));
			} catch (Throwable th) {
			}
		}
	}
	
	/**
	 * The marker is shown only when enabled, available and panelVisible all hold. The trigger
	 * background needs only enabled and available, so the title stays tappable while the marker is
	 * hidden.
	 */
	public abstract class Navi {
		private boolean enabled = true;
		/** whether the navi is present in the UI at all */
		protected boolean available = true;

		/** false while the title bar hides the navi panel */
		private boolean panelVisible = true;
		
		protected Navi() {
		}
		
		protected abstract NaviDialog createDialog();
		
		private void updateVisibility() {
			// Only the current navi touches the shared title views, so an inactive Navi can change
			// its flags freely; setNavi applies them when it becomes current.
			if (currentNavi != this) return;
			if (!titleBar.active) return;
			boolean actuallyVisible = enabled && available;
			
			int viewVis = actuallyVisible && panelVisible ? View.VISIBLE : View.GONE;
			titleBar.naviMarker.setVisibility(viewVis);
			
			// Background resource 0 removes the highlight from the title area and the icon.
			int backNavi = !actuallyVisible ? 0 : 
				DrawableRes.titlebar_navi_trigger_background;
			titleBar.nonActionView.setBackgroundResource(backNavi);
			titleBar.iconView.setBackgroundResource(backNavi);
		}
		
		public boolean isActive() {
			return enabled && available && panelVisible;
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		/** informs the {@link Navi} about the visibility of NaviPanel */
		public void setPanelVisible(boolean visible) {
			if (visible == panelVisible) return;
			panelVisible = visible;
			updateVisibility();
		}
		
		private void startNaviAnimation(final int animRes) {
			// Animations are skipped whenever the marker would be hidden.
			if (!isActive()) return;
			titleBar.naviMarker.startAnimation(loadNaviAnimation(animRes));
		}
		
		public void setEnabled(final boolean newEnabled) {
			if (newEnabled == enabled) return;
			enabled = newEnabled;
			if (!titleBar.active) return;
			// The marker image switches between the navi marker and the disabled drawable,
			// depending on both enabled and available.
			titleBar.naviMarker.setImageResource(enabled && available
					? DrawableRes.img_navi_marker : DrawableRes.navi_no);
			updateVisibility();
		}
		
		public void onRelease() {
		}
	}

	/**
	 * A translucent dialog whose content sits in a panel that slides in from the left. Every
	 * setContentView call adds a view and starts the show animation, while dismiss first slides
	 * the panel out before closing.
	 */
	public class NaviDialog extends FragmentDialog {
		
		private View mainButton;
		private View backgroundView;
		private TranslatePanel translatePanel;
		private ViewGroup contentContainer;
		private boolean isShowing;
		private boolean clearContentOnStop;
		
		public NaviDialog() {
			super(getNaviContext(), android.R.style.Theme_Translucent_NoTitleBar);
			
			// After a failed inflation the layout is retried once following a garbage collection
			// request; a second failure is only logged.
			try {
				super.setContentView(LayoutIds.titlebar_navi);
			} catch (Exception ex) {
				System.gc();
				try {
					super.setContentView(LayoutIds.titlebar_navi);
				} catch (Exception ex2) {
					AppLog.errorWithThrowable("DialogActivity", "inflate Navi", ex2);
				}
			}
			bindViews();
		}
		
		private void bindViews() {
			mainButton = findViewById(IdRes.tbn_main);
			backgroundView = findViewById(IdRes.tbn_background);
			translatePanel = (TranslatePanel) findViewById(IdRes.tbn_translate);
			contentContainer = (ViewGroup)findViewById(IdRes.tbn_content);
			
			mainButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			
			// Called when the panel stops moving. Resting at 0 or beyond means fully shown; at -1
			// or below, dismiss runs again with isShowing false and really closes the dialog.
			translatePanel.setStabilizedListener(new AttachCallback() {
				@Override
				public void run() {
					float xPos = translatePanel.getTransX();
					if (xPos >= 0) {
						onShown();
					} else if (xPos <= -1) {
						dismiss();
					}
				}
			});
		}
		
		/**
		 * The panel is placed fully off-screen at -1 at once, and the slide to 0 is posted so it
		 * starts on a later pass of the message loop, after the current setup.
		 */
		private void animateShow() {
			isShowing = true;
			backgroundView.startAnimation(loadNaviAnimation(
					AnimationResIds.titlebar_navi_background_init));
			translatePanel.setTransX(-1);
			mainButton.post(new Runnable() {
				@Override
				public void run() {
					SlideInterpolator slider = new SlideInterpolator();
					translatePanel.animateTransX(0, 
							DialogActivity.this.getResources().getInteger(IntegerRes.tbn_duration_in), slider);
					backgroundView.startAnimation(loadNaviAnimation(
							AnimationResIds.titlebar_navi_background_in));
					currentNavi.startNaviAnimation(
							AnimationResIds.titlebar_navi_marker_in);
				}
			});
		}
		
		@Override
		public void dismiss() {
			// The second phase: this is reached from the stabilized listener after the slide-out,
			// or when the dialog never started showing.
			if (!isShowing) {
				super.dismiss();
				return;
			}
			// slide out first; the panel calls dismiss() again once it has stopped at -1
			isShowing = false;
			translatePanel.animateTransX(-1, 
					DialogActivity.this.getResources().getInteger(IntegerRes.tbn_duration_out), null);
			Animation backAnim = AnimationUtils.loadAnimation(getContext(), 
					AnimationResIds.titlebar_navi_background_out);
			backgroundView.startAnimation(backAnim);
			currentNavi.startNaviAnimation(AnimationResIds.titlebar_navi_marker_out);
		}
		
		@Override
		protected void onStop() {
			super.onStop();
			// Removes content added through setContentAndClear(view, true), so that content
			// appears for one showing only.
			if (clearContentOnStop) {
				contentContainer.removeAllViews();
			}
		}
		
		@Override
		public void setContentView(int layoutResID) {
			// The layout is inflated against the content container for its layout params, then
			// added through setContentView(View), which also starts the animation.
			View view = DialogActivity.this.getLayoutInflater().inflate(layoutResID, contentContainer, false);
			setContentView(view);
		}
		
		protected void setContentAndClear(View view, final boolean clear) {
			// The clear flag is set only when a view is actually given.
			clearContentOnStop = clear && view != null;
			setContentView(view);
		}
		
		@Override
		public void setContentView(View view) {
			contentContainer.addView(view);
			animateShow();
		}
		
		@Override
		public void setContentView(View view, ViewGroup.LayoutParams params) {
			contentContainer.addView(view, params);
			animateShow();
		}
		
		protected NaviDialog(final View view) {
			this();
			setContentAndClear(view, true);
		}
		
		protected void onShown() {
			
		}
	}
	
	/**
	 * A negative progress value means indeterminate: setProgress(-1) stores 0 and turns
	 * indeterminate on, and setProgress(5) turns it off. A negative max stores 0 and turns
	 * indeterminate on, but a later non-negative max does not turn it off.
	 */
	public class ProgressController {
		public ProgressBar getProgressBar() {
			if (!titleBar.active) return null;
			return titleBar.progressBar;
		}
		
		public void setProgress(final int value) {
			ProgressBar pb = getProgressBar();
			if (pb == null) return;
			pb.setProgress(Math.max(0, value));
			pb.setIndeterminate(value < 0);
		}
		
		public void setMax(final int max) {
			ProgressBar pb = getProgressBar();
			if (pb == null) return;
			pb.setMax(Math.max(0, max));
			if (max < 0) pb.setIndeterminate(true);
		}
		
		public void setProgressVisible(final boolean visible) {
			ProgressBar pb = getProgressBar();
			if (pb == null) return;
			pb.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	public class IconController {
		/**
		 * The icon drawable saved before the first replacement. Replacing again keeps the first
		 * saved value, and a null drawable restores it and forgets it.
		 */
		private Drawable originalDrawable;
		
		public void setIconBitmap(Bitmap bitmap) {
			applyDrawable(bitmap == null ? null : new BitmapDrawable(bitmap));
		}
		
		public ImageFitView getIconView() {
			if (!titleBar.active) return null;
			return titleBar.iconView;
		}
		
		private void applyDrawable(Drawable drawable) {
			ImageFitView view = getIconView();
			if (view == null) return;
			if (drawable != null) {
				if (originalDrawable == null) {
					originalDrawable = view.getDrawable();
				}
				view.setImageDrawable(drawable);
			} else if (originalDrawable != null) {
				view.setImageDrawable(originalDrawable);
				originalDrawable = null;
			}
		}
		
		/**
		 * Sets the image directly, bypassing originalDrawable, so a later null bitmap still
		 * restores the drawable saved earlier.
		 */
		public void setIconResource(final int resId) {
			ImageFitView view = getIconView();
			if (view == null) return;
			view.setImageResource(resId);
		}
		
		/** replaces default navi-click with own listener */
		public void setIconClickListener(View.OnClickListener listener) {
			// Works even while the bar is inactive; a listener also stops long clicks from
			// reaching onTitleLongClick.
			titleBar.iconClickListener = listener;
		}
		
		public void openNavi() {
			DialogActivity.this.openNavi();
		}
		
		public void setIconDrawable(int resId) {
			applyDrawable(getResources().getDrawable(resId));
		}
		
		public void setIconOpensMenu(boolean opensMenu) {
			titleBar.iconOpensMenu = opensMenu;
		}
	}
	
	public class SipController {
		public EditTextSIP getInput() {
			return titleBar.getSipInput();
		}
		
		/** shows or hides the action items while in input mode */
		public void setActionVisible(boolean visible) {
			titleBar.setActionVisible(visible);
		}
		
		public void setReducedLimit(final int limit) {
			titleBar.setReducedLimit(limit);
		}
		
		public void setConfigBoolRes(int configBoolRes) {
			titleBar.setConfigBoolRes(configBoolRes);
		}
		
		/** shows or hides the sip input and adapts the TitleBar */
		public void setInputMode(final boolean inputMode) {
			titleBar.setInputMode(inputMode);
		}
	}
	
	/**
	 * Unavailable and without a dialog, so its marker stays hidden and showNavi returns false.
	 */
	public class DefaultNavi extends Navi {
		public DefaultNavi() {
			available = false;
		}

		@Override
		protected NaviDialog createDialog() {
			return null;
		}
	}
	
	public Navi getNavi() {
		return currentNavi;
	}

	public ImageFitView getIconView() {
		return titleBar.iconView;
	}
	
	/** forces the theme's night mode into the configuration of the returned resources */
	@Override
	public Resources getResources() {
		// Example: with nightMode TRUE and a uiMode of NORMAL plus NIGHT_NO, the night bits are
		// masked out and NIGHT_YES is set, keeping the type bits. The result is cached until the
		// base resources object changes.
		Resources orig = super.getResources();
		if (nightMode == null) return orig;
		if (orig == originalResources) return nightResources;
		Configuration conf = new Configuration(orig.getConfiguration());
		conf.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
		conf.uiMode |= nightMode ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
		originalResources = orig;
		nightResources = new Resources(orig.getAssets(), 
				orig.getDisplayMetrics(), conf);
		return nightResources;
	}
	
	public void hideSIP(View view) {
		// With a view, its window token hides the keyboard. Without one, the keyboard is toggled,
		// and only when the manager reports it is active.
		InputMethodManager mgr = getInputMethodManager();
		if (mgr == null) return;
		if (view != null) {
			mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else if (mgr.isActive()) {
			mgr.toggleSoftInput(0, 0);
		}
	}
	
	protected void openNavi() {
		showNavi();
	}
	
	public void refreshMenuLater() {
		if (!titleBar.active) return;
		// Posting through the icon view defers the rebuild until after the current message;
		// nothing happens while the bar is inactive.
		titleBar.iconView.post(new Runnable() {
			@Override
			public void run() {
				refreshMenu();
			}
		});
	}
	
	public void refreshMenu() {
		titleBar.rebuildMenu();
	}
	
	public void refreshIcon() {
		if (titleBar.iconView != null) {
			titleBar.refreshIcon();
		}
	}
	
	protected boolean showNavi() {
		// Returns false when the navi is disabled, supplies no dialog, or throws while creating or
		// showing it; exceptions are logged, not rethrown.
		if (currentNavi == null || !currentNavi.isEnabled()) return false;
		try {
			NaviDialog naviDlg = currentNavi.createDialog();
			if (naviDlg == null) return false;
			naviDlg.show();
			return true;
		} catch (Exception ex) {
			AppLog.errorWithThrowable("DialogActivity", "showNavi", ex);
			return false;
		}
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragmentHost != null) {
			fragmentHost.addFragment(fragment);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		titleBar.onConfigChanged(newConfig);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return menuHelper.onContextItemSelected(item);
	}
	
	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		menuHelper.prepareContextMenu(menu);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate but before a subclass sets its content, which keeps the window
		// feature request in the allowed order.
		titleBar.enableMenuBar();
		ThemeHelper.apply(this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menuHelper.createContextMenu(menu, v, menuInfo);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs from the helper take precedence over the platform's own.
		Dialog dialog = menuHelper.getDialog(id);
		return dialog == null ? super.onCreateDialog(id) : dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The system options menu is filled by the helper; the title bar builds its own copy
		// through buildMenu.
		return menuHelper.prepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return super.onCreatePanelMenu(featureId, menu);
	}
	
	@Override
	protected void onDestroy() {
		// Fragments are detached from the host before the platform destroy, and pending click
		// tasks run after it; the title bar and helper are reset last.
		if (fragmentHost != null) {
			fragmentHost.clearFragments();
		}
		super.onDestroy();
		if (pendingTasks != null) pendingTasks.runPendingTasks();
		infoBar = null;
		titleBar.reset();
		menuHelper.reset();
		ActivityTimer.onActivityDestroyed(this);
		
	}
	
	/** the menu key shows the title bar's overflow menu if there is one */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Other keys, and menu presses with no title bar or an empty menu, go to the platform.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (titleBar.showOverflowMenu()) return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onMenuOpened(int index, Menu menu) {
		// Short-circuits: when the helper returns false, duplicates are not hidden and the menu
		// does not open.
		return menuHelper.populateMenuWithCallbacks(index, menu)
				&& titleBar.hideDuplicateItems(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (menuHelper.dispatchMenuItemSelected(item)) return true;
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
	}
	
	@Override
	protected void onPause() {
		// An IllegalStateException from the platform is logged and swallowed, so the cleanup below
		// still runs.
		try {
			super.onPause();
		} catch (IllegalStateException ex) {
			AppLog.infoWithThrowable("DialogActivity", "onPause", ex);
		}
		ActivityTimer.clearActivity(this);
		ReportTask.attachView(null);
		// The night resources cache is dropped on every pause and rebuilt on the next getResources
		// call.
		nightResources = null;
		originalResources = null;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The first menu build waits until onPostCreate, when the views and the subclass menu
		// hooks are ready.
		titleBar.rebuildMenu();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The helper prepares its dialogs before the platform's preparation runs.
		menuHelper.onPrepareDialog(id, dialog);
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return super.onPreparePanel(featureId, view, menu);
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
		} catch (IllegalStateException ex) {
			AppLog.infoWithThrowable("DialogActivity", "onResume", ex);
		}
		ActivityTimer.onActivityResumed(this);
		ReportTask.attachActivity(this);
	}
	
	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Keeps the custom title in sync with Activity.setTitle; this does nothing while the bar
		// is inactive.
		titleBar.setTitle(title);
	}
	
	/**
	 * A drop-down list of menu lines. Without a given menu, it builds the full options menu and
	 * calls bringToFront once for each item now on the bar. Every line reserves icon space if any
	 * line has it, so the texts line up.
	 */
	private class MenuDropDialog extends Dialog {
		private TitleSubMenu menu;
		private View dropMain; 
		private ViewGroup lineContainer;
		
		public MenuDropDialog() {
			this(null);
		}
		
		public MenuDropDialog(TitleSubMenu inputMenu) {
			super(getNaviContext(), android.R.style.Theme_Translucent_NoTitleBar);
			menu = inputMenu;
			setContentView(LayoutIds.titlebardropdown);
			dropMain = findViewById(IdRes.tbd_main);
			dropMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			lineContainer = (ViewGroup)dropMain;
			if (menu == null) {
				menu = buildMenu();
				for (MenuItemView v : titleBar.menuItems) {
					menu.bringToFront(v.getItemId());
				}
			}
			menuHelper.populateMenuWithCallbacks(7, menu);
			
			ArrayList<TitleBarDropLine> createdItems = new ArrayList<TitleBarDropLine>();
			boolean hasIconSpace = false;
			for (int i = 0; i < menu.size(); ++i) {
				TitleMenuItem item = menu.getItemAt(i);
				if (!item.isVisible()) continue;
				TitleBarDropLine line = createLine();
				// If all three inflation attempts fail, the item has no line and is left out of
				// the list.
				if (line == null) continue;
				line.activity = DialogActivity.this;
				line.dialog = this;
				line.setItem(item);
				lineContainer.addView(line);
				createdItems.add(line);
				hasIconSpace |= line.hasIconSpace();
			}
			
			for (TitleBarDropLine line : createdItems) {
				line.setShowIcon(hasIconSpace);
			}
			
			Animation dropping = AnimationUtils.loadAnimation(DialogActivity.this, 
					AnimationResIds.titlebardrop);
			lineContainer.startAnimation(dropping);
		}

		/** tries the dialog context, then the dialog's and finally the activity's inflater */
		private TitleBarDropLine createLine() {
			LayoutInflater dialogInfl = LayoutInflater.from(getNaviContext());
			try {
				return (TitleBarDropLine) dialogInfl.inflate(LayoutIds.titlebardropline, lineContainer, false);
			} catch (Exception ex) {
				AppLog.errorWithThrowable("DialogActivity", "MenuLine DialogContext", ex);
			}
			
			LayoutInflater standardInfl = getLayoutInflater();
			try {
				return (TitleBarDropLine) standardInfl.inflate(LayoutIds.titlebardropline, lineContainer, false);
			} catch (Exception ex) {
				AppLog.errorWithThrowable("DialogActivity", "MenuLine Standard Context", ex);
			}
			
			LayoutInflater inflater = DialogActivity.this.getLayoutInflater();
			try {
				return (TitleBarDropLine) inflater.inflate(LayoutIds.titlebardropline, lineContainer, false);
			} catch (Exception ex) {
				AppLog.errorWithThrowable("DialogActivity", "MenuLine Activity Context", ex);
			}
			
			return null;
		}
	}
	
	/**
	 * Subclasses return true to always show the overflow button; rebuildMenu ignores this in
	 * reduced mode.
	 */
	protected boolean isOverflowForced() {
		return false;
	}
	
	/** @return either <em>this</em> or a wrapper carrying the activity's night mode */
	public Context getNaviContext() {
		// Builds a new wrapper on each call, so the two dialogs get the forced day or night mode
		// even though the activity context itself is not changed.
		if (nightMode == null) return this;
		ContextWrapper ctx = new ContextWrapper(this);
		if (nightMode) {
			NightModeHelper.applyNightMode(ctx);
		} else
		{
			NightModeHelper.applyDayMode(ctx);
		}
		return ctx;
	}
	
	void onItemClicked(final MenuItemView iView) {
		// Bar items go through onOptionsItemSelected; a view without an item opens the drop-down
		// only if it is the current overflow button, and is otherwise ignored.
		TitleMenuItem item = iView.item;
		if (item != null) {
			onOptionsItemSelected(item);
		} else if (iView == titleBar.overflowItem) {
			new DialogTask<MenuDropDialog>(this) {
				@Override
				public MenuDropDialog createDialog() {
					return new MenuDropDialog();
				}
				
				@Override
				public void onFinished(MenuDropDialog dialog) {}
			}.show();
		}
	}
	
	public MenuItemView findItemById(int id) {
		// A linear search over the items on the bar only; the overflow button and dropped items
		// are never found.
		for (MenuItemView view : titleBar.menuItems) {
			if (view.getItemId() == id) return view;
		}
		return null;
	}
	
	boolean handleMenuItem(TitleMenuItem item) {
		if (item == null) return false;
		return onOptionsItemSelected(item);
	}
	
	boolean showSubMenu(final SubMenu subMenu) {
		if (subMenu == null) return false;
		// Only submenus built by the title bar can be shown this way; anything else returns false
		// so the caller can fall back.
		if (!(subMenu instanceof TitleSubMenu)) return false;
		final TitleSubMenu inflatedMenu = (TitleSubMenu) subMenu;
		new DialogTask<MenuDropDialog>(this) {
			@Override
			public MenuDropDialog createDialog() {
				return new MenuDropDialog(inflatedMenu);
			}
			
			@Override
			public void onFinished(MenuDropDialog dialog) {
				
			}
		}.show();
		return true;
	}
	
	/**
	 * A null-safe comparison in which null equals only null.
	 */
	private static boolean sameNightMode(Boolean a, Boolean b) {
		if (a == null) return b == null;
		if (b == null) return false;
		return a.booleanValue() == b.booleanValue();
	}
	
	private void setNightMode(Boolean valueOrInherit) {
		if (sameNightMode(valueOrInherit, nightMode)) return;
		nightMode = valueOrInherit;
		// Both cache fields are cleared so the next getResources call applies the new mode.
		originalResources = null;
		nightResources = null;
	}
	
	/**
	 * A null argument restores the default navi. Only the new navi updates the shared title views,
	 * and it overwrites whatever the previous navi set.
	 */
	public void setNavi(final Navi navi) {
		Navi toSet = navi == null ? defaultNavi : navi;
		if (currentNavi == toSet) return;
		toSet.setEnabled(toSet.isEnabled());
		currentNavi = toSet;
		currentNavi.updateVisibility();
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		titleBar.initViews();
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		titleBar.initViews();
	}
	
	void addPendingTask(ClickHandlerList<?>.ClickHandler clickHandler) {
		if (clickHandler == null) return;
		// The task list is created on first use, so activities that never add tasks skip it in
		// onDestroy.
		if (pendingTasks == null) pendingTasks = new PendingTasks();
		pendingTasks.add(clickHandler);
	}
	
	@Override
	public void setTheme(int resid) {
		// The night mode comes from the setNightMode attribute of the given style: when present it
		// forces day or night, and when absent the system mode is used; the resources cache is
		// cleared first.
		super.setTheme(resid);
		originalResources = null;
		nightResources = null;
		TypedArray nightModeArray = getTheme().obtainStyledAttributes(resid, 
				new int[] {AttrIds.setNightMode});
		if (nightModeArray.hasValue(0)) {
			setNightMode(nightModeArray.getBoolean(0, false));
		} else {
			setNightMode(null);
		}
		nightModeArray.recycle();
	}
	
	public void showMenuItem(final int itemRes) {
		// Only hands the resource id to the helper; the bar changes on the next rebuild.
		menuHelper.setMenuResId(itemRes);
	}
	
	public ImageView getOverflowIcon() {
		return titleBar.getOverflowIcon();
	}
	
	public InputMethodManager getInputMethodManager() {
		Object manager = getSystemService(Context.INPUT_METHOD_SERVICE);
		// Returns null when the service is missing or of another type; callers such as hideSIP
		// check for null.
		return manager instanceof InputMethodManager ? (InputMethodManager) manager : null;
	}
	
	private Animation loadNaviAnimation(final int animRes) {
		return AnimationUtils.loadAnimation(this, animRes);
	}
	
	public void setInfoBar(final InfoBar newInfoBar) {
		// A plain reference that onDestroy sets back to null.
		infoBar = newInfoBar;
	}
}
