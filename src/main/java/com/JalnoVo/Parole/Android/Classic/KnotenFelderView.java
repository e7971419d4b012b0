/*
 * Shows a Knoten as rows of editable label/value fields in a fragment, switching between a
 * read-only view, an edit view and an optional HTML body. setKnoten feeds the node in: it updates
 * the WriteGuard, the attachments and the HTML state, then rebuildFields binds each TagList entry
 * to a reused FieldRow, hides the rows left over and chains keyboard focus between the visible
 * editors. The WriteGuard override drives the mode: toggleEditMode flips it, its callback
 * reapplies read-only state to every row, and the edit button, the field buttons and the icon
 * panel are recomputed from it. A delayed task marks unread nodes as read, and a background task
 * looks up an identity credential for mail conversations.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.hydrate.ObjectDomain;
import app.ui.poster.ReportTask;
import util.core.FileNames;
import util.core.StringUtils;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.PreferenceStore;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Android.Widget.FieldView;
import com.JalnoVo.Android.Widget.GridPanel;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.Android.ActivitySelectKnotenByIcon;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Unlock.ActivityPasswordGenerator;
import com.JalnoVo.Parole.Android.WriteGuard;
import com.JalnoVo.Parole.Android.Html.HtmlBodyView;
import com.JalnoVo.Parole.Android.Mail.ActivityFelderList;
import com.JalnoVo.Parole.Android.Mail.EditFieldDialog;
import common.base.ui.ClipboardHelper;
import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.FieldEdit;
import com.JalnoVo.Parole.FieldListNode;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.Styleables;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagContainer;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Video.R;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

/**
 * Ein Fragment, das für das {@link Knoten} ein Set editierbarer Feld-Zeilen anbietet
 */
public class KnotenFelderView extends Fragment
{
    /**
     * Notified through onModeChanged when allValid flips outside a field rebuild; the argument is
     * the new allValid value.
     */
    public interface EditModeListener
    {
        void onModeChanged(boolean isEditReady);
    }

    /**
     * Attachment thumbnail grid; package-visible because ListRefresher refreshes it directly.
     */
    KnotenAttachedList attachmentAdapter;
    /**
     * Der aktuelle Knoten in der Bildschirmsdarstellung oder <code>null</code>
     */
    private Knoten knoten;
    /**
     * <code>true</code>, wenn alle sichtbaren Felder leer sind
     */
    private boolean allValid = true;
    /**
     * Einstellung für die Eingabebereitschaft nach Knotenwechsel
     */
    private boolean startInEditMode = false;
    /**
     * <code>true</code>, wenn die Ansicht im Edit-Modus gezeigt wird
     */
    private boolean editMode = false;
    /**
     * <code>true</code>, während die Feldzeilen neu aufgebaut werden
     */
    private boolean settingFields;
    private LayoutInflater inflater;
    /**
     * Das Layout des Fragments
     */
    private int layoutId;
    /**
     * Der Zufallszahlen-Erzeuger für Feld-Ids
     */
    private Random random;
    /**
     * <code>true</code>, wenn focusAutoField() das erste Feld ansprechen darf
     */
    private boolean autoFocus;
    /**
     * Der Schreibschutz-Zustand der Felder
     */
    private WriteGuard readOnlyState = new WriteGuard(false)
    {
        // Every change in writability is routed through applyReadOnly, so the rows, the HTML body,
        // the icon panel and the attachments follow it.
        @Override
        public void onWritableChanged(boolean writable)
        {
            applyReadOnly(writable);
        }
    };
    private boolean wasAttached;
    /**
     * Der Container für die Feldzeilen
     */
    private ViewGroup fieldTable;
    /**
     * <code>true</code>, wenn der Container ein TableLayout ist. Sonst stehen Label und Feld untereinander
     */
    private boolean isTableLayout;
    /**
     * Rows are reused across rebuilds: bound rows always occupy the front of the list, and rows
     * from the first unbound index on are cleared and hidden.
     */
    private ArrayList<FieldRow> fieldRows = new ArrayList<>();
    private ImageView editButton;
    private BarButton addFieldButton;
    private BarButton editFieldsButton;
    /**
     * Die Layout-Parameter für die Feld-Labels
     */
    private ViewGroup.LayoutParams fieldLayoutParams;
    /**
     * <code>true</code>, wenn der HTML-Body statt der Felder gezeigt wird
     */
    private boolean htmlShown;
    /**
     * <code>true</code>, wenn das Modul den HTML-Alternativmodus unterstützt
     */
    private boolean hasHtmlFeature = false;
    /**
     * Message parts of the current node, recomputed on each setKnoten and exitHtmlMode;
     * canShowHtml and hasHtmlBody test its htmlBody.
     */
    private HtmlBodyView.MessageParts htmlState;
    /**
     * der HTML-Viewer/Editor oder <code>null</code>
     */
    private HtmlBodyView htmlBody;
    /**
     * Optionaler Listener für Änderungen von allValid
     */
    private EditModeListener modeListener;
    /**
     * Die Id für die Identitäts-Anfrage
     */
    private UUID identityId;
    /**
     * Die aktuell ausstehende verzögerte Aktion
     */
    private DelayedTask pendingTask;
    /**
     * Der Bereich mit den Textfeldern
     */
    private View textFieldsView;
    private ViewGroup identityContainer;
    private View changeIconText;
    private View iconPanel;
    private ImageView iconImage;
    private View rootView;
    private EditText extraField;
    /**
     * <code>true</code>, wenn onResume das erste Feld auffrischen soll
     */
    private boolean pendingResume;
    /**
     * Accepts only absolute http, https and mailto links; returning false leaves the click
     * unhandled.
     */
    private EditTextSIP.OnLinkClickListener linkClickHandler = new EditTextSIP.OnLinkClickListener()
    {
        @Override
        public boolean onLinkClick(Uri url_)
        {
            if (url_ == null) return false;
            if (!url_.isAbsolute()) return false;

            String type = url_.getScheme();
            if(!StringUtils.equalsAny(type, "http", "https", "mailto"))
                return false;

            ParoleActivity activity = ParoleActivity.fromContext(getActivity());
            if(activity == null) return false;

            if(StringUtils.equalsAny(type, "mailto"))
            {
                // Drops the 7-character "mailto:" prefix, so "mailto:x" yields the address text
                // "x"; an invalid address leaves the click unhandled.
                Address address = new Address(url_.toString().substring(7));
                if(!address.isValid()) return false;
                return activity.startMail(knoten, address, true);
            }

            // Any other accepted link (http or https) is opened through the activity's Navigator
            // for this node.
            activity.new Navigator().attach(knoten, null, url_);
            return true;
        }
    };

