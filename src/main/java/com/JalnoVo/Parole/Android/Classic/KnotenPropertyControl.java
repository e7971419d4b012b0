/*
 * Fragment that shows and edits the properties of one Knoten: dates, creator, position among
 * siblings, icon and status galleries, placement, sort order, header, thumbnail, and links to
 * type, template, status, info and identity nodes. onCreateView inflates the layout and wires the
 * editable widgets to write straight back to the node. setKnoten then fills the widgets from a
 * node, raising the updating flag so that listeners which check it do not write loaded values
 * back. The LinkRow subclasses share the current knoten and the readOnly guard, which also blocks
 * icon, status and thumbnail edits. setKnoten and setActive use views built in onCreateView, so
 * they must run after it.
 */
package com.JalnoVo.Parole.Android.Classic;

import java.util.List;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.hydrate.BaseStream;
import app.hydrate.ObjectDomain;
import app.hydrate.Timestamp;
import util.core.StringUtils;

import com.JalnoVo.Android.Tools.AvatarDrawable;
import com.JalnoVo.Android.Tools.RelativeTimeFormatter;
import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.SortOrder;
import com.JalnoVo.Parole.Styleables;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.Android.Attach.AttachThumbs;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.PickTask;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.WriteGuard;
import com.JalnoVo.Video.R;

import java.text.DecimalFormat;

public class KnotenPropertyControl extends Fragment {

    /**
     * Spinner position to SortOrder, so this order must match the entries of R.array.knotenSort.
     * indexOfSortKey falls back to position 0 for a key that is not listed.
     */
    private static final SortOrder[] SORT_KEYS = {
            SortOrder.Parent,
            SortOrder.Index,
            SortOrder.Text,
            SortOrder.Created,
            SortOrder.Modified,
            SortOrder.AbsteigendIndex,
            SortOrder.AbsteigendText,
            SortOrder.AbsteigendCreated,
            SortOrder.AbsteigendModified
    };

    // spinner position -> stored value
    private static final byte[] ICON_SELECT_VALUES = {
            3, 6, 2, 1, 0
    };
    // stored value (low 3 bits) -> spinner position
    private static final int[] SORT_INDEXES = {
            4, 3, 2, 0, 3, 1, 3, 3
    };


    /**
     * Display density read in onCreateView; ImageAdapterBase multiplies it to size each gallery
     * cell.
     */
    private float density;
    private TextView createdText;
    private TextView modifiedText;
    private TextView replikText;

    private View eMailPanel;
    private TextView eMailText;

    private View iconPanel;
    private Gallery iconGallery;

    private View statusIconPanel;
    private Gallery statusGallery;

    private ValueSelector positionSelector;
    private Spinner insertPositionSpinner;

    private View eMailDirektPanel;
    private CheckBox eMailDirektCheck;

    private Spinner sortSpinner;
    private Spinner iconSelectSpinner;
    private EditText kopfEdit;
    private RelativeTimeFormatter dateFormatter;

    /**
     * Whether the relative date display is running; setActive acts only when this changes.
     */
    private boolean active = false;
    /**
     * True while setKnoten copies node values into the widgets; the header and info-usage
     * listeners return early while it is set.
     */
    private boolean updating;
    /**
     * The node being shown, package-visible so that link rows can test it in isApplicable; null
     * means nothing is loaded.
     */
    Knoten knoten;
    private IconAdapter iconAdapter;
    private StatusAdapter statusAdapter;

    private LinkRow typeRow;
    private LinkRow templateRow;
    private LinkRow statusRow;
    private LinkRow infoRow;
    private LinkRow identityRow;

    private TextView titleText;

    private View rootView;

    private ImageView thumbImage;
    private View thumbPanel;
    private View thumbRemove;
    private View thumbAttach;
    private View thumbRotate;
    private View infoUsagePanel;
    private CheckBox infoUsageCheck;
    /**
     * Resource id taken from the first IconGallery styled attribute and used as the background of
     * every gallery cell; 0 when the theme gives none.
     */
    private int itemBackground;
    /**
     * Which gallery the user last chose: true prefers the status gallery, false the standard icon
     * gallery, as applied by updateStatusIconPanel.
     */
    private boolean visible = true;

