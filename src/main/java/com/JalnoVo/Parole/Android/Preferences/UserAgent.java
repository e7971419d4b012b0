/*
 * A dialog preference for the user agent string. The constructor builds a list of entries: index 0
 * is the default entry with a null value, then each non-empty preset, then a last "other" entry.
 * findAgent maps a string to an entry and stores unknown strings in that last entry. The dialog
 * offers the entries in a spinner above an edit field, and a positive close writes the field to
 * ParoleSettings, persists it and updates the summary.
 */
package com.JalnoVo.Parole.Android.Preferences;

import android.content.Context;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;

import java.util.ArrayList;

import util.core.StringUtils;

/** User-Agent Auswahl, das Web-Gerät, das sich beim Kontakt ausgeben soll.
 */
public class UserAgent extends DialogPreference {

  private EditText agentField;
  private ArrayList<AgentEntry> agents;
  private Spinner predefinedSpinner;  // Vorgefertigte User-Agents
  private Context context;

  public UserAgent (Context context, AttributeSet attrs) {
    super(context, attrs);
    setDialogLayoutResource(R.layout.pref_user_agent);
    this.context = context;
    agents = new ArrayList<AgentEntry>();
    Resources res = this.context.getResources();
    // The null value marks the default entry, which findAgent returns for empty strings.
    agents.add(new AgentEntry(null, res.getString(R.string.userAgentDefault)));
    String userAgentOtherStr = res.getString(R.string.userAgentOther);
    String[] values = res.getStringArray(R.array.userAgents);
    String[] labels = res.getStringArray(R.array.userAgentNames);
    if (labels == null)
      labels = new String[0];
    if (values != null) {
      for (int i=0;i<values.length;i++) {
        // Skipped presets still advance i, so values[i] and labels[i] stay paired.
        if (StringUtils.isEmpty(values[i]))
          continue;  // Ein leerer Eintrag wird ausgelassen
        String desc;
        // Presets beyond the end of the label array fall back to the "other" text.
        if (i >= labels.length)
          desc = userAgentOtherStr;
        else
          desc = labels[i];
        agents.add(new AgentEntry(values[i], desc));
        }
      }

    // findAgent treats this last entry as a catch-all and overwrites its value with any unmatched
    // string.
    agents.add(new AgentEntry(null, userAgentOtherStr));
    }

  @Override
  protected void onAttachedToHierarchy (PreferenceManager preferenceManager) {
    super.onAttachedToHierarchy(preferenceManager);
    // The summary comes from ParoleSettings, not from this preference's persisted string.
    String agentStr = ParoleSettings.instance.userAgent.getValue();
    setSummary(findAgent(agentStr).label);
    }
  
  private class AgentEntry {
    String agentValue;
    String label;
    public AgentEntry (String agent, String title) {
      agentValue = agent;
      label      = title;
      }

    }

  @Override
  protected void onBindDialogView (View view) {
    super.onBindDialogView(view);
    agentField = (EditText)view.findViewById(R.id.pua_agent);
    predefinedSpinner = (Spinner)view.findViewById(R.id.pua_predefined);
    String agentStr = ParoleSettings.instance.userAgent.getValue();
    agentField.setText(agentStr);

    final ArrayAdapter<Object> adapter = new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // The spinner leaves out the last "other" entry unless the current value is unmatched.
    // Example: default, three presets and other make five entries; a preset value lists four
    // labels, while a custom string lists all five with "other" selected.
    final AgentEntry selectedEntry = findAgent(agentStr);
    int       last     = agents.size()-1;
    if (agents.get(last) == selectedEntry)
      last += 1;
    for (int i=0;i<last;i++)
      adapter.add(agents.get(i).label);

    predefinedSpinner.setAdapter(adapter);
    predefinedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
        // The positions match agents indices because labels were added in list order. Choosing the
        // default entry puts a null, that is empty, text into the field.
        AgentEntry agentEntry = agents.get(position);
        agentField.setText(agentEntry.agentValue);
        }

      @Override
      public void onNothingSelected (AdapterView<?> parent) {
        }
      });
    // Selecting without animation starts the spinner on the current entry.
    predefinedSpinner.setSelection(agents.indexOf(selectedEntry), false);
    view.requestLayout();
    }

  @Override
  protected void onBindView (View view) {
    super.onBindView(view);
    }

  @Override
  protected void onDialogClosed (boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    // agentField is null if the dialog view was never bound.
    if (!positiveResult || agentField == null)
      return;
    String agentStr = agentField.getText().toString();
    // The value is written both to ParoleSettings and to this preference's own storage.
    ParoleSettings.instance.userAgent.setValue(agentStr);
    persistString(agentStr);
    setSummary(findAgent(agentStr).label);
    }

  /** Findet einen bekannten Agent-Eintrag zurück.
   * @param defaultValue Gesuchter User-Agent
   * @return Vorhandener oder leerer Agent-Eintrag.
   */
  private AgentEntry findAgent (String defaultValue) {
    // Empty input returns the default entry. Otherwise entries 1 to size-2 are compared. With no
    // match, the last entry is changed to hold the value and returned, so picking "other" later
    // brings back the most recent custom string.
    if (StringUtils.isEmpty(defaultValue))
      return agents.get(0);
    else {
      int maxCount = agents.size() - 1;  // Sonderlocke
      // Ab Index 1: Index 0 ist der Standard-Eintrag
      for (int i=1;i<maxCount;i++) {
        if (StringUtils.equal(defaultValue, agents.get(i).agentValue))
          return agents.get(i);
        }
      // Falls nicht gefunden: Darf verändert werden
      AgentEntry specialCase = agents.get(maxCount);
      specialCase.agentValue = defaultValue;
      return specialCase;
      }
    }

  }
