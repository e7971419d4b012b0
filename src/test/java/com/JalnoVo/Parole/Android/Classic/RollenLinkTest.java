package com.JalnoVo.Parole.Android.Classic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.TreeVault;
import com.JalnoVo.Video.R;

/** The roles screen (ActivityRollen): a role's vault slot linked to a node. */
@RunWith(RobolectricTestRunner.class)
public class RollenLinkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        StartVault.reset();
    }

    private static KnotenZeileRolle row(ActivityRollen rollen, int role) {
        ViewGroup list = (ViewGroup) rollen.findViewById(R.id.ar_knotenLinkList);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof KnotenZeileRolle
                    && ((KnotenZeileRolle) list.getChildAt(i)).getKnotenInRolle().rolleId == role)
                return (KnotenZeileRolle) list.getChildAt(i);
        return null;
    }

    @Test
    public void linksTheGivenNodeToARole() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        Knoten alpha = TreeVault.child(vault.getRoot(), "alpha");
        ActivityClassic host = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        ActivityRollen rollen = TreeVault.call(host, ActivityRollen.class, alpha);
        // the quick-add role (slot 14) is listed first
        KnotenZeileRolle quickAdd = row(rollen, 14);
        assertNotNull(quickAdd);
        // the row's end line is thin and leaves the role's name its height
        assertTrue(quickAdd.findViewById(R.id.kzr_rolleName).getHeight() > 0);
        quickAdd.findViewById(R.id.kzr_iconLink).performClick();
        assertSame(alpha, vault.getSlot(14));
    }

    @Test
    public void linksANodePickedInTheTree() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        Knoten beta = TreeVault.child(vault.getRoot(), "beta");
        ActivityClassic host = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        ActivityRollen rollen = TreeVault.call(host, ActivityRollen.class, null);
        // the empty role's text asks for a node: the tree opens as a pick
        row(rollen, 14).findViewById(R.id.kzr_leer).performClick();
        ActivityClassic picker = TreeVault.started(rollen, ActivityClassic.class);
        Channels.onOpenKnoten.dispatch(picker.findViewById(R.id.main_panel), beta);
        picker.getIconView().performClick();
        assertSame(beta, vault.getSlot(14));
    }
}
