/*
 * Discovers activities answering the register intent action and sorts PluginInfo definitions,
 * keyed by class name, into registered (usable at this app's version code), retry (newer),
 * deferred (updatable) and idle groups. loadPlugins does the discovery once, on first use of most
 * accessors; registerPlugin and reregisterAll re-check single definitions afterwards. Other
 * packages count only with a matching signature. Listeners stored by setOverride are applied with
 * configure whenever a plugin becomes registered.
 */
package app.dto;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.view.Menu;

import util.core.StringUtils;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.MenuCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PluginRegistry {

    /**
     * Null until loadPlugins has run; being non-null is what marks discovery as done.
     */
    private HashMap<String, PluginInfo> registered;
    /**
     * Every known plugin by class name, whether added through addDefinition or created for a
     * foreign activity during loading.
     */
    private HashMap<String, PluginInfo> definitions = new HashMap<String, PluginInfo>();
    private HashMap<String, PluginInfo.Listener> overrides = new HashMap<String, PluginInfo.Listener>();
    private ArrayList<PluginInfo> retryPlugins = new ArrayList<PluginInfo>();
    private ArrayList<PluginInfo> deferredPlugins = new ArrayList<PluginInfo>();
    private ArrayList<PluginInfo> idlePlugins = new ArrayList<PluginInfo>();
    final Context context;
    private String packageName;
    String prefix;

    /**
     * The application context is kept when it can be obtained, otherwise the given one. The
     * context must not be null, since the package name is read from it right away.
     */
    public PluginRegistry(Context context, String prefixID) {
        Context appContext = null;
        if (context != null) {
            try {
                appContext = context.getApplicationContext();
            } catch (Throwable e) {}
        }
        this.context = appContext != null ? appContext : context;
        this.packageName = this.context.getApplicationInfo().packageName;
        this.prefix = "com.JalnoVo."+ prefixID+".Plugin.";
    }

    /**
     * Falls back to a fixed 100 when the own package lookup fails.
     */
    private int ownVersionCode(){
        try {
            android.content.pm.PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return pkgInfo.versionCode;
        } catch ( android.content.pm.PackageManager.NameNotFoundException nnfe ) {
            nnfe.printStackTrace();
            return 100;
        }
    }

    /**
     * Returns whether the plugin resolves. On the first call a full load decides; otherwise blank
     * class names fail, hidden plugins answer by install state, and plugins without a resource
     * name answer by current registration.
     */
    public boolean registerPlugin(PluginInfo plugin) {
        if (plugin == null) return false;
        String className = plugin.getClassName();
        if (registered == null) {
            loadPlugins();
            return registered.containsKey(className);
        }
        if (StringUtils.isBlank(className)) return false;
        if (plugin.isHidden()) return plugin.isInstalled();
        String packageName = plugin.getResourceName();
        if (packageName == null) return registered.containsKey(className);
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("jalnovo.intent.action.REGISTER");
        intent.setClassName(packageName, className);
        // Looks for the activity by explicit component in the resource package first, then in the
        // package named by the plugin's PackageInfo when that package differs.
        List<ResolveInfo> list = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_META_DATA);
        if (list.size()<1) {
            PackageInfo pck = plugin.getPackageInfo();
            if (pck != null && !packageName.equals(pck.packageName) ) {
                intent = new Intent("jalnovo.intent.action.REGISTER");
                intent.setClassName(pck.packageName, className);
                list = pm.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_META_DATA);
                if(list.size()<1) list = null;
            } else list = null;
        }
        // An unresolved plugin is dropped from registered and disabled.
        if (list == null || list.size()<1) {
            if (registered.containsKey(className)) registered.remove(className);
            plugin.disable();
            return false;
        }
        // Known plugins return true without a new signature check.
        if (registered.containsKey(className)) return true;
        // Neu registrieren:
        if (pm.checkSignatures(this.packageName, packageName) != PackageManager.SIGNATURE_MATCH )
            return false; // nur mit gleicher Signatur
        int ownVersion = ownVersionCode();
        if (!plugin.isEnabled()) {
            ResolveInfo rslv = list.get(0);
            String label = rslv.activityInfo.loadLabel(pm).toString();
            // When the activity label equals its class name, the application label is used
            // instead.
            if (StringUtils.equal(label, rslv.activityInfo.name))
                label = rslv.activityInfo.applicationInfo.loadLabel(pm).toString();
            plugin.init(label, pm, rslv.activityInfo);
        }
        // Same order as loadPlugins, but there is no idle case here, and true is returned even
        // when no group fits. A plugin is attached only when it is first added to retry or
        // deferred.
        if (plugin.isUsable(ownVersion)) {
            className = plugin.getClassName();
            registered.put(className, plugin);
            plugin.bind(this);
            if (overrides.containsKey(className)) plugin.configure(overrides.get(className));
            retryPlugins.remove(plugin);
            deferredPlugins.remove(plugin);
        } else if (plugin.isNewerThan(ownVersion)) {
            if (!retryPlugins.contains(plugin)) {
                retryPlugins.add(plugin);
                plugin.attach(context);
            }
        } else if (plugin.isUpdatable()) {
            if (!deferredPlugins.contains(plugin)) {
                deferredPlugins.add(plugin);
                plugin.attach(context);
            }
        }
        return true;
    }

    /**
     * Accepted only when keyOf gives a key, so a plugin without an icon needs the prefix.
     */
    protected void addDefinition(PluginInfo plugin) {
        if (keyOf(plugin) != null )
            definitions.put(plugin.getClassName(), plugin);
    }
    public String getPrefix() { return prefix; }

    /**
     * The returned collections are the registry's own live lists.
     */
    public Collection<PluginInfo> getDeferredPlugins() {
        loadPlugins();
        return deferredPlugins;
    }
    public Collection<PluginInfo> getIdlePlugins() {
        loadPlugins();
        return idlePlugins;
    }
    public Collection<PluginInfo> getRegistered() {
        loadPlugins();
        return registered.values();
    }

    /**
     * Registered plugins do not count here.
     */
    public boolean hasPlugins() {
    	loadPlugins();
    	return retryPlugins.size()>0 || idlePlugins.size()>0 || deferredPlugins.size()>0;
    }
    public void resumeAll() {
        loadPlugins();
        for (PluginInfo i : registered.values())
            i.loadResources();
    }
    
    public void reregisterAll() {
        if (registered == null) {loadPlugins(); return;}
        // Iterates a copy of the definitions; before the first load, loading alone does the work.
        ArrayList<PluginInfo> pi = new ArrayList<PluginInfo>(definitions.values());
        for (PluginInfo i : pi) {registerPlugin(i);}
    }

    /**
     * A plugin without an icon is keyed only if its class name starts with prefix; otherwise it
     * gets null, and addDefinition and setOverride ignore it.
     */
    private String keyOf(PluginInfo plugin) {
        if (plugin == null) return null;
        String className = plugin.getClassName();
        if (plugin.hasIcon()) return className;
        if (className != null && className.startsWith(prefix)) return className;
        return null;
    }

    public void watchContext(Context context) {
        WeakReference<Context> usingWR = new WeakReference<Context>(context);

    }

    /**
     * Stored even before loading so that later registrations pick it up; an already registered
     * plugin is configured at once.
     */
    public void setOverride(PluginInfo plugin, PluginInfo.Listener listener) {
        String key = keyOf(plugin);
        if (key == null) return;
        overrides.put(key, listener);
        if (registered != null && registered.containsKey(key))
            registered.get(key).configure(listener);
    }
    
    public boolean isRegistered(PluginInfo plugin) {
    	if (plugin == null) return false;
    	loadPlugins();
        return registered.containsKey(plugin.getClassName());
    }

    /**
     * Runs on each createMenu callback, letting every registered plugin add to the menu.
     */
    private void dispatchMenu(DialogActivity dialogActivity, Menu menu) {
        loadPlugins();
        for (PluginInfo i : registered.values()) {
            i.onPrepareMenu(dialogActivity, menu);
        }
    }

    public void attachMenu(final DialogActivity dialogActivity) {
        dialogActivity.menuHelper.addMenuCallback(
                new MenuCallback() {
                    public void createMenu(Menu menu) {
                        PluginRegistry.this.dispatchMenu(dialogActivity, menu);
                    }
                    public void prepareMenu(int groupID, Menu menu) {}
                }
        );
        // Options go to the registered plugins once per attachMenu call, while menu building goes
        // through the callback.
        loadPlugins();
        for (PluginInfo plugin : registered.values()) {
            plugin.onOptions(dialogActivity.menuHelper);
        }

    }

    public void loadPlugins() {
        if (registered != null) return;
        registered = new HashMap<String, PluginInfo>();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("jalnovo.intent.action.REGISTER");
        int ownVersion = ownVersionCode();
        for (PluginInfo pi : definitions.values()) pi.checkActivity();
        int pkgFlags = PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_META_DATA;
        // The intent has no component, so every activity with the register action is returned.
        List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, pkgFlags);
        for (ResolveInfo rslv : resolveInfo) {
            String packageName = rslv.activityInfo.applicationInfo.packageName;
            String className = rslv.activityInfo.name;
            boolean fromOwn = packageName.equals(this.packageName);
            // The own package is always accepted; others must share its signature.
            if (!fromOwn && pm.checkSignatures(this.packageName, packageName) !=
                    PackageManager.SIGNATURE_MATCH)
                continue;
            String label = rslv.activityInfo.loadLabel(pm).toString();
            if (StringUtils.equal(label, rslv.activityInfo.name))
                label = rslv.activityInfo.applicationInfo.loadLabel(pm).toString();
            // Known class names are initialised. An unknown prefixed class becomes an
            // ActivityPlugin definition, except in the own package, where it must already be
            // defined and its absence throws InternalError; other classes are ignored.
            if (definitions.containsKey(className)) {
                definitions.get(className).init(label, pm, rslv.activityInfo);
            } else if (className.startsWith(prefix)) {
                if (fromOwn) throw new InternalError("internal Plugin Definition missing "+ className);
                PluginInfo plugin = new ActivityPlugin(label, pm, rslv.activityInfo);
                definitions.put(className, plugin);
            }
        }
        // The first matching test wins: usable, then newer, then updatable, and finally a resource
        // reference, which sends the plugin to idle. Each non-registered group also attaches the
        // plugin to the context.
        for (PluginInfo i : definitions.values()) {
            if (i.isUsable(ownVersion)) {
                String className = i.getClassName();
                registered.put(className, i);
                i.bind(this);
                if (overrides.containsKey(className))
                    i.configure(overrides.get(className));
            }
            else if (i.isNewerThan(ownVersion)) {
                retryPlugins.add(i);
                i.attach(context);
            }
            else if (i.isUpdatable()) {
                deferredPlugins.add(i);
                i.attach(context);
            }
            else if (i.hasResourceRef()) {
                idlePlugins.add(i);
                i.attach(context);
            }
        }

    }

    public Collection<PluginInfo> getRetryPlugins() {
        loadPlugins();
        return retryPlugins;
    }

    protected void applyStyle(String stylename, TypedArray arr) {
        throw null;
    }
}