    /**
     * Kann für den Knoten eine Identität angefordert werden?
     *
     * @return <code>true</code>, wenn eine Identitäts-Id vorhanden ist
     */
    private boolean hasIdentity()
    {
        // Side effect: identityId is reset here and stays set only for a MailConversation, which
        // is the value requestIdentity later reads.
        identityId = null;
        if (!(knoten instanceof MailConversation)) return false;
        identityId = ((MailConversation) knoten).getLeadUuid();
        return !FileNames.isNil(identityId);
    }

    private void clearIdentity()
    {
        if (!(knoten instanceof MailConversation)) return;
        ((MailConversation) knoten).tryResolveRemote();
        Channels.onTick.dispatch(rootView, null);
    }

    public void showReadOnly()
    {
        // The editMode field is separate from the WriteGuard override read by isEditMode(); it
        // only steers the buttons, the attachments and the icon panel.
        this.editMode = false;
        this.addFieldButton.setVisibility(View.VISIBLE);
        this.editButton.setVisibility(View.VISIBLE);
        this.attachmentAdapter.setVisible(false);
        updateIconPanel();
    }

    /**
     * Wenn sich 'allValid' ändert, den Listener benachrichtigen
     */
    private void updateValidState()
    {
        // Suppressed during rebuildFields, which recomputes allValid once at its end, so the
        // per-row updates from bindField raise no notifications.
        if (settingFields) return;
        boolean valid = allFieldsValid();
        if (valid == allValid) return;
        allValid = valid;
        if (modeListener != null) modeListener.onModeChanged(allValid);
    }

    /**
     * Aktualisiert das Icon des Edit-Buttons
     */
    private void updateEditIcon()
    {
        // The button hides both in the fragment's editMode and when the guard reports writable.
        if (editMode || readOnlyState.isWritable())
        {
            editButton.setVisibility(View.GONE);
            return;
        }

        // XOR inverts the level: forced read-only gives level 0 and otherwise level 1, which
        // selects the drawable state.
        int drawLevel = readOnlyState.matchesOverride(true) ? 1 : 0;
        editButton.getDrawable().setLevel(drawLevel ^ 1);
        editButton.setVisibility(View.VISIBLE);
    }

    /**
     * Zeigt oder versteckt die Feld-Buttons
     */
    private void updateButtons()
    {
        // Add is shown only when no forced read-only override is active, editMode is off and the
        // node is editable; edit-fields also needs a FieldListNode.
        boolean enable = isEditMode() & (!editMode && (knoten != null) && knoten.isEditable());
        addFieldButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        enable &= (knoten instanceof FieldListNode);
        editFieldsButton.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Zeigt oder versteckt das Icon-Panel
     */
    void updateIconPanel()
    {
        // Credentials, mail conversations and tag containers never get the icon panel; other nodes
        // need editMode and no forced read-only, and IconCache.bind is called only once all
        // earlier checks have passed.
        boolean visible = !((knoten instanceof Credential) || (knoten instanceof MailConversation) || (knoten instanceof TagContainer));
        visible = visible && editMode && (knoten != null) && isEditMode();
        visible = visible && IconCache.bind(knoten, this.iconImage);
        if (!visible) iconPanel.setVisibility(View.GONE);
        else iconPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Wendet den Lese-/Schreibmodus auf alle Zeilen an
     */
    private void refreshRows()
    {
        for (FieldRow row : fieldRows) row.applyMode();
    }

    /**
     * Kann das Feld inline geändert werden?
     *
     * @return <code>true</code>, wenn der Knoten neu ist und noch keinen Titel hat
     */
    private boolean canEditInline()
    {
        // True only for a new, still untitled node while the guard does not report writable; it
        // decides whether focus is parked on the hidden helper field.
        return (knoten != null) && !readOnlyState.isWritable() && this.knoten.isNew() && StringUtils.isEmpty(this.knoten.getTitle());
    }

    /**
     * Aktiviere die Listen-Datenaktualisierer
     */
    private void registerListeners()
    {
        // Each refresher reloads the attachment thumbnails when its channel fires; both are bound
        // to rootView.
        new ListRefresher(this, Objects.requireNonNull(Channels.onData), rootView);
        new ListRefresher(this, Objects.requireNonNull(Channels.onReset), rootView);
    }

    /**
     * Verschiebt den Fokus auf das versteckte Hilfsfeld
     */
    private void focusExtraField()
    {
        if (!canEditInline()) return;
        FieldRow fr = firstRow();
        if(fr != null)
            fr.editor.updateAutoLink();
        // Showing, focusing and hiding the helper field in one step moves focus away from every
        // row editor without leaving a visible control focused.
        extraField.setVisibility(View.VISIBLE);
        extraField.requestFocus();
        extraField.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater_, ViewGroup container, Bundle savedInstanceState)
    {
        // A layout set by onInflate wins; otherwise the default layout is used.
        if (layoutId == 0) layoutId = R.layout.knotenfelderview;
        this.inflater = inflater_;
        this.rootView = inflater.inflate(layoutId, container, false);

        fieldTable = this.rootView.findViewById(R.id.kfv_table);
        isTableLayout = (fieldTable instanceof TableLayout);

        View v = this.rootView.findViewById(R.id.kfv_feldLabel);
        // The label layout parameters are captured from the template view before the table
        // children are removed, and bindField reuses them for every label it creates.
        if (v != null) fieldLayoutParams = v.getLayoutParams();

        textFieldsView = this.rootView.findViewById(R.id.kfv_textFelder);
        // The table starts empty; each FieldRow adds its own views on its first bind.
        fieldTable.removeAllViews();
        editButton = this.rootView.findViewById(R.id.kfv_edit);
        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleEditMode();
            }
        });
        editButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Long press opens the field list screen without a node, and only while a
                // FieldListNode is shown.
                if (!(knoten instanceof FieldListNode)) return false;