    /**
     * Its enabled field marks the node as read-only; setKnoten refreshes it with updateFrom, and
     * onWritableChanged passes the new writability to setEditable.
     */
    private WriteGuard readOnly = new WriteGuard(false) {
        @Override
        public void onWritableChanged(boolean writable) {
            setEditable(writable);
        }
    };

    private IconSelectHelper iconSelectHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The styled attribute array is read for its first entry only and must be recycled
        // afterwards.
        TypedArray attrs = getActivity().obtainStyledAttributes(Styleables.IconGallery);
        itemBackground = attrs.getResourceId(0, 0);
        attrs.recycle();

        // rootView must be assigned before the link rows are built further down, since the LinkRow
        // constructor looks up its views in it.
        rootView = inflater.inflate(R.layout.knotenpropertycontrol, container, false);
        density = getResources().getDisplayMetrics().density;

        createdText = (TextView)rootView.findViewById(R.id.kpc_txtCreated);
        modifiedText = (TextView)rootView.findViewById(R.id.kpc_txtModified);
        replikText = (TextView)rootView.findViewById(R.id.kpc_txtReplik);

        eMailText = (TextView)rootView.findViewById(R.id.kpc_txtEMail);
        eMailPanel = rootView.findViewById(R.id.kpc_z_eMail);
        eMailDirektPanel = rootView.findViewById(R.id.kpc_z_eMailDirekt);
        eMailDirektCheck = (CheckBox)rootView.findViewById(R.id.kpc_eMailDirekt);

        iconPanel = rootView.findViewById(R.id.kpc_z_Icon);
        statusIconPanel = rootView.findViewById(R.id.kpc_z_StatusIcon);

