/*
 * Android screen for editing one account's mail settings: rule mode, manual flag, web login and
 * POP3 options, and the default sending address, along with two app-wide mail preferences. Widget
 * listeners copy each change into a field and call markDirty, which shows the sync hint and sets
 * pendingSave. savePending writes those fields back to currentMaster on pause and before a sync.
 * loadFromMaster refills the fields and widgets on resume and when content first appears, with
 * updating set so that changes made from code are not treated as edits. The rule is picked with
 * either a spinner or a radio group, whichever the layout contains.
 */
package com.JalnoVo.Parole.Android.File;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Parole.AddressBook;
import com.JalnoVo.Parole.AddressFormat;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnoten;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Video.R;
import util.core.FileNames;

import java.util.ArrayList;

public class ActivityMailSettings extends ParoleActivity {

  private Spinner ruleSelect;
  private RadioGroup ruleRadio;
  private TextView ruleInfoView;
  private TextView pop3AddressView;
  private TextView smtpServerView;
  private Spinner smtpAddressSpinner;
  private CompoundButton mailNameMeBox;
  private CompoundButton syncAfterSendBox;
  private CompoundButton manualBox;
  private CompoundButton webLoginBox;
  private CompoundButton pop3Box;
  private TextView syncInfoView;
  /**
   * Set by markDirty and cleared by savePending and loadFromMaster; the fields are written back
   * only while it is set.
   */
  private boolean pendingSave;
  /**
   * True while widgets are being filled from code; markDirty and several listeners return early
   * while it is set.
   */
  private boolean updating;
  private boolean manual;
  private boolean webLogin;
  /**
   * Stored inverted from pop3Box: a checked box means this flag is false.
   */
  private boolean pop3Flag;
  /**
   * Values 0 to 3 stand for black, grey, white and none, and also serve directly as the rule
   * spinner position.
   */
  private byte ruleMode;
  /**
   * Rebuilt on every load; its entries are in the same order as the items of smtpAdapter, so a
   * spinner position indexes them directly.
   */
  private AddressBook.AddressLookup addressLookup;
  private ArrayAdapter<String> smtpAdapter;
  private ArrayList<String> addresses = new ArrayList<>();

