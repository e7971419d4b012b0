package com.JalnoVo.Android.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolsDialogManagerTest {
    static class Controller extends MenuItemController {
        final List<String> log;
        final String name;
        final boolean enabled;
        final boolean consumes;

        Controller(List<String> log, String name, boolean enabled, boolean consumes, boolean hide) {
            this.log = log;
            this.name = name;
            this.enabled = enabled;
            this.consumes = consumes;
            this.hideWhenDisabled = hide;
        }

        @Override
        public boolean onItemSelected(MenuItem item) {
            log.add(name + (getActivity() != null ? "@activity" : ""));
            return consumes;
        }

        @Override
        public boolean isItemEnabled(MenuItem item) {
            return enabled;
        }
    }

    @Test
    public void menusAreFilledFromTheControllersAndItemsGoToAllOfThem() {
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class).setup().get();
        DialogManager manager = DialogManager.fromContext(activity);
        assertSame(activity.menuHelper, manager);
        List<String> log = new ArrayList<>();
        manager.addMenuListener(1, new Controller(log, "a", false, false, false));
        manager.addMenuListener(1, new Controller(log, "b", true, true, false));
        manager.addMenuListener(2, new Controller(log, "c", false, true, true));
        manager.addMenuListener(3, new Controller(log, "d", false, true, false));

        Menu menu = new TitleSubMenu(activity);
        MenuItem one = menu.add(0, 1, 0, "one");
        MenuItem two = menu.add(0, 2, 0, "two");
        MenuItem three = menu.add(0, 3, 0, "three");
        assertTrue(manager.populateMenuWithCallbacks(0, menu));
        assertTrue(one.isEnabled());
        assertFalse(two.isEnabled());
        assertFalse(two.isVisible());
        assertFalse(three.isEnabled());
        assertTrue(three.isVisible());

        assertTrue(activity.onOptionsItemSelected(one));
        assertEquals(List.of("a@activity", "b@activity"), log);
        assertFalse(manager.dispatchMenuItemSelected(menu.add(0, 4, 0, "four")));
    }

    @Test
    public void dialogsAreShownByTheirIdsAndReportWhenDismissed() {
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class).setup();
        DialogActivity activity = controller.get();
        final List<String> log = new ArrayList<>();
        DialogTask<Dialog> first = new DialogTask<Dialog>(activity) {
            @Override
            public Dialog createDialog() {
                return createBuilder().setMessage("first").create();
            }

            @Override
            public void onShown(Dialog dialog) {
                log.add("shown");
            }

            @Override
            public void onFinished(Dialog dialog) {
                log.add("finished");
            }
        };
        assertTrue(first.show());
        assertEquals(2067, first.id);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertSame(first.dialog, shown);
        assertTrue(shown instanceof AlertDialog && shown.isShowing());
        assertEquals(List.of("shown"), log);
        shown.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("shown", "finished"), log);

        DialogTask<Dialog> second = new DialogTask<Dialog>(activity.menuHelper) {
            @Override
            public Dialog createDialog() {
                return new Dialog(activity);
            }
        };
        assertTrue(second.show());
        assertEquals(2068, second.id);
        assertNull(activity.menuHelper.getDialog(2070));

        // handlers registered for the screen leave their channel when it is destroyed
        ClickHandlerList<String> channel = new ClickHandlerList<>();
        final View root = new View(activity);
        channel.new ClickHandler(activity) {
            @Override
            public boolean onClick(String data) {
                log.add("click " + data);
                return true;
            }
        };
        assertTrue(channel.dispatch(root, "x"));
        controller.pause().stop().destroy();
        assertFalse(channel.dispatch(root, "y"));
        assertEquals("click x", log.get(log.size() - 1));
        controller = Robolectric.buildActivity(DialogActivity.class).setup();
        assertFalse(new DialogTask<Dialog>(controller.get()) {
            @Override
            public Dialog createDialog() {
                return null;
            }
        }.show());
    }
}
