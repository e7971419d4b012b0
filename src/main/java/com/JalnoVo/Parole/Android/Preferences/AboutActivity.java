/*
 * Builds the about screen: onCreate fills the title and version, wires the shared market link and
 * the click handlers, and onResume then calls isMainActivity. isMainActivity picks a market
 * message through loadNaviAnimation and rebuilds the plugin list with one PluginLine per plugin.
 * loadNaviAnimation points marketLink at a target and hands a text to showMessage, which shows one
 * of the two message views and reveals the market container. Each PluginLine inflates its own row
 * into pluginsContainer and binds its label, status text and market icon. isMainActivity uses the
 * views found in onCreate, so it relies on onCreate running before onResume.
 */
package com.JalnoVo.Parole.Android.Preferences;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.dto.PluginInfo;
import app.dto.PluginRegistry;

import com.JalnoVo.Android.Widget.MarketLink;
import com.JalnoVo.Parole.Android.Unlock.ActivityCrypterDemo;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleLocator;
import com.JalnoVo.Parole.Android.ParolePluginManager;
import com.JalnoVo.Video.R;

import java.util.Collection;

/**
 * Shows the app version, the plugin status and market hints.
 */
public class AboutActivity extends ParoleActivity {
  
  private TextView   headView;
  private TextView   versionView;
  private MarketLink marketLink;
  private ViewGroup  marketContainer;
  private ViewGroup  pluginsContainer;
  private TextView updateWarningView;
  private TextView updateInfoView;

  /** Refreshes the market hint and the plugin lines. */
  private void isMainActivity () {
    
    // The first check wins: the Parole app always gets mode 4, and only other apps look at the
    // plugin state.
    ParoleLocator locator = new ParoleLocator(this);
 
    if (locator.isParoleApp()) {
      loadNaviAnimation(4);  // Hinweis auf die Free-Variante
      }
    else {
      // Pending retry plugins take priority over registered ones, so an update hint replaces the
      // "more plugins" hint. With no plugins at all, mode 2 offers the first plugins.
      if (ParoleActivity.appState.getRetryPlugins().size() > 0) {
        loadNaviAnimation(1);  // Update
        }
      else if (ParoleActivity.appState.getRegistered().size() > 0)
        loadNaviAnimation(3);  // Weitere Plugins
      else
        loadNaviAnimation(2);  // Erste Plugins
      }
    
    //-- Plugin-Status --------------------------------------
    pluginsContainer.removeAllViews();
    
    // The rows come from a fresh plugin manager, not from appState. They are added in the order
    // registered, retry, deferred, idle. Clearing the container first keeps repeated resumes from
    // stacking duplicate rows.
    PluginRegistry registry = new ParolePluginManager(this);
    addPluginLines(registry.getRegistered());
    addPluginLines(registry.getRetryPlugins());
    addPluginLines(registry.getDeferredPlugins());
    addPluginLines(registry.getIdlePlugins());
    
    // This runs after loadNaviAnimation, so it overrides the VISIBLE that showMessage just set.
    // Without plugins the market area ends up hidden even though a message was chosen.
    if (!registry.hasPlugins())
      marketContainer.setVisibility(View.GONE);
    }