  private void setupMenu() {
    showMenuItem(R.menu.activity_mail_settings);
    MenuBinder mb = new MenuBinder();
    mb.bindFile();
    mb.bindInstantSync();
    // Enabled only when an account with a credential is loaded; selecting it still returns false
    // if either is missing.
    menuHelper.addMenuListener(R.id.menuItem_me, new MenuItemController() {
      @Override
      public boolean isItemEnabled(MenuItem item) {
        return currentMaster != null && currentMaster.operations.hasCredential();
      }

      @Override
      public boolean onItemSelected(MenuItem mi) {
        if (currentMaster == null) return false;
        Credential c = currentMaster.operations.getCredential();
        if (c == null) return false;
        startCall(ActivityEasyKnoten.class, c);
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_token_perma, new MenuItemController() {
      {hideWhenDisabled = true;}
      @Override
      public boolean isItemEnabled(MenuItem item) {
        return currentMaster != null && currentMaster.operations.hasCredential();
      }
      @Override
      public boolean onItemSelected(MenuItem mi) {
        startCall(ActivityCreateMailIdentity.class, null);
        return true;
      }
    });
  }

  /**
   * Maps the checked radio id to a rule mode byte and ignores unknown ids; only a real change of
   * mode marks the settings dirty and refreshes the info text.
   */
  private void setupRuleRadio() {
    ruleRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        byte newRuleModeByte;
        if (updating) return;
        if (checkedId == R.id.ams_ruleBlack)
          newRuleModeByte = 0;
        else if (checkedId == R.id.ams_ruleGrey)
          newRuleModeByte = 1;
        else if (checkedId == R.id.ams_ruleWhite)
          newRuleModeByte = 2;
        else if (checkedId == R.id.ams_ruleNone)
          newRuleModeByte = 3;
        else
          return;
        if (ruleMode != newRuleModeByte) {
          ruleMode = newRuleModeByte;
          markDirty();
          updateRuleInfo();
        }
      }
    });
  }

  /**
   * The spinner position becomes the rule mode unchanged, so the entries of ams_strategyNames must
   * be in the order 0 to 3.
   */
  private void setupRuleSpinner() {
    ArrayAdapter<CharSequence> adp = ArrayAdapter.createFromResource(menuHelper.getThemedContext(), R.array.ams_strategyNames, android.R.layout.simple_spinner_item);
    adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ruleSelect.setAdapter(adp);
    ruleSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        byte newRuleModeByte = (byte)position;
        // There is no updating check here; after loadFromMaster selects ruleMode, the position
        // already equals the mode and the listener returns at this point.
        if (newRuleModeByte == ruleMode) return;
        ruleMode = newRuleModeByte;
        markDirty();
        updateRuleInfo();
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * Skipped when no account is loaded, which leaves smtpAdapter null so that refreshSmtpList does
   * nothing.
   */
  private void setupSmtpSpinner() {
    if (currentMaster == null) return;
    smtpAdapter = new ArrayAdapter<>(menuHelper.getThemedContext(), android.R.layout.simple_spinner_item);
    smtpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    smtpAddressSpinner.setAdapter(smtpAdapter);
    smtpAddressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (updating) return;
        String mailAddress = smtpAdapter.getItem(position);
        Credential pk = currentMaster.operations.getCredential();
        if (pk == null) return;
        // The position is bounds-checked against the lookup entries, and the settings are marked
        // dirty only when makeDefault reports true.
        if (position >= 0 && position < addressLookup.entries.length &&
            addressLookup.entries[position].makeDefault())
          markDirty();
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  //
  // store
  //

  private void savePending() {
    // Called from onPause and canSync; it writes manual, ruleMode and options 2 and 4, then clears
    // the flag so the next call writes nothing.
    if (pendingSave && currentMaster != null) {
      currentMaster.operations.setManual(manual);
      currentMaster.operations.setRuleMode(ruleMode);
      currentMaster.setOption(2, webLogin);
      currentMaster.setOption(4, pop3Flag);
      pendingSave = false;
    }
  }

  //
  // infos
  //

  private int ruleInfoResId() {
    // Any mode outside 0 to 3 yields 0, which updateRuleInfo treats as a signal to hide the info
    // text.
    switch (ruleMode) {
      case 0:
        return R.string.ams_infoBlack;
      case 1:
        return R.string.ams_infoGrey;
      case 2:
        return R.string.ams_infoWhite;
      case 3:
        return R.string.ams_infoNone;
    }
    return 0;
  }

  private String buildAddressText() {
    if (currentMaster == null) return null;
    StringBuilder addressListText = new StringBuilder();
    addresses = new ArrayList<>();
    for (AddressBook entry : new AddressBook.AddressLookup(currentMaster).entries)
      addresses.add(entry.getAddress().toString());
    ArrayList<String> prefixes = new ArrayList<>();
    for (String address : addresses)
      prefixes.add(AddressFormat.format(address, false));
    prefixes.add(FileNames.sanitize(currentMaster.operations.getName()));

    String domain = defaultAddress();
    String assumedDomain = domain == null ? "" : "@" + domain;
    if (smtpServerView != null) {
      smtpServerView.setText(assumedDomain);
    }

    for (String prefix : prefixes) {
      if (addressListText.length() > 0)
        addressListText.append("; ");
      addressListText.append(prefix + assumedDomain);
    }
    return addressListText.toString();
  }

  /** Domain for the mail addresses: the configured one if set,
   *  otherwise the one derived from the active list. */
  private String defaultAddress() {
    if (currentMaster == null) return null;
    String domain = currentMaster.operations.getDomain();
    if (domain != null) return domain;
    // Fallback: the host of the active list's tag, parsed as a URI; null when there is no list or
    // no tag.
    VaultItem activeList = currentMaster.getActiveList();
    return activeList == null || activeList.getTag() == null ? null : Uri.parse(activeList.getTag()).getHost();
  }

  /**
   * Returns 0 for a mode outside 0 to 3.
   */
  private int ruleRadioId() {
    switch (ruleMode) {
      case 0:
        return R.id.ams_ruleBlack;
      case 1:
        return R.id.ams_ruleGrey;
      case 2:
        return R.id.ams_ruleWhite;
      case 3:
        return R.id.ams_ruleNone;
    }
    return 0;
  }

  /**
   * Ignored while updating, so widget changes made from code never show the hint or schedule a
   * save.
   */
  private void markDirty() {
    if (updating) return;
    syncInfoView.setVisibility(View.VISIBLE);
    pendingSave = true;
  }

  /**
   * Needs a non-null currentMaster. It clears pendingSave first, so unsaved edits are dropped;
   * onPause saves them before onResume calls this again.
   */
  private void loadFromMaster() {
    pendingSave = false;
    webLogin = currentMaster.hasOptions(2);
    pop3Flag = currentMaster.hasOptions(4);
    addressLookup = new AddressBook.AddressLookup(currentMaster);
    ruleMode = currentMaster.operations.getRuleMode();
    manual = currentMaster.operations.isManual();
    pop3AddressView.setText(buildAddressText());
    // Set only after the fields are read, so that the setChecked and setSelection calls below do
    // not mark anything dirty.
    updating = true;
    refreshSmtpList();
    manualBox.setChecked(manual);
    webLoginBox.setChecked(webLogin);
    // The checkbox shows the inverse of pop3Flag, matching the inversion in its listener.
    pop3Box.setChecked(!pop3Flag);
    if (ruleSelect != null) {
      ruleSelect.setSelection(ruleMode);
    } else {
      ruleRadio.check(ruleRadioId());
    }
    mailNameMeBox.setChecked(ParoleSettings.instance.mailNameMe.getValue());
    updating = false;
    // Runs after updating is cleared, because the radio listener returns early while updating is set.
    updateRuleInfo();
  }

  /**
   * Refills the spinner in lookup order and selects the lookup's default index.
   */
  private void refreshSmtpList() {
    if (smtpAdapter == null) return;
    smtpAdapter.clear();
    for (AddressBook addressBook : addressLookup.entries) {
      smtpAdapter.add(addressBook.getAddress().toString());
    }
    smtpAddressSpinner.setSelection(addressLookup.getDefaultIndex());
  }

  /**
   * Shows the text for the current mode, or hides the view when the mode has no text; does nothing
   * if the layout lacks the view.
   */
  private void updateRuleInfo() {
    if (ruleInfoView == null) return;
    int resId = ruleInfoResId();
    if (resId != 0) {
      ruleInfoView.setVisibility(View.VISIBLE);
      ruleInfoView.setText(resId);
    } else {
      ruleInfoView.setVisibility(View.GONE);
    }
  }

  /**
   * Writes any pending edits before a sync and always allows the sync to go ahead.
   */
  @Override
  protected boolean canSync() {
    savePending();
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mail_settings);
    ruleSelect = findViewById(R.id.ams_ruleSelect);
    ruleRadio = findViewById(R.id.ams_ruleRadio);
    ruleInfoView = findViewById(R.id.ams_ruleInfo);
    syncInfoView = findViewById(R.id.ams_syncInfo);
    pop3AddressView = findViewById(R.id.ams_pop3Address);
    smtpServerView = findViewById(R.id.ams_smtpServer);
    manualBox = findViewById(R.id.ams_manual);
    mailNameMeBox = findViewById(R.id.ams_mailNameMe);
    syncAfterSendBox = findViewById(R.id.ams_syncAfterSend);
    webLoginBox = findViewById(R.id.ams_webLogin);
    pop3Box = findViewById(R.id.ams_pop3);
    smtpAddressSpinner = findViewById(R.id.ams_smtpAdress);
    // Kept set during setup so that listeners fired while wiring the widgets do not mark anything
    // dirty.
    updating = true;
    // The layout has either ruleSelect or ruleRadio; a missing spinner means the radio group is
    // used.
    if (ruleSelect != null)
      setupRuleSpinner();
    else
      setupRuleRadio();
    setupSmtpSpinner();
    manualBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        manual = isChecked;
        markDirty();
      }
    });
    // The stored value is applied before the listener is attached, so it is not written straight
    // back; the listener's updating check covers later reloads.
    mailNameMeBox.setChecked(ParoleSettings.instance.mailNameMe.getValue());
    mailNameMeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (updating) return;
        ParoleSettings.instance.mailNameMe.setValue(isChecked);
      }
    });
    syncAfterSendBox.setChecked(ParoleSettings.instance.mailSyncAfterSend.getValue());
    // Changing this preference also sets showMailSyncSendDialog to false.
    syncAfterSendBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ParoleSettings.instance.mailSyncAfterSend.setValue(isChecked);
        ParoleSettings.instance.showMailSyncSendDialog.setValue(false);
      }
    });
    webLoginBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        webLogin = isChecked;
        markDirty();
      }
    });
    pop3Box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Inverted: a checked box clears the POP3 option flag.
        pop3Flag = !isChecked;
        markDirty();
      }
    });
    syncInfoView.setOnClickListener(new View.OnClickListener() {
      // Tapping the sync hint starts an instant sync.
      public void onClick(View v) {
        startInstantSync();
      }
    });
    // Hidden until markDirty shows it.
    syncInfoView.setVisibility(View.GONE);
    setupMenu();
    updating = false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving on pause keeps edits when the screen leaves, since loadFromMaster discards unsaved
    // state.
    savePending();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Closes the screen when no account is loaded, because loadFromMaster requires one.
    if (currentMaster == null) finish();
    else loadFromMaster();
  }

  @Override
  protected void onContentShown(boolean justAppeared) {
    super.onContentShown(justAppeared);
    // Only on first appearance: hides the hint and reloads the account's values.
    if (justAppeared) {
      syncInfoView.setVisibility(View.GONE);
      loadFromMaster();
    }
  }

}
