/*
 * Preference activity that picks the light or dark theme from the settings and serves Resources
 * whose night-mode bits follow the theme's setNightMode attribute. onCreate sets the theme before
 * super.onCreate. setTheme reads the attribute and drops the cached Resources when its value
 * changes, and getResources rebuilds them lazily.
 */
package com.JalnoVo.Parole.Android;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.JalnoVo.Video.R;

/**
 * Base-Activity für einige Settings-Dialoge.
 */
public class ParolePreferenceActivity extends PreferenceActivity {
   /**
    * Cache of the adjusted Resources; null means they are rebuilt on the next getResources() call.
    */
   private Resources themedResources;
   /**
    * Null when the theme does not define setNightMode, which leaves the system night mode in
    * effect.
    */
   Boolean nightMode;

   /**
    * Null-aware equality: two nulls match, while null and a value do not.
    */
   private static boolean isSameNightMode(Boolean nightMode1, Boolean nightMode2) {
        if (nightMode1 == null)
            { return (nightMode2 == null); }
        else
        if (nightMode2 == null)
            { return false; }
        else
            { return (nightMode1.booleanValue() == nightMode2.booleanValue()); }
   }

   /// Liefert Ressourcen, deren Nachtmodus dem gesetzten Thema entspricht
   @Override
   public Resources getResources() {
      if (this.themedResources != null)
         { return this.themedResources; }

      this.themedResources = super.getResources();
      if (this.nightMode != null) {
         Configuration configuration =
            new Configuration(this.themedResources.getConfiguration());

         // The night bits are cleared first so that exactly one of YES or NO ends up set; for
         // example, a system NIGHT_YES becomes NIGHT_NO when nightMode is false.
         configuration.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
         configuration.uiMode |= (this.nightMode)
             ? Configuration.UI_MODE_NIGHT_YES
             : Configuration.UI_MODE_NIGHT_NO;

         this.themedResources = new Resources(
            this.themedResources.getAssets(),
            this.themedResources.getDisplayMetrics(),
            configuration
         );
      }

      return this.themedResources;
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      // The cache is cleared before super so that resources read afterwards are rebuilt from the
      // new configuration.
      this.themedResources = null;
      super.onConfigurationChanged(newConfig);
   }

   /// Setzt das helle oder dunkle Thema nach den Einstellungen
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      final boolean useLight = ParoleSettings.instance.themeLight.getValue();
      setTheme((useLight)
                 ? R.style.ParoleTheme_Light
                 :R.style.ParoleTheme);
      super.onCreate(savedInstanceState);
   }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        TypedArray a = getTheme().obtainStyledAttributes(resid,
                   new int[] {R.attr.setNightMode});

        // hasValue separates an absent attribute, which maps to null, from an explicit false.
        if (a.hasValue(0)) {
           applyNightMode(a.getBoolean(0, false));
        } else {
           applyNightMode(null);
        }

        a.recycle();
    }

    private void applyNightMode(Boolean nightMode) {
        if (!isSameNightMode(nightMode, this.nightMode)) {
            this.themedResources = null;
        }
        this.nightMode = nightMode;
    }

}
