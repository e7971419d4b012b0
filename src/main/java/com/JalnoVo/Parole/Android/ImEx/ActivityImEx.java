package com.JalnoVo.Parole.Android.ImEx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Note;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.File.ActivityFileSelect;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.io.File;

import util.core.StringUtils;

/**
 * Starterklasse fuer Im- und Exporte
 */
public class ActivityImEx extends ParoleActivity {

  // ausgewaehlter Eintrag
  protected Knoten currentItem;

  // Export-Knoepfe
  private View exportCsvButton, exportXmlButton, exportBinaryButton, exportArchiveButton;

  // Import-Knoepfe
  private View importLabel, importButton;

  /** Prueft, ob die aktuelle Auswahl eines Masters eine faellige Erinnerung hat
   * @return true -> Erinnerung vorhanden */
  private boolean dismissSetupIfDone() {
    // The import entry is offered only when some master's current selection has an overdue
    // reminder.
    if (currentMaster == null || !ParoleActivity.settings.enabled)
      return false;

      // The current master is checked first, and the remaining masters only if it has none.
      Note itemVal = currentMaster.findSelectedNote();
      if (itemVal != null && itemVal.hasOverdueReminder())
        return true;  // nicht weiter checken

      // die uebrigen Master pruefen
      MasterSync opt = new MasterSync() {
        @Override
        protected boolean onMaster(SyncVault master) {
          Note it = master.findSelectedNote();
          return it != null && it.hasOverdueReminder();
        }
      };
      return opt.runWithMaster();
  }

  // Eintrag bestimmen, falls nicht schon geschehen
  private boolean handleAttachPending() {
    if (currentMaster == null)
      return false;

    if (!ParoleActivity.settings.enabled)
      return false;

    if (currentItem != null)
      return true;

    // Startwert bestimmen
    currentItem = currentMaster.getCurrent();

    if (currentItem == null)
      // oberster Wert
      currentItem = currentMaster.getRoot();

    return currentItem != null;
  }

  /** Request-Ergebnis vorverarbeiten
   * @param requestCode Code des Requests
   * @param resultCode Ergebnis-Code
   * @param data spezifsche Daten */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // 1211 is the request code that startFileSelect uses for the import picker.
    if (requestCode == 1211) {
      if (resultCode == Activity.RESULT_OK) {

        // Auswahl einlesen
        ActivityFileSelect.SelectionResult selection = new ActivityFileSelect.SelectionResult();
        selection.readFrom(data);
        // A selection that was not handled falls through to the base class.
        if (handleFileSelected(selection))
          return;
      }
    }

    // nicht verarbeitet
    super.onActivityResult(requestCode, resultCode, data);
  }

  /** Knoepfe anlegen und verdrahten */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_im_ex);

    // aktuelle Auswahl aus dem Zustand holen
    currentItem = restoreKnoten(savedInstanceState);

    // export-Taste mit Kontext-Data versehen
    exportCsvButton = findViewById(R.id.aei_btnExportCsv);
    exportCsvButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (currentMaster == null)
          return;

        Knoten export = currentItem;
        if (export == null)
          // oberster Wert
          export = currentMaster.getSlot(1);
        if (export != null)
          startCall(ActivityExportCSV.class, export);
        else
          // kein Top-Wert?
          ActivityImEx.this.finish();
      }
    });

    // export-Taste mit Kontext-Data versehen
    exportXmlButton = findViewById(R.id.aei_btnExportXml);
    exportXmlButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (currentMaster == null)
          return;

        // This check repeats the one above and has no further effect.
        if (currentMaster == null)
          return;

        Knoten export = currentItem;
        if (export == null)
          // oberster Wert
          export = currentMaster.getSlot(1);
        if (export != null)
          startCall(ActivityExportXml.class, export);
        else
          // kein Top-Wert?
          ActivityImEx.this.finish();
      }
    });

    // export-Taste mit Kontext-Data versehen
    exportBinaryButton = findViewById(R.id.aei_btnExportBinary);
    exportBinaryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (currentMaster == null)
          return;

        Knoten export = currentItem;
        if (export == null)
          // oberster Wert
          export = currentMaster.getSlot(1);
        if (export != null)
          startCall(ActivityExportBinary.class, export);
        else
          // kein Top-Wert?
          ActivityImEx.this.finish();
      }
    });

    // export-Taste mit Kontext-Data versehen
    exportArchiveButton = findViewById(R.id.aei_btnExportArchive);
    exportArchiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (currentMaster == null)
          return;

        Knoten export = currentItem;
        if (export == null)
          // oberster Wert
          export = currentMaster.getRoot();

        // Unlike the other exports, this passes the item even when it is null.
        startCall(ActivityExportArchive.class, export);
      }
    });

    importLabel = findViewById(R.id.aie_labelImport);
    importButton = findViewById(R.id.aei_btnImport);
    importButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (currentMaster == null)
          return;

        // letzter Export-Pfad
        ExportSettings importSettings = new ExportSettings();
        // The last export path is reused as the starting folder for the import picker.
        importSettings.attach(ActivityImEx.this);
        importSettings.load();
        String path = importSettings.path.getValue();
        if (StringUtils.isEmpty(path)) {
          // Arbeitsverzeichnis?
          File dir = ParoleActivity.appConfig.getDirectory();
          if (dir != null)
            path = dir.getAbsolutePath();
        }
        
        // Dateiauswahl erzeugen
        ActivityFileSelect.FileSelectArgs args = new ActivityFileSelect.FileSelectArgs();
        args.startPath.set(path);
        args.multiSelect.set(Boolean.FALSE);
        args.filterNr.set(1);
        startRegistered(1211, args);
      }
    });
  }

  /** Import-Einstieg je nach Zustand zeigen */
  @Override
  protected void onResume() {
    super.onResume();

    // Import nur anbieten, wenn die Pruefung zutrifft
    int hi = View.GONE;
    if (dismissSetupIfDone())
      hi = View.VISIBLE;

    // These views exist only after onCreate, which runs before onResume.
    importButton.setVisibility(hi);
    importLabel.setVisibility(hi);
  }

  // Datei-Auswahl verarbeiten
  private boolean handleFileSelected(ActivityFileSelect.SelectionResult selection) {

    // Einfache Pruefung
    if (selection == null || !selection.valid)
      return false;

    String[] selectedArr = selection.selected.get();
    if (selectedArr == null || selectedArr.length < 1)
      return false;  // nix da

    String fileName = selectedArr[0];
    if (StringUtils.isEmpty(fileName))
      return false; // nix da

    Toast.makeText(this, fileName, Toast.LENGTH_SHORT).show();  // Rueckmeldung

    // Only binary files start an import; any other selection returns false after the toast.
    if (AppConfig.isBinaryFile(fileName))
      return startImport(fileName, ActivityImportBinary.class);

    return false;
  }

  /** Import starten
   * @param arg Name der Import-Datei
   * @param importer  Import-Starter-Activity
   * @return true -> abgearbeitet */
  private boolean startImport(String arg, Class<?> importer) {
    // Import needs a target item; without one nothing starts.
    if (!handleAttachPending())
      return false;  // Item nicht bereitgestellt

    ActivityTransfer.TransferState state = new ActivityTransfer.TransferState();
    state.fileName.set(arg);

    // Activity oeffnen, mit der entsprechenden Klasse
    startCall(importer, currentItem, state);
    return true;
  }


}
