/*
 * A form activity that checks a target directory, file name and password, then writes a new box
 * file, registers it and opens it. Edits to the name, password or directory rerun checkForm
 * through updateSubmitButton, which enables the submit button and shows or hides a single warning.
 * When a master file exists, the new password can also be stored in the master, which must be
 * unlocked first. If it is locked, hasOpenMaster starts the master activity, and onResume resumes
 * the creation through pendingMasterCheck. Generated passwords come back through a
 * GeneratedPasswordTask registered under request code 1212.
 */
package com.JalnoVo.Parole.Android.File;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Master;
import com.JalnoVo.Parole.Android.Unlock.ActivityPasswordGenerator;
import com.JalnoVo.Parole.Android.Unlock.PasswordStrengthControl;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Cipher;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.SyncRequest;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.io.File;

/**
 * Create a new Parole-Box file.
 */
public class ActivityCreateFile extends ParoleActivity
{
  GeheimEingabe passwordInput;  // password input for initial file password
  /**
   * Set by GeneratedPasswordTask and nulled by any password text change, so only an untouched
   * generated password is restored when the master checkbox is checked again.
   */
  String pendingPassword;       // generated password, kept while the master checkbox toggles

  private TextView warningText; // warning text if there is a warning
  private View errorView;       // user feedback: creation failed
  private View hintView;        // user feedback: topic of sync
  private EditText nameInput;
  private DirectoryPicker dirPicker;
  private Spinner contentSpinner;
  private Button submitButton;

  private CheckBox addToMasterBox;
  private CheckBox publishBox;
  private boolean masterAvailable;
  /**
   * Raised when the master activity is started for unlocking, and consumed exactly once in
   * onResume.
   */
  private boolean pendingMasterCheck;
  private Directory initialDir;
  private Directory currentDir;

  private MasterSync session;
  /**
   * Absolute target path filled by checkFilePath; null whenever the last check failed.
   */
  private String filePath;
  private PasswordStrengthControl strengthControl;

  /**** INIT ***/

  /**
   * Init the overflow menu
   */
  private void initMenu()
  {
    showMenuItem(R.menu.activity_create_file);
    new ParoleActivity.MenuBinder().bindFile();
    menuHelper.addMenuListener( R.id.menuItem_pwdGenerator, new MenuItemController()
    {
      @Override
      public boolean onItemSelected( MenuItem item)
      {
        ActivityPasswordGenerator.GeneratorState arg = new ActivityPasswordGenerator.GeneratorState();
        arg.needB38Setting.set( false);
        // 1212 is the request code GeneratedPasswordTask registers, so the generator's result
        // reaches its handle() method.
        startRegistered( 1212, arg);
        return true;
      }
    });
  }

  /**
   * Register the handler for results of the password generator.
   */
  private void startGeneratedPasswordTask()
  {
    new GeneratedPasswordTask( this, 1212);
  }

  /**
   * Check if the edit prompt(s) contain valid values.
   * @return binary success indicator
   */
  private boolean checkFilePath()
  {
    // Reset first so that every failing branch leaves filePath null.
    filePath = null;
    if( currentDir == null)
      return showWarning( R.string.acf_warn_dir_no_access);
    if( !currentDir.isWritable())
      return showWarning( R.string.acf_warn_dir_no_access);

    String nameEdit = nameInput.getText().toString();
    // Only an empty name is rejected here; no other characters are checked.
    if( nameEdit.length() < 1)
      return showWarning( R.string.acf_warn_filename_invalid);

    try
    {
      // The extension is always appended, so the name "bank" becomes "bank" plus
      // AppConfig.EXTENSION inside currentDir.path; any exception from building or probing the
      // file maps to the no-access warning.
      File file = new File( currentDir.path, nameEdit + AppConfig.EXTENSION);
      if( file.exists())
        return showWarning( R.string.acf_warn_file_exists);

      filePath = file.getAbsolutePath();
      return true;
    }
    catch( Exception tooBad)
    {
      return showWarning( R.string.acf_warn_file_no_access);
    }
  }

  /**
   * Check for an open ledger, and if not open, start the master activity to open it.
   * @return true if the ledger is open, false while waiting for it
   */
  private boolean hasOpenMaster()
  {
    // Called before reading settings.masterLogin, so the check sees the login state session has
    // just remembered.
    session.rememberLogin();
    SyncRequest ledger = settings.masterLogin;
    boolean ok = ledger != null && session.isMasterUnlocked();
    if( ok)
      return true;

    // Lets onResume retry createIfReady once the master activity returns.
    pendingMasterCheck = true;
    startCall(ActivityB38Master.class, null);
    return false;
  }

