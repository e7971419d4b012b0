package com.JalnoVo.Parole.Android.ImEx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import lib.core.android.args.IntentArgs;
import app.ui.poster.ReportTask;
import util.core.StringUtils;
import com.JalnoVo.Parole.Android.File.ActivityFileSelect;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.ImportResult;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.IOException;

public class ActivityTransfer extends ParoleActivity {

  public static class TransferState extends IntentArgs {
    public final StringField fileName = new StringField("filename");
  }

  /** The files of one export: new files in the chosen folder, named after the exported items. */
  protected static class ExportJob {
    private final File folder;
    private final String label;
    private String baseName;

    public ExportJob(final String path, final String label) {
      folder = new File(path);
      this.label = label;
    }

    /** the file name without folder and extension */
    public static String baseName(final String path) {
      return AppConfig.getDisplayName(path);
    }

    /** stem of the files made after this one, e.g. the attachments of an XML export */
    public void setBaseName(final String name) {
      baseName = name;
    }

    /**
     * A new file in the folder named name + ending; with a base name set, other names follow the
     * base name. A number is added while the name is taken.
     */
    public File createFile(final String name, final String ending) {
      String stem = StringUtils.isBlank(name) ? label : name;
      if (baseName != null && !StringUtils.equal(stem, baseName))
        stem = baseName + "_" + stem;
      stem = stem.replaceAll("[\\\\/:*?\"<>|]", "_");
      final String end = ending == null ? "" : ending;
      File file = new File(folder, stem + end);
      for (int n = 1; file.exists(); n++)
        file = new File(folder, stem + "-" + n + end);
      return file;
    }
  }

  /**used to pass a 'fixed' file name to export/import */
  protected TransferState state;

  protected final boolean fixedFile;
  protected ExportJob exportJob;

  protected View moreButton, startButton;

  protected ActivityTransfer(final boolean fixedFile) {
    super();
    this.fixedFile = fixedFile;
  }

  /**whether the path names a writable folder; a missing folder is created*/
  private boolean canWriteTarget() {
    final String path = pathView.getText().toString();
    if (StringUtils.isBlank(path))
      return false;

    try {
      // An existing regular file is rejected even if writable; only a writable folder passes.
      final File f = new File(path);
      if (f.exists())
        return !f.isFile() && f.canWrite();
      // mkdirs also creates missing parent folders; false means the folder could not be made, so
      // the path is refused.
      if (!f.mkdirs())
        return false; //cannot create
      return f.canWrite();
    } catch (final Exception ex) {
      Log.e("Export", "path", ex);
      return false;
    }
  }

  /**group of radio buttons addressed by index*/
  protected class OptionGroup {

    private RadioGroup group;
    private RadioButton[]buttons;
    private int[]ids;

    /**create a group*/
    public OptionGroup(final int rGroup, final int... rButtons) {
      group = (RadioGroup)findViewById(rGroup);
      ids = rButtons;
      buttons = new RadioButton[rButtons.length];

      for (int a=0; a<rButtons.length; a++)
        buttons[a] = (RadioButton)findViewById(rButtons[a]);
    }

    /**get the 0-based selected index*/
    public int getSelectedIndex() {
      final int rCheck = group.getCheckedRadioButtonId();
      for (int a=0; a<ids.length; a++)
        if (ids[a] == rCheck)
          return a;
      // When no listed button is checked, or the group reports no checked id, index 0 is returned,
      // so callers cannot tell "first" from "none".
      return 0;
    }

    /**whether first button is checked*/
    public boolean isFirstChecked() {
      return buttons[0].isChecked();
    }

    /**check the button at the index, the first one if the index is out of range*/
    public void setSelectedIndex(final int anIndex) {
      // An out-of-range index, e.g. 5 with three buttons, falls back to 0 instead of throwing.
      final int a = anIndex<0 || anIndex>=buttons.length ?0 :anIndex;
      // Without a RadioGroup nothing unchecks the others, so every button is set explicitly;
      // inside a group checking one clears the rest.
      if (group == null) {
        for (int i=0; i<buttons.length; i++)
          buttons[i].setChecked(i == a);
      } else
        buttons[a].setChecked(true);
    }

