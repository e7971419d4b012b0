package com.JalnoVo.Parole.Android.Modern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Android.Widget.LineButton;
import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.ActivityPreferencesParole;
import com.JalnoVo.Parole.Android.ClassicTreeTest;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Classic.FeldTextControl;
import com.JalnoVo.Parole.Android.Unlock.UnlockVault;
import com.JalnoVo.Video.R;

/** The easy screens from the start: the tree editor's navigation, "Easy view", categories and their entries. */
@RunWith(RobolectricTestRunner.class)
public class EasyScreensTest {

    @After
    public void close() {
        StartVault.reset();
    }

    @Test
    public void categoriesAndEntriesAreListedOpenedAndEdited() throws Exception {
        ActivityClassic classic = FromStart.tree();
        ActivityController<ActivityEasyList> overview = easyView(classic);
        assertEquals("Overview", overview.get().getSubtitle());
        assertTrue(rows(overview.get()).isEmpty());

        Knoten buecher = addCategory(overview, "Buecher", "Name", "Autor");
        Knoten filme = addCategory(overview, "Filme", "Titel");
        assertEquals(List.of(buecher, filme), rows(overview.get()));

        // a category opens as the list of its entries; "Tap to add" makes one with the category's field lines
        tap(overview.get(), buecher);
        ActivityController<ActivityEasyList> books = open(overview.get(), ActivityEasyList.class);
        assertEquals("Buecher", books.get().getTitle().toString());
        Knoten faust = addEntry(books, "Name=;Autor=;", "Faust", "Goethe");
        assertEquals("Faust", faust.getTitle());
        assertSame(buecher, faust.getParent());
        books.pause().stop().destroy();
        tap(overview.get(), filme);
        ActivityController<ActivityEasyList> films = open(overview.get(), ActivityEasyList.class);
        assertEquals("Metropolis", addEntry(films, "Titel=;", "Metropolis").getTitle());

        // a tap on the entry shows it; the row's menu "edit" edits it
        tap(films.get(), rows(films.get()).get(0));
        assertEquals("Titel=Metropolis;", show(films));
        films.pause().stop().destroy();
        tap(overview.get(), buecher);
        books = open(overview.get(), ActivityEasyList.class);
        tap(books.get(), faust);
        assertEquals("Name=Faust;Autor=Goethe;", show(books));
        KnotenZeileEasy row = row(books.get(), faust);
        assertTrue(row.findViewById(R.id.trl_header).showContextMenu());
        assertTrue(books.get().onContextItemSelected(new RoboMenuItem(R.id.menuItemKnoten_edit)));
        FromStart.idle();
        Intent call = StartVault.next(books.get());
        assertEquals(ActivityEasyKnotenEdit.class.getName(), call.getComponent().getClassName());
        ActivityController<ActivityEasyKnotenEdit> editor = Robolectric.buildActivity(ActivityEasyKnotenEdit.class, call).setup();
        type(editor.get(), "Faust I", "J. W. Goethe");
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.menuItem_save));
        back(books, call, editor, 1);
        assertEquals("Faust I", faust.getTitle());

        // kept after a restart
        classic = FromStart.tree(FromStart.restart(books.get(), overview.get(), classic));
        overview = easyView(classic);
        tap(overview.get(), rows(overview.get()).get(0));
        books = open(overview.get(), ActivityEasyList.class);
        faust = rows(books.get()).get(0);
        assertEquals("Faust I", faust.getTitle());
        tap(books.get(), faust);
        assertEquals("Name=Faust I;Autor=J. W. Goethe;", show(books));
    }

    /**
     * Preferences, "Row size": 70 cancelled keeps the size, 20 is stored as 30 (with the 10 of the
     * smallest row); the easy view opened and left, twice, keeps it.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void rowSizeChosenStaysWhenTheEasyListIsOpened() throws Exception {
        ActivityClassic classic = FromStart.tree();
        ActivityPreferencesParole settings = FromStart.follow(FromStart.drawer(R.id.an_btn_preferences), ActivityPreferencesParole.class);
        int before = ParoleSettings.instance.zeileSize.getValue();
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            settings.findPreference("zeileSize").performClick(settings.getPreferenceScreen());
            FromStart.idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((ValueSelector) dialog.findViewById(R.id.pref_lineSize)).setValue(button == DialogInterface.BUTTON_NEGATIVE ? 70f : 20f);
            dialog.getButton(button).performClick();
            FromStart.idle();
            if (button == DialogInterface.BUTTON_NEGATIVE)
                assertEquals("cancelled, the size stays", before, ParoleSettings.instance.zeileSize.getValue().intValue());
        }
        settings.finish();
        FromStart.leave(settings);
        assertEquals(30, ParoleSettings.instance.zeileSize.getValue().intValue());

        for (int i = 0; i < 2; i++) {
            ActivityController<ActivityEasyList> overview = easyView(classic);
            overview.pause().stop().destroy();
            assertEquals("row size after opening the easy list " + (i + 1) + "x", 30, ParoleSettings.instance.zeileSize.getValue().intValue());
        }
    }

    /** The navigation's "Easy view": the overview of the categories. */
    private static ActivityController<ActivityEasyList> easyView(ActivityClassic classic) {
        classic.getIconView().performClick();
        FromStart.idle();
        ((LineButton) classic.getFragmentManager().findFragmentById(R.id.an_btn_easy)).getView().performClick();
        FromStart.idle();
        return open(classic, ActivityEasyList.class);
    }

    /** "Add category" with its field lines: first the mistake the screen refuses (a field but no title), then titled. */
    private static Knoten addCategory(ActivityController<ActivityEasyList> list, String title, String... labels) throws Exception {
        int before = rows(list.get()).size();
        assertTrue(shadowOf(list.get()).clickMenuItem(R.id.menuItem_addKategory));
        FromStart.idle();
        Intent call = StartVault.next(list.get());
        assertEquals(ActivityEditKategorie.class.getName(), call.getComponent().getClassName());
        ActivityController<ActivityEditKategorie> edit = Robolectric.buildActivity(ActivityEditKategorie.class, call).setup();
        ViewGroup lines = (ViewGroup) edit.get().findViewById(R.id.aek_lines);
        for (int i = 0; i < labels.length; i++) {
            if (i > 0)
                assertTrue(shadowOf(edit.get()).clickMenuItem(R.id.menuItem_addField));
            ((EditText) lines.getChildAt(i).findViewById(R.id.aek_label)).setText(labels[i]);
        }
        assertTrue(shadowOf(edit.get()).clickMenuItem(R.id.menuItem_save));
        assertEquals("Enter a title.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.get().isFinishing());
        ((EditText) edit.get().findViewById(R.id.aek_title)).setText(title);
        assertTrue(shadowOf(edit.get()).clickMenuItem(R.id.menuItem_save));
        back(list, call, edit, before + 1);
        List<Knoten> rows = rows(list.get());
        Knoten added = rows.get(before);
        assertEquals(title, added.getTitle());
        return added;
    }

    /** "Tap to add" in an empty category: the editor shows its lines and refuses an empty first one. */
    private static Knoten addEntry(ActivityController<ActivityEasyList> list, String lines, String... values) throws Exception {
        list.get().findViewById(R.id.el_leer).performClick();
        FromStart.idle();
        Intent call = StartVault.next(list.get());
        assertEquals(ActivityEasyKnotenEdit.class.getName(), call.getComponent().getClassName());
        ActivityController<ActivityEasyKnotenEdit> editor = Robolectric.buildActivity(ActivityEasyKnotenEdit.class, call).setup();
        assertTrue(editor.get().knotenFelder.isEditMode());
        assertEquals(lines, fields(editor.get()));
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.menuItem_save));
        assertEquals("Enter a title first.", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.get().isFinishing());
        type(editor.get(), values);
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.menuItem_save));
        back(list, call, editor, 1);
        Knoten entry = rows(list.get()).get(0);
        assertFalse(entry.isNew());
        return entry;
    }

    /** The screen that host started next, built and shown. */
    private static <T extends Activity> ActivityController<T> open(Activity host, Class<T> type) {
        Intent next = StartVault.next(host);
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, next).setup();
        FromStart.idle();
        return screen;
    }

    /** The fields that the entry's screen started by the list (the viewer) shows; it is closed again. */
    private static String show(ActivityController<ActivityEasyList> list) {
        ActivityController<ActivityEasyKnoten> viewer = open(list.get(), ActivityEasyKnoten.class);
        String shown = fields(viewer.get());
        viewer.get().finish();
        viewer.pause().stop().destroy();
        return shown;
    }

    /** Back from the called screen (which finished and goes): its result, then the list shown again with its rows. */
    private static void back(ActivityController<ActivityEasyList> list, Intent call, ActivityController<? extends Activity> called, int count) throws Exception {
        assertTrue(called.get().isFinishing());
        called.pause().stop().destroy();
        while (StartVault.next(list.get()) != null)
            ;
        list.pause();
        shadowOf(list.get()).receiveResult(call, shadowOf(called.get()).getResultCode(), shadowOf(called.get()).getResultIntent());
        list.resume();
        assertTrue(UnlockVault.pumpUntil(() -> rows(list.get()).size() == count));
        // the list opens nothing by itself
        FromStart.idle();
        assertNull(StartVault.next(list.get()));
    }

    private static KnotenZeileEasy row(ActivityEasyList list, Knoten knoten) throws Exception {
        KnotenZeileEasy[] row = new KnotenZeileEasy[1];
        assertTrue(UnlockVault.pumpUntil(() -> {
            for (int i = 0; i < list.knotenList.getChildCount(); i++)
                if (list.knotenList.getChildAt(i) instanceof KnotenZeileEasy && ((KnotenZeileEasy) list.knotenList.getChildAt(i)).getKnoten() == knoten)
                    row[0] = (KnotenZeileEasy) list.knotenList.getChildAt(i);
            return row[0] != null;
        }));
        return row[0];
    }

    /** A tap on the row's icon. */
    private static void tap(ActivityEasyList list, Knoten knoten) throws Exception {
        row(list, knoten).findViewById(R.id.trl_icon).performClick();
        FromStart.idle();
    }

    private static List<Knoten> rows(ActivityEasyList list) {
        List<Knoten> rows = new ArrayList<>();
        for (Object row : list.knotenList.getItems().getSource())
            rows.add((Knoten) row);
        return rows;
    }

    /** The field rows of the node screen, label=value; in order. */
    private static String fields(ActivityEasyKnoten screen) {
        String shown = "";
        for (FeldTextControl field : controls(screen.findViewById(R.id.kfv_table), new ArrayList<>()))
            shown += field.getFeld().getTag().getLabel() + "=" + field.getText() + ";";
        return shown;
    }

    /** The values typed into the node screen's field rows, in order. */
    private static void type(ActivityEasyKnoten screen, String... values) {
        List<FeldTextControl> fields = controls(screen.findViewById(R.id.kfv_table), new ArrayList<>());
        for (int i = 0; i < values.length; i++)
            ClassicTreeTest.editor(fields.get(i)).setText(values[i]);
        FromStart.idle();
    }

    private static List<FeldTextControl> controls(View v, List<FeldTextControl> found) {
        if ((v instanceof FeldTextControl) && (((FeldTextControl) v).getFeld() != null))
            found.add((FeldTextControl) v);
        for (int i = 0; (v instanceof ViewGroup) && (i < ((ViewGroup) v).getChildCount()); i++)
            controls(((ViewGroup) v).getChildAt(i), found);
        return found;
    }
}
