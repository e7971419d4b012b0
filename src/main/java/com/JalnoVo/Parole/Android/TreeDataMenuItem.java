/*
 * Menu button for TreeDataAction that switches its icon and header text to TreeData a single time
 * once tree data is detected, and stores that detection in the settings; it is available only when
 * autoSync is set.
 */
package com.JalnoVo.Parole.Android;

import android.widget.ImageView;

import com.JalnoVo.Parole.Android.Setup.SetupConfig;
import com.JalnoVo.Video.R;

class TreeDataMenuItem extends ParoleActivity.AppNavi.NaviButton {
    final ParoleActivity.AppNavi appNavi;
    private boolean treeDataShown;         // Eintrag bereits auf TreeData umgestellt?

    TreeDataMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    public void update() {
        // The switch runs after the standard update, so its icon and text are applied last.
        super.update();             //  Standardaktualisierung
        showTreeData();
    }

    /// Stellt Symbol und Bezeichnung einmalig auf TreeData um,
    /// sobald TreeData gefunden wurde.
    private void showTreeData() {
        if (treeDataShown)
            { return; }                // bereits erledigt

        // A stored detection skips the app-state query. Otherwise the method returns early and
        // retries on later calls until hasTreeData() is true, then stores the detection.
        if (ParoleSettings.instance.foundTreeData.getValue())
            { treeDataShown = true; }
        else
        if (!ParoleActivity.appState.hasTreeData())
            { return; }                // wieder abwarten
        else
            { ParoleSettings.instance.foundTreeData.setValue(true); }

        treeDataShown = true;

        // When the icon view is null, only the header text changes.
        ImageView imageView = button.getIcon();
        if (imageView != null)
            { imageView.setImageResource(R.drawable.btn_treedata); }

        button.setHeaderTextRes(R.string.app_name_TreeData);
    }

    @Override
    protected void perform() {
        new TreeDataAction(this);
    }

    @Override
    protected boolean canPerform() {
        if (!SetupConfig.instance.autoSync)
            { return false; }
        showTreeData();
        return true;
    }

}