    public void setSelected(final boolean isFirst) {
      // Only the first two buttons are reachable here: true maps to 0, false to 1.
      setSelectedIndex(isFirst ?0 :1);
    }
  }

  private boolean moreShown;
  protected TextView pathView;

  private void updateMoreView() {
    moreView.setVisibility(moreShown ?View.VISIBLE :View.GONE);
    if (moreButton instanceof Checkable)
      ((Checkable)moreButton).setChecked(moreShown);
  }

  private void revealOptions() {
    moreShown = true;
    updateMoreView();
    // Disabled while the options are open so the user reviews them; updateStartButton re-enables
    // it once canStart holds.
    startButton.setEnabled(false);
  }

  protected void selectFolder() {
    final ActivityFileSelect.FileSelectArgs args = new ActivityFileSelect.FileSelectArgs();
    args.startPath.set(pathView.getText().toString());
    args.selectPath.set(true);
    // Request code 1211 must match the check in onActivityResult, or the chosen folder is never
    // taken over.
    startRegistered(1211, args);
  }

  /**
   * Start order: canStart first, then a fixed file skips the folder check, else the folder must be
   * writable before the task runs.
   */
  protected void startTransfer() {
    if (!canStart()) {
      revealOptions();
    } else if (fixedFile) {
      transferFixedFile();
    } else if (!canWriteTarget()) {
      revealOptions();
    } else {
      transferToFolder();
    }
  }

  /**runs the transfer into the chosen folder and remembers the folder afterwards*/
  protected void transferToFolder() {
    final String path = pathView.getText().toString();

    final String fileLabel = getResources().getString(R.string.aie_export);
    exportJob = new ExportJob(path, fileLabel);

    new ReportTask(menuHelper, getDialogTitle()) {

      @Override
      protected void onDetailsToggled(final boolean isOpen) {
        onTaskDetailsToggled(isOpen);
      }

      @Override
      protected void onAutoDismiss() {
        onTransferDone();

        // The folder is stored only after the task dismisses itself, so an aborted run leaves the
        // last good path in place.
        exportSettings.path.setValue(path);
      }

      @Override
      protected void doWork() throws IOException {
        // Runs inside the task's worker; subclasses do the actual transfer in
        // runTransfer.
        runTransfer();
      }
    }.start();
  }

  protected void onTransferDone() {
  }

  /**runs the transfer with the fixed file*/
  protected void transferFixedFile() {
    new ReportTask(menuHelper, getDialogTitle()) {

      @Override
      protected void onAutoDismiss() {
        onTransferDone();
      }

      @Override
      protected void doWork() throws IOException {
        runTransfer();
      }
    }.start();
  }

  protected void runTransfer() throws IOException {
  }

  /**whether the transfer may be started; subclasses decide*/
  protected boolean canStart() {
    // Returning false by default keeps the start button disabled until a subclass allows it.
    return false;
  }

  protected void updateStartButton() {
    startButton.setEnabled(canStart());
  }

  /**takes over the folder chosen in the file selector*/
  @Override
  protected void onActivityResult(final int aRequest, final int aResult, final Intent aData) {
    if (aRequest == 1211
      && aResult == Activity.RESULT_OK) {

      final ActivityFileSelect.SelectionResult res = new ActivityFileSelect.SelectionResult();
      res.readFrom(aData);
      // Only a successful, non-blank selection is consumed; anything else is passed on to the base
      // class.
      if (applyFileSelection(res))
        return;
    }

    super.onActivityResult(aRequest, aResult, aData);
  }

  protected int getDialogTitle() {
    return R.string.aie_dialogTitle;
  }

  protected ExportSettings exportSettings;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    exportSettings = ExportSettings.instance;
    exportSettings.attach(this);
    // The shared settings are synced with the saved bundle here and written back in
    // onSaveInstanceState, so options survive recreation.
    exportSettings.restoreState(savedInstanceState);

    state = new TransferState();
    state.readFrom(getIntent());

