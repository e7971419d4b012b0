/*
 * Metadata for one plugin described by an ActivityInfo. init reads the label, the package, the
 * installed version from PackageManager, and the minimum version and icons resource id from the
 * activity's meta-data. bind attaches a PluginRegistry and its context, then calls onLoad. Icon,
 * label and description load lazily through loadDetails, which runs once and then fills gaps from
 * the ResourceRef that a subclass supplies via createResourceRef. isNewerThan, isUpdatable and
 * isUsable combine enabled, hidden and the version codes to decide whether the plugin fits a given
 * system version.
 */
package app.dto;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Menu;

import util.core.StringUtils;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogManager;

/**
 * Metadaten zu einem spezifischen Plugin.
 */
public abstract class PluginInfo {
	/**
	 * Set by bind or attach; while null, isInstalled is false and loadDetails loads nothing.
	 */
	protected Context context;

	/**
	 * Info-Container innerhalb der Plugin-Registry.
	 */
	private PluginRegistry info;

	/**
	 * True after init, cleared by disable, forced true by checkActivity.
	 */
	private boolean enabled = false;
	/**
	 * Set only by checkActivity; a hidden plugin is never newer than the system and never
	 * updatable.
	 */
	private boolean hidden = false;
	/**
	 * GUI- und Ne-Bezeichnung.
	 */
	private String label;

	/**
	 * Filled by init; getName falls back to the resource name while this is null.
	 */
	private String packageName;

	/**
	 * Minimale Version des Entry Points/Addons
	 */
	private int minVersionCode = 1;

	/**
	 * Minimale Versionsbezeichnung des Entry Points/Addons
	 */
	private String minVersionName = "1.0";

	/**
	 * Letzte Version des Entry Points/Addons
	 */
	private int maxVersionCode = 1;

	/**
	 * Letzte Versionsbezeichnung des Entry Points/Addons
	 */
	private String maxVersionName = "1.0";

	/**
	 * Stays null when the package is not found, leaving versionCode 0 and isUpdatable false.
	 */
	private PackageInfo packageInfo;

	public PluginInfo() {
		new Listener() {};
	}

	/**
	 * Default hook without a resource ref; loadResourceRef calls it at most once and caches even a
	 * null result.
	 */
	protected ResourceRef createResourceRef() {return null;}

	public boolean hasIcon() {
		return false;
	}

	/**
	 * Hands the typed array at iconsResId from the plugin package's own resources to the
	 * registry's applyStyle. It returns false for a zero id, a null resource set or array, or any
	 * exception, including an unset context or registry or an uninstalled package.
	 */
	boolean loadResources() {
		if (iconsResId == 0) return false;
		try {
			Resources packagedResources = context.getPackageManager().getResourcesForApplication(packageName);
			if (packagedResources == null) return false;
			TypedArray themes = packagedResources.obtainTypedArray(iconsResId);
			if (themes == null) return false;
			info.applyStyle(packageName, themes);
			themes.recycle();
			return true;
		} catch (Exception error) {
			return false;
		}
	}

	/**
	 * Set before the context check in loadDetails, so calling a getter before bind or attach
	 * leaves icon and label unloaded for good.
	 */
	private boolean iconLoaded;

	PackageInfo getPackageInfo() {                                                        
		return packageInfo;                                                     
	}                                                                            

	public boolean isUpdatable() {                                               
		// Example: installed versionCode 3 and maxVersionCode 5 give true; packageInfo is null
		// when the package lookup failed.
		return !hidden && packageInfo!=null && versionCode<maxVersionCode;
	}                                                                            

	public boolean isUsable(int systemVersionId) {                               
		// Example: minVersionCode 4 with systemVersionId 3 makes isNewerThan true, so the plugin
		// is unusable.
		return enabled  && !isNewerThan(systemVersionId) && !isUpdatable();        
	}  

	private ResourceRef resourceRef;
	private boolean resourcesLoaded;

	private Drawable icon;
	private ActivityInfo activityInfo;
	private int versionCode;
	private String versionName;
	private int iconsResId;

	/**
	 * Looks the ResourceRef ids up in the resources of this app's context, not the plugin package,
	 * and only fills an icon that is still null or an empty label; lookup failures are ignored.
	 */
	private void loadIcon() {
		if (!hasResourceRef()) return;

		if (resourceRef == null) return;
		if (icon == null) {
			try {
				icon = context.getResources().getDrawable(resourceRef.iconId);
			} catch (Exception error) {
			}
		} 

		if (StringUtils.isEmpty(label)) {
			try {
				label = context.getResources().getString(resourceRef.labelId);
			} catch (Exception error) {
			}
		}
	}

	void disable() {
		this.enabled = false;
	}

	private void loadDetails() { 
		if (iconLoaded) return;
		iconLoaded = true;

		if (context == null) return;
		// The activity's own icon is used only for enabled plugins; loadIcon then fills whatever
		// is still missing.
		if (enabled) {
			PackageManager manager = context.getPackageManager();
			if (activityInfo != null) icon = activityInfo.loadIcon(manager);
		}

		loadIcon();
	}

	public boolean isInstalled() {                                               
		// attach alone sets only the context, so this stays false until bind supplies the
		// registry.
		return info!=null && context != null;                                                          
	}  

	public boolean isNewerThan(int systemVersionId) {                        
		return !hidden && minVersionCode>systemVersionId;
	} 