  /** Opens a mail app with the app address and the version as subject. */
  private void sendEmail () {
    // The mailto URI carries only the address from resources. The subject is built from the
    // heading and version texts already shown, for example "Parole 2.1".
    Intent send = new Intent(Intent.ACTION_SENDTO,
            Uri.fromParts("mailto", getResources().getString(R.string.app_email), null));
    String subject = getString(R.string.pa_emailSubject, headView.getText()+" "+versionView.getText());
    send.putExtra(Intent.EXTRA_SUBJECT, subject);
    Intent chooser = Intent.createChooser(send, getString(R.string.pa_emailApp));
    // The check runs on the send intent, not on the chooser. If no app handles mailto, nothing is
    // started and the click does nothing.
    if (send.resolveActivity(getPackageManager()) != null)
      startActivityForResult(chooser, 0x3401);
    }

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.preferences_about);
    
    headView = (TextView)findViewById(R.id.pa_head);
    pluginsContainer = (ViewGroup)findViewById(R.id.pa_plugins);

    // The heading uses the installed application label, the same source AboutPreference uses.
    String title = getApplicationInfo().loadLabel(getPackageManager()).toString();
    headView.setText (title);
    
    versionView = (TextView)findViewById(R.id.pa_version);
    // The version text comes from the static cache in AboutPreference, which is loaded on first
    // use.
    versionView.setText (AboutPreference.getVersionName(this));

    //-- Market Link -----------------------------------------------------------
    marketContainer   = (ViewGroup)findViewById(R.id.pa_market);
    updateWarningView = (TextView)findViewById(R.id.pa_update_warning);
    updateInfoView = (TextView)findViewById(R.id.pa_update_info);
    marketLink  = (MarketLink)findViewById(R.id.pa_market_link);
    // onLaunch stores the settings document before leaving for the market. A failed launch
    // switches to mode 10, which hides the link and shows the no-market warning in the message
    // area.
    marketLink.setResultListener(new MarketLink.ResultListener() {
      @Override
      public void onLaunch () {
        settings.saveDocument();
        }

      @Override
      public void onLaunchFailed () {
        loadNaviAnimation(10);
        }

      @Override
      public void onIconUnavailable () {
        }
      });

    //-- On-click handler --------------------------------------------------------------
    findViewById(R.id.pa_privacyPolicy).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View v) {
        showHelpPage(getResources().getString(R.string.pa_privacyPolicyPage));
        }
      });
    
    findViewById(R.id.pa_encryption).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View v) {
          startCall(ActivityCrypterDemo.class, null);
        }
      });
    
    findViewById(R.id.pa_terms).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View v) {
        showHelpPage(getResources().getString(R.string.pa_termsPage));
        }
      });

    findViewById(R.id.pa_rate).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View v) {
        // This retargets the shared link to the own package, so the target chosen by
        // loadNaviAnimation stays replaced until the next resume recomputes it.
        marketLink.useOwnPackage();
        marketLink.launchMarket();
        }
      });
    
    findViewById(R.id.pa_email).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View v) {
        sendEmail();
        }
      });
    }

  @Override
  protected void onResume () {
    super.onResume();
    isMainActivity();
    }

  /** Passt die Message an.
   *  @param mode Welche Nachricht soll enthalten sein?
   */
  private void loadNaviAnimation (final int mode) {
    // Modes 1, 4 and 10 show a warning and modes 2 and 3 show an info text. Any mode without a
    // case leaves the views untouched.
    switch (mode) {
      case 0:
        marketContainer.setVisibility(View.GONE);  // Kein Informations-Bereich
        break;
      case 1:
        //-- Update-Hinweis ----------------------------------
        marketLink.useOwnPackage();
        showMessage(R.string.pa_update_info, true);
        break;
      case 2:
        //-- Plugins beim Publisher anbieten ----------------------------
        marketLink.setPublisher("JalnoVo");
        showMessage(R.string.pa_get_plugins, false);
        break;
      case 3:
        //-- Weitere Plugins beim Publisher anbieten --------------------------------
        marketLink.setPublisher("JalnoVo");
        showMessage(R.string.pa_more_plugins, false);
        break;
      case 4:
        //-- Hinweis auf die Free-Variante -----------------------
        marketLink.setPackage("com.JalnoVo.Parole.Free");
        showMessage(R.string.pa_upgrade_to_free, true);
        break;
      case 10:
        // Only the link itself is hidden. showMessage still makes the surrounding container
        // visible so the warning can be read.
        marketLink.setVisibility(View.GONE);
        showMessage(R.string.text_no_market_update, true);
        break;
      }
    }

  /**
   * Display the message in the correct box.
   * @param msgId Which message?
   * @param warning Is it a warning?
   */
  private void showMessage (int msgId, boolean warning) {
    // The two views are mutually exclusive: warning=true shows updateWarningView and hides
    // updateInfoView, and false does the reverse. The text goes only into the view being shown.
    final String text = getResources().getString(msgId);
    updateInfoView.setVisibility(warning ? View.GONE : View.VISIBLE);
    updateWarningView.setVisibility(warning ? View.VISIBLE : View.GONE);
    if (warning)
      updateWarningView.setText(text);
    else
      updateInfoView.setText(text);

    marketContainer.setVisibility(View.VISIBLE);
    }

  /** Creates an info line for each given plugin.
   *  @param plugins Plugins to be added.
   */
  private void addPluginLines (final Collection<PluginInfo> plugins) {
    // A null collection from the registry is treated as empty.
    if (plugins == null)
      return;
    for (PluginInfo info : plugins) {
      // The instance is not kept, because the PluginLine constructor adds its row to
      // pluginsContainer itself.
      new PluginLine(info);
      }
    }

  @Override
  protected boolean isDialogAllowed () {
    return false;
    }

  @Override
  protected boolean usesB38Lock () {
    return false;
    }

  /** One about-line per plugin. */
  private class PluginLine {

    /**
     * This may be null. getStatusResId and bindPlugin both handle that case.
     */
    private PluginInfo plugin;

    private View lineView;
    private TextView nameView;
    private TextView versionView;
    
    private MarketLink iconLink;
    private TextView updateNameView;
    private TextView updateVersionView;

    /**
     * The row is inflated against the container without attaching, so it gets the container's
     * layout parameters, and is then added explicitly. Each line therefore appends below the ones
     * already present.
     */
    public PluginLine (PluginInfo pInfo) {
      plugin = pInfo;
      final ViewGroup container = pluginsContainer;
      lineView = getLayoutInflater().inflate(R.layout.about_plugin_line, container, false);
      pluginsContainer.addView(lineView);
      nameView     = (TextView)lineView.findViewById(R.id.apl_name);
      versionView  = (TextView)lineView.findViewById(R.id.apl_version);
      updateVersionView = (TextView)lineView.findViewById(R.id.apl_update_version);
      iconLink     = (MarketLink)lineView.findViewById(R.id.apl_icon);
      updateNameView = (TextView)lineView.findViewById(R.id.apl_update_name);
      // A failed launch from a plugin icon only shows a toast and leaves the activity's market
      // message as it is.
      iconLink.setResultListener(new MarketLink.ResultListener() {
        @Override
        public void onLaunch () {
          settings.saveDocument();
          }

        @Override
        public void onLaunchFailed () {
          Toast.makeText(AboutActivity.this, R.string.text_no_market_update, Toast.LENGTH_SHORT).show();
          }

        @Override
        public void onIconUnavailable () {
          }
        });

      bindPlugin();
      }

    /**
     * The status is resolved in this order: no plugin gives dev; hidden gives integrated; a
     * resource reference gives installed when enabled, else available; anything else gives dev.
     */
    private int getStatusResId () {
      if (plugin == null)
        return R.string.pa_status_dev;
      if (plugin.isHidden())
        return R.string.pa_status_integrated;

      if (plugin.hasResourceRef())
        return plugin.isEnabled() ? R.string.pa_status_installed : R.string.pa_status_available;
      return R.string.pa_status_dev;
      }

    void bindPlugin () {
      if (plugin == null)
        return;
      nameView.setText(plugin.getLabel());

      //-- Description and status ---------------------------------
      String status = getResources().getString(this.getStatusResId());
      // Hidden plugins show only the status. Others show description plus status, for example
      // "Maps" and "Installed" become "Maps (Installed)".
      String descr = plugin.isHidden() ? null : plugin.getDescription();
      if (descr != null)
        descr += " ("+status+")";
      else
        descr = status;
      versionView.setText(descr);

      //-- Icon setup ----------------------------------
      Drawable drawable = plugin.getIcon();
      iconLink.setImageDrawable(drawable);
      // Example: a plugin that is linked, enabled, not installed and not updatable gives
      // ownPkg=true and updatePkg=true. Its icon then links to this app's own package, and the
      // extra row shows "requires" with the plugin version.
      boolean linked = plugin.hasResourceRef();
      boolean ownPkg = linked && !plugin.isInstalled() && plugin.isEnabled();
      boolean updatePkg = ownPkg && !plugin.isUpdatable();
      // The icon can be clicked only when the plugin has a resource reference. Otherwise it keeps
      // whatever target the MarketLink had before.
      iconLink.setEnabled(linked);
      if (linked) {
        if (updatePkg)
          iconLink.useOwnPackage();
        else
          iconLink.setPackage(plugin.getResourceName());
        }
      // Both extra update views appear only for ownPkg. Every other plugin row hides them.
      updateNameView.setVisibility(ownPkg ? View.VISIBLE : View.GONE);
      updateVersionView.setVisibility(ownPkg ? View.VISIBLE : View.GONE);
      if (ownPkg) {
        // updatePkg is true: the plugin's own version is shown. Otherwise, an updatable plugin,
        // the minimum version is shown under the "required" label.
        if (updatePkg) {
          updateNameView.setText(getResources().getText(R.string.apl_requires));
          updateVersionView.setText(plugin.getVersionName());
          }
        else {
          updateNameView.setText(getResources().getText(R.string.apl_required));
          updateVersionView.setText(plugin.getMinVersionName());
          }
        }
      }

    }

}
