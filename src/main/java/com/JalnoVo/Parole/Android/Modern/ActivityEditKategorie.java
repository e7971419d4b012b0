/*
 * Lets the user create a new category or edit an existing one: a title, an icon taken from the
 * chosen parent node, and a list of field rows, each a LineEditor with label, hint and flag
 * toggles. onCreate picks the parent node. For an existing node, resolveLink also sets targetNode
 * from the source node's link. loadLines then fills the rows, which are kept in the shared lines
 * list and reused by position. Saving runs from the back key or the save menu item through
 * saveKategorie, which goes to createKategorie for a new category or updateKategorie for an
 * existing one. The screen closes only when that returns true.
 */
package com.JalnoVo.Parole.Android.Modern;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.hydrate.ObjectDomain;

import util.core.StringUtils;

import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Parole.AttributedItem;
import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Cipher;
import com.JalnoVo.Parole.FieldDefinition;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.RecordWriter;
import com.JalnoVo.Parole.Android.ActivitySelectKnotenByIcon;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

import java.util.ArrayList;

/**
 * Edits the title, icon and field lines of a category.
 */
public class ActivityEditKategorie extends ParoleActivity  {

    private EditText titleField;

    private ViewGroup linesContainer;

    private ImageView iconView;

    /**
     * Every LineEditor adds itself here in its constructor, and loadLines reuses these entries by
     * position before making new ones.
     */
    private ArrayList<LineEditor> lines = new ArrayList<LineEditor>();

    /**
     * The node passed in as call argument; null means a new category is being created.
     */
    private Knoten sourceNode;

    private Knoten parentNode;
    /**
     * Set only by resolveLink, to the source node's link. Rows are editable only when their item
     * is owned by this node, so it stays null for a new category.
     */
    private Knoten targetNode;

    /**
     * One field row inflated into linesContainer. It holds the bound item, if any, and either
     * edits that item in place (saveEdits) or writes a fresh item (saveTo) when none is bound.
     */
    private class LineEditor {
        private EditText labelField;
        private EditText hintField;
        private AttributedItem item;
        private ViewGroup line;
        private BarButton deleteButton;
        private ImageView strikeIcon;

        private View moreGroup;
        private BarButton moreButton;
        private boolean editable = true;

        /**
         * Ties one flag bit to one checkable view in the row, copying the bit between the item and
         * the view in either direction.
         */
        private class FlagToggle {
            public final short flagBit;
            public final Checkable checkbox;

            public FlagToggle(final short flagBit, final int resId) {
                this.flagBit = flagBit;
                // Needs LineEditor.line to be inflated already, so the toggles are built only
                // after the inflate in the constructor.
                this.checkbox = (Checkable) LineEditor.this.line.findViewById(resId);
            }

            public void store() {
                LineEditor.this.item.setFlag(this.flagBit, this.checkbox.isChecked());
            }

            /**
             * Also enables the view only for editable rows, so rows owned by another node show
             * their flags read-only.
             */
            public void load() {
                this.checkbox.setChecked(LineEditor.this.item.hasFlag(this.flagBit));
                ((View) this.checkbox).setEnabled(LineEditor.this.editable);
            }

            /**
             * Used by saveTo to OR the checked bits together; an unchecked toggle adds 0.
             */
            public short activeBits() {
                return this.checkbox.isChecked() ? flagBit : 0;
            }

        }

        /**
         * Uses the row's delete BarButton itself as its checkable, so the delete mark is loaded
         * and stored as bit 128 like the other flags.
         */
        private FlagToggle deleteToggle;

        private FlagToggle[] flagToggles;

        public LineEditor() {
            this.line = (ViewGroup) getLayoutInflater().inflate(
                R.layout.activity_edit_kategorie_line,
                ActivityEditKategorie.this.linesContainer,
                false
            );
            // Inflated with attachToRoot false so it gets the container's layout params, then
            // added explicitly so the row appears at the end of the container.
            ActivityEditKategorie.this.linesContainer.addView(this.line);
            this.labelField = (EditText) this.line.findViewById(R.id.aek_label);
            this.hintField = (EditText) this.line.findViewById(R.id.aek_hint);
            this.deleteButton = (BarButton) this.line.findViewById(R.id.aek_delete);
            this.strikeIcon = (ImageView) this.line.findViewById(R.id.aek_durchstrich);
            this.strikeIcon.setVisibility(View.INVISIBLE);

            // Seven toggles; their order in the array only sets the order of load and store.
            this.flagToggles = new FlagToggle[7];
            {
                this.deleteToggle = new FlagToggle((short) 128, R.id.aek_delete);
                int i = 0;
                this.flagToggles[i++] = this.deleteToggle;
                this.flagToggles[i++] = new FlagToggle((short) 4, R.id.aek_flag_multi);
                this.flagToggles[i++] = new FlagToggle((short) 16, R.id.aek_flag_leer);
                this.flagToggles[i++] = new FlagToggle((short) 2, R.id.aek_flag_parse);
                this.flagToggles[i++] = new FlagToggle((short) 256, R.id.aek_flag_suche);
                this.flagToggles[i++] = new FlagToggle((short) 512, R.id.aek_flag_web);
                this.flagToggles[i++] = new FlagToggle((short) 64, R.id.aek_flag_zusatz);
            }

            this.moreButton = (BarButton) this.line.findViewById(R.id.aek_more);
            this.moreGroup = this.line.findViewById(R.id.aek_moreGroup);

            // Registered even if the row is never bound, as happens with the blank row for a new
            // category and rows added from the menu.
            ActivityEditKategorie.this.lines.add(this);

            final BarButton.OnCheckedChangeListener l = new BarButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(BarButton button, boolean checked) {
                    LineEditor.this.strikeIcon.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
                }
            };
            // Shows the strike-through icon while the row is marked for deletion.
            this.deleteButton.setOnCheckedChangeListener(l);

