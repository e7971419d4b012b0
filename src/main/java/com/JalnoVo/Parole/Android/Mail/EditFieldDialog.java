/*
 * Dialog that either adds a new field to a card or edits the field and value of a given FieldEdit.
 * The constructor chosen decides the mode through hasCard, and buildUi cancels when neither a card
 * nor an edit is given. The dialog works on currentField. Flag checkboxes load its bits when built
 * and when a definition is picked, and write them back on save. In add mode, template definitions
 * not yet filled on the card can be picked to replace the field. After dismissal the caller reads
 * getResult, which is null when cancelled, emptied out or deleted, and deleteRequested.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import util.core.StringUtils;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.FieldEdit;
import com.JalnoVo.Parole.FieldDefinition;
import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Video.R;

import java.util.ArrayList;
import java.util.List;

import app.hydrate.ObjectDomain;

public class EditFieldDialog extends Dialog
{
	private EditTextSIP labelEdit;
	private EditText contentEdit;
	private EditText hintEdit;
	/**
	 * Set by the delete button; result stays null in that case.
	 */
	boolean deleteRequested;
	private ArrayList<FlagCheckBox> flagControls;

	/**
	 * Filled by loadDefinitions, and only in add mode.
	 */
	private ArrayList<FieldDefinition> definitions = new ArrayList<FieldDefinition>();

	/**
	 * Die Karte, falls übergeben
	 */
	private Knoten card;
	/**
	 * Type given to the new field in add mode.
	 */
	private short fieldType;
	/**
	 * Wahr, wenn eine Karte übergeben wurde
	 */
	private boolean hasCard;
	/**
	 * Aktuelles Feld
	 */
	private CardField currentField;
	/**
	 * Themes the definition picker and runs it through DialogTask.
	 */
	private DialogManager host;
	private View moreLineView;
	private View moreView;
	private View moreShowView;
	private boolean moreExpanded;
	/**
	 * Its change state also decides whether flag 16 is written on save.
	 */
	private FlagCheckBox leerFlag;
	private Button okButton;
	private FieldEdit result;
	/**
	 * Edit from outside
	 */
	private FieldEdit initialEdit;
	/**
	 * Systemflag-Option
	 */
	private FlagCheckBox systemFlag;

	/**
	 * Edit mode: the field and value come from the given edit.
	 */
	public EditFieldDialog(DialogManager _host, FieldEdit _initialEdit)
	{
		super(_host.getThemedContext());
		initialEdit = _initialEdit;
		buildUi();
	}

	/**
	 * Add mode: a new field of the given type for this card.
	 */
	public EditFieldDialog(DialogManager _host, Knoten _card, short _fieldType)
	{
		super(_host.getThemedContext());
		host = _host;
		card = _card;
		fieldType = _fieldType;
		buildUi();
	}

	@Override
	public void onBackPressed()
	{
		// Back saves instead of cancelling, so in add mode it goes through the same empty-content
		// check as OK.
		saveAndClose();
	}

	/**
	 * A definition is offered only if its field has flag 64, lacks flag 1024, and the card has no
	 * valued entry of that name. Of three definitions where one lacks 64 and one is already
	 * filled, only one is offered.
	 */
	private void loadDefinitions()
	{
		if (!hasCard)
			return;
		if (card == null)
			return;
		List<FieldDefinition> dfs = FieldDefinition.all(ObjectDomain.resolve(card.getTemplateRef()));
		if (dfs == null || dfs.size() < 1)
			return;
		TagList tl = card.getTagList();
		for (FieldDefinition df : dfs)
		{
			if (!df.getField().hasFlag((short) 64))
				continue;
			if (df.getField().hasFlag((short) 1024))
				continue;
			// Vorhanden?
			TagList.TagEntry clEntry = findEntry(tl, df.getName());
			if (clEntry != null && clEntry.hasValue())
				continue;
			definitions.add(df);
		}
	}

	/**
	 * Form bauen
	 */
	private void buildUi()
	{
		// With neither a card nor an edit, the dialog cancels before any layout is inflated.
		if (card != null)
			hasCard = true;
		else if (initialEdit == null)
		{
			cancel();
			return;
		}
		flagControls = new ArrayList<EditFieldDialog.FlagCheckBox>();
		setContentView(R.layout.edit_field_dialog);
		// A passed card means a new field, so the add title is shown; otherwise the edit title.
		setTitle(hasCard ? R.string.afd_title : R.string.efd_title);
		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes((android.view.WindowManager.LayoutParams)wmlp);

		labelEdit = (EditTextSIP)findViewById(R.id.afd_label);
		contentEdit = (EditText)findViewById(R.id.afd_content);
		hintEdit = (EditText)findViewById(R.id.afd_hint);

		moreLineView = findViewById(R.id.afd_moreLine);
		moreView = findViewById(R.id.afd_more);
		moreShowView = findViewById(R.id.afd_moreShow);
		// The extra section starts hidden, matching moreExpanded being false; both views toggle
		// it.
		moreView.setVisibility(View.GONE);
		moreShowView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setMoreVisible(!moreExpanded);
			}
		});
		moreLineView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setMoreVisible(!moreExpanded);
			}
		});

		// Must run before the FlagCheckBoxes are built, since their constructors read
		// currentField.
		currentField = createField();
		if (!hasCard)
			contentEdit.setText(initialEdit.getValue());
		if (currentField != null)
		{
			labelEdit.setText(currentField.getLabel());
			hintEdit.setText(currentField.getHint());
		}

		// The label's clear action opens the definition picker instead of clearing the text.
		labelEdit.setOnClearClickListener(new EditTextSIP.OnClearClickListener()
		{
			@Override
			public boolean onClear(EditTextSIP eds)
			{
				pickDefinition();
				return true;
			}

		});
		View definitionSwitch = findViewById(R.id.afd_definitionSelect);
		definitionSwitch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pickDefinition();
			}
		});
		loadDefinitions();
		boolean showDefinition = definitions.size() > 0;
		labelEdit.setClearTextVisible(false);
		// The picker switch is shown only when some definition can be picked.
		definitionSwitch.setVisibility(showDefinition ? View.VISIBLE : View.GONE);

		/**
		 * Flags binden
		 */
		new FlagCheckBox(R.id.afd_flag_parse, (short) 2);
		new FlagCheckBox(R.id.afd_flag_suche, (short) 256);
		leerFlag = new FlagCheckBox(R.id.afd_flag_leer, (short) 32);

		new FlagCheckBox(R.id.afd_flag_multiLine, (short) 4);
		new FlagCheckBox(R.id.afd_flag_web, (short) 512);
		systemFlag = new FlagCheckBox(R.id.afd_flag_system, (short) 1024);
		// Hidden outside dev builds, but still written back like the others on save.
		systemFlag.setVisible(ParoleActivity.appState.isDevBuild());

		// Ok-Button
		okButton = (Button)findViewById(R.id.afd_ok);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveAndClose();
			}
		});

		Button cancelButton = (Button)findViewById(R.id.afd_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancel();
			}
		});

		Button delButton = (Button)findViewById(R.id.afd_delete);
		delButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deleteRequested = true;
				dismiss();
			}
		});
		// Delete is offered only when editing.
		delButton.setVisibility(hasCard ? View.GONE : View.VISIBLE);

		if (hasCard)
		{
			// In add mode OK stays disabled until the content has text.
			okButton.setEnabled(false);

			contentEdit.addTextChangedListener(new TextWatcher()
			{

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					okButton.setEnabled(s.length() > 0);

				}
			});
		}
	}

	/**
	 * A copy of the field takes the edited label and hint, then every checkbox writes its flag
	 * back; its name, type and other flags stay. The label names it when it had no name yet or the
	 * label was changed.
	 */
	private void saveAndClose()
	{
		String editLabel = StringUtils.normalize(labelEdit.getText().toString());
		String editHint = StringUtils.normalize(hintEdit.getText().toString());
		String content = contentEdit.getText().toString();
		// Edits go into a new CardField built from the current one. For example, relabelling
		// "Mail" to "Mail 2" also sets the key to "Mail 2".
		currentField = new CardField(currentField);
		if (currentField.getName() == null
				|| !editLabel.equals(StringUtils.normalize(currentField.getLabel())))
			currentField.key = editLabel;
		currentField.setLabel(editLabel);
		currentField.setHint(editHint);

		// Prüfen, ob leer ok ist
		for (FlagCheckBox fb : flagControls)
			fb.saveFlag();

		// Flag 16 is written only when the flag-32 box was toggled, and then to its new state;
		// otherwise it is left as it was.
		if (leerFlag.isChanged())
			currentField.setFlag((short) 16, leerFlag.checkBox.isChecked());

		// Empty content in add mode cancels, leaving result null, unless flag 32 is set and the
		// label is non-empty.
		if (hasCard == true && content.length() < 1)
		{
			boolean warnLeer = currentField.hasFlag((short) 32);
			if (!warnLeer || editLabel.length() < 1)
			{
				cancel();
				return;
			}
		}

		result = new FieldEdit(currentField, contentEdit.getText().toString());
		dismiss();
	}

	/**
	 * The entry of the card's field with this name, or null.
	 */
	private static TagList.TagEntry findEntry(TagList tl, String name)
	{
		if (name == null)
			return null;
		for (TagList.TagEntry entry : tl)
		{
			// Null entries and entries without a field are skipped.
			CardField field = entry == null ? null : entry.getTagOrNull();
			if (field != null && name.equals(field.getName()))
				return entry;
		}
		return null;
	}

	/**
	 * Feld erzeugen, passend zur übergebenen Daten
	 */
	private CardField createField()
	{
		// In edit mode the edit's own field is returned. In add mode a new field labelled with the
		// card's title is returned, and null if there is neither.
		if (initialEdit != null)
			return initialEdit.getField();
		if (card == null)
			return null;
		CardField result = new CardField();
		result.setLabel(card.getTitle());
		result.setType(fieldType);
		return result;
	}

	/**
	 * Definition wählen lassen
	 */
	private void pickDefinition()
	{
		@SuppressWarnings(
		{"hiding", "rawtypes" })
		DialogTask dt = new DialogTask<DefinitionPickerDialog>(host)
		{
			@Override
			public void onFinished(DefinitionPickerDialog body)
			{
				contentEdit.requestFocus();
			}

			@Override
			public DefinitionPickerDialog createDialog()
			{
				return new DefinitionPickerDialog();
			}
		};
		dt.show();
	}

	/**
	 * One row for each entry of definitions as built when the dialog opened.
	 */
	private class DefinitionPickerDialog extends Dialog
	{
		private ViewGroup rootLayout;
		private final LayoutInflater inflater;

		public DefinitionPickerDialog()
		{
			super(host.getThemedContext());
			setContentView(R.layout.dialog_select_feld_definition);
			setTitle(R.string.dsfd_title);
			rootLayout = (ViewGroup)findViewById(R.id.dsfd_root);
			inflater = getLayoutInflater();
			for (FieldDefinition fd : definitions)
				new DefinitionLine(fd);
		}

		private class DefinitionLine
		{
			private FieldDefinition definition;

			/**
			 * Zeile erzeugen
			 */
			public DefinitionLine(FieldDefinition _definition)
			{
				definition = _definition;
				// The row is inflated without attaching and then added, so it takes its layout
				// params from rootLayout.
				View lv = inflater.inflate(R.layout.dialog_select_feld_definition_line, rootLayout, false);
				TextView tv = (TextView)lv.findViewById(R.id.dsfd_label);
				String title = definition.getField().getLabel();
				tv.setText(StringUtils.isEmpty(title) ? "--" : title);
				View clickBody = lv.findViewById(R.id.dsfd_labelContainer);
				rootLayout.addView(lv);
				lv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						applyDefinition(definition);
						dismiss();
					}
				});
				// The label container gets the same handler, so a tap on either part applies the
				// definition.
				clickBody.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						applyDefinition(definition);
						dismiss();
					}
				});
			}
		}
	}

	/**
	 * Interna Flag-Repräsentation
	 */
	private class FlagCheckBox
	{
		public final CompoundButton checkBox;
		public final short flag;

		/**
		 * The flag is loaded at once, so currentField must already be set.
		 */
		public FlagCheckBox(int resId, short _flag)
		{
			checkBox = (CompoundButton)findViewById(resId);
			flag = _flag;
			flagControls.add(this);
			loadFlag();
		}

		public void saveFlag()
		{
			currentField.setFlag(flag, checkBox.isChecked());
		}

		/**
		 * Captured by loadFlag and reset when a definition is applied, so isChanged compares
		 * against the latest loaded field.
		 */
		private boolean originalState;

		public boolean isChanged()
		{
			return originalState != checkBox.isChecked();
		}

		public void loadFlag()
		{
			originalState = currentField.hasFlag(flag);
			checkBox.setChecked(originalState);
		}

		public void setVisible(boolean visible)
		{
			checkBox.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Anwendung einer Definition auf das aktuelle Feld der Dialog-Instanz
	 * 
	 * @param fd
	 *            Definition
	 */
	private void applyDefinition(FieldDefinition fd)
	{
		CardField fdField = fd.getField();
		if (fdField == null)
			return;

		// Übernahme der Labels aus Definition
		currentField = fdField;
		labelEdit.setText(currentField.getLabel());
		hintEdit.setText(currentField.getHint());
		for (FlagCheckBox fcb : flagControls)
			fcb.loadFlag();
	}

	/**
	 * Umschaltung der Anzeige des Eigenschaftenlayouts
	 * 
	 * @param visible
	 *            Wahr, wenn angezeigt werden soll
	 */
	private void setMoreVisible(boolean visible)
	{
		moreExpanded = visible;
		moreView.setVisibility(moreExpanded ? View.VISIBLE : View.GONE);
		if (moreShowView instanceof Checkable)
			((Checkable)moreShowView).setChecked(moreExpanded);
	}

	/**
	 * Ergebnis, wenn der Benutzer die Eingabe ok'd
	 * 
	 * @return Ergebnis oder null, wenn abgebrochen wurde
	 */
	public FieldEdit getResult()
	{
		return result;
	}

}
