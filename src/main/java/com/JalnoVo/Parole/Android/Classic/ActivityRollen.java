/*
 * Builds the list of roles shown for the current master and keeps the user's order between visits.
 * A static registry, filled once, maps each role ID to a title resource, a default position and a
 * group index. onCreate computes one enable flag per group, then loadItems adds the saved order
 * first and every remaining registered role after it, dropping roles whose group flag is false.
 * The adapter turns each KnotenRolle into a row and two click handlers react to rows. onStop
 * writes the current row order back to the settings, while onPause and onResume keep the row
 * height.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import app.data.ArrayShadowList;

import com.JalnoVo.Android.Tools.AppPermissions;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Setup.SetupConfig;
import com.JalnoVo.Parole.Android.WriteGuard;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Zeigt die Rollen des aktuellen Masters als Liste.
 */
public class ActivityRollen extends ParoleActivity {
    /**
     * Role ID to string resource. A key present here marks a role as known, so addRolle drops any
     * other ID, such as one left in the saved order after its role is no longer registered.
     */
    static private final SparseIntArray roleTitles = new SparseIntArray();
    /**
     * Registration order, used as the fallback position for roles missing from the saved order.
     */
    static private final ArrayList<Integer> roleOrder = new ArrayList<>();
    /**
     * Role ID to index into flags. Roles registered without one are absent here, and
     * SparseIntArray.get returns 0 for them, which selects the always-true flag.
     */
    static private final SparseIntArray roleGroups = new SparseIntArray();
    static {
        // Each call fixes a role's place in roleOrder by its position in this block. The third
        // argument must stay below the number of entries onCreate adds to flags, currently 0 to 4.
        registerRole(14, R.string.rolle_QuickAdd);
        registerRole(9, R.string.rolle_FavoritesGlobal, 4);
        registerRole(8, R.string.rolle_FavoritesLocal, 4);
        registerRole(37, R.string.rolle_BrowserBookmarks, 3);
        registerRole(36, R.string.rolle_ImportTemplate);

        registerRole(1, R.string.rolle_UserData, 4);
        registerRole(2, R.string.rolle_UserTypes, 4);
        registerRole(3, R.string.rolle_UserTemplate, 4);
        registerRole(4, R.string.rolle_UserStati, 4);

        registerRole(30, R.string.rolle_InBox, 1);
        registerRole(31, R.string.rolle_OutBox, 1);
        registerRole(23, R.string.rolle_MailInTemplate, 1);
        registerRole(24, R.string.rolle_MailInStatus, 1);
        registerRole(42, R.string.rolle_EMailInTemplate, 1);
        registerRole(43, R.string.rolle_EMailInStatus, 1);
        registerRole(25, R.string.rolle_WhiteList, 1);
        registerRole(26, R.string.rolle_BlackList, 1);
        registerRole(27, R.string.rolle_GreyList, 1);
        registerRole(32, R.string.rolle_MailIdentityTemplate, 1);
        registerRole(33, R.string.rolle_MailIdentityStatus, 1);
        registerRole(29, R.string.rolle_IdentityFavorites, 1);
        registerRole(34, R.string.rolle_MailArchive, 1);
        registerRole(39, R.string.rolle_Kontakte, 1);

        registerRole(5, R.string.rolle_StandardType);
        registerRole(6, R.string.rolle_StandardTemplate);

        registerRole(11, R.string.rolle_Admin, 2);
        registerRole(40, R.string.rolle_Ablage, 2);
        registerRole(41, R.string.rolle_AblageLocal);
        registerRole(22, R.string.rolle_MailUnread, 2);
        registerRole(21, R.string.rolle_MailDraft, 2);
        registerRole(7, R.string.dev_rolle_Anwendungen, 2);
    }

    static private void registerRole(int id, int resID) {
        registerRole(id, resID, 0);
    }

    /**
     * The third value is stored only when positive, so 0 and the two-argument overload both leave
     * the role in group 0.
     */
    static private void registerRole(int id, int resID, int groupSize) {
        roleTitles.append(id, resID);
        roleOrder.add(id);
        if ( groupSize>0 ) {
            roleGroups.append(id, groupSize);
        }
    }

    private KnotenZeileLinkProp knotenLine;
    private LazyListView listView;
    private LazyListView.ScalingUnitResizer unitResizer;

    /**
     * Set by loadItems only when a master exists. onStop uses null here to skip saving, so an
     * empty list cannot overwrite a stored order.
     */
    private SparseArray<KnotenRolle> itemsById;
    private ArrayShadowList<KnotenRolle> items;

    private WriteGuard loader = new WriteGuard();

    // Freigabe je Rollengruppe, Index = Gruppe
    private ArrayList<Boolean> flags = new ArrayList<>();

    private Knoten node;
    private boolean canEdit;

    private void setupMenu() {
        showMenuItem(R.menu.activity_rollen);

        MenuBinder binder = new MenuBinder();
        binder.bindSettings().bindHelp();
    }

    private void setupClickHandlers() {
        // A role row asks for a node to link (onStartTask) or opens its node (onOpenKnoten).
        new RollenItemHandler(this, Objects.requireNonNull(Channels.onStartTask), listView);
        new RollenActionHandler(this, Objects.requireNonNull(Channels.onOpenKnoten), listView);
    }

