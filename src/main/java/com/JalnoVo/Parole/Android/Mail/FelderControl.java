/*
 * Edits the list of fields of a Knoten page in a LazyListView. setPage calls reloadItems, which
 * copies the tags of the page's ProviderTagList into the items shadow list. Moves, deletes, edits
 * and additions change only items, and saveItems writes items back with replaceTags. FeldAdapter
 * builds one FeldRow per item; each row shows a label, the content and an edit button and has a
 * context menu for move, delete and edit. onCreateView must run before rows are created, because
 * rows use listView, selector and contextMenuHelper.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.data.ArrayShadowList;

import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.MoveModeView;
import com.JalnoVo.Android.Widget.SelfScrollableContainer;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Classic.ParoleToken;
import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.FieldEdit;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.ProviderTagList;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Video.R;

import util.core.StringUtils;

import java.util.Objects;

public class FelderControl extends Fragment {

    /**
     * ListUnitResizer reads this field back to store the base size when the row size changes.
     */
    LazyListView.ScalingUnitResizer unitResizer;

    private LazyListView listView;
    private Knoten page;
    private ProviderTagList currentList;

    private DialogManager contextMenuHelper;
    private ArrayShadowList<FieldEdit> items = new ArrayShadowList<>();
    private LazyListView.Selector selector;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contextMenuHelper = DialogManager.fromContext(getActivity());
        rootView = inflater.inflate(R.layout.felder_control, container, false);
        listView = rootView.findViewById(R.id.fc_felderList);

        // Row scaling stays between 10 and 90 and is always rounded. The starting size comes from
        // the zeileSizeFelder setting, so a size stored by ListUnitResizer is restored on the next
        // view creation.
        unitResizer = new ListUnitResizer(this, Objects.requireNonNull(listView), 10.0f, 90.0f, true);
        unitResizer.setBaseItemSize(ParoleSettings.instance.zeileSizeFelder.getValue().intValue());

        listView.setUnitResizer(unitResizer);
        // Every item may be selected, so any row can be picked as the one to move.
        selector = Objects.requireNonNull(listView).new Selector() {
            @Override
            public boolean canSelect(Object item) {
                return true;
            }
        };
        listView.setSelector(selector);


        LazyListAdapter<FieldEdit, FeldRow> adapter = new FeldAdapter();
        listView.setItems(adapter);
        // The adapter's source is the same items instance that reloadItems, the row menus and
        // addFeld change.
        adapter.setSource(items);


        return rootView;
    }

    /**
     * Returns null when there is no page or the page's tag list is not a ProviderTagList, so such
     * pages show an empty list.
     */
    private ProviderTagList currentFeldList() {
        if (page == null) return null;
        TagList list = page.getTagList();
        return (list instanceof ProviderTagList) ? (ProviderTagList) list : null;
    }

    private void reloadItems() {
        ProviderTagList tags = currentFeldList();
        // The check compares list identity, so a second setPage with the same page keeps unsaved
        // changes in items. A page that has no list clears items.
        if (tags == currentList) return;
        currentList = tags;
        items.clear();
        if (currentList == null) return;
        // prepare() is called on the page before its tags are read.
        page.prepare();
        for (int i = 0; i < currentList.size(); i++) {

            items.add(currentList.getTag(i));
        }
    }

    public void setPage(Knoten page) {
        boolean someChange = (this.page != page);
        if (someChange) {
            this.page = page;
        }
        reloadItems();
    }

    public void saveItems() {
        // Nothing is written when no list is loaded; otherwise the list's tags are replaced with
        // the current items, including their order after moves.
        if (currentList == null) return;
        currentList.replaceTags(items);
    }

    private class FeldRow extends SelfScrollableContainer implements LazySelectable, MoveModeView {

        private FieldEdit feld;
        private AutoSizeText labelView, contentView;
        private View editButton;
        private ParoleToken classicInfo;

        /**
         * The row is built in code, not inflated from XML, so onFinishInflate is called by hand to
         * find the child views and register the menus.
         */
        public FeldRow() {
            super(FelderControl.this.getActivity());
            LayoutInflater li = getActivity().getLayoutInflater();
            li.inflate(R.layout.feld_zeile, this);
            onFinishInflate();
        }

        private void setupMenu() {
            // canShow puts the row's current feld into the menu context, so the menu only opens
            // while the row is bound to an item.
            ContextMenuHelper menu = new ContextMenuHelper(contentView, R.menu.feld_zeile) {
                @Override
                protected boolean canShow(DialogManager.MenuContext menuContext) {
                    menuContext.data = feld;
                    return menuContext.data != null;
                }
            };
            contextMenuHelper.registerContextMenu(menu);
            menu.addListener(R.id.menuItemFeld_move,
                    new MenuItemController() {
                        @Override
                        public boolean onItemSelected(MenuItem menuItem) {
                            if (feld == null) return false;
                            // The item is selected first so that the list knows which row to move
                            // when move mode starts.
                            selector.setValue(feld);
                            listView.setMoveMode(true);
                            return true;
                        }
                    });
            menu.addListener(R.id.menuItemFeld_delete,
                    new MenuItemController() {
                        @Override
                        public boolean onItemSelected(MenuItem menuItem) {
                            if (feld == null) return false;
                            items.remove(feld);
                            return true;
                        }
                    });
            menu.addListener(R.id.menuItemFeld_edit,
                    new MenuItemController() {
                        @Override
                        public boolean onItemSelected(MenuItem menuItem) {

                            return editFeld();
                        }
                    });
            // The label gets a clone of the same menu, so a long press on either view offers the
            // same actions.
            contextMenuHelper.registerContextMenu(menu.cloneFor(labelView));
        }

        private boolean editFeld() {
            if (feld == null) return false;
            final DialogManager mgr = DialogManager.fromContext(getActivity());

            new DialogTask<EditFieldDialog>(mgr) {
                @Override
                public void onFinished(EditFieldDialog editFieldDialog) {
                    // A delete request removes the original item. A null result or one that sameAs
                    // reports unchanged ends without changes. Otherwise the row is redrawn at once
                    // with the new value, and the item is replaced at its index.
                    if (editFieldDialog.deleteRequested) {
                        items.remove(feld);
                        return;
                    }
                    FieldEdit updated = editFieldDialog.getResult();
                    if (updated == null) return;
                    if (updated.sameAs(feld)) return;

                    bindFeld(updated, buildClassicInfo(updated));

                    int index = items.indexOf(feld);
                    // If the original is no longer in items, for example after a delete, only the
                    // row's display changes.
                    if (index < 0) return;

                    // replace item
                    items.set(index, updated);
                }

                @Override
                public EditFieldDialog createDialog() {
                    return new EditFieldDialog(mgr, feld);
                }
            }.show();
            return true;
        }

        public FieldEdit getFeld() {

            return feld;
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            labelView = findViewById(R.id.fz_label);
            contentView = findViewById(R.id.fz_content);
            editButton = findViewById(R.id.fz_edit);
            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editFeld();
                }
            });
            setupMenu();
        }

        @Override
        public void setMoveMode(boolean moveMode) {
            editButton.setVisibility(moveMode ? GONE : VISIBLE);
        }

        /**
         * Returns a token only when the field has flag 1024; for those fields bindFeld shows the
         * token's text instead of the stored value.
         */
        private ParoleToken buildClassicInfo(FieldEdit f) {
            if (f == null) return null;
            CardField fs = f.getField();
            if (fs == null || !fs.hasFlag((short) 1024)) return null;
            return ParoleToken.fromRecord(getContext(), page, f);
        }

        @Override
        public void refresh(boolean isSelected) {
            bindFeld(feld, classicInfo);
        }

        private void bindFeld(FieldEdit fe, ParoleToken classicInfo) {
            if (fe == null) return;
            // Any exception while binding, such as a null field from getField(), is logged under
            // "Felder" and the row keeps its previous text.
            try {
                String name = fe.getField().getName();
                String content = ((classicInfo == null) ? fe.getValue() : classicInfo.getText());

                labelView.setText(name == null ? "" : name);
                contentView.setText((content != null) ? StringUtils.forDisplay(content) : "");

                // The edit button is always enabled for plain fields; token fields need
                // currentMaster to be set and unlocked.
                editButton.setEnabled((classicInfo == null) ||

                        ParoleActivity.currentMaster != null && ParoleActivity.currentMaster.isUnlocked());
            } catch (Exception ex) {
                Log.e("Felder", "feld", ex);
            }
        }

        public void setFeld(FieldEdit feld) {
            this.feld = feld;
            // Rows are reused for other items, so the token is rebuilt on each bind instead of
            // being kept from the previous item.
            classicInfo = buildClassicInfo(feld);
            refresh(true);
        }
    }

    private class FeldAdapter extends LazyListAdapter<FieldEdit, FeldRow> {

        @Override
        protected FeldRow createView(FieldEdit item) {
            return new FeldRow();
        }

        @Override
        protected void bind(FeldRow itemView, FieldEdit item) {
            itemView.setFeld(item);
        }

        @Override
        protected int getLayoutId(FieldEdit item) {
            // Every item uses the same row layout.
            return R.layout.feld_zeile;
        }

        @Override
        protected FieldEdit getItem(FeldRow itemView) {
            return itemView.getFeld();
        }

    }

    public void addFeld() {
        final DialogManager mgr = DialogManager.fromContext(getActivity());

        new DialogTask<EditFieldDialog>(mgr) {
            @Override
            public void onFinished(EditFieldDialog editFieldDialog) {
                FieldEdit res = editFieldDialog.getResult();
                if (res == null) return;
                items.add(res);
            }

            @Override
            public EditFieldDialog createDialog() {
                // The dialog gets the page and flag value 0. Its result is only appended to items
                // and reaches the page on the next saveItems.
                return new EditFieldDialog(mgr, page, (short) 0);
            }
        }.show();
    }


}
