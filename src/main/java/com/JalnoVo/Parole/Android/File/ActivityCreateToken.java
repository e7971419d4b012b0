/*
 * Screen for creating one token of type 1, 2 or 3 (type 3 is tied to a Note), with a chosen
 * validity duration and usage count. onCreate reads StartArgs, wires the views and fixes the token
 * type. onResume then runs checkMaster and closes the screen if the vault or note does not
 * qualify. The create button runs TokenCreator on a background ReportTask. Its onAutoDismiss
 * stores the result in createdToken, which the share, copy, QR, mail and invalidate actions then
 * read.
 */
package com.JalnoVo.Parole.Android.File;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.Android.Unlock.PasswordStore;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Tools.TokenShareHelper;
import com.JalnoVo.Parole.Note;
import com.JalnoVo.Parole.RecordStore.StoredRecord;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TokenCreator;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Video.R;
import app.ui.poster.ReportTask;
import app.hydrate.Timestamp;
import util.core.StringUtils;
import lib.common.util.TimeScale;

import java.util.ArrayList;

/**
 * Neuen Token erzeugen (Repl, Mail, Konto)
 */
public class ActivityCreateToken extends ParoleActivity {

    /**
     * Carries either a bare type or a note. The note constructor always forces type 3.
     */
    public static class StartArgs {
        public final byte type;
        public final Note konto;

        public StartArgs(byte type) {
            this.type = type;
            this.konto = null;
        }

        public StartArgs(Note konto) {
            this.konto = konto;
            this.type = 3;
        }
    }

    /**
     * Set once in onCreate and defaults to 1. Only getTypeIcon knows type 4.
     */
    private byte tokenType;
    private Note konto;
    /**
     * Copied from the note's flags in onCreate, or 0 without a note. KontoAction reads it to
     * decide which checkboxes to show, so it must be set before those actions are built.
     */
    private int kontoFlags;

    private TextView tokenText, errorText, explanationText;
    private ValueSelector timeSelector, countSelector;
    private Button createButton;
    private View buttonRow;
    private View invalidateButton, mailButton, copyButton, mailKeyButton, qrKeyButton, shareButton, qrCurrentButton, existingHint;

    private TimeScale timeScale;
    /**
     * Maximum of the count selector, read once in onCreate. Below 1, getCountValue always returns
     * 1.
     */
    private float maxAmount;

    /**
     * Set by checkMaster for type 1 and cleared by onContentShown once the vault has no pending
     * flag.
     */
    private boolean incomplete;

    /**
     * Expiry computed when create is pressed. It is reused by the mail buttons and by
     * createdToken.
     */
    private Timestamp validity;
    /**
     * Null until a creation succeeds, and reset to null when one fails. The share, copy and QR key
     * buttons read it.
     */
    private StoredRecord createdToken;

    private ArrayList<KontoAction> kontoActions = new ArrayList<>();

    private ActivityQR.InfoQrToken qrDialog;

    private void setupMenu() {
        showMenuItem(R.menu.create_token);
        MenuBinder menu = new MenuBinder();
        menu.bind();

        // The share menu item is hidden while no token text is shown.
        menuHelper.addMenuListener(R.id.menuItem_share,
                new MenuItemController() {
                    {
                        hideWhenDisabled = true;
                    }

                    @Override
                    public boolean isItemEnabled(MenuItem item) {
                        return !StringUtils.isEmpty(tokenText.getText().toString());
                    }

                    @Override
                    public boolean onItemSelected(MenuItem item) {
                        shareToken();
                        return true;
                    }
                });
    }

