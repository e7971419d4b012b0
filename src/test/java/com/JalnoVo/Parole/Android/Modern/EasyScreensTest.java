package com.JalnoVo.Parole.Android.Modern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Android.Widget.LineButton;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Unlock.UnlockVault;
import com.JalnoVo.Video.R;

/** The easy screens from the start: the tree editor's navigation, "Easy view", categories and an entry. */
@RunWith(RobolectricTestRunner.class)
public class EasyScreensTest {

    @After
    public void close() {
        StartVault.reset();
    }

    @Test
    public void categoriesAndEntriesAreListedOpenedAndEdited() throws Exception {
        ActivityClassic classic = FromStart.tree();
        classic.getIconView().performClick();
        FromStart.idle();
        ((LineButton) classic.getFragmentManager().findFragmentById(R.id.an_btn_easy)).getView().performClick();
        FromStart.idle();
        ActivityController<ActivityEasyList> overview = open(classic, ActivityEasyList.class);
        assertEquals("Overview", overview.get().getSubtitle());
        assertTrue(rows(overview.get()).isEmpty());

        Knoten buecher = addCategory(overview, "Buecher");
        Knoten filme = addCategory(overview, "Filme");
        assertEquals(List.of(buecher, filme), rows(overview.get()));

        // a category opens as the list of its entries; "Tap to add" makes one in the editor
        tap(overview.get(), buecher);
        ActivityController<ActivityEasyList> category = open(overview.get(), ActivityEasyList.class);
        assertEquals("Buecher", category.get().getTitle().toString());
        category.get().findViewById(R.id.el_leer).performClick();
        FromStart.idle();
        Intent call = StartVault.next(category.get());
        assertEquals(ActivityEasyKnotenEdit.class.getName(), call.getComponent().getClassName());
        ActivityEasyKnotenEdit editor = Robolectric.buildActivity(ActivityEasyKnotenEdit.class, call).setup().get();
        assertTrue(editor.knotenFelder.isEditMode());
        assertTrue(shadowOf(editor).clickMenuItem(R.id.menuItem_save));
        assertTrue(editor.isFinishing());
        back(category, call, editor);
        Knoten entry = rows(category.get()).get(0);
        assertSame(buecher, entry.getParent());
        assertFalse(entry.isNew());
    }

    /** "Add category": first the mistake the screen refuses (a field but no title), then titled; the list shows it. */
    private static Knoten addCategory(ActivityController<ActivityEasyList> list, String title) throws Exception {
        assertTrue(shadowOf(list.get()).clickMenuItem(R.id.menuItem_addKategory));
        FromStart.idle();
        Intent call = StartVault.next(list.get());
        assertEquals(ActivityEditKategorie.class.getName(), call.getComponent().getClassName());
        ActivityEditKategorie edit = Robolectric.buildActivity(ActivityEditKategorie.class, call).setup().get();
        ((EditText) edit.findViewById(R.id.aek_label)).setText("Name");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menuItem_save));
        assertEquals("Enter a title.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.aek_title)).setText(title);
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menuItem_save));
        assertTrue(edit.isFinishing());
        back(list, call, edit);
        List<Knoten> rows = rows(list.get());
        Knoten added = rows.get(rows.size() - 1);
        assertEquals(title, added.getTitle());
        return added;
    }

    /** The screen that host started next, built and shown. */
    private static <T extends Activity> ActivityController<T> open(Activity host, Class<T> type) {
        Intent next = StartVault.next(host);
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, next).setup();
        FromStart.idle();
        return screen;
    }

    /** Back from the called screen: its result, then the list shown again. */
    private static void back(ActivityController<ActivityEasyList> list, Intent call, Activity called) throws Exception {
        int before = rows(list.get()).size();
        while (StartVault.next(list.get()) != null)
            ;
        list.pause();
        shadowOf(list.get()).receiveResult(call, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
        list.resume();
        assertTrue(UnlockVault.pumpUntil(() -> rows(list.get()).size() > before));
        // the list shows the new row and opens nothing by itself
        FromStart.idle();
        assertNull(StartVault.next(list.get()));
    }

    /** A tap on the row's icon. */
    private static void tap(ActivityEasyList list, Knoten knoten) throws Exception {
        KnotenZeileEasy[] row = new KnotenZeileEasy[1];
        assertTrue(UnlockVault.pumpUntil(() -> {
            for (int i = 0; i < list.knotenList.getChildCount(); i++)
                if (list.knotenList.getChildAt(i) instanceof KnotenZeileEasy && ((KnotenZeileEasy) list.knotenList.getChildAt(i)).getKnoten() == knoten)
                    row[0] = (KnotenZeileEasy) list.knotenList.getChildAt(i);
            return row[0] != null;
        }));
        row[0].findViewById(R.id.trl_icon).performClick();
        FromStart.idle();
    }

    private static List<Knoten> rows(ActivityEasyList list) {
        List<Knoten> rows = new ArrayList<>();
        for (Object row : list.knotenList.getItems().getSource())
            rows.add((Knoten) row);
        return rows;
    }
}
