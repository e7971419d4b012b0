/*
 * Imports a binary store file beneath the selected node. canStart copies the dialog choices into
 * exportSettings and reads the password. runTransfer then opens the file as a ParoleMessage domain
 * and takes its vault's root as the import start. It imports only after the vault has a valid
 * endpoint, unlocking by password or master sync if needed. onTransferDone saves and closes only
 * when runTransfer produced an imported item, so the order is canStart, runTransfer,
 * onTransferDone.
 */
package com.JalnoVo.Parole.Android.ImEx;

import android.os.Bundle;
import android.widget.CompoundButton;

import app.hydrate.StoreBase;
import app.hydrate.ObjectDomain;

import util.core.StringUtils;

import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.ImportResult;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Unlock.PasswordInputHelper;
import com.JalnoVo.Video.R;

import java.io.IOException;

// Binary-Import starten
public class ActivityImportBinary extends ActivityTransfer {

  public ActivityImportBinary() {
    super(true);
  }

  /** Eingaben aus dem UI uebernehmen */
  @Override
  protected boolean canStart() {
    if (node == null)
      return false;

    // Cleared first so a failed or aborted run cannot leave an earlier result behind, which would
    // make onTransferDone save and close again.
    importedItem = null; // erstmal zuruecknehmen
    exportSettings.importBinAlgorithm.setValue(algorithmGroup.getSelectedIndex());
    exportSettings.binSubs.setValue(subsCheck.isChecked());
    exportSettings.binTop.setValue(topCheck.isChecked());

    // Passwort merken
    password = passwordController.validateInput();
    return true;  // Ok - kann starten
  }

  /** Starter Hook - Exception werden uebergeben */
  @Override
  protected void runTransfer() throws IOException {

    if (node == null)
      return;

    // Opened before the try, so a failure here skips the unloadAll in finally; any failure after
    // this point still unloads the domain.
    StoreBase src = StoreBase.open(state.fileName.get());
    ObjectDomain domain = new ParoleMessage(src);
    try {
      SyncVault my = ParoleMessage.entityFromMessage(domain);
      Knoten start = my.getRoot(); // hier als oberster Wert
      Knoten parent = this.node;
      ImportResult task = createTask(exportSettings.importBinAlgorithm.getValue(), start, parent);
      // Without a task for the chosen algorithm index, importedItem stays null and the dialog
      // remains open.
      if (task == null)
        return; // kommt nicht hoch

      // Unlocking runs in order: the entered password first, then master sync, each only while the
      // endpoint is still invalid.
      if (!my.hasValidEndpoint() && !StringUtils.isEmpty(password))
        my.unlockWithPassword(password, 60 * 60 * 1000);

      if (!my.hasValidEndpoint())
        new ParoleActivity.MasterSync().unlockFromMaster(my);

      // A vault that is still locked ends the run without importing and without an error.
      if (!my.hasValidEndpoint())
        // Sync fehlgeschlagen - dann kein Import
        return;

      // The two flags were written from the checkboxes in canStart just before this run.
      importedItem = task.run(exportSettings.binSubs.getValue(), exportSettings.binTop.getValue());
    } finally {
      domain.unloadAll();  // erledigen
      password = null; // Passwort vergessen
    }
  }

  /** Ansicht beim Erzeugen mit der XML aus dem Designer aufbauen
   * @param savedInstanceState Bundle */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // If the base onCreate already finished the activity, the layout and widgets are not built.
    if (isFinishing())
      return;

    setContentView(R.layout.activity_import_binary);

    // @formatter:off
    algorithmGroup = new OptionGroup(R.id.atb_groupAlgorithmus,
            R.id.atb_algorithmusAdd,
            R.id.atb_algorithmusTemplate,
            R.id.atb_algorithmusUntyped,
            R.id.atb_algorithmusWithLinks,
            R.id.atb_algorithmusCopyTyped
    );
    // @formatter:on

    subsCheck = (CompoundButton) findViewById(R.id.atb_subs);
    topCheck = (CompoundButton) findViewById(R.id.atb_top);

    // Passwort-Widget holen
    GeheimEingabe eingabe = (GeheimEingabe) this.menuHelper.getFragmentManager().findFragmentById(R.id.aib_parole);

    passwordController = new PasswordInputHelper(eingabe);
    passwordController.resetAndHint();
    // Submitting in the password field starts the transfer directly, taking the same path as the
    // start action.
    eingabe.setSubmitListener(new GeheimEingabe.SubmitListener() {
      @Override
      public void onSubmit() {
        startTransfer();
      }
    });

    // in die Ansicht uebernehmen
    algorithmGroup.setSelectedIndex(exportSettings.importBinAlgorithm.getValue());
    subsCheck.setChecked(exportSettings.binSubs.getValue());
    topCheck.setChecked(exportSettings.binTop.getValue());
  }

  /** Titel des Dialogs
   * @return String-Id des Titels */
  @Override
  protected int getDialogTitle() {
    return R.string.aie_import;
  }

  /** Nach dem Import aktualisieren und beenden */
  @Override
  protected void onTransferDone() {
    // Only a successful import notifies the master, saves the item and closes the dialog;
    // otherwise the user can change settings and retry.
    if (importedItem != null) {
      // Aenderung anstossen
      currentMaster.notifyChanged();
      importedItem.save(); // current abspeichern
      finish(); // und beenden
    }
  }


  @Override
  protected void onResume() {
    super.onResume();
    passwordController.submitDelay();
  }

  //--------------------------------------------------------------------

  // Steuer-GUI
  private OptionGroup algorithmGroup;

  private CompoundButton subsCheck, topCheck;

  // Passwort-Eingabe
  private PasswordInputHelper passwordController;

  // Fuer Import
  private Knoten importedItem;
  private String password; // Eingabe...
}