            BarButton.OnCheckedChangeListener l2 = new BarButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(BarButton button, boolean checked) {
                    LineEditor.this.moreGroup.setVisibility(checked ? View.VISIBLE : View.GONE);
                    LineEditor.this.moreButton.requestFocusFromTouch();

                    // Focus moves to the hint only when the extra group opens on an editable row;
                    // otherwise it stays on the more button.
                    if (checked && LineEditor.this.editable) {
                        LineEditor.this.hintField.requestFocusFromTouch();
                    } else {
                        LineEditor.this.moreButton.requestFocusFromTouch();
                    }
                }
            };
            this.moreButton.setOnCheckedChangeListener(l2);
            // Syncs the group with the button's starting state, because the listener handles only
            // later changes.
            this.moreGroup.setVisibility(this.moreButton.isChecked() ? View.VISIBLE : View.GONE);
        }

        public void bind(AttributedItem item) {
            this.item = item;
            // Only items owned by targetNode can be edited. With targetNode null (a new category)
            // every bound row is read-only, and only rows never bound stay editable.
            this.editable = (targetNode != null && (this.item.getOwner() == targetNode));

            for (FlagToggle t : this.flagToggles) {
                t.load();
            }
            // Matches the strike-through icon to the delete bit just loaded.
            this.strikeIcon.setVisibility(this.deleteToggle.checkbox.isChecked() ? View.VISIBLE : View.INVISIBLE);

            this.labelField.setText(this.item.getLabel());
            this.hintField.setText(this.item.getHint());

            this.line.setEnabled(this.editable);
            this.labelField.setEnabled(this.editable);
            this.hintField.setEnabled(this.editable);

        }

        /**
         * Returns false for an unbound or read-only row; updateKategorie reads false on an
         * editable row as a row that needs a new item via saveTo.
         */
        public boolean saveEdits() {

            if (this.item == null || !this.editable)
                return false;

            final String label = this.labelField.getText().toString();
            this.item.setLabel(label);
            this.item.setHint(this.hintField.getText().toString());

            for (FlagToggle t: this.flagToggles) {
                t.store();
            }

            return true;
        }

        public boolean isMarkedDeleted() {
            return this.deleteButton.isChecked();
        }

        public String getLabelText() {
            return this.labelField.getText().toString();
        }

        public String getHintText() {
            return this.hintField.getText().toString();
        }

        public void saveTo(Knoten target) {
            // Rows marked for deletion are not written.
            if (target == null || this.deleteButton.isChecked())
                return;

            short flags = 0;
            // Creates a new item on target, with both its label and its card taken from the label
            // text.
            final AttributedItem rw = RecordWriter.createItem(target);
            final String key = this.getLabelText();
            String value = this.getHintText();
            rw.setLabel(key);
            rw.setCard(new CardField(key));
            // An empty hint falls back to the label, and the hint field shows that value too; for
            // example, label Name with no hint gets the hint Name.
            if (StringUtils.isEmpty(value)) {
                value = key;
                this.hintField.setText(value);
                rw.setHint(value);
            } else {
                rw.setHint(value);
            }
            for (FlagToggle t: flagToggles) {
                flags |= t.activeBits();
            }
            // Bit 1 is always added. With multi and parse checked, the flags come to 4|2|1 = 7.
            rw.setFlags((short)(flags | 1));
        }
    }

    @Override
    public void onBackPressed() {
        // Stays on the screen when saving fails validation.
        if (!saveKategorie())
            return;

        super.onBackPressed();
    }

    /**
     * Validates the form and creates the category under parentNode; returns true when the screen
     * may close.
     */
    private boolean createKategorie() {
        final String value = this.titleField.getText().toString();
        final ArrayList<LineEditor> pending = new ArrayList<LineEditor>();

        // Only editable rows not marked for deletion are saved. In a new category those are the
        // rows never bound to a template item.
        for (final LineEditor le: this.lines) {
            if (!le.isMarkedDeleted() && le.editable) {
                pending.add(le);
            }
        }

        // An empty title is accepted only when there is nothing to save: no rows at all, or a
        // single row with an empty label, such as the blank row added in onCreate.
        if (StringUtils.isEmpty(value)) {
            // Nothing entered at all: leave without creating anything
            if (pending.size() < 1)
                return true;
            if (pending.size() == 1 && StringUtils.isEmpty(pending.get(0).getLabelText()))
                return true;
            Toast.makeText(this, R.string.aek_msg_noTitle, Toast.LENGTH_LONG).show();
            return false;
        }

        // With a title but none of its own rows, creation still needs the master's field template
        // (slot 2) to have children.
        if (pending.size() < 1) {
            final Knoten masters = ParoleActivity.currentMaster.getSlot(2);
            if (masters == null || masters.getChildren().size() < 1) {
                Toast.makeText(this, R.string.aek_msg_noField, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        final CardFactory.FactoryResult created = new CardFactory(ParoleActivity.currentMaster).create(this.parentNode, value);
        if (created != null) {
            final Knoten knoten = created.knoten;
            if (knoten != null && created.record != null) {
                // The placement is set before rows are added and the record is committed.
                knoten.setPlacement(Placement.Hinten);
                // Each pending row adds its item to the new node before the single commit.
                for (final LineEditor le: pending) {
                    le.saveTo(created.knoten);
                }
                created.record.commit();
                return true;
            }
        }

        // When the factory yields no node or no record, the user is told, the form is reloaded
        // from targetNode, and true is returned.
        Toast.makeText(this, R.string.aek_msg_notCreated, Toast.LENGTH_LONG).show();
        loadTarget();
        return true;
    }

    /**
     * Does nothing for a new category, since targetNode is set only for an existing one.
     */
    private void loadTarget() {
        if (this.targetNode == null)
            return;

        final String value = this.sourceNode == null ? null : this.sourceNode.getTitle();
        // A null title keeps the field single-line, and so does a title whose line-break index
        // equals its length.
        if (value == null || StringUtils.indexOfLineBreak(value) == value.length()) {
            this.titleField.setSingleLine();
        }
        this.titleField.setText(value);
        // Rows are read from the linked node, not from sourceNode itself.
        loadLines(this.targetNode);
    }

    /**
     * Returns the owner of the node found for the cipher's first option; returns null when the
     * cipher or its options are missing or empty.
     */
    private Knoten findDefaultParent() {
        final CardFactory hi = new CardFactory(ParoleActivity.currentMaster);
        Cipher ham = hi.getCipher();
        if (ham != null && ham.options != null) {
            if (ham.options.size() < 1)
                return null;

            Knoten host = hi.findKnoten(ham.options.get(0), true);
            return host == null ? null : host.getOwner();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_kategorie);

        //region Widgets from Layout
        titleField = (EditText) findViewById(R.id.aek_title);
        linesContainer = (ViewGroup) findViewById(R.id.aek_lines);
        iconView = (ImageView) findViewById(R.id.aek_icon);
        // Opens the node picker in mode 2, rooted at the current parent; onCallResult takes the
        // answer.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ActivitySelectKnotenByIcon.SelectionState callData = new ActivitySelectKnotenByIcon.SelectionState();
                callData.root = ActivityEditKategorie.this.parentNode;
                callData.mode = 2;
                startCall(ActivitySelectKnotenByIcon.class, callData);
            }
        });
        //endregion

        this.sourceNode = (Knoten) getCallArgument(Knoten.class);

        // Without a current master nothing can be loaded or created.
        if (ParoleActivity.currentMaster == null) {
            finish();
            return;
        }

        // New category: it goes into the categories that the easy view lists (master node 1),
        // else under findDefaultParent; the field list is preloaded from master node 2, with one empty
        // row if it has none.
        if (this.sourceNode == null) {
            // A new container
            Knoten start = currentMaster.getResolvedSlot(1);
            titleField.setSingleLine();
            if (start != null)
                this.parentNode = start;
            if (this.parentNode == null) {
                this.parentNode = findDefaultParent();
            }
            loadLines(ParoleActivity.currentMaster.getSlot(2));
            // Template rows bound above are read-only, so a blank editable row is added when the
            // template gave no rows.
            if (this.lines.size() < 1) {
                new LineEditor();
            }
        } else {
            // An existing container
            if (this.sourceNode.getSource() != null) {
                // parentNode stays null when the node has no source, which ends the screen below.
                this.parentNode = resolveLink();
            }
		}

        if (this.parentNode == null) {
            Toast.makeText(this, R.string.aek_msg_status_missing, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The icon shown always comes from parentNode.
        IconCache.bindIcon(this.parentNode, this.iconView);
        loadTarget();

        //region Install Menu
        {
            setupMenu();
        }
        //endregion

        this.titleField.requestFocus();
    }

    /**
     * RESULT_OK is set only on success; callers still decide whether to finish.
     */
    private boolean saveKategorie() {
        boolean good = false;
        if (this.sourceNode == null) {
            good = createKategorie();
        } else {
            good = updateKategorie();
        }
        if (good) {
            setResult(RESULT_OK);
        }
        return good;
    }

    /**
     * With no target there is nothing to update, so saving counts as a success.
     */
    private boolean updateKategorie() {
        if (this.targetNode == null)
            return true;

        final String value = this.titleField.getText().toString();
        int count = 0;

        // Counts every row not marked for deletion, read-only ones included.
        for (final LineEditor le: this.lines) {
            if (!le.isMarkedDeleted()) {
                count++;
            }
        }

        if (StringUtils.isEmpty(value)) {
            Toast.makeText(this, R.string.aek_msg_noTitle, Toast.LENGTH_LONG).show();
            return false;
        } else {
            if (count < 1) {
                Toast.makeText(this, R.string.aek_msg_noField, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        this.sourceNode.setTitle(this.titleField.getText().toString());
        // The icon follows the parent, which may have been picked again, and the link is moved
        // under that parent's parent.
        this.sourceNode.setIconFrom(this.parentNode);

        final Knoten newlink = this.parentNode.getParent();
        final Knoten lnk = this.sourceNode.getSource();

        if (lnk != null && newlink != null) {
            lnk.moveTo(newlink);
        }

        for (final LineEditor le: this.lines) {
            // Bound editable rows are saved in place, including the delete mark as flag bit 128.
            // Editable rows with no item and no delete mark become new items on targetNode.
            if (le.editable && !le.saveEdits() && !le.isMarkedDeleted()) {
                le.saveTo(this.targetNode);
            }
        }

        return true;
    }

    private void setupMenu() {
        showMenuItem (R.menu.edit_kategorie);
        new MenuBinder().bindHelp();
        menuHelper.addMenuListener(R.id.menuItem_addField, new MenuItemController() {
            @Override
            public boolean onItemSelected(MenuItem item) {
                // The new row appends itself to the container and to lines before taking focus.
                new LineEditor().labelField.requestFocus();
                return true;
            };
        } );
        menuHelper.addMenuListener(R.id.menuItem_cancel, new MenuItemController() {
            @Override
            public boolean onItemSelected(MenuItem item) {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            };
        } );
        menuHelper.addMenuListener(R.id.menuItem_save, new MenuItemController() {
            @Override
            public boolean onItemSelected(MenuItem item) {
                if (saveKategorie())
                    finish();
                return true;
            };
        } );
    }

    /**
     * Binds rows in the order of the node's field definitions, reusing existing rows by position
     * and creating more as needed. Rows beyond the definitions are left as they are.
     */
    private void loadLines(Knoten master) {
        if (master == null)
            return;

        int i = 0;

        for (FieldDefinition fd: FieldDefinition.all(master)) {
            final CardField cf = fd.getField();
            // Skips definitions without a field, or whose field matches mask 1152, which includes
            // the delete bit 128.
            if (cf == null || cf.hasFlag(1152)) {
                continue;
            }

            LineEditor le;
            if (i<this.lines.size()) {
                le = this.lines.get(i);
            } else {
                le = new LineEditor();
            }
            i++;

            AttributedItem action = fd.getItem();
            le.bind(action);
        }
    }

    /**
     * Sets targetNode to the source's link and returns the owner of that link's parent, which
     * becomes the parent used for the icon and the move.
     */
    private Knoten resolveLink() {
        if (this.sourceNode == null) return null;
        Knoten lnk = this.sourceNode.getSource();
        if (lnk == null) return null;
        Knoten wurzel = lnk.getParent();
        if (wurzel == null) return null;
        this.targetNode = lnk;
        if (this.targetNode == null) return null;

        return wurzel.getOwner();
   }

    @Override
    protected void onCallResult(ParoleActivity.CallResult r) {
        Object obj = r.result;
        // Only picker results are handled here, and a null choice leaves the parent unchanged.
        if (obj instanceof ActivitySelectKnotenByIcon.SelectionState) {
            Knoten parent = ((ActivitySelectKnotenByIcon.SelectionState) obj).chosen;
            if (parent == null)
                return;
            this.parentNode = parent;
            IconCache.bindIcon(this.parentNode, this.iconView);
        } else {
            super.onCallResult(r);
        }
    }
}