    // finish alone does not stop onCreate, hence the return; subclasses should check isFinishing
    // before using node.
    if (!checkAndLoad(savedInstanceState)) {
      finish();
      return;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Persisted on every pause because the activity may be killed without further callbacks.
    exportSettings.save();
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    exportSettings.saveState(outState);
  }

  private boolean checkAndLoad(final Bundle savedInstanceState) {
    // Without an open master there is nothing to transfer, so the activity closes.
    if (null == currentMaster)
      return false;
    //if a fixed file is given, we cannot work w/o it
    if (fixedFile && !state.valid)
      return false;
    node = restoreKnoten(savedInstanceState);
    return node != null
      && node.isAlive();
  }

  /**the node the transfer works on, read at onCreate*/
  protected Knoten node;

  protected View moreView;

  /**setup infrastructure*/
  @Override
  public void setContentView(final int aLayout) {
    super.setContentView(aLayout);

    startButton = findViewById(R.id.aie_btnStart);
    moreButton = findViewById(R.id.aie_btnMore);
    moreView = findViewById(R.id.aie_more);
    pathView = (TextView)findViewById(R.id.aie_file);

    // The panel's open state is shared across all transfer screens through the singleton settings.
    moreShown = ExportSettings.instance.showOptions.getValue();
    updateMoreView();

    moreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View aView) {
        moreShown = !moreShown;
        ExportSettings.instance.showOptions.setValue(moreShown);
        updateMoreView();
      }
    });

    startButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View aView) {
        startTransfer();
      }
    });

    String startPath;
    if (fixedFile) {
      startPath = state.fileName.get();
    } else {
      startPath = exportSettings.path.getValue();
      // A blank stored path is replaced by the default storage folder and saved, so the next start
      // already shows it.
      if (StringUtils.isBlank(startPath)) {
        final File f = AppConfig.getExternalDir();
        if (f != null) {
          startPath = f.getAbsolutePath();
          exportSettings.path.setValue(startPath);
        }
      }
    }

    pathView.setText(startPath);

    // A fixed file cannot be changed, so the path field only opens the selector when the folder is
    // free.
    if (!fixedFile) {
      pathView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View aView) {
          selectFolder();
        }
      });
    }

    final TextView ett = (TextView)findViewById(R.id.aie_knotenHeader);
    if (ett != null)
      ett.setText(node == null ?"" :node.getTitle());
  }

  /**hook for subclasses when the task's details are toggled*/
  protected void onTaskDetailsToggled(final boolean isVisible) {
  }

  private boolean applyFileSelection(final ActivityFileSelect.SelectionResult selResult) {
    if (selResult == null || !selResult.valid)
      return false;

    final String lastPath = selResult.lastPath.get();
    if (StringUtils.isBlank(lastPath))
      return false;

    pathView.setText(lastPath);
    return true;
  }

  /**watch for changes in this field and recheck the start button*/
  protected void watchPath(final TextView pathView) {
    pathView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        updateStartButton();
      }
    });
  }

  /**creates the import task for the given action*/
  protected ImportResult createTask(final int anAction,
    final Knoten aContent, final Knoten targetMaster)
  {
    ImportResult res;
    switch (anAction) {
      case 0:
        res = new ImportResult.MergeResult(aContent, targetMaster);
        break;

      case 1: {
        //child of type 36, else of type 6
        Knoten ga = ImportResult.findChildOfType(aContent, 36);
        if (ga == null) {
          ga = ImportResult.findChildOfType(aContent, 6);
        }

        if (ga == null) {
          res = new ImportResult.PlainResult(aContent, targetMaster);
        } else {
          res = new ImportResult.FileResult(aContent, targetMaster, ga);
        }
        break;
      }

      case 2:
        res = new ImportResult.PlainResult(aContent, targetMaster);
        break;

      case 3:
        res = new ImportResult.ReplaceResult(aContent, targetMaster);
        break;

      case 4:
        res = new ImportResult.SkipResult(aContent, targetMaster);
        break;

      default:
        // Any action outside 0 to 4 gets the default result, so unknown values never fail.
        res = new ImportResult.DefaultResult(aContent, targetMaster);
    } //-switch
    return res;
  }


}
