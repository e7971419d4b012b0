/*
 * Changes the master vault's password while a normal, non-master file is open. onResume closes the
 * screen when there is no open vault, when the open file is the master or when no master file is
 * set. Otherwise it shows the master file's name and takes the crypter from the master vault
 * unless one was already chosen. Submitting, from the key or from the indicator icon, validates
 * both fields and passes the upper field's text, the crypter and the new password to
 * changeMasterPassword. Success closes the screen; failure counts a wrong attempt on the upper
 * field.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import util.core.StringUtils;

public class ActivityB38ChangeMaster extends ActivityB38Base {
    private TextView fileNameView;
    private View hintView;
    private ParoleActivity.MasterSync masterHelper;
    private PasswordInputHelper alternateInput;
    /**
     * Package-private so that GenerateMasterCallback can write the generated text into it.
     */
    PasswordInputHelper mainInput;
    private PasswordStrengthControl strengthControl;


    private void setupMenu() {
        menuHelper.setMenuResId(R.menu.b38change_master);
        new ParoleActivity.MenuBinder().bindHelp();

        // Unlike the change screen, this generator item has no enabled check.
        menuHelper.addMenuListener(R.id.menuItem_pwdGenerator, new MenuItemController() {
            @Override
            public boolean onItemSelected(MenuItem item) {
                ActivityPasswordGenerator.GeneratorState request =
                        new ActivityPasswordGenerator.GeneratorState();
                request.needB38Setting.set(false);
                // Request code 1212 pairs with the handler from registerGenerator.
                startRegistered(1212, request);
                return true;
            }
        });

        menuHelper.addMenuListener(R.id.menuItem_changeParole, new MenuItemController() {
            {hideWhenDisabled = true;}
            @Override
            public boolean isItemEnabled(MenuItem item) {return ParoleActivity.currentMaster!=null;}

            @Override
            public boolean onItemSelected(MenuItem item) {
                startCall(ActivityB38Change.class, null);
                finish();
                return true;
            }
        });
    }

    private void registerGenerator() {
        new GenerateMasterCallback(this, 1212);
    }

    private void commitNewMaster() {
        if (ParoleActivity.currentMaster==null) return;

        // Both fields must pass validateInput, and the new master password is checked first.
        String masterPasswort = mainInput.validateInput();
        if (masterPasswort==null) return;

        String fp = alternateInput.validateInput();
        if (fp==null) return;

        // The chosen crypter is passed as it is, with no fallback as on the change screen.
        int n = getChosenCrypter();
        if (!masterHelper.changeMasterPassword(fp, n, masterPasswort)) {
            alternateInput.onWrongAttempt(false);
        } else {
            alternateInput.resetAndHint();
            finish();
        }
    }


    @Override
    protected boolean isPasswordAcceptable() {
        String masterPasswort = mainInput.getInputText();
        return SyncVault.isLongEnough(masterPasswort);
    }

    protected void updateStrength() {
        String masterPasswort = mainInput.getInputText();
        strengthControl.showStrength(masterPasswort);
    }


    @Override
    public void onBackPressed() {super.onBackPressed();}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the change screen's layout; the parts that do not apply are hidden below.
        setContentView(R.layout.activity_b38_change);

        masterHelper = new ParoleActivity.MasterSync();

        GeheimEingabe alternateEingabe = (GeheimEingabe)menuHelper.getFragmentManager().findFragmentById(R.id.b38d_paroleAlt);
        alternateEingabe.setTextListener(new GeheimEingabe.TextListener() {
            @Override
            public void onTextChange(String text) {
                updateConfirmState();
            }
        });
        alternateEingabe.getPasswordField().setCondition(new EditTextSIP.SipCondition() {
            // Always met, because this screen always uses the upper field.
            @Override
            public boolean isMet() {return true;}
        });

        GeheimEingabe mainEingabe = (GeheimEingabe)menuHelper.getFragmentManager().findFragmentById(R.id.b38d_parole);
        mainEingabe.setSubmitListener(new GeheimEingabe.SubmitListener() {
            @Override
            public void onSubmit() {
                commitNewMaster();
            }
        });
        mainEingabe.setTextListener(new GeheimEingabe.TextListener() {
            @Override
            public void onTextChange(String text) {
                updateConfirmState();
                updateStrength();
            }
        });

        hintView = findViewById(R.id.b38d_textHinweis);

        fileNameView = (TextView)findViewById(R.id.b38d_file);
        CheckBox addToMasterBox = (CheckBox)findViewById(R.id.b38d_addToMaster);
        addToMasterBox.setVisibility(View.GONE);

        alternateEingabe.setShowConfirm(false);
        alternateInput = new PasswordInputHelper(alternateEingabe);
        mainInput = new PasswordInputHelper(mainEingabe);

        strengthControl = (PasswordStrengthControl)menuHelper.getFragmentManager().findFragmentById(R.id.b38d_strength);
        dialogIndicator.setIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPasswordAcceptable()) {
                    commitNewMaster();
                } else {
                    dialogIndicator.openNavi();
                }
            }
        });

        // The hint is always shown and the new password always asks for confirmation, because no
        // check boxes decide here.
        hintView.setVisibility(View.VISIBLE);
        mainInput.input.setShowConfirm(true);

        setupCrypterChoice();
        findViewById(R.id.b38d_localOnly).setVisibility(View.GONE);
        setupMenu();
        registerGenerator();
    }

    @Override
    protected void onResume() {
        super.onResume();

        String newMasterFile = ParoleSettings.instance.masterFile.getValue();
        // Leaves when there is no open vault, when the open file is the master or when no master
        // file is set.
        if (ParoleActivity.currentMaster==null || ParoleActivity.settings.isMasterFile() || StringUtils.isEmpty(newMasterFile)) {
            finish();
            return;
        }
        String title = AppConfig.getDisplayName(newMasterFile);
        fileNameView.setText(title);
        setTitle(R.string.b38_changeMasterKey);
        alternateInput.getFailureHint();
        mainInput.getFailureHint();
        alternateInput.submitDelay();

        // Selects the master vault's crypter only when no crypter was chosen yet.
        if (!crypterChosen) {
            new ParoleActivity.MasterSync() {
                @Override
                protected boolean onMaster(SyncVault bnd) {
                    selectCrypter(bnd.getTokenStrength());
                    return true;
                }
            }.runWithMaster();
        }
    }
}