  @Override
  protected boolean isDialogAllowed()
  {
    return false;
  }

  @Override
  protected boolean usesB38Lock()
  {
    return false;
  }

  /**
   * Check if form allows to proceed.
   * @return binary indicator
   */
  private boolean checkForm()
  {
    if( !passwordInput.isAcceptable())
      return showWarning( R.string.acf_warn_key_not_matching);

    int keyLen = passwordInput.getText().length();
    // Lengths 1 to 3 get the too-short hint; a length of 0 is judged separately below.
    if( keyLen > 0 && keyLen < 4) // give a type hint if too choppy
      return showWarning( R.string.acf_warn_key_too_short);

    // needKey is false only when allowNoCrypter is on and appState allows no key; only then does
    // an empty password pass.
    boolean needKey = !ParoleSettings.instance.allowNoCrypter.getValue() || !appState.allowsNoKey();
    if( keyLen < 1 && needKey)
      return showWarning( R.string.acf_warn_key_too_short);

    if( !checkFilePath())
      return false;

    return true;
  }

  /**
   * Create the file if the form is valid and, when it goes into the master, the master is open.
   */
  private void createIfReady()
  {
    // Revalidating here also refreshes filePath, which createFile relies on.
    if( !updateSubmitButton())
      return;

    // Short-circuit order matters: hasOpenMaster, and its launch of the master activity, runs only
    // when a master exists and the box is checked.
    if( !masterAvailable || !addToMasterBox.isChecked() || hasOpenMaster())
      createFile( filePath, passwordInput.getText());
  }

  /**
   * Determine where to put the file. If we have no clue, then the first directory will do.
   * @return a directory object, based on sane assumptions
   */
  private Directory findInitialDirectory()
  {
    if( initialDir != null)
      return initialDir;

    // Without an initial directory, the picker's current cache item is used, then the first listed
    // directory.
    FileItem selectedFile = dirPicker.directoryCache.getCurrentItem();
    if( selectedFile != null)
      return selectedFile.getInfo();
    else
      return Directory.getFirstListed();
  }

  private void updateHint()
  {
    // The hint is shown exactly when the new file will not go into the master.
    hintView.setVisibility(createsWithoutMaster()? View.VISIBLE: View.GONE);
  }

  private boolean createsWithoutMaster()
  {
    if(!masterAvailable)
      return true;

    return !addToMasterBox.isChecked();
  }

  /**
   * Enable Ok button if parameters look ok.
   * @return true if the submit-button got enabled
   */
  private boolean updateSubmitButton()
  {
    // Also hides the warning when the form passes; showWarning() shows it when a check
    // fails.
    boolean ok = checkForm();
    // The warning is hidden only on success; a failing check has already shown its own warning
    // through showWarning.
    submitButton.setEnabled( ok);
    if( ok)
      warningText.setVisibility( View.GONE);

    return ok;
  }

  protected void updateStrength()
  {
    strengthControl.showStrength( passwordInput.getPasswordField().getText().toString());
  }