    /**
     * Returning false makes onResume finish the screen: with no vault, or for type 3 with no note
     * or a note lacking flag 16. For type 1 an incomplete vault only relabels the button and shows
     * the error, and still returns true.
     */
    private boolean checkMaster() {
        SyncVault vault = currentMaster;
        if (vault == null) return false;
        if (tokenType == 3) {
            if (konto == null) return false;
            return konto.hasFlag(16);
        } else if (tokenType == 1) {
            incomplete = isIncomplete(vault);
            if (incomplete) {
                createButton.setText(R.string.act_errorIncomplete);
                errorText.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    /**
     * Each row goes to TimeScale with one label from buildZeitLabels, so a new row needs a
     * matching zeitPlural entry. The first entries 1, 60, 24*60 and 7*24*60 equal a minute, hour,
     * day and week counted in minutes, the unit createToken converts from.
     */
    public static final int[][]
            durationSteps = {
            {1, 1, 5, 10, 30},
            {60, 1, 2, 6, 12},
            {24 * 60, 1, 3},
            {7 * 24 * 60, 1, 3, 8},
    };

    /**
     * Only type 1 offers mailing the key. That needs a stored password for the vault, or account
     * mode 2 with a key present.
     */
    private boolean isKeyButtonVisible() {
        if (tokenType != 1) return false;
        if (PasswordStore.hasPassword(currentMaster)) return true;
        return (settings.getAccount().getMode() == 2)
                && (settings.getKey() != null);
    }

    /**
     * Builds a QR dialog for the vault's secondary record, only for type 1. Null makes onCreate
     * hide the current-QR button.
     */
    private ActivityQR.InfoQrToken createQrInfo() {
        SyncVault vault = currentMaster;
        if (vault == null) return null;
        if (tokenType != 1) return null;
        StoredRecord secondary = vault.getRecordStore().getSecondary();
        if (secondary == null) return null;
        ActivityQR.InfoQrToken qrDialog = new ActivityQR.InfoQrToken(this, secondary);
        qrDialog.markLoaded();
        return qrDialog;
    }

    /**
     * Maps the slider quadratically so low counts get finer steps. For example, with maxAmount 10
     * and value 5, the ratio is 0.5, squared 0.25, times 10 gives 2.5, which rounds to 3, so the
     * count is 4. Value 0 gives 1 and value 10 gives 11.
     */
    private int getCountValue() {
        float value = countSelector.getValue();
        if (maxAmount < 1) return 1;
        float countTransactions = value / maxAmount;
        return 1 + Math.round(countTransactions * countTransactions * maxAmount);
    }

    /**
     * Index 0 of zeitPlural is skipped and entries 1 to 4 are used. The array needs more entries
     * than durationSteps has rows, or the copy fails with an index error.
     */
    private String[] buildZeitLabels() {
        String[] timeagos = getResources().getStringArray(R.array.zeitPlural);
        String[] labels = new String[durationSteps.length];
        for (int i = 0; i < labels.length; ++i) labels[i] = timeagos[i + 1];
        return labels;
    }

    /**
     * Unknown types give 0, and onCreate then leaves the explanation text unset.
     */
    private int getTypeDescription() {
        switch (tokenType) {
            case 1:
                return R.string.act_createReplErstelltErkl;
            case 3:
                return R.string.act_createKontoErstelltErkl;
            case 2:
                return R.string.act_createMailErstelltErkl;
        }
        return 0;
    }

    /**
     * A 0 result makes onCreate hide the type label view.
     */
    private int getTypeLabel() {
        switch (tokenType) {
            case 1:
                return R.string.act_createRepl;
            case 3:
                return R.string.act_createKonto;
            case 2:
                return R.string.act_createMail;
        }
        return 0;
    }

    /**
     * A 0 result leaves the dialog icon untouched.
     */
    private int getTypeIcon() {
        switch (tokenType) {
            case 1:
                return R.drawable.token_repl;
            case 3:
                return R.drawable.token_konto;
            case 2:
                return R.drawable.token_mail;
            case 4:
                return R.drawable.token_promo;
        }
        return 0;
    }

    /**
     * An empty token does nothing. The screen closes only when invalidate returns a non-null
     * result, and without a vault it stays open.
     */
    private void invalidateToken() {
        final String token = tokenText.getText().toString();
        if (StringUtils.isEmpty(token)) return;
        new ReportTask(menuHelper, R.string.amt_task_token_invalidate) {
            private String result;

            @Override
            protected void onAutoDismiss() {
                if (result == null) return;
                finish();
            }

            @Override
            protected void doWork() {
                SyncVault vault = currentMaster;
                if (vault == null) return;
                TokenCreator tokenCreator = new TokenCreator(vault.getActiveList());
                result = tokenCreator.invalidate(tokenType, token);
            }
        }.start();
    }

    /**
     * For type 1 with an incomplete vault, a sync starts instead of a creation. validity and count
     * are captured before the task, so the request and createdToken share the same values.
     */
    protected void createToken() {
        final SyncVault vault = currentMaster;
        if (vault == null) return;
        if ((tokenType == 1) && isIncomplete(vault)) {
            startInstantSync();
            return;
        }
        errorText.setVisibility(View.GONE);
        // For example, a step of 1440 minutes gives 1440*60*1000 = 86,400,000 ms, which is one
        // day.
        final long timeInMillis = (long) (timeScale.valueFor(timeSelector.getValue()).minutes * 60 * 1000);
        validity = Timestamp.now().plusMillis(timeInMillis);
        final int count = getCountValue();
        new ReportTask(menuHelper, R.string.act_taskCreate) {
            private String result;

            @Override
            protected void onAutoDismiss() {
                // Runs after doWork. A null or empty result restores the failed state and hides
                // the result buttons.
                tokenText.setText(result);
                if (StringUtils.isEmpty(result)) {
                    createButton.setText(R.string.act_btnCreate);
                    errorText.setText(R.string.act_error);
                    errorText.setVisibility(View.VISIBLE);
                    buttonRow.setVisibility(View.GONE);
                    createdToken = null;
                    explanationText.setVisibility(View.GONE);
                } else {
                    createButton.setText(R.string.act_btnCreateNext);
                    buttonRow.setVisibility(View.VISIBLE);
                    boolean hasKeyButton = isKeyButtonVisible();
                    mailKeyButton.setVisibility(hasKeyButton ? View.VISIBLE : View.GONE);
                    mailButton.setVisibility(tokenType == 2 ? View.GONE : View.VISIBLE);
                    // Built from the validity and count captured before the task started.
                    createdToken = new StoredRecord(tokenType, result, validity, count);
                    explanationText.setVisibility(View.VISIBLE);
                }
                refreshMenu();
            }

            @Override
            protected void doWork() {
                // A missing vault or active list leaves result null, and onAutoDismiss then shows
                // the error.
                SyncVault vault = currentMaster;
                if (vault == null) return;
                VaultItem currentList = vault.getActiveList();
                if (currentList == null) return;
                TokenCreator tokenCreator = new TokenCreator(currentList);
                switch (tokenType) {
                    case 3:
                        if (konto == null) break;
                        int flags = 0;
                        for (KontoAction a : kontoActions) flags |= a.getFlag();
                        // Bit 1 is always added. For example, with checkboxes 2 and 8 checked,
                        // flags are 2|8|1 = 11.
                        flags |= 1;
                        result = tokenCreator.createKonto(validity, count, (byte) 0, konto, flags);
                        break;
                    case 1:
                        result = tokenCreator.createRepl(validity, count, (byte) 0);
                        break;
                    case 2:
                        result = tokenCreator.createMail(validity, count, (byte) 0);
                        break;
                }
            }
        }.start();
    }

    /**
     * Each instance adds itself to kontoActions when built. Its checkbox is shown and pre-checked
     * only when all bits of its flag are in kontoFlags. Hidden boxes are unchecked, so they add 0.
     */
    private class KontoAction {
        private int flag;
        private CheckBox checkBox;

        public KontoAction(int flag, int checkBoxId) {
            this.flag = flag;
            checkBox = (CheckBox) findViewById(checkBoxId);
            kontoActions.add(this);

            boolean visible = ((kontoFlags & flag) == flag);
            checkBox.setVisibility(visible ? View.VISIBLE : View.GONE);
            checkBox.setChecked(visible);
        }

        public int getFlag() {
            return checkBox.isChecked() ? flag : 0;
        }
    }

    /**
     * Sends the shown token as plain text through a chooser. Used by the share menu item.
     */
    protected void shareToken() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, tokenText.getText().toString());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.act_sendTo)));
    }

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        setContentView(R.layout.activity_createtoken);
        setupMenu();

        // Without StartArgs the screen creates type 1 tokens.
        tokenType = 1;
        StartArgs startArgs = (StartArgs) getCallArgument(StartArgs.class);
        if (startArgs != null) {
            tokenType = startArgs.type;
            konto = startArgs.konto;
        }
        // A note always wins, even if the args carried another type.
        if (konto != null) tokenType = 3;

        // Type 3 without a note falls back to the vault's selected note. If that is null too,
        // checkMaster closes the screen on resume.
        if ((konto == null) && (tokenType == 3)) {
            SyncVault vault = currentMaster;
            if (vault != null) konto = vault.findSelectedNote();
        }
        kontoFlags = (konto == null) ? 0 : konto.getFlags();

        tokenText = (TextView) findViewById(R.id.act_token);
        errorText = (TextView) findViewById(R.id.act_error);
        timeSelector = (ValueSelector) findViewById(R.id.act_zeit);
        countSelector = (ValueSelector) findViewById(R.id.act_anzahl);
        createButton = (Button) findViewById(R.id.act_create);
        existingHint = findViewById(R.id.act_existingHint);
        explanationText = (TextView) findViewById(R.id.act_token_erst_expl);

        // Zeit einrichten
        timeScale = new TimeScale(durationSteps, buildZeitLabels());
        timeSelector.setHintProvider(new ValueSelector.HintFormatter() {
            @Override
            public String format(float value) {
                return timeScale.valueFor(value).toString();
            }
        });
        // The starting duration is whichever step TimeScale picks for 1439 minutes.
        float defaultDuration = timeScale.stepFor(1439.0F).value;
        timeSelector.setValue(defaultDuration);

        // Read before the hint provider is set, because the hint calls getCountValue.
        maxAmount = countSelector.getMaxValue();
        countSelector.setHintProvider(new ValueSelector.HintFormatter() {
            @Override
            public String format(float value) {
                return " " + getCountValue() + " ";
            }
        });

        // Button einrichten
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createToken();
            }
        });

        tokenText.setTextIsSelectable(true);
        errorText.setVisibility(View.GONE);
        findViewById(R.id.act_kontoAktionen).setVisibility(
                (konto == null) ? View.GONE : View.VISIBLE);
        // The flag values match the bits OR-ed together in createToken, and 16 is the bit
        // checkMaster requires.
        new KontoAction(2, R.id.act_kontoAktionAbbuchen);
        new KontoAction(8, R.id.act_kontoAktionBaumSponsor);
        new KontoAction(4, R.id.act_kontoAktionSubSponsor);
        new KontoAction(16, R.id.act_kontoAktionToken);

        int tokenIcon = getTypeIcon();
        if (tokenIcon != 0)
            new DialogActivity.IconController().setIconResource(tokenIcon);

        TextView artView = (TextView) findViewById(R.id.act_token_art);
        int tokenArt = getTypeLabel();
        if (tokenArt != 0) {
            artView.setText(tokenArt);
        } else {
            artView.setVisibility(View.GONE);
        }

        int tokenDescription = getTypeDescription();
        if (tokenDescription != 0) explanationText.setText(tokenDescription);
        // The explanation stays hidden until a creation succeeds.
        explanationText.setVisibility(View.GONE);
        existingHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCall(ActivityManageToken.class, null);
            }
        });

        //Buttons im Ergebnis
        buttonRow = findViewById(R.id.act_buttons);
        // The result buttons stay hidden until onAutoDismiss has a token.
        buttonRow.setVisibility(View.GONE);

        invalidateButton = findViewById(R.id.act_invalidate);
        invalidateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invalidateToken();
            }
        });

        shareButton = findViewById(R.id.act_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TokenShareHelper(ActivityCreateToken.this).shareTransaction(createdToken);
            }
        });

        copyButton = findViewById(R.id.act_copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (createdToken == null) return;
                new TokenShareHelper(ActivityCreateToken.this).copyToClipboard(createdToken.getName());
            }
        });

        mailButton = findViewById(R.id.act_KMail);
        // This button may be absent from the layout, hence the null check.
        if (mailButton != null) mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = tokenText.getText().toString();
                if (StringUtils.isEmpty(token)) return;
                // send reports whether a mail was created, and onMailCreated handles the false
                // case.
                onMailCreated(new TokenLauncher(token, tokenType, validity).send());
            }
        });

        mailKeyButton = findViewById(R.id.act_KMailKey);
        if (mailKeyButton != null) mailKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tokenType != 1) return;
                String token = tokenText.getText().toString();
                if (StringUtils.isEmpty(token)) return;
                TokenLauncher tokenMailer = new TokenLauncher(token, tokenType, validity);
                // Adds the password to the mail. This path is reachable only for type 1.
                tokenMailer.includePassword();
                onMailCreated(tokenMailer.send());
            }
        });

        qrKeyButton = findViewById(R.id.act_QRKey);
        if (qrKeyButton != null) qrKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (createdToken == null) return;
                ActivityQR.InfoQrToken infoQrToken = new ActivityQR.InfoQrToken(
                        ActivityCreateToken.this, createdToken);
                infoQrToken.markLoaded();
                infoQrToken.showTokenQr();
            }
        });

        qrCurrentButton = findViewById(R.id.act_QRCurrent);
        // Built once here, so it reflects the secondary record as it was at creation time.
        qrDialog = createQrInfo();
        if (qrDialog == null) {
            qrCurrentButton.setVisibility(View.GONE);
        } else {
            qrCurrentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    qrDialog.showTokenQr();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a vault or note that changed meanwhile also
        // closes it.
        if (!checkMaster()) finish();
    }

    /**
     * Only a failed mail needs handling. Without a credential, both mail buttons are hidden for
     * the rest of the screen's life. With one, the mail identity screen is opened.
     */
    protected void onMailCreated(boolean created) {
        if (created) return;
        SyncVault vault = currentMaster;
        if (vault == null) return;
        if (!vault.operations.hasCredential()) {
            Toast.makeText(this, R.string.act_mailNotCreated, Toast.LENGTH_LONG).show();
            mailButton.setVisibility(View.GONE);
            mailKeyButton.setVisibility(View.GONE);
        } else startCall(ActivityCreateMailIdentity.class, null);
    }

    @Override
    protected void onContentShown(boolean first) {
        super.onContentShown(first);
        if (incomplete) {
            SyncVault vault = currentMaster;
            if ((vault == null) || vault.hasPendingFlag()) return;
            incomplete = false;
            createButton.setText(R.string.act_btnCreate);
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * No active list, or a pinned one, counts as incomplete. A null vault does not.
     */
    private boolean isIncomplete(SyncVault vault) {
        if (vault == null) return false;
        VaultItem items = vault.getActiveList();
        return (items == null) || items.isPinned();
    }
}
