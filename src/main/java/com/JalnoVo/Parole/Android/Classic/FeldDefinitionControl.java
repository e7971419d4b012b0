/*
 * Edits one AttributedItem in place through a panel of text fields, a priority selector, a usage
 * spinner and one checkbox per flag bit. Each control's listener writes its change straight into
 * the current definition, unless no definition is set or suppressEvents is raised. setDefinition
 * raises suppressEvents while it copies the item's values into the controls, so filling the panel
 * does not write those values back. onCreateView must run before setDefinition, since
 * setDefinition uses the views it looks up.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.AttributedItem;
import com.JalnoVo.Video.R;

import java.util.ArrayList;

/**
 * edits the attributes of a field definition.
 */
public class FeldDefinitionControl extends Fragment {
    // supress events when loading data, avoids storing unintended information
    private boolean suppressEvents;
    // currently displayed data item
    private AttributedItem definition;
    // root view of the panel
    private View rootView;
    // caption text
    private EditText labelField;
    // help line
    private EditText hintField;
    // input field for number swiping
    private ValueSelector prioritySelector;
    // input for the usage
    private Spinner usageSpinner;

    // checkbox bound to one flag bit
    private class FlagBox {
        // control bound to this flag
        CheckBox checkBox;
        // flagbit to control
        short flag;

        /**
         * Looks the checkbox up in rootView, so a FlagBox can only be built after onCreateView has
         * inflated the layout.
         */
        public FlagBox(int controlID, short flag) {
            checkBox = (CheckBox) rootView.findViewById(controlID);
            this.flag = flag;

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Sets or clears just this box's bit, leaving the other bits of the definition
                    // as they are.
                    if (!suppressEvents && definition != null ) {
                        if (isChecked)
                            definition.setFlag(FlagBox.this.flag);
                        else
                            definition.clearFlag(FlagBox.this.flag);
                    }
                }
            });
        }

        /**
         * Needs a non-null definition; setDefinition calls it only after its null check.
         */
        public void refresh() {
            boolean flag = definition.hasFlag(this.flag);
            checkBox.setChecked(flag);
        }
    }
    private ArrayList<FlagBox> flagBoxes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.felddefinitioncontrol, container, false /* attach root */);

        this.labelField = (EditText)rootView.findViewById(R.id.fdc_label);
        this.hintField = (EditText)rootView.findViewById(R.id.fdc_hint);
        this.prioritySelector = (ValueSelector)rootView.findViewById(R.id.fdc_priority);
        this.usageSpinner = (Spinner)rootView.findViewById(R.id.fdc_Usage);

        // Each value is a distinct single bit, so the boxes toggle independent bits. The resource
        // ID decides which checkbox controls which bit.
        flagBoxes.add( new FlagBox(R.id.fdc_multiLine, (short) 4));
        flagBoxes.add( new FlagBox(R.id.fdc_wrap, (short) 1));
        flagBoxes.add( new FlagBox(R.id.fdc_parse, (short) 2));
        flagBoxes.add( new FlagBox(R.id.fdc_zeigeLeer, (short) 16));
        flagBoxes.add( new FlagBox(R.id.fdc_zusatz, (short) 64));
        flagBoxes.add( new FlagBox(R.id.fdc_suche, (short) 256));
        flagBoxes.add( new FlagBox(R.id.fdc_web, (short) 512));

        labelField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable target) {
                if (!suppressEvents && definition != null) {
                    definition.setLabel(target.toString());
                }
			}

			@Override
			public void beforeTextChanged(CharSequence target, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence target, int arg1, int arg2, int arg3) {
			}
        });

        hintField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable target) {
                if ( !suppressEvents && definition !=null )
                    definition.setHint(target.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence target, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence target, int arg1, int arg2, int arg3) {
            }
        });

        prioritySelector.setOnValueSelectorChangeListener(new ValueSelector.ValueListener() {
            @Override
            public void onValueChanged(ValueSelector control, float value, boolean isInput, boolean isFlush) {
                // Only user input that is not a flush is stored. The byte cast truncates the
                // float, so 3.7 becomes 3, and values outside -128 to 127 wrap around.
                if ( !suppressEvents && isInput && !isFlush && definition!=null )
                    definition.setPriority((byte)value);
            }
        });

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.fdc_usages, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        usageSpinner.setAdapter(adapter);
        usageSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The spinner position is stored as the usage code, and setDefinition selects the
                // position from that code. The entries of R.array.fdc_usages must therefore stay
                // in usage-code order.
                if ( definition!=null && !suppressEvents)
                    definition.setUsage((byte)pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        return rootView;
    }

    /**
     * shows or hides the panel, if it has a view
     * @param isPanelActive  true to show the panel
     */
    public void setPanelVisible(boolean isPanelActive) {
        // getView is null before onCreateView and after the view is destroyed; the call then does
        // nothing.
        View v = this.getView();
        if ( v!=null )
            v.setVisibility(isPanelActive ? View.VISIBLE : View.GONE);
    }


    /**
     * Replaces the item being edited. Passing null stops all writes, since every listener checks
     * definition.
     */
    public void setDefinition(AttributedItem def) {
        this.definition = def;

        // The finally block lowers suppressEvents both on the early return for null and on any
        // exception while filling the controls.
        try {
            suppressEvents = true;

            // With no definition only the texts are cleared; priority, checkboxes and spinner keep
            // their last values.
            if ( definition==null ) {
                labelField.setText("");
                hintField.setText("");
                return;
            }

            labelField.setText(definition.getLabel());
            hintField.setText(definition.getHint());
            prioritySelector.setValue(definition.getPriority());
            for ( FlagBox flag : flagBoxes )
                flag.refresh();
            usageSpinner.setSelection(definition.getUsage());
        } finally {
            suppressEvents = false;
        }
    }
}