  @Override
  protected void onCreate( Bundle savedInstanceState)
  {
    super.onCreate( savedInstanceState);
    setContentView( R.layout.activity_create_file);

    // Common fields
    nameInput = (EditText) findViewById( R.id.nf_name);
    submitButton = (Button) findViewById( R.id.nf_btn_nok);

    // Target location
    dirPicker = new DirectoryPicker( (Spinner) findViewById( R.id.nf_dir));
    dirPicker.setSelectionListener( new DirectoryPicker.SelectionListener()
    {
      @Override
      public void onDirectorySelected( DirectoryPicker picker, Directory selection)
      {
        if( selection == null)
          return;

        currentDir = selection;
        updateSubmitButton();
      }
    });
    // Provisional value; setDirectory later in onCreate may replace it.
    currentDir = dirPicker.getSelectedDirectory();

    // Content spinner
    contentSpinner = (Spinner) findViewById( R.id.nf_content);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( this, R.array.acf_content, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
    contentSpinner.setAdapter( adapter);
    String[] contentNames = getResources().getStringArray( R.array.acf_content);
    // Clamps the remembered content choice to the last array index, so a stored 5 with three
    // entries selects 2.
    int nonEmpty = Math.min( ParoleSettings.instance.neueBoxArt.getValue(), contentNames.length - 1);
    // The false argument selects without animation.
    contentSpinner.setSelection( nonEmpty, false);
    submitButton.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View view)
      {
        createIfReady();
      }
    });

    // Revalidate when the name changes
    nameInput.addTextChangedListener( new TextWatcher()
    {
      @Override
      public void afterTextChanged( Editable stoff)
      {
        updateSubmitButton();
      }

      @Override
      public void beforeTextChanged( CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged( CharSequence s, int start, int before, int count)
      {
      }
    });

    passwordInput = (GeheimEingabe) getFragmentManager().findFragmentById( R.id.nf_parole);
    passwordInput.setSubmitListener( new GeheimEingabe.SubmitListener()
    {
      @Override
      public void onSubmit()
      {
        createIfReady();
      }
    });
    passwordInput.setTextListener( new GeheimEingabe.TextListener()
    {
      @Override
      public void onTextChange( String stoff)
      {
        updateSubmitButton();
        // Runs after the revalidation; typing drops the generated password, so the checkbox will
        // not restore it.
        pendingPassword = null;
      }
    });
    passwordInput.getPasswordField().addTextChangedListener( new TextWatcher()
    {
      @Override
      public void afterTextChanged( Editable stoff)
      {
        updateStrength();
      }

      @Override
      public void beforeTextChanged( CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged( CharSequence s, int start, int before, int count)
      {
      }
    });

    // User feedback
    hintView = findViewById( R.id.nf_textHinweis);
    errorView = findViewById( R.id.nf_error);
    warningText = (TextView) findViewById( R.id.nf_warning);
    addToMasterBox = (CheckBox) findViewById( R.id.nf_addToMaster);
    publishBox = (CheckBox) findViewById( R.id.nf_publish);
    strengthControl = (PasswordStrengthControl) menuHelper.getFragmentManager().findFragmentById( R.id.nf_strength);

    // setDirectory acts only if the directory differs from the picker's choice, and then
    // revalidates the form.
    setDirectory( findInitialDirectory());
    session = new MasterSync();
    // Decided once per activity creation; everything master-related below branches on it.
    masterAvailable = session.hasMasterFile();
    addToMasterBox.setVisibility( masterAvailable? View.VISIBLE: View.GONE);
    // Checked by default even when hidden; createsWithoutMaster ignores the box when no master
    // exists.
    addToMasterBox.setChecked( true);
    errorView.setVisibility( View.GONE);
    warningText.setVisibility( View.GONE);
    addToMasterBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged( CompoundButton buttonView, boolean isChecked)
      {
        updateHint();
        // clear and setText may reach the text listener, which nulls pendingPassword, so the value
        // is saved here and written back below.
        String sicher = pendingPassword;
        if( pendingPassword != null)
        {
          // Unchecking removes the generated password so the user types their own; checking again
          // restores it as plain text.
          if( !isChecked)
            passwordInput.clear();
          else
          {
            passwordInput.setText( pendingPassword);
            passwordInput.setPlainText( true);
          }
          pendingPassword = sicher;
        }

        // While the password goes into the master, the field is locked to the generated value.
        passwordInput.setEnabled( !isChecked);
      }
    });

    View contentChoiceWrap = findViewById( R.id.nf_boxType);
    updateHint();
    initMenu();
    startGeneratedPasswordTask();

    // Lean UI
    if( !ActivitySetupFirst.isSetupCompleted())
    {
      // Before first-time setup completes, publishing is forced and the content choice is hidden,
      // so the spinner keeps its remembered default.
      publishBox.setChecked( true);
      contentSpinner.setVisibility( View.GONE);
      contentChoiceWrap.setVisibility( View.GONE);
    }

    // Generate keys on the fly
    if( masterAvailable)
    {
      passwordInput.setPlainText( true);
      ActivityPasswordGenerator.GeneratorState arg = new ActivityPasswordGenerator.GeneratorState();
      arg.doItSetting.set( true);
      arg.needB38Setting.set( false);
      startRegistered( 1212, arg);
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Refreshes the directory list so that it is current on return.
    dirPicker.reloadDirectories();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    setTitle( R.string.acf_title);

    // Reached after the master activity launched by hasOpenMaster returns.
    if( pendingMasterCheck)
    {
      pendingMasterCheck = false;

      // create later if we got a ledger now
      SyncRequest ledger = settings.masterLogin;
      if( ledger != null && session.isMasterUnlocked())
        createIfReady();
      else
        addToMasterBox.setChecked( false); // this will call updateHint()
    }
  }

  /**
   * Create the box file, register it and open it.
   * @param path: valid file path
   * @param pwd: requested initial pwd
   */
  private void createFile( String path, final String pwd)
  {
    // Holds storePassword's result out of onOpened; it stays null when the file is not added to
    // the master.
    final util.core.Holder<Boolean> sigil = new util.core.Holder<Boolean>();

    // Write file
    final int contentType = contentSpinner.getSelectedItemPosition();
    // Remembered as the default content choice for the next form, read back in onCreate.
    ParoleSettings.instance.neueBoxArt.setValue( contentType);
    MasterOpener opener = new MasterOpener( path, false)
    {
      @Override
      protected boolean onOpened( SyncVault outlet)
      {
        // Position 0 adds default content; positions 1 and 2 add content without cipher options
        // and set flags 14 on the resulting node; any other position adds nothing.
        switch( contentType)
        {
          case 0 :
          {
            CardFactory erzeuge = new CardFactory( outlet);
            erzeuge.prepare();
            erzeuge.addDefault();
            break;
          }

          case 1 :
          case 2 :
          {
            CardFactory erzeuge = new CardFactory( outlet);
            erzeuge.prepare();
            CardFactory.FactoryResult result = erzeuge.addContent( (Cipher.Options) null);
            if( result != null)
            {
              Knoten node = result.knoten;
              if( node != null)
                node.setFlags( 14);
            }
          }
        }

        // The password is set after the content is added.
        outlet.setPassword( pwd);

        if( addToMasterBox.isChecked())
        {
          MasterSync sync = new MasterSync();
          sigil.value = sync.storePassword( outlet, pwd);
        }

        return true;
      }
    };

    // On failure the file is not registered and the form stays open with the error view shown.
    if( !opener.create())
    {
      Toast.makeText( this, R.string.acf_notCreated, Toast.LENGTH_LONG).show();
      errorView.setVisibility( View.VISIBLE);
      return;
    }
    else
    {
      FileRegistry registry = FileRegistry.getInstance( this);
      // Registers under filePath, which checkFilePath() filled in just before createFile()
      // ran.
      registry.addPath( true, filePath);

      // The file kind is recorded only when a master exists: 2 if storePassword returned true,
      // otherwise 1, including when the box was unchecked.
      FileItem vault = registry.findByPath( filePath);
      if( vault != null && masterAvailable)
        vault.setKind( (byte)(sigil.value == null || !sigil.value? 1: 2));

      // Saved immediately, before navigating away in finishCreate.
      registry.saveToPrefsNow();
    }

    finishCreate( path, pwd, publishBox.isChecked());
  }

  private boolean showWarning( int mondTitel)
  {
    // Resource id 0 means no warning and returns true; any other id shows its text and returns
    // false, which lets callers write return showWarning(...).
    if( mondTitel == 0)
    {
      warningText.setVisibility( View.GONE);
      return true;
    }
    else
    {
      warningText.setText( mondTitel);
      warningText.setVisibility( View.VISIBLE);
      return false;
    }
  }

  /**
   * Choose a directory.
   */
  public void setDirectory( Directory path)
  {
    // A null directory or the current one is ignored, so no reselection or revalidation happens.
    if( path != null && path != currentDir)
    {
      currentDir = path;
      dirPicker.selectDirectory( currentDir);
      updateSubmitButton();
    }
  }

  /**
   * Open the new file and continue to it.
   * @param path: file path
   * @param pwd: file password
   * @param publish: true to show the new file, else the start
   */
  private void finishCreate( String path, String pwd, final boolean publish)
  {
    // The setting is multiplied by 1000 and truncated, so 2.5 becomes 2500.
    int nachTaken = (int)(ParoleSettings.instance.paroleTime.getValue() * 1000.0F);
    settings.open( path, pwd, nachTaken, false, true);

    // Navigation is deferred to a Navigator: publish opens the new file, otherwise the start
    // screen is shown.
    new DeferredAction()
    {
      @Override
      protected void execute( Navigator nava)
      {
        if( publish)
          nava.openFile( path);
        else
          nava.showStart();
      }
    };
  }
}