	public final String getName() {                                             
		// May return null when neither a package name nor a resource ref exists.
		return packageName != null
				? packageName
						: getResourceName(); 
	}   

	protected void onLoad() {         
	} 

	final void bind(PluginRegistry source) {
		info = source;
		// The context is taken from the registry before onLoad runs, so onLoad can use it.
		context = info.context;
		onLoad();   
	} 

	/**
	 * Ids resolved against the host app's resources by loadIcon; name serves getName when no
	 * package name is known.
	 */
	public class ResourceRef {

		public final int iconId; 

		public final int labelId;

		public final String name;

		public ResourceRef(int iconId, int labelId, String name) {
			this.iconId = iconId;
			this.labelId = labelId;
			this.name = name;
		}

	}

	public Drawable getIcon() {                                                  
		loadDetails();                                                             
		return icon;                                                             
	}                                                                            

	/**
	 * Alternaitve Bezeichnung der App.
	 *
	 * @return Bezeichnung
	 */
	public String getLabel() {
		loadDetails();                                
		return label;                                                             
	} 

	public interface Listener {                                    
	}                                                                          

	/**
	 * Rueckruf bei Aenderungen.
	 *
	 * @param listener
	 */
	public void configure(Listener listener) {
	}                                                                            

	/**
	 * Bei Veraenderungen der moeglichen Optionen aendern.
	 */
	public void onPrepareMenu(DialogActivity gui, Menu toUpdate) { 
	}  

	/**
	 * Aktiviert.
	 *
	 * @return aktiviert
	 */
	public final boolean isEnabled() {                                      
		return enabled;                                                    
	}   

	public final boolean isHidden() {                                               
		return hidden;
	}   

	public final boolean hasResourceRef() {                                            
		// The first call triggers createResourceRef; later calls reuse the cached result.
		loadResourceRef();  

		return resourceRef!=null;                                                
	}

	public final String getResourceName() {                                      
		loadResourceRef(); 
		return resourceRef==null ? null : resourceRef.name;                                                    
	}  

	private void loadResourceRef() {                                             
		if (!resourcesLoaded) {                                                    
			resourcesLoaded = true;                                                  
			resourceRef = createResourceRef();                                       
		}                                                                          
	} 

	/**
	 * Minimal noetige Versionsnummer des Entry Points
	 * damit die Aktion funktioniert.
	 */
	public CharSequence getMinVersionName() {                                    
		return maxVersionName;                                                   
	}                                                                            

	/**
	 * Minimal noetige Versionsbezeichnung (ws oder freetext)
	 * damit die Aktion funktioniert.
	 */
	public String getVersionName() {                                             
		return minVersionName;                                                    
	}                                                                            

	public abstract String getClassName();

	/**
	 * Versionsbezeichnung des installierten Pakets.
	 *
	 * @return Versionsbezeichnung
	 */
	public String getDescription() {                                             
		loadDetails();  
		return versionName;                                                           
	}                                                                            

	void attach(Context context) {                                                 
		this.context = context;                                                    
	} 

	/**
	 * Erzeugt die Aktion aus dem Angebot.
	 *
	 * @param label
	 * @param manager
	 * @param activityInfo
	 */
	protected void init(String  label, PackageManager manager, ActivityInfo activityInfo) {                          
		this.label = label;
		// activityInfo must be non-null; its package name is also the key for the version lookup
		// below.
		packageName = activityInfo.packageName; 
		enabled = true;

		this.activityInfo = activityInfo;

		try {
			// If the package is not found, packageInfo stays null and versionCode and versionName
			// keep 0 and null.
			packageInfo = manager.getPackageInfo(packageName, 0);
			versionCode = packageInfo.versionCode;
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException error) {
			//no longer installed
		}

		// Without meta-data the minimum version keeps its defaults of 1 and "1.0".
		if (activityInfo.metaData == null) return;

		try {
			minVersionCode = activityInfo.metaData.getInt("minVersionCode", 1);
			// Numeric meta-data arrives as a float, so 2.5 becomes "2.5"; if neither a string nor
			// a positive float is present, minVersionName ends up null instead of "1.0".
			minVersionName = activityInfo.metaData.getString("minVersionName");
			if (minVersionName == null) {
				float fVersion = activityInfo.metaData.getFloat("minVersionName", 0f);
				if (fVersion > 0f) minVersionName = Float.toString(fVersion);                                           
			}

		} catch (Exception error) {
			//Setze Standard 
		}

		try {
			// Zero means no icons array, and then loadResources returns false right away.
			iconsResId = activityInfo.metaData.getInt("icons", 0);
			enabled |= iconsResId != 0;
		} catch (Exception Ignore) {
		}

	}

	public void checkActivity() {
		try {
			// Resolves the class through this app's class loader; a missing class leaves both
			// flags unchanged.
			Class<?> activityClass = Class.forName(getClassName()); 
			if (activityClass == null) return;
			if (Activity.class.isAssignableFrom(activityClass)) {
				hidden = true;
				enabled = true;
			}
		} catch (ClassNotFoundException error) {
			//class has been removed
		}              
	}

	/**
	 * Version des Entry-Points
	 */
	public void setMinVersion(int code, String name) {                           
		// These are the values that isUpdatable and getMinVersionName read; an installed
		// versionCode below code makes the plugin updatable and so unusable.
		maxVersionCode = code;
		maxVersionName = name;
	}                                                                            

	public void onOptions(DialogManager dialog) {                                
	}                                                                              

}