                ParoleActivity.startCall(getActivity(), ActivityFelderList.class, null);
                return true;
            }
        });
        htmlBody = (HtmlBodyView) getChildFragmentManager().findFragmentById(R.id.kfv_htmlBody);
        // The HTML body stays hidden until rebuildFields shows it according to htmlShown.
        if (htmlBody != null) htmlBody.setVisible(false);

        addFieldButton = this.rootView.findViewById(R.id.kfv_btnAddField);
        addFieldButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addField();
            }
        });
        editFieldsButton = this.rootView.findViewById(R.id.kfv_btnEditFields);
        editFieldsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!(knoten instanceof FieldListNode)) return;
                ParoleActivity.startCall(getActivity(), ActivityFelderList.class, knoten);
            }
        });
        View.OnClickListener iconClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the icon selection screen rooted at the node's parent; the panel that
                // triggers this is visible only while a node is set.
                ActivitySelectKnotenByIcon.SelectionState ss = new ActivitySelectKnotenByIcon.SelectionState();
                ss.root = knoten.getParent();
                ss.mode = 1;
                ParoleActivity.startCall(getActivity(), ActivitySelectKnotenByIcon.class, ss);
            }
        };
        iconImage = rootView.findViewById(R.id.kfv_icon);
        iconPanel = rootView.findViewById(R.id.kfv_iconPanel);
        iconImage.setOnClickListener(iconClickListener);
        changeIconText = rootView.findViewById(R.id.kfv_changeIconText);
        changeIconText.setOnClickListener(iconClickListener);

        View identityButton = rootView.findViewById(R.id.kfv_btnGetIdentity);
        identityButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestIdentity();
            }
        });

        GridPanel panel = rootView.findViewById(R.id.kfv_attachList);
        attachmentAdapter = new KnotenAttachedList(panel, inflater);
        identityContainer = rootView.findViewById(R.id.kfv_getIdentity);
        identityContainer.setVisibility(View.GONE);
        extraField = this.rootView.findViewById(R.id.kfv_extra);
        extraField.setVisibility(View.GONE);

        // A restored edit state is kept in startInEditMode and applied on the next rebuild for a
        // new node.
        if(savedInstanceState != null)
            startInEditMode = savedInstanceState.getBoolean("editMode", false);
        registerListeners();
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Dropping the node clears all rows and, if a node was shown, replaces any pending
        // mark-read task with one that does nothing.
        setKnoten(null);
    }

    /**
     * Extract our own style parameters
     *
     * @param activity
     * @param attrs
     * @param savedInstanceState
     */
    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState)
    {
        super.onInflate(activity, attrs, savedInstanceState);

        // Styleable index 1 holds the layout resource and index 0 the HTML feature switch; the
        // array must be recycled after reading.
        TypedArray array = activity.obtainStyledAttributes(attrs, Styleables.KnotenFelderView);
        layoutId = array.getResourceId(1, R.layout.knotenfelderview);
        hasHtmlFeature = array.getBoolean(0, false);
        array.recycle();
    }

    public void onVisibilityChanged(boolean shown)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Attachment thumbnails are reloaded on every resume.
        attachmentAdapter.refreshThumbs();
        if (!pendingResume) return;
        pendingResume = false;
        FieldRow fr = firstRow();
        if (fr != null) fr.scheduleRefresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the override-based mode, which onCreateView restores into startInEditMode.
        outState.putBoolean("editMode", isEditMode());
    }

    /**
     * Versteckt die Feld-Buttons und zeigt die Anhänge im Edit-Modus
     */
    public void showEditMode()
    {
        editMode = true;
        addFieldButton.setVisibility(View.GONE);
        editFieldsButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        attachmentAdapter.setVisible(true);
        updateIconPanel();
    }

    public boolean shareText()
    {
        // Each visible row with text adds one line, either "Label: value" or just the value; if no
        // line results, nothing is shared and false is returned.
        int count = 0;
        StringBuilder sb = new StringBuilder();

        for (FieldRow row : fieldRows)
        {
            String txt = row.getFieldText();
            if (StringUtils.isEmpty(txt)) continue;
            sb.append(txt).append('\n');
            count += 1;
        }
        if (count < 1) return false;
        Intent it = new Intent();
        it.setAction(Intent.ACTION_SEND);
        it.putExtra(Intent.EXTRA_TEXT, sb.toString());
        it.setType("text/plain");
        startActivity(Intent.createChooser(it, getResources().getString(R.string.txt_shareTitle)));
        return true;
    }

    /**
     * Wechselt in den Edit-Modus und behält ihn beim nächsten Knotenwechsel
     */
    public void requestEditMode()
    {
        setEditMode(true);
        // Set after switching so that the next rebuild for a new node also starts editable;
        // rebuildFields clears it again.
        startInEditMode = true;
    }

    /**
     * Schaltet zwischen Lese- und Edit-Modus um
     */
    public void toggleEditMode()
    {
        // Nothing toggles while the guard reports writable.
        if (readOnlyState.isWritable()) return;
        if (readOnlyState.matchesOverride(true))
        {
            clearIdentity();
            // The focused entry is captured before the override changes, because lifting it
            // reapplies the mode to all rows; that entry's editor is refreshed if its row still
            // exists, otherwise the first row's.
            FieldRow focused = findFocusedRow();
            TagList.TagEntry focusedField = (focused == null) ? null : focused.feld;
            readOnlyState.setOverride(null);
            FieldRow switchToFR = (focusedField == null) ? null : findRow(focusedField);
            if (switchToFR == null) switchToFR = firstRow();
            if (switchToFR != null) switchToFR.refreshEditor();

            // Each hint toast appears only the first time for its settings entry.
            showOnceToast(ParoleSettings.instance.msgShownEdit, R.string.msg_textModeEdit);
        }
        else
        {
            readOnlyState.setOverride(true);
            showOnceToast(ParoleSettings.instance.msgShownReadOnly, R.string.msg_textModeReadOnly);
            // Entering forced read-only saves a new node once it has a title.
            if((knoten != null) && knoten.isNew() && !StringUtils.isEmpty(knoten.getTitle()))
                knoten.saveNew();
        }
        // Recomputed after either branch, since all three depend on the override.
        updateIconPanel();
        updateEditIcon();
        updateButtons();
    }

    /**
     * Reagiert auf Änderungen des Schreibschutzes
     *
     * @param editable
     */
    private void applyReadOnly(boolean editable)
    {
        // Becoming editable while HTML is shown saves the HTML draft first.
        if (editable && htmlShown) htmlBody.saveDraft();
        if (htmlBody != null) htmlBody.setLocked(!editable);
        refreshRows();
        updateIconPanel();
        attachmentAdapter.setReadOnly(!editable);
    }

    /**
     * Kann in die HTML-Ansicht gewechselt werden?
     *
     * @return <code>true</code>, wenn im Lesemodus noch kein HTML-Body vorhanden ist
     */
    public boolean canShowHtml()
    {
        // Offered only when the feature is on, in read-only mode, and when the message has no HTML
        // body yet.
        return hasHtmlFeature && isReadOnlyMode() && (htmlState != null) && (htmlState.htmlBody == null);
    }

    /**
     * @return <code>true</code>, wenn ein HTML-Body angezeigt werden kann
     */
    public boolean hasHtmlBody()
    {
        if (!hasHtmlFeature) return false;
        if ((htmlState == null) || (htmlState.htmlBody == null)) return false;
        if (htmlBody == null) return false;
        return true;
    }

    /**
     * Schreibt die Nachricht aus dem HTML-Editor und zeigt danach den HTML-Body
     *
     * @return <code>true</code>, wenn die Nachricht geschrieben wurde
     */
    public boolean exitHtmlMode()
    {
        // If writing the message fails, nothing changes and false is returned; otherwise the parts
        // are re-read from the node and HTML replaces the field rows.
        if (!htmlBody.writeMessage()) return false;
        htmlState = HtmlBodyView.MessageParts.fromMessage(knoten);
        setHtmlShown(true);
        rebuildFields(false);
        return true;
    }

    /**
     * @return bei HTML-Anzeige das Ergebnis von isEmpty() des HTML-Body, sonst allValid
     */
    public boolean isContentValid()
    {
        // With HTML shown the answer comes from the HTML body's isEmpty, otherwise from the cached
        // allValid.
        return htmlShown ? htmlBody.isEmpty() : allValid;
    }

    /**
     * @return die Passwortgenerator-Daten des fokussierten Felds oder <code>null</code>
     */
    public ActivityPasswordGenerator.GeneratorResult getPasswordGeneratorInfo()
    {
        FieldRow fr = findFocusedRow();
        return (fr == null) ? null : fr.editor.getPwdGeneratorInfo();
    }

    /**
     * Fordert die Identität im Hintergrund an
     */
    protected void requestIdentity()
    {
        if (knoten == null) return;
        if (FileNames.isNil(identityId)) return;
        // The node and id are captured so the task's result applies to this request even if
        // another node is shown meanwhile; a missing vault or dialog manager ends the request
        // without a message.
        final Knoten requested = knoten;
        final UUID requestedId = identityId;
        if (requested.getVault() == null) return;
        DialogManager dm = DialogManager.fromContext(getActivity());
        if (dm == null) return;

        new ReportTask(dm, R.string.aumt_task)
        {
            /**
             * Die gefundene Identität oder null
             */
            private Credential identity;

            @Override
            protected void doWork()
            {
                SyncVault vault = requested.getVault();
                if (vault == null) return;
                // Looks up a locally stored credential for the captured lead id.
                identity = vault.operations.findLocalCredential(requestedId);
            }

            @Override
            protected void onAutoDismiss()
            {
                // Not found locally: report it, ask the vault to fetch it and show a second toast
                // about the request; if found, the view refreshes only when the same node is still
                // shown, through setKnoten with that node, which does not count as initial.
                if (identity == null)
                {
                    Toast.makeText(KnotenFelderView.this.getActivity(), R.string.aumt_notFound, Toast.LENGTH_SHORT).show();
                    SyncVault sm = requested.getVault();
                    if (sm == null) return;
                    sm.operations.fetchCredential(requestedId, true);
                    Toast.makeText(KnotenFelderView.this.getActivity(), R.string.mc_requestedIdentityNoConn, Toast.LENGTH_SHORT).show();
                }
                else if (knoten == requested) setKnoten(requested);
            }
        }.start();
    }

    /**
     * Gibt es im Panel ein Feld, das aktuell den Fokus hat?
     *
     * @return <code>true</code>, wenn ein Feld den Fokus hat
     */
    public boolean hasFocusedField()
    {
        for (FieldRow row : fieldRows)
        {
            // Bound rows lead the list, so the first unbound row ends the search.
            if (row.feld == null) return false;
            if (row.editor.hasFocus()) return true;
        }
        return false;
    }

    /**
     * Ist das erste Feld des Panels leer?
     *
     * @return <code>true</code>, wenn das erste Feld leer ist. <code>false</code>, wenn es kein sichtbares erstes Feld gibt
     */
    public boolean isFirstFieldEmpty()
    {
        FieldRow fr = firstRow();
        if (fr == null) return false;
        return StringUtils.isEmpty(fr.editor.getText());
    }

    /**
     * @return <code>true</code>, wenn der Schreibschutz nicht aktiv ist
     */
    public boolean isEditable()
    {
        // Uses the guard's enabled flag, the same flag that applyMode passes to the editors and
        // uses to hide empty rows.
        return !readOnlyState.enabled;
    }

    /**
     * Den Edit-Modus verlassen
     */
    public void leaveEditMode()
    {
        if (!isEditMode()) return;
        // HTML edits are committed before the mode changes.
        if (htmlShown) htmlBody.commitEdit();
        setEditMode(false);
    }

    /**
     * Baut die Felder neu auf und aktualisiert Anhänge und Icon-Panel
     */
    public void refresh()
    {
        rebuildFields(false);
        attachmentAdapter.refreshThumbs();
        updateIconPanel();
    }

    /**
     * @return <code>true</code>, wenn der Schreibschutz nicht fest gesetzt ist
     */
    public boolean isReadOnlyMode()
    {
        return !readOnlyState.isWritable();
    }

    /**
     * Schaltet bei Bedarf in den gewünschten Modus um
     *
     * @param editMode_
     */
    public void setEditMode(boolean editMode_)
    {
        // Toggles only on a mismatch, so repeated calls are harmless; toggleEditMode itself
        // refuses while writable, so the mode can stay unchanged.
        if (isEditMode() != editMode_) toggleEditMode();
    }

    /**
     * Gibt an, ob focusAutoField() das erste Feld ansprechen darf
     *
     * @param on
     */
    public void setAutoFocus(boolean on)
    {
        autoFocus = on;
    }

    public void setModeListener(EditModeListener listener)
    {
        this.modeListener = listener;
    }

    /**
     * Zeige das gegebene Knoten am Bildschirm
     *
     * @param k
     */
    public void setKnoten(Knoten k)
    {
        // Setting the same node again refreshes in place; only a different node resets htmlShown,
        // the read-only override and focus, and starts a new mark-read timer.
        final boolean initial = (knoten != k);
        knoten = k;
        htmlState = HtmlBodyView.MessageParts.fromMessage(knoten);
        // The guard is updated before rebuildFields so that the initial override decision sees the
        // new node's writability.
        readOnlyState.updateFromItem(knoten);
        attachmentAdapter.setKnoten(knoten);
        if (initial) htmlShown = hasHtmlBody();
        if (htmlBody != null) htmlBody.setMessage(k);
        rebuildFields(initial);
        if (wasAttached && !initial) attachmentAdapter.refreshThumbs();
        updateEditIcon();
        updateButtons();
        // hasIdentity also stores identityId for requestIdentity.
        identityContainer.setVisibility(hasIdentity() ? View.VISIBLE : View.GONE);
        updateIconPanel();
        if (!initial) return;
        focusExtraField();
        // The constructor itself schedules the delayed mark-read action, or clears any pending
        // one.
        new DelayedTask();
    }

    /**
     * Baut die Feldzeilen für den aktuellen Knoten auf
     *
     * @param initial
     */
    private void rebuildFields(boolean initial)
    {
        try
        {
            // settingFields keeps updateValidState silent while rows are rebound; the finally
            // block resets it even if binding throws.
            settingFields = true;
            if (htmlBody != null) htmlBody.setVisible(htmlShown);
            if (textFieldsView != null)
                textFieldsView.setVisibility(htmlShown ? View.GONE : View.VISIBLE);
            // A plain node keeps no field list (getTagList null): it shows no field rows.
            if ((knoten == null) || htmlShown || (knoten.getTagList() == null))
            {
                hideFieldsFrom(0);
                if (htmlBody != null) htmlBody.reload();
                return;
            }

            FieldRow focused = findFocusedRow();
            TagList _k = knoten.getTagList();
            // id counts the bound rows, and a rejected entry leaves the same row free for the next
            // one. Example: entries A, hidden B and C bind A to row 0 and C to row 1, and rows
            // from index 2 on are cleared.
            int id = 0;
            for (int i = 0; i < _k.size(); i++)
            {
                FieldRow fr;
                if (id < fieldRows.size()) fr = fieldRows.get(id);
                else
                {
                    fr = new FieldRow();
                    fieldRows.add(fr);
                }
                if (fr.bindField(_k.get(i))) id += 1;
            }
            hideFieldsFrom(id);
            if (initial)
            {
                // New, untitled, writable or edit-requested nodes open without the override; all
                // others start in forced read-only.
                if (readOnlyState.isWritable() || knoten.isNew() || StringUtils.isEmpty(knoten.getTitle()) || startInEditMode)
                    readOnlyState.setOverride(null);
                else readOnlyState.setOverride(true);
                startInEditMode = false;
            }

            // Runs after the override is set, so every row is hidden or shown according to the
            // final mode.
            refreshRows();
            View prev = null, next;
            // Gives the visible editors' text fields fresh ids and chains them top to bottom for
            // directional focus navigation.
            for (FieldRow row : fieldRows)
            {
                if (!row.isVisibleField()) continue;
                next = row.editor.getEditText();
                next.setId(newViewId());
                linkFocus(prev, next);
                prev = next;
            }
            linkFocus(prev, null);
            // A focused row that lost its field or became hidden would keep focus while invisible,
            // so focus is moved to the helper field.
            if ((focused != null) && ((focused.feld == null) || !focused.isVisibleField()))
            {
                extraField.setVisibility(View.VISIBLE);
                extraField.requestFocus();
                extraField.setVisibility(View.GONE);
            }
            allValid = allFieldsValid();
        }
        finally
        {
            settingFields = false;
        }
    }

    /**
     * Wenn erlaubt, das erste Feld ansprechen
     */
    public void focusAutoField()
    {
        // Does nothing unless setAutoFocus(true) was called, and acts only on a bound, visible
        // first row.
        if (!autoFocus) return;
        FieldRow fr = firstRow();
        if (fr != null) fr.editor.updateHeader();
    }

    /**
     * Wir stellen die Navi zwischen den Feldern her
     *
     * @param fr1
     * @param fr2
     */
    private void linkFocus(View fr1, View fr2)
    {
        // A null end marks an edge of the chain: the first view gets no up target and the last no
        // down target (-1).
        if (fr1 == null)
        {
            if (fr2 == null) return;
            fr2.setNextFocusUpId(-1);
        }
        else if (fr2 == null) fr1.setNextFocusDownId(-1);
        else
        {
            fr1.setNextFocusDownId(fr2.getId());
            fr2.setNextFocusUpId(fr1.getId());
        }
    }

    /**
     * Zeigt den Toast nur, solange die Einstellung noch nicht gesetzt ist, und setzt sie dann
     *
     * @param changed  Einstellungsobjekt, das verwaltet wird
     * @param resLabel Label-Id für den Ereignishinweis
     */
    private void showOnceToast(PreferenceStore.BooleanEntry changed, int resLabel)
    {
        if (changed.getValue()) return;
        changed.setValue(true);
        Toast.makeText(getActivity(), resLabel, Toast.LENGTH_SHORT).show();
    }

    /**
     * @return die Zeile, deren Editor den Fokus hat, oder <code>null</code>
     */
    private FieldRow findFocusedRow()
    {
        for (FieldRow fr : fieldRows) if (fr.hasEditorFocus()) return fr;
        return null;
    }

    private boolean allFieldsValid()
    {
        // Returns true when every bound, visible row has emptyFlag set, meaning its editor text is
        // empty; one non-empty row makes it false.
        for (FieldRow fr : fieldRows)
            if ((fr.feld != null) && fr.isVisibleField() && !fr.emptyFlag)
                return false;
        return true;
    }

    /**
     * Erzeuge eine neue View-Id, die im Layout noch nicht vergeben ist
     *
     * @return
     */
    private int newViewId()
    {
        if (random == null) random = new Random();
        int id;
        for (; ; )
        {
            // Draws ids from 1 to 20000 and retries until no view under rootView uses the id; the
            // loop runs for as long as collisions continue.
            id = 1 + random.nextInt(20000);
            if (rootView.findViewById(id) == null) return id;
        }
    }

    private FieldRow firstRow()
    {
        if (fieldRows.size() < 1) return null;
        FieldRow fr0 = fieldRows.get(0);
        // Null when row 0 is unbound or hidden, for example an empty field that applyMode hid in
        // read-only mode.
        if((fr0.feld == null) || !fr0.isVisibleField()) return null;
        return fr0;
    }

    /**
     * @return <code>true</code>, wenn der Schreibschutz nicht erzwungen ist
     */
    public boolean isEditMode()
    {
        // Edit mode here means the guard's override is not forced to true; the fragment's editMode
        // field is separate.
        return !readOnlyState.matchesOverride(true);
    }

    private FieldRow findRow(TagList.TagEntry f)
    {
        if(f == null) return null;
        for (FieldRow row : this.fieldRows)
            if (row.feld == f)
                return row;
        return null;
    }

    public void setHtmlShown(boolean shown_)
    {
        if (this.htmlShown == shown_) return;
        // Refuses to turn HTML on without an HTML body; the change takes effect at the next
        // rebuildFields.
        if (shown_ && !hasHtmlBody()) return;
        this.htmlShown = shown_;
    }

    /**
     * Leert die Zeilen ab dem gegebenen Index
     *
     * @param idx erste Zeile, die geleert wird
     */
    private void hideFieldsFrom(int idx)
    {
        for (int i = idx; i < fieldRows.size(); i++)
            fieldRows.get(i).clearField();
    }

    public void addField()
    {
        if(knoten == null) return;
        final DialogManager dm = DialogManager.fromContext(getActivity());

        new DialogTask<EditFieldDialog>(dm)
        {
            @Override
            public void onFinished(EditFieldDialog d)
            {
                // A null result changes nothing; otherwise a named entry is appended to the node's
                // tag list and the rows are rebuilt.
                FieldEdit r = d.getResult();
                if(r == null) return;
                knoten.getTagList().addNamed(r.getName(), r.getValue());
                rebuildFields(false);
            }

            @Override
            public EditFieldDialog createDialog()
            {
                short flags = 0;
                // Flag 512 is passed only in editMode and only for nodes that are not mail
                // conversations.
                if (editMode && !(knoten instanceof MailConversation))
                    flags |= 512;
                return new EditFieldDialog(dm, knoten, flags);
            }
        }.show();
    }

    /**
     * Setzt Passwortgenerator-Daten im fokussierten Feld
     *
     * @param res
     */
    public void setPasswordGeneratorInfo(ActivityPasswordGenerator.GeneratorResult res)
    {
        FieldRow fr = findFocusedRow();
        if (fr != null) fr.editor.setPwdGeneratorInfo(res);
    }

    /**
     * Verzögerte Aktion für den aktuellen Knoten
     */
    private class DelayedTask
    {
        /**
         * Both fields are captured from knoten when the task is created, so the timer later acts
         * only if that node is still shown.
         */
        public final MailConversation htmlKnoten = (knoten instanceof MailConversation) ? (MailConversation) knoten : null;

        public final TagContainer otherKnoten = (knoten instanceof TagContainer) ? (TagContainer) knoten : null;

        public DelayedTask()
        {
            // Clearing first cancels any earlier timer, whose run then finds pendingTask changed
            // and returns.
            pendingTask = null;
            // Conversations qualify when they have a lead and are unread, tag containers when they
            // are unread; other nodes schedule nothing.
            if (htmlKnoten != null)
            {
                if (!htmlKnoten.hasLead() || !htmlKnoten.isUnread()) return;
            }
            else if (otherKnoten == null) return;
            else if (!otherKnoten.isUnread()) return;
            pendingTask = this;
            // The delay comes from the markMailRead setting, in milliseconds as postDelayed
            // expects.
            rootView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (pendingTask != DelayedTask.this) return;
                    pendingTask = null;
                    if (knoten == htmlKnoten) htmlKnoten.setRead(true);
                    else if (knoten != otherKnoten) return;
                    else otherKnoten.setRead(true);
                    // Broadcasts a refresh for the node that was just marked read.
                    Channels.onRefresh.dispatch(rootView, knoten);
                }
            }, ParoleSettings.instance.markMailRead.getValue());
        }
    }

    /**
     * Eine Zeile aus Label und Feld-Editor
     */
    private class FieldRow
    {
        TagList.TagEntry feld;
        private TableRow rowView;
        private TextView labelView;
        private FeldTextControl editor;
        /**
         * <code>true</code>, wenn das Feld ein Label hat
         */
        private boolean hasLabel;
        /**
         * Whether the label is currently attached in the table row; updateLabelVisibility compares
         * it with hasLabel.
         */
        private boolean labelShown = false;
        /**
         * Tracks empty editor text, unlike emptyCache, which tracks the stored value; a fresh row
         * starts as empty.
         */
        private boolean emptyFlag = true;
        /**
         * <code>true</code>, wenn emptyCache neu berechnet werden muss
         */
        private boolean stale = true;
        /**
         * Zwischengespeichertes Ergebnis von isValueEmpty()
         */
        private boolean emptyCache;
        /**
         * <code>true</code>, wenn das Feld auch im Lesemodus immer sichtbar bleibt
         */
        private boolean requiresAuth;
        /**
         * Flag 16 des Feld-Typs
         */
        private boolean hiddenValue;

        /**
         * Ist der Feldwert leer? Das Ergebnis wird bis zur nächsten Änderung zwischengespeichert
         *
         * @return <code>true</code>, wenn leer
         */
        private boolean isValueEmpty()
        {
            // The cache stays valid until stale is set again, which bindField and the edit
            // listener do.
            if (!stale) return emptyCache;
            // Token-backed fields never count as empty. Otherwise a null value is empty, and a
            // blank value is empty unless flag 16 is set, so "  " with flag 16 counts as
            // non-empty.
            if (requiresAuth) emptyCache = false;
            else
            {
                String val = feld.getNameOrNull();
                emptyCache = (val == null) || ((StringUtils.isBlank(val)) && !hiddenValue);
            }
            stale = false;
            return emptyCache;
        }

        /**
         * Kopiere den Feld-Inhalt in die Zwischenablage
         */
        private void copyToClipboard()
        {
            // Copies only while the guard's enabled flag is set, the state in which applyMode puts
            // editors into read-only mode.
            if (!readOnlyState.enabled || (editor == null)) return;
            new ClipboardHelper(editor.getContext()).copy(editor.getText());
        }

        /**
         * Layout-Parameter für das Label ohne Tabelle
         *
         * @return
         */
        private ViewGroup.LayoutParams createRowParams()
        {
            return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Erzeuge einen Table-Layout param, der nur ein control enthält
         *
         * @return
         */
        private ViewGroup.LayoutParams createCellParams()
        {
            TableRow.LayoutParams r;
            r = new TableRow.LayoutParams();
            r.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            r.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Cells wrap their width, fill the row height and keep 5-pixel side margins.
            r.setMargins(5, 0, 5, 0);
            return r;
        }

        /**
         * Fügt das Label der Zeile hinzu oder entfernt es
         */
        private void updateLabelVisibility()
        {
            // Table layout only: removing the label lets the editor span both columns, and adding
            // it back at index 0 reduces the span to one; bindField updates labelShown afterwards.
            if (labelShown == hasLabel) return;
            if (!hasLabel)
            {
                this.rowView.removeView(labelView);
                setSpan(2);
            }
            else
            {
                this.rowView.addView(labelView, 0);
                setSpan(1);
            }
        }

        /**
         * Enthält diese Zeile ein sichtbares Feld?
         *
         * @return <code>true</code>, wenn sichtbar
         */
        private boolean isVisibleField()
        {
            if (editor == null) return false;
            // In table mode visibility is set on the row, otherwise on the editor.
            return (isTableLayout ? rowView : editor).getVisibility() == View.VISIBLE;
        }

        /**
         * Aktualisiert emptyFlag und prüft bei Änderung allValid neu
         */
        private void updateEmptyFlag()
        {
            // A missing editor counts as empty; only a real change notifies updateValidState.
            final boolean isEmpty = (editor == null) || StringUtils.isEmpty(editor.getText());
            if (emptyFlag == isEmpty) return;
            emptyFlag = isEmpty;
            updateValidState();
        }

        /**
         * Frischt den Editor auf
         */
        public void refreshEditor()
        {
            if ((feld != null) && (editor != null)) editor.updateWrap();
        }

        /**
         * Hat der Editor den Fokus?
         *
         * @return
         */
        public boolean hasEditorFocus()
        {
            if ((feld == null) || (editor == null)) return false;
            return editor.hasFocus();
        }

        /**
         * Löst das Feld von der Zeile und versteckt sie
         */
        public void clearField()
        {
            // The entry is dropped before hiding, so hasEditorFocus, firstRow and allFieldsValid
            // ignore this row.
            feld = null;
            if (editor != null) editor.setFeld(null);
            setFieldVisible(false);
        }

        /**
         * Ruft refreshEditor() verzögert auf
         */
        public void scheduleRefresh()
        {
            // Runs refreshEditor 100 ms later through the root view's message queue.
            rootView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshEditor();
                }
            }, 100);
        }

        /**
         * Überträgt den Schreibschutz auf den Editor und zeigt oder versteckt die Zeile
         *
         * @see #isValueEmpty()
         */
        public void applyMode()
        {
            if ((feld == null) || (editor == null)) return;
            // Called for its side effect of filling emptyCache, which is read below.
            isValueEmpty();
            editor.setReadOnlyMode(readOnlyState.enabled);
            final boolean show = readOnlyState.enabled;
            // In read-only mode an empty field is hidden unless it needs authentication; in edit
            // mode every bound field is shown.
            setFieldVisible(requiresAuth || !show || !emptyCache);
        }

        /**
         * Zeige das Feld oder verstecke es
         *
         * @param visible <code>true</code>, wenn das Feld zu sehen ist. Sonst <code>false</code>
         */
        private void setFieldVisible(boolean visible)
        {
            if (editor == null) return;
            int vis = visible ? View.VISIBLE : View.GONE;
            if (isTableLayout) this.rowView.setVisibility(vis);
            else
            {
                editor.setVisibility(vis);
                // In list mode the label follows the editor only when the field has one.
                labelView.setVisibility(hasLabel ? vis : View.GONE);
            }
        }

        /**
         * Bindet das Feld an diese Zeile und legt die Views bei Bedarf an
         *
         * @param fld
         * @return <code>true</code>, wenn das Feld angezeigt wird
         */
        public boolean bindField(final TagList.TagEntry fld)
        {
            // Resets first, so a rejected entry leaves the row unbound.
            feld = null;
            requiresAuth = false;
            if (fld == null) return false;
            CardField f = fld.getTag();
            if (f == null) return false;

            // Entries for which hasFlag reports 128 or 30720 are never shown, flag 64 hides
            // entries without a value, and type 7 is skipped.
            if (f.hasFlag((short) 128)) return false;
            if (f.hasFlag((short) 30720))
                return false;
            if(f.hasFlag((short) 64) && !fld.hasValue()) return false;
            if(f.getType() == 7) return false;

            // Flag-1024 entries need a token; an invalid token is still shown while the app is
            // unlocked, and such rows get requiresAuth, so they stay visible and never count as
            // empty.
            if (f.hasFlag((short) 1024))
            {
                ParoleToken tok = ParoleToken.fromEntry(getActivity(), fld);
                if (tok == null) return false;
                if (!tok.isValid() && !ParoleActivity.appState.isUnlocked()) return false;
                requiresAuth = true;
            }

            feld = fld;
            String lbl = f.getLabel();
            hiddenValue = f.hasFlag((short) 16);
            hasLabel = !StringUtils.isEmpty(lbl);
            // Forces isValueEmpty to read the newly bound value.
            stale = true;

            // Views are created on the first bind only; later binds reuse them and just update the
            // label and visibility.
            if (editor == null)
            {
                Activity ctx = getActivity();
                labelView = new TextView(ctx);
                ViewGroup.LayoutParams r = fieldLayoutParams;
                if (r == null)
                {
                    if (isTableLayout) r = createCellParams();
                    else r = createRowParams();
                }
                labelView.setLayoutParams(r);
                labelView.setText(lbl);
                labelView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        copyToClipboard();
                    }
                });
                if (isTableLayout) labelView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                // The editor is inflated against fieldTable for its layout params, but it is added
                // to the table by hand below.
                editor = (FeldTextControl) LayoutInflater.from(getActivity()).inflate(R.layout.feldtextcontrol, fieldTable, false);
                editor.setId(newViewId());
                editor.setOnEditedInformer(new FieldView.OnEditedListener()
                {
                    @Override
                    public void onEdited()
                    {
                        // Every edit invalidates the value cache and rechecks emptiness, which can
                        // notify the mode listener.
                        stale = true;
                        updateEmptyFlag();
                    }
                });
                editor.setOnLinkClickedListener(linkClickHandler);

                if (isTableLayout)
                {
                    this.rowView = new TableRow(ctx);
                    if (hasLabel) rowView.addView(labelView);
                    rowView.addView(editor);
                    fieldTable.addView(rowView);
                    // Without a label the editor spans both table columns.
                    setSpan(hasLabel ? 1 : 2);
                }
                else
                {
                    if (!hasLabel) labelView.setVisibility(View.GONE);
                    fieldTable.addView(labelView);
                    fieldTable.addView(editor);
                }
                labelShown = hasLabel;
            }
            isValueEmpty();
            editor.setFeld(feld);
            if (isTableLayout)
            {
                updateLabelVisibility();
                rowView.setVisibility(View.VISIBLE);
            }
            else
            {
                editor.setVisibility(View.VISIBLE);
                labelView.setVisibility(hasLabel ? View.VISIBLE : View.GONE);
            }
            // The assignment inside the condition records the label state; a reused row gets the
            // new label text only when it has a label.
            if (!(labelShown = hasLabel))
            {
            }
            else labelView.setText(lbl);

            // Outside a rebuild this can notify the mode listener; during one, settingFields
            // silences it.
            updateEmptyFlag();
            return true;
        }

        private void setSpan(int span)
        {
            TableRow.LayoutParams r;
            ViewGroup.LayoutParams param = editor.getLayoutParams();
            // Only TableRow params are adjusted; other existing params are left as they are, and
            // missing params are created.
            if (param instanceof TableRow.LayoutParams) r = (TableRow.LayoutParams) param;
            else if (param != null) return;
            else r = new TableRow.LayoutParams();
            r.span = span;
            editor.setLayoutParams(r);
        }

        /**
         * Label und Feldtext der sichtbaren Zeile
         *
         * @return
         */
        public String getFieldText()
        {
            if (!isVisibleField()) return null;
            // Example: label "User" and text "bob" give "User: bob"; without a label the result is
            // just "bob".
            String txt = (hasLabel) ? (labelView.getText().toString() + ": ") : "";
            return txt + editor.getText().toString();
        }
    }
}
