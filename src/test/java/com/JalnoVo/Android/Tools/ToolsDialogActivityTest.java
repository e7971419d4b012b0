package com.JalnoVo.Android.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Android.Widget.TranslatePanel;
import com.JalnoVo.Video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolsDialogActivityTest {
    static final int SYNC = 101, HELP = 102, PLUGIN = 103;

    public static class Screen extends DialogActivity {
        final List<String> selected = new ArrayList<>();

        private MenuItemController controller(final String name) {
            return new MenuItemController() {
                @Override
                public boolean onItemSelected(MenuItem item) {
                    selected.add(name);
                    return true;
                }
            };
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.TerraTheme_MenuTitle);
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this), new ViewGroup.LayoutParams(-1, -1));
            setTitle("Vault");
            menuHelper.addMenuListener(SYNC, controller("sync"));
            menuHelper.addMenuListener(HELP, controller("help"));
            menuHelper.addMenuListener(PLUGIN, controller("plugin"));
            // a plugin adds its item whenever the menu is prepared
            menuHelper.addMenuCallback(new MenuCallback() {
                @Override
                public void createMenu(Menu menu) {
                }

                @Override
                public void prepareMenu(int featureId, Menu menu) {
                    if (menu.findItem(PLUGIN) == null) menu.add(0, PLUGIN, 9, "Plugin");
                }
            });
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            super.onCreateOptionsMenu(menu);
            menu.add(0, SYNC, 0, "Sync").setIcon(R.drawable.titlebar_menuicon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, HELP, 1, "Help");
            return true;
        }
    }

    class Panel extends DialogActivity.Navi {
        final View content;
        DialogActivity.NaviDialog shown;

        Panel(Screen screen) {
            screen.super();
            content = new TextView(screen);
        }

        @Override
        protected DialogActivity.NaviDialog createDialog() {
            Screen screen = (Screen) content.getContext();
            shown = screen.new NaviDialog(content) {
            };
            return shown;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static List<TextView> dropLabels(Dialog dialog) {
        ViewGroup lines = dialog.findViewById(IdRes.tbd_main);
        List<TextView> labels = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++)
            labels.add((TextView) lines.getChildAt(i).findViewById(IdRes.tbl_label));
        return labels;
    }

    @Test
    public void titleBarShowsTitleAndActionsAndDropsTheRestOfTheMenuDown() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        TextView title = screen.findViewById(IdRes.tb_title);
        assertEquals("Vault", title.getText().toString());
        ViewGroup bar = screen.findViewById(IdRes.tb_actionPanel);
        // the sync action and the overflow icon
        assertEquals(2, bar.getChildCount());
        bar.getChildAt(0).performClick();
        assertEquals(List.of("sync"), screen.selected);

        bar.getChildAt(1).performClick();
        idle();
        Dialog drop = ShadowDialog.getLatestDialog();
        assertTrue(drop.isShowing());
        List<TextView> labels = dropLabels(drop);
        List<String> texts = new ArrayList<>();
        for (TextView label : labels) texts.add(label.getText().toString());
        // the items shown as icons go behind the others; the plugin's item comes last by its order
        assertEquals(List.of("Help", "Sync", "Plugin"), texts);
        labels.get(2).performClick();
        assertFalse(drop.isShowing());
        assertEquals(List.of("sync", "plugin"), screen.selected);
    }

    @Test
    public void naviPanelSlidesInFromTheTitleAndOutOnDismiss() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        View titleArea = screen.findViewById(IdRes.tb_nonAction);
        titleArea.performClick();
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        Panel panel = new Panel(screen);
        screen.setNavi(panel);
        assertSame(panel, screen.getNavi());
        assertEquals(View.VISIBLE, screen.findViewById(IdRes.tb_naviMarker).getVisibility());
        titleArea.performClick();
        idle();
        DialogActivity.NaviDialog navi = panel.shown;
        assertNotNull(navi);
        assertTrue(navi.isShowing());
        TranslatePanel slider = navi.findViewById(IdRes.tbn_translate);
        assertEquals(0f, slider.getTransX(), 0.001f);
        assertSame(panel.content.getParent(), navi.findViewById(IdRes.tbn_content));

        navi.dismiss();
        assertTrue(navi.isShowing());
        idle();
        assertEquals(-1f, slider.getTransX(), 0.001f);
        assertFalse(navi.isShowing());

        panel.setEnabled(false);
        assertFalse(screen.showNavi());
    }

    @Test
    public void nightModeReachesResourcesAndDialogContexts() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        screen.nightMode = true;
        int night = Configuration.UI_MODE_NIGHT_YES;
        assertEquals(night, screen.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(night, screen.getNaviContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(night, screen.menuHelper.getThemedContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK);
        screen.nightMode = false;
        controller.pause();
        assertEquals(Configuration.UI_MODE_NIGHT_NO,
                screen.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }
}