    /**
     * Saved order comes first, then registry order. With a saved order of 36, 14, 99 the list
     * starts with 36 and 14, and 99 is dropped as unregistered. The loop then appends 9, 8, 37 and
     * so on, skipping 14 and 36 as already present.
     */
    private void loadItems() {
        if ( currentMaster==null )
            return;

        itemsById = new SparseArray<>();
        addItems( ParoleSettings.instance.rollenReihenfolge.getValue());
        for ( int i=0; i<roleOrder.size(); i++ )
            addRolle(roleOrder.get(i));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // die Parameter abfischen
        node = restoreKnoten(saved);

        // Read before the flags and before the adapter is built, since createView copies it into
        // each row as showIndex.
        canEdit = appState.isEditMode();

        // Order of these adds fixes the group index; they must precede loadItems, which
        // reads flags.
        flags.add(true);
        flags.add(currentMaster!=null && currentMaster.operations.hasCredential());
        flags.add( canEdit );
        flags.add( AppPermissions.hasInternetPermission() );
        flags.add( SetupConfig.instance.showHelp );

        items = new ArrayShadowList<>();
        loadItems();
        loader.updateFrom(ParoleActivity.currentMaster);

        // und jetzt das Layout
        setContentView(R.layout.activity_rollen);

        knotenLine = (KnotenZeileLinkProp)findViewById(R.id.ar_knoten);
        knotenLine.setKnoten(node);
        // The row for the passed node and the R.id.ar_hatRollen view are hidden together when no
        // node was restored.
        if (node == null) {
            // wenn kein Knoten uebergeben ist, wird er nicht gezeigt
            knotenLine.setVisibility(View.GONE);
            findViewById(R.id.ar_hatRollen).setVisibility(View.GONE);
        }

        listView = (LazyListView) findViewById(R.id.ar_knotenLinkList);
        unitResizer = Objects.requireNonNull(listView).new ScalingUnitResizer(10.0f,90.0f,true) {
            @Override
            public void onItemSizeChanged(int delta) { }    // nothing has to be done.
        };
        listView.setUnitResizer(unitResizer);

        LazyListAdapter<KnotenRolle, KnotenZeileRolle> adapter = new RollenAdapter();
        adapter.setSource(items);

        unitResizer.setScale(1.8f);
        listView.setItems(adapter);
        listView.stopAutoScroll();

        // Runs only after listView is assigned, since both handlers are given the list view.
        setupClickHandlers();

        setupMenu();
    }

    private class RollenAdapter extends LazyListAdapter<KnotenRolle, KnotenZeileRolle> {
        public RollenAdapter() { }

        @Override
        protected KnotenRolle getItem(KnotenZeileRolle proto) {
            return proto.getKnotenInRolle();
        }

        @Override
        protected void bind(KnotenZeileRolle template, KnotenRolle item) {
            template.setKnotenInRolle(item);
        }

        @Override
        protected KnotenZeileRolle createView(KnotenRolle item) {
            KnotenZeileRolle proto = super.createView(item);
            // Row settings come from activity state read in onCreate: index display follows edit
            // mode, and every row gets the same node for its icon.
            proto.showIndex = canEdit;
            proto.iconKnoten = node;
            return proto;
        }

        @Override
        protected int getLayoutId(KnotenRolle item) {
            return R.layout.knotenzeile_rolle;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the row height, which the user may have changed, so that onResume restores it,
        // also on a later start.
        ParoleSettings.instance.zeileSize.setValue(unitResizer.getBaseItemSize());
    }

    @Override
    public void onResume() {
        super.onResume();

        int value = ParoleSettings.instance.zeileSize.getValue();
        unitResizer.setBaseItemSize(value);
        listView.stopAutoScroll();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // die Rollen speichern
        if ( itemsById==null )
            return;
        // Writes the IDs in the items' current order. Roles hidden by a disabled group are left
        // out; if their group is enabled later, they are appended after the saved ones in registry
        // order.
        int[] keys = new int[items.size()];
        for ( int i=0; i<keys.length; i++ )
            keys[i] = items.get(i).rolleId;
        ParoleSettings.instance.rollenReihenfolge.setValue(keys);
    }

    /**
     * fuegt die angegebenen Rollen in dieser Reihenfolge hinzu.
     * @param rolleID    IDs der Rollen
     */
    private void addItems(int... rolleID) {
        // Null or empty means there is no saved order, so the registry order alone decides.
        if ( rolleID==null || rolleID.length<1 )
            return;
        for ( int i=0; i<rolleID.length; i++ )
            addRolle(rolleID[i]);
    }

    private void addRolle(int rolleID) {
        // Three filters run in this order: unknown ID, already in the list, group disabled. Only a
        // role passing all of them gets a row and an itemsById entry.
        if ( roleTitles.indexOfKey(rolleID)<0 )
            return;

        if ( itemsById.indexOfKey(rolleID) >=0 )
            return; // schon enthalten
        if ( !flags.get( roleGroups.get(rolleID) ) )
            return; // Gruppe nicht freigegeben

        // itemsById is appended right after items, so both hold the same roles; here it serves
        // only the duplicate check.
        KnotenRolle item = new KnotenRolle(currentMaster, rolleID, roleTitles.get(rolleID));
        items.add(item);
        itemsById.append(rolleID, item);
    }


}
