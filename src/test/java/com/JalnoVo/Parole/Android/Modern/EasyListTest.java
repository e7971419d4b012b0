package com.JalnoVo.Parole.Android.Modern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.SelectKnotenCall;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.TreeVault;

/** The node list (ActivityEasyList) as the app starts it for the vault's slot 1. */
@RunWith(RobolectricTestRunner.class)
public class EasyListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        StartVault.reset();
    }

    @Test
    public void pickCallEndsWithTheTappedNode() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        Knoten folder = new CardFactory(vault).getFolder(1);
        Knoten alpha = TreeVault.child(folder, "alpha");
        alpha.saveNew();
        ActivityClassic host = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        final Knoten[] picked = new Knoten[1];
        SelectKnotenCall call = new SelectKnotenCall() {
            @Override
            protected void onResult(boolean ok) {
                picked[0] = ok ? knoten : folder;
            }
        };
        ActivityEasyList list = TreeVault.call(host, ActivityEasyList.class, call);
        TreeVault.waitFor("rows", () -> TreeVault.rows(list.knotenList).contains("alpha"));
        // an activated row sends onOpenKnoten
        Channels.onOpenKnoten.dispatch(list.knotenList, alpha);
        assertSame(alpha, picked[0]);
        assertTrue(list.isFinishing());
    }
}