        iconGallery = (Gallery)rootView.findViewById(R.id.kpc_Icon);
        iconAdapter = new IconAdapter(getActivity());
        iconGallery.setAdapter(iconAdapter);
        iconGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectIcon(position);
            }
        });
        // Selection and click both pick a standard icon, so scrolling the gallery already changes
        // the node's icon. The extra appended entry is only stored by a click.
        iconGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // IconCache.byIndex returns null for positions past the standard set, which is how
                // the appended entry is recognised and skipped here.
                if (IconCache.byIndex(position) == null) {
                    return;
                }
                selectIcon(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        statusGallery = (Gallery)rootView.findViewById(R.id.kpc_StatusIcon);
        statusAdapter = new StatusAdapter(getActivity());
        statusGallery.setAdapter(statusAdapter);
        statusGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectStatus(position);
            }
        });
        statusGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the icon gallery, every selected position is stored, so scrolling through
                // the status gallery changes the node's status.
                selectStatus(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        rootView.findViewById(R.id.kpc_l_Icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to the status gallery only applies when the current status has
                // siblings to choose from.
                if (statusAdapter.getCount() <= 0) {
                    return;
                }
                setVisibleState(true);
            }
        });
        rootView.findViewById(R.id.kpc_l_StatusIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the status label always returns to the standard icon gallery.
                setVisibleState(false);
            }
        });

        positionSelector = (ValueSelector)rootView.findViewById(R.id.kpc_txtPosition);
        positionSelector.setOnValueSelectorChangeListener(new ValueSelector.ValueListener() {
            @Override
            public void onValueChanged(ValueSelector selector, float val, boolean fromUser, boolean finished) {
                // fromUser keeps the programmatic setValue calls in setKnoten from moving the
                // node.
                if (fromUser && knoten != null) {
                    // Position-change listeners are notified before the move, with the selector as
                    // source.
                    Channels.onPositionChange.dispatch(positionSelector, knoten);
                    // The float is truncated to an index within the range setKnoten set, from 0 to
                    // the sibling count minus one.
                    knoten.setPosition((int) val);
                }
            }
        });
        positionSelector.setHintProvider(new ValueSelector.HintFormatter() {
            private DecimalFormat decimalFormat;

            {
                decimalFormat = new DecimalFormat();
                decimalFormat.applyPattern("0");
            }

            @Override
            public String format(float value) {
                // Values are 0-based indexes shown 1-based: value 2 formats as "3", and the "0"
                // pattern drops any decimals.
                return decimalFormat.format(value + 1f);
            }
        });

        // Each update of the formatter calls updateDates, which rewrites both the created and
        // modified texts.
        dateFormatter = new RelativeTimeFormatter(createdText, 25) {
            @Override
            protected void onUpdate() {
                updateDates();
            }
        };

        insertPositionSpinner = (Spinner)rootView.findViewById(R.id.kpc_insertPosition);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.kpc_InsertPositions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        insertPositionSpinner.setAdapter(adapter);
        insertPositionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (knoten == null) {
                    return;
                }
                // The spinner position is used as a Placement ordinal, so
                // R.array.kpc_InsertPositions must list its entries in Placement declaration order
                // and have no more of them.
                knoten.setPlacement(Placement.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sortSpinner = (Spinner)rootView.findViewById(R.id.kpc_Sort);
        adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.knotenSort, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (knoten == null) {
                    return;
                }
                // The position is mapped through SORT_KEYS, so R.array.knotenSort must not have
                // more than its nine entries.
                knoten.setSortOrder(sortKeyAt(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        iconSelectHelper = new IconSelectHelper();
        iconSelectSpinner = (Spinner)rootView.findViewById(R.id.kpc_IconSelect);
        adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.kpc_IconSelects, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        iconSelectSpinner.setAdapter(adapter);
        iconSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This handler has no null or updating guard of its own. selectValue ignores a
                // null knoten and a position that the stored value already maps to.
                iconSelectHelper.selectValue(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Without premium only the icon select row is hidden; its spinner is still wired and still
        // set by setKnoten.
        if (!ParoleActivity.appState.isPremium()) {
            rootView.findViewById(R.id.kpc_z_IconSelect).setVisibility(View.GONE);
        }

        // The five link rows are built here, after rootView exists; the template and status rows
        // pass -1 because they have no container row to hide.
        typeRow = new TypeLinkRow(this,
                R.string.kpc_Type,
                R.id.kpc_z_type,
                R.id.kpc_l_type,
                R.id.kpc_k_type);

        templateRow = new LinkRow(R.string.kpc_Template, -1,
                R.id.kpc_l_template, R.id.kpc_k_template) {
            @Override
            public void setLinked(Knoten owner, Knoten template) {
                // Called for both picking and removal, where removal passes null as the template.
                owner.setTemplate(template);
            }

            @Override
            public Knoten getLinked(Knoten owner) {
                // The template is stored as a reference and resolved through ObjectDomain only for
                // display.
                return ObjectDomain.resolve(owner.getTemplateRef());
            }
        };

        statusRow = new LinkRow(R.string.kpc_Status, -1,
                R.id.kpc_l_status, R.id.kpc_k_status) {
            @Override
            public void setLinked(Knoten owner, Knoten status) {
                owner.setStatus(status);
            }

            @Override
            public Knoten getLinked(Knoten owner) {
                return ObjectDomain.resolve(owner.getStatusRef());
            }
        };

        infoRow = new InfoLinkRow(this, R.string.kpc_Infos,
                R.id.kpc_z_infos,
                R.id.kpc_l_infos, R.id.kpc_k_infos);

        identityRow = new IdentityLinkRow(this,
                R.string.kpc_Identity,
                R.id.kpc_z_identity,
                R.id.kpc_l_identity, R.id.kpc_k_identity
        );


        eMailDirektCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!(knoten instanceof Credential)) {
                    return;
                }

                Credential credential = (Credential)knoten;

                // The box is reset to whatever setFlagged returns rather than kept at the user's
                // click, and the thumbnail panel is redrawn afterwards.
                isChecked = credential.setFlagged(isChecked);
                eMailDirektCheck.setChecked(isChecked);
                updateThumb();
            }
        });

        kopfEdit = (EditText)rootView.findViewById(R.id.kpc_kopf);
        kopfEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // updating suppresses the write when setKnoten loads the header into this field.
                if (updating || knoten == null) {
                    return;
                }
                String kopf = s.toString();
                // Text that StringUtils.isBlank accepts is stored as null, so clearing the field
                // removes the header.
                if (StringUtils.isBlank(kopf)) {
                    kopf = null;
                }
                knoten.setHeader(kopf);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        thumbImage = (ImageView)rootView.findViewById(R.id.kpc_thumb);
        thumbPanel = rootView.findViewById(R.id.kpc_thumbPanel);
        thumbRemove = rootView.findViewById(R.id.kpc_thumbRemove);
        thumbRotate =  rootView.findViewById(R.id.kpc_thumbRotate);
        thumbAttach =  rootView.findViewById(R.id.kpc_thumbAttach);

        thumbRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The thumbnail buttons are hidden for read-only nodes, and each click still tests
                // the guard before writing.
                if (readOnly.enabled) {
                    return;
                }
                if (knoten == null) return;
                knoten.setThumbnail(null);
                updateThumb();
            }
        });
        thumbRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly.enabled) {
                    return;
                }
                if (knoten == null) return;
                byte[] data = knoten.getThumbnail();
                byte[] rotated = AttachThumbs.rotateBytes90(data);
                // rotateBytes90 may hand back the same array or null; only a new array is stored
                // and redrawn.
                if (rotated != data && rotated != null) {
                    knoten.setThumbnail(rotated);
                    updateThumb();
                }
            }
        });
        thumbAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly.enabled) {
                    return;
                }
                if (knoten == null) return;
                byte[] data = knoten.getThumbnail();
                // The MIME type is derived from the thumbnail bytes; without a thumbnail nothing
                // is attached.
                String mimeType = AttachThumbs.getMimeType(data);
                if (data == null) return;
                String desc = getResources().getString(R.string.kpc_Thumb);

                // The bytes become a new attachment described by the kpc_Thumb string; a null
                // result from attachBytes means no attachment, so no toast or data event follows.
                AttachmentInfo attachment = new AttachmentInfo(mimeType, data.length, data, desc, 0, null);
                if (knoten.attachBytes(attachment, data) == null) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.kpc_thumbAttached, Toast.LENGTH_SHORT).show();
                // Data listeners get a null payload, with the attach button as source.
                Channels.onData.dispatch(thumbAttach, null);
            }
        });

        infoUsagePanel = rootView.findViewById(R.id.kpc_z_infoUsage);
        infoUsageCheck = (CheckBox)rootView.findViewById(R.id.kpc_infoUsage);
        infoUsageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only credentials carry this flag, and the value setKnoten loads into the box is
                // not written back.
                if (!(knoten instanceof Credential)) {
                    return;
                }
                if (updating) {
                    return;
                }
                ((Credential)knoten).setSharedFlag(isChecked);
            }
        });

        return rootView;
    }

    private void updateStatusIconPanel() {
        // The status gallery replaces the icon gallery only when the status has siblings and the
        // user has not switched back to icons.
        if (statusAdapter.getCount() > 0 && visible) {
            statusIconPanel.setVisibility(View.VISIBLE);
            iconPanel.setVisibility(View.GONE);
        } else {
            statusIconPanel.setVisibility(View.GONE);
            iconPanel.setVisibility(View.VISIBLE);
        }
    }

    private void refreshStatusGallery() {
        // Reloads the current status's siblings, then selects the current one; indexOfStatus gives
        // -1 when it is not among them.
        statusAdapter.reloadStatuses();
        if (statusAdapter.getCount() > 0) {
            statusGallery.setSelection(statusAdapter.indexOfStatus());
        }
        updateStatusIconPanel();
    }

    private void updateThumb() {
        // There are three outcomes: a stored thumbnail is drawn with its edit buttons unless
        // read-only, a credential without one gets a generated avatar with the buttons hidden, and
        // any other node hides the panel.
        boolean hasThumb = loadThumb();
        boolean enable = hasThumb;
        if (!enable && knoten instanceof Credential) {
            AvatarDrawable gravatarImage = IconCache.iconFor((Credential)knoten);
            thumbImage.setImageDrawable(gravatarImage.buildAvatar());
            enable = true;
        }

        if (!enable) {
            thumbImage.setImageBitmap(null);
            thumbPanel.setVisibility(View.GONE);
            return;
        }
        thumbPanel.setVisibility(View.VISIBLE);
        // the edit buttons only apply to a stored thumbnail, not to the generated avatar
        int buttonVisibility = hasThumb && !readOnly.enabled ? View.VISIBLE : View.GONE;
        thumbRemove.setVisibility(buttonVisibility);
        thumbRotate.setVisibility(buttonVisibility);
    }

    private void updateDates() {
        if (knoten == null || dateFormatter == null) {
            return;
        }
        // start runs on every call, both from setKnoten and from each onUpdate of the formatter.
        dateFormatter.start();
        createdText.setText(formatDate(knoten.getCreated()));
        modifiedText.setText(formatDate(knoten.getLastModified()));
    }

    private boolean loadThumb() {
        if (knoten == null) {
            return false;
        }
        byte[] data = knoten.getThumbnail();
        if (data == null) {
            return false;
        }
        // BitmapFactory.decodeByteArray gives null for bytes it cannot decode, which clears the
        // image, but the node still counts as having a thumbnail.
        thumbImage.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        return true;
    }


    private void selectIcon(int position) {
        if (knoten == null) {
            return;
        }
        if (readOnly.enabled) {
            return;
        }

        // getIconAt falls back to the appended extra icon for positions past the standard set; the
        // icon's sortKey is what is stored as the node's icon id.
        IconCache icon = iconAdapter.getIconAt(position);
        if (icon == null) {
            return;
        }

        knoten.setIconId(icon.sortKey);
    }

    private String formatDate(Timestamp t) {
        // A missing timestamp and a formatter not yet created both give an empty string.
        if (t == null || dateFormatter == null) {
            return "";
        }
        return dateFormatter.format(t.getMillis());
    }

    private SortOrder sortKeyAt(int position) {
        // The position must lie within 0 to 8, the bounds of SORT_KEYS.
        return SORT_KEYS[position];
    }

    private void setEditable(boolean enabled) {
        // Writability only enables or disables the position selector here; the icon, status,
        // thumbnail and link controls test readOnly.enabled themselves.
        positionSelector.setEnabled(enabled);
    }

    private int indexOfSortKey(SortOrder key) {
        // Linear search in which an unknown or null key falls back to position 0,
        // SortOrder.Parent.
        for (int i = 0; i < SORT_KEYS.length; ++i) {
            if (SORT_KEYS[i] == key) {
                return i;
            }
        }
        return 0;
    }

    private void selectStatus(int position) {
        if (knoten == null) {
            return;
        }
        if (readOnly.enabled) {
            return;
        }
        // getStatusAt returns null for a position out of range, which clears the status; the
        // status link row is refreshed to show the new value.
        knoten.setStatus(statusAdapter.getStatusAt(position));
        statusRow.refresh();
    }

    public void setVisibleState(boolean visible) {
        // A repeated call with the same value changes nothing.
        if (this.visible == visible) {
            return;
        }
        this.visible = visible;
        updateStatusIconPanel();
    }

    private class IconSelectHelper {
        /**
         * The stored sort index is mapped to a spinner position through SORT_INDEXES, masked to
         * its low three bits so any byte, even a negative one, is a valid index: stored 3 gives
         * position 0, stored 0 gives 4, stored 2 gives 2. With no node the result is -1.
         */
        public int getSelectedIndex() {
            if (knoten == null) return -1;
            byte iconSelect = knoten.getSortIndex();
            return KnotenPropertyControl.SORT_INDEXES[iconSelect & 7];
        }

        public void selectValue(int index) {
            if (knoten == null) return;
            // The write is skipped when the stored value already maps to this position, so echoing
            // the loaded selection does not rewrite the node; the index must be 0 to 4.
            if (getSelectedIndex() == index) return;
            knoten.setSortIndex(KnotenPropertyControl.ICON_SELECT_VALUES[index]);
        }
    }

    /**
     * One labelled link between the current node and another node. Subclasses define how the link
     * is read and written, and may override isApplicable to hide their row; the label offers link
     * and remove actions, and the prop view shows the linked node.
     */
    abstract class LinkRow {

        KnotenLinkLabel linkLabel;
        KnotenZeileLinkProp linkProp;
        View container;

        public boolean isApplicable() {
            return true;
        }

        public LinkRow(int labelRes, int zeileId, int labelId, int propId) {
            // The label and prop views must exist in rootView; the container row is optional.
            linkLabel = (KnotenLinkLabel)rootView.findViewById(labelId);
            linkProp = (KnotenZeileLinkProp)rootView.findViewById(propId);
            Resources getRes = getResources();
            linkLabel.setText(getRes.getString(labelRes));
            // -1 means the row has no container of its own, so refresh never hides it.
            if (zeileId != -1) {
                container = rootView.findViewById(zeileId);
            }

            linkLabel.setLinkListener(new KnotenLinkLabel.LinkListener() {
                @Override
                public void onLink() {
                    if (knoten == null) {
                        return;
                    }
                    Channels.onStartTask.dispatch(rootView,
                            new PickTask() {
                                // The node is captured when the pick starts, so a pick that
                                // finishes after another node is loaded still links the node it
                                // started for.
                                private final Knoten target = knoten;

                                {
                                    // The current link is handed to the task as its initial item.
                                    item = getLinked(target);
                                }

                                @Override
                                public boolean acceptsItem(Knoten something) {
                                    // Any picked node is accepted and written; the row itself is
                                    // not refreshed here.
                                    LinkRow.this.setLinked(target, something);
                                    return true;
                                }

                                @Override
                                public String describe() {
                                    // The description is the label text followed by a space and
                                    // the target's title.
                                    String result = linkLabel.getText();
                                    if (target != null) {
                                        result += " " + target.getTitle();
                                    }
                                    return result;
                                }

                                @Override
                                protected void onInit(boolean accepted) {
                                }
                            });
                }
            });
            linkLabel.setRemoveListener(new KnotenLinkLabel.RemoveListener() {
                @Override
                public void onRemove() {
                    if (knoten == null) {
                        return;
                    }
                    // Removal is setLinked with null, followed by refresh so the view drops the
                    // old link.
                    setLinked(knoten, null);
                    refresh();
                }
            });
        }

        public abstract void setLinked(Knoten parent, Knoten linked);

        public abstract Knoten getLinked(Knoten parent);

        public void refresh() {

            // A non-applicable row with a container is hidden and cleared; a row without a
            // container still runs the checks below.
            if (!isApplicable()) {
                if (container != null) {
                    container.setVisibility(View.GONE);
                    linkProp.setKnoten(null);
                    return;
                }
            }

            // With no node both actions are disabled and the prop is cleared, while the container
            // keeps its visibility.
            if (knoten == null) {
                linkLabel.setCanRemove(false);
                linkLabel.setCanLink(false);
                linkProp.setKnoten(null);
                return;
            }

            // This shows a container again after an earlier non-applicable node hid it.
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }

            Knoten target = getLinked(knoten);
            linkProp.setKnoten(target);

            // Remove is offered only when something is linked and the node is writable; linking
            // only needs writability.
            linkLabel.setCanRemove(target != null && !readOnly.enabled);
            linkLabel.setCanLink(!readOnly.enabled);
        }
    }

    /**
     * Loads a node into the widgets; a null node only clears the link rows and leaves the other
     * widgets with their last values.
     */
    public void setKnoten(Knoten knoten) {
        this.knoten = knoten;
        // The cast requires each shown node to be a BaseStream, and a null passes through; the
        // guard is updated before any refresh, so link rows and thumbnail buttons see the new
        // node's writability.
        readOnly.updateFrom((BaseStream) this.knoten);

        if (knoten == null) {
            typeRow.refresh();
            templateRow.refresh();
            statusRow.refresh();
            infoRow.refresh();
            identityRow.refresh();
            return;
        }

        try {
            // Raised for the whole load and lowered in finally even if a getter throws.
            updating = true;

            if (titleText != null) {
                titleText.setText(knoten.getTitle().toString());
            }

            updateDates();

            // Under a sorted parent the position follows the order, so it cannot be chosen.
            if (knoten.getParent() == null || knoten.getParent().getComparator() != null) {
                positionSelector.setMaxValue(0);
                positionSelector.setValue(0);
            } else {
                // Example: five unsorted siblings with the node at index 2 give range 0 to 4 and
                // value 2, shown as "3"; a root node or sorted parent pins both at 0.
                try {
                    List<Knoten> parent = knoten.getParent().getChildren();
                    positionSelector.setMaxValue(parent.size() - 1);
                    positionSelector.setValue(knoten.getIndex());
                } catch (Exception e) {
                    positionSelector.setMaxValue(0);
                    positionSelector.setValue(0);
                }
            }
            // An unknown icon id shows a copy of icons[1] as the extra entry; a known icon outside
            // the standard set, with a position below 0, is also shown through a copy.
            IconCache icon = IconCache.lookup(knoten.getIconId());
            IconCache cowbellIcon = null;
            if (icon == null) {
                icon = IconCache.icons[1].copy();
                cowbellIcon = icon;
            } else {
                if (icon.position < 0) {
                    cowbellIcon = icon.copy();
                    icon = cowbellIcon;
                }
            }

            // Null removes any extra entry; an extra icon is given the first position past the
            // standard set, so with IconCache.count() at 40 it sits at 40 of 41 entries.
            iconAdapter.setIcons(cowbellIcon);
            // The gallery jumps to the icon without animation.
            iconGallery.setSelection(icon.position, false);
            refreshStatusGallery();

            typeRow.refresh();
            templateRow.refresh();
            statusRow.refresh();
            infoRow.refresh();
            identityRow.refresh();
            if (knoten instanceof Credential) {
                Credential credential = (Credential) knoten;
                infoUsagePanel.setVisibility(View.VISIBLE);
                // The usage box is checked for any level above 0; updating keeps this from calling
                // setSharedFlag.
                infoUsageCheck.setChecked(credential.getLevel() > 0);
                // The e-mail panels appear only for credentials that have a shared label.
                if (credential.hasSharedLabel()) {
                    eMailPanel.setVisibility(View.VISIBLE);
                    eMailDirektPanel.setVisibility(View.VISIBLE);
                    eMailText.setText(credential.getSharedLabel());
                    eMailDirektCheck.setChecked(credential.isFlaggedShared());
                } else {
                    eMailPanel.setVisibility(View.GONE);
                    eMailDirektPanel.setVisibility(View.GONE);
                }
            } else {
                infoUsagePanel.setVisibility(View.GONE);
                eMailPanel.setVisibility(View.GONE);
                eMailDirektPanel.setVisibility(View.GONE);
            }

            Placement placement = knoten.getPlacement();
            // A null placement selects the first spinner entry.
            int index = placement == null ? 0 : placement.ordinal();
            insertPositionSpinner.setSelection(index);

            sortSpinner.setSelection(indexOfSortKey(knoten.getSortOrder()));
            iconSelectSpinner.setSelection(iconSelectHelper.getSelectedIndex());
            kopfEdit.setText(knoten.getHeader());

            // The creator is resolved from its reference; an unresolved creator or a missing
            // display name shows "?".
            VaultItem replik = ObjectDomain.resolve(knoten.getCreatorRef());
            String replikName = replik == null ? null : replik.getDisplayName();
            if (replikName == null) {
                replikName = "?";
            }
            replikText.setText(replikName);

            updateThumb();
        } finally {
            updating = false;
        }
    }

    public void setActive(boolean active) {
        // A repeated call changes nothing; stopping needs the formatter created in onCreateView.
        if (this.active == active) {
            return;
        }
        this.active = active;
        if (this.active) {
            updateDates();
        } else {
            dateFormatter.stop();
        }
    }

    /**
     * Lists the siblings of the node's current status, that is the children of the status's
     * parent; it is empty when there is no node, no resolved status or no parent.
     */
    private class StatusAdapter extends ImageAdapterBase {

        private List<Knoten> statuses;

        public StatusAdapter(Context context) {
            super(context);
        }

        private List<Knoten> findStatusList() {
            if (knoten == null) {
                return null;
            }

            Knoten status = ObjectDomain.resolve(knoten.getStatusRef());
            if (status == null) {
                return null;
            }

            Knoten parent = status.getParent();
            if (parent == null) {
                return null;
            }
            return parent.getChildren();
        }

        public Knoten getStatusAt(int position) {
            // Both a missing list and an out-of-range position yield null.
            if (statuses == null || position < 0 || position >= statuses.size()) {
                return null;
            }
            return statuses.get(position);
        }

        public int indexOfStatus() {
            if (knoten == null || statuses == null) {
                return -1;
            }
            // indexOf compares the resolved status with each sibling and gives -1 if it is absent.
            return statuses.indexOf(ObjectDomain.resolve(knoten.getStatusRef()));
        }

        public void reloadStatuses() {
            statuses = findStatusList();
            // The gallery is told to redraw with the new list and count.
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return statuses == null ? 0 : statuses.size();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Cells are reused when offered; IconCache.bindIcon draws the status node's icon into
            // the cell.
            ImageView result = convertView != null ? (ImageView)convertView : createImageView();
            Knoten status = getStatusAt(pos);

            IconCache.bindIcon(status, result);

            return result;
        }
    }

    /**
     * Serves the standard icons of IconCache by position plus, when set, one extra last entry for
     * the node's own icon.
     */
    private class IconAdapter extends ImageAdapterBase {
        private IconCache selectedIcon;
        private int iconCount;
        private int lastIconCount;

        public IconAdapter(Context context) {
            super(context);
            // Starts with the standard count only, until setIcons adds an extra entry.
            iconCount = IconCache.count();
        }

        public IconCache getIconAt(int position) {
            // A position past the standard set falls back to the extra icon, which may be null.
            IconCache result = IconCache.byIndex(position);
            return result == null ? selectedIcon : result;
        }

        @Override
        public int getCount() {
            return iconCount;
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ImageView result = convertView != null ? (ImageView)convertView : createImageView();

            IconCache _icon = IconCache.byIndex(pos);
            if (_icon == null) {
                _icon = selectedIcon;
            }
            if (_icon == null) {
                result.setImageDrawable(null);
            } else {
                if (_icon.drawable != null) {
                    result.setImageDrawable(_icon.drawable);
                } else {
                    result.setImageResource(_icon.resId);
                }
            }
            return result;
        }

        // an icon outside the standard set is appended as an extra last entry
        public void setIcons(IconCache icon) {
            int iconCount = IconCache.count();

            // Nothing changes when the standard count is unchanged and the same extra icon,
            // compared by reference, is passed again.
            if (iconCount == lastIconCount && icon == selectedIcon) {
                return;
            }
            this.selectedIcon = icon;
            this.iconCount = iconCount;
            this.lastIconCount = iconCount;
            if (selectedIcon != null) {
                // The extra icon takes the first position past the standard set, and the count
                // grows by one.
                icon.position = this.iconCount++;
            }
            super.notifyDataSetChanged();
        }
    }

    private abstract class ImageAdapterBase extends BaseAdapter {
        private Context context;
        private int cellSize;

        protected ImageAdapterBase(Context context) {
            this.context = context;
        }

        protected ImageView createImageView() {
            ImageView imageView = new ImageView(context);
            if (cellSize < 1) {
                // The size is computed once, on the first created cell, as 75 scaled by density,
                // so density 2.0 gives 150 pixels; it never drops below 20.
                cellSize = Math.round(density * 75);
            }
            int size = Math.max(20, cellSize);
            imageView.setLayoutParams(new Gallery.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A failure to set the background is ignored, leaving the cell's default.
            try {
                imageView.setBackgroundResource(itemBackground);
            } catch (Throwable error) {
            }
            return imageView;
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }
    }
}
