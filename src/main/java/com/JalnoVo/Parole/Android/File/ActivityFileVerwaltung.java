/*
 * Builds a file-management screen as a list of line buttons. Each button is bound to a layout id
 * and has a click action, plus optional visibility or enabled rules that read the current master
 * file, its operations and the global settings. Most clicks open a sub-activity through startCall;
 * when one of two specific sub-activities returns an accepted result, this screen passes that
 * result on to its own caller and closes. The use-as-master button goes through a warning dialog,
 * whose confirmation rewrites the master-file setting, resets every registered file's kind, saves
 * the registry and may open the master replica screen. After any step that changes file state,
 * updateLineButtons is called so that the button rules are applied again.
 */
package com.JalnoVo.Parole.Android.File;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.ui.poster.ReportTask;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Widget.TextViewLinks;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Change;
import com.JalnoVo.Parole.Android.ImEx.ActivityImEx;
import com.JalnoVo.Parole.Android.Mail.ActivityBindEMail;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Setup.SetupConfig;
import com.JalnoVo.Parole.RecoveryInfo;
import com.JalnoVo.Parole.Replication;
import com.JalnoVo.Video.R;
import util.core.StringUtils;

import java.util.Iterator;

public class ActivityFileVerwaltung extends ActivityLineButtonList {

    // #########################################
    // #### shared event-handling routines
    // #########################################
  
    /** makes the open file the master of its replicas */
    private void switchToMaster() {
        
        // These three checks match the visibility rule of the use-as-master button and are made
        // again when the dialog's OK is pressed, so nothing changes if the state no longer fits;
        // for example, with no active syncer the method returns before any setting is written.
        if (ParoleActivity.currentMaster == null) return;
        if (ParoleActivity.settings.isCurrentFileOpen()) return;
        
        if (!ParoleActivity.currentMaster.hasActiveSyncer()) return;
        
        // remember the current file as master
        ParoleSettings.instance.masterFile.setValue(
            ParoleActivity.settings.currentFile);
        
        // Takes the cached session from the current master's device, so it matches the file just
        // stored as master.
        ParoleActivity.settings.cachedSession = 
            ParoleActivity.currentMaster.getDevice();
        
        ParoleActivity.settings.pendingReload = false;
        // reset the kind of every registered file
        FileRegistry freg = FileRegistry.getInstance(this);
        // Walks every item in the registry, not just the current file, so each registered file
        // ends up with kind zero; an empty registry skips the loop and is still saved.
        for (Iterator<FileItem> it = freg.iterator(); it.hasNext(); )
        {
            FileItem item = it.next();
            item.setKind((byte) 0);
        }
        // Writes the reset kinds to preferences immediately, before the button list is refreshed
        // and the replica screen may be started.
        freg.saveToPrefsNow();
        
        // Several rows, the use-as-master row among them, depend on the master state just changed,
        // so their visibility is recomputed here.
        updateLineButtons();
      
        // pass pending entries on to the master replica screen
        Replication.Target ctxs[] =
            Replication.of(ParoleActivity.currentMaster);
        // Replication.of may return null or an empty array; in both cases no replica screen is
        // started and the switch ends after the refresh.
        if ((ctxs != null) && (ctxs.length > 0)) startCall(ActivityMasterRepliken.class, ctxs);
    }
    
    /**
     * Warning dialog shown before a switch: OK runs switchToMaster and closes, Cancel only closes,
     * and both the help button and any link in the warning text set the help subtitle to
     * ChangeMaster and open help without closing the dialog.
     */
    private class MasterWarningDialog extends Dialog {
        public MasterWarningDialog() {
            super(menuHelper.getThemedContext());
            setContentView(R.layout.dialog_master_warning);
            setTitle(R.string.uam_title);

            Button ok = (Button) findViewById(R.id.uam_ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToMaster();
                    dismiss();
                }
            });
            
            Button cancel = (Button) findViewById(R.id.uam_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            
            Button help = (Button) findViewById(R.id.uam_help);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSubtitle("ChangeMaster");
                    showHelp();
                }
            });
            
            TextViewLinks warning = 
                (TextViewLinks) findViewById(R.id.uam_warning);
            warning.setOnLinkClickListener(new TextViewLinks.OnLinkClickListener() {
                @Override
                public boolean onLinkClick(Uri uri) {
                    setSubtitle("ChangeMaster");
                    showHelp();
                    return true;
                }
            });
        }
    }
    
    /**
     * Shows the warning dialog through a DialogTask built on menuHelper; onFinished clears the
     * subtitle that the help actions may have set to ChangeMaster, so it does not stay after the
     * dialog.
     */
    private void confirmUseAsMaster() {
        DialogTask<MasterWarningDialog> dtask = 
            new DialogTask<MasterWarningDialog>(menuHelper) {
            
            @Override public MasterWarningDialog createDialog() {
                return new MasterWarningDialog();
            }

            @Override
            public void onFinished(MasterWarningDialog dialog) {
                setSubtitle((String) null);
            }
        };
        dtask.show();
    }
    
    
    // ############################
    // #### reading results of sub-activities
    // ############################
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request codes 1216 and 1217, each with RESULT_OK or result code 2, are handled
        // here; any other pair goes to the base class. For example, 1217 with RESULT_OK is
        // forwarded, while 1217 with RESULT_CANCELED or 1300 with RESULT_OK falls through to
        // super.
        if (!((requestCode == 1216) ||
              (requestCode == 1217))
            ||
            (!((resultCode == Activity.RESULT_OK) ||
               (resultCode == 2)))
        ) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        
        // Hands the sub-activity's result code and intent on unchanged as this screen's result,
        // and finish closes this screen so its caller receives them.
        setResult(resultCode, intent);
        finish();
    }

    
    // ########################################################
    // #### creating the button-bindings
    // ########################################################
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button entries below refer to view ids in this layout, so it is set first.
        setContentView(R.layout.activity_fileverwaltung);
        
        // init the title-image
        findViewById(R.id.fv_listContainer);
        new DialogActivity.IconController()
             .setIconResource(R.drawable.btn_fileverwaltung);
      
        // init the buttons
        new LineButtonEntry(R.id.fv_btn_putToServer) {
            @Override protected void onClicked() {
                PublishFlow flow = new PublishFlow() {
                    @Override protected void onPublished() {
                        updateLineButtons();
                    }
                    @Override protected void onCancelled() {
                        updateLineButtons();
                    }
                };
                flow.start();
            }
      
            @Override protected boolean isVisibleState() {
                if (SetupConfig.instance.keepData) return false;
                
                return (
                    hasOpenMasterFile() && 
                    (currentMaster.getActiveList() == null));
            }
        };
        
        // Shown when the master has an active list but no credential; once a credential exists
        // this row hides and the bind-email row shows instead, since that one requires
        // hasCredential.
        new LineButtonEntry(R.id.fv_btn_createMailIdentity) {
            @Override protected void onClicked() {
                startCall(ActivityCreateMailIdentity.class, null);
            }
      
            @Override protected boolean isVisibleState() {
                if (SetupConfig.instance.keepData) return false;
                
                return (
                    hasOpenMasterFile() && 
                    !currentMaster.operations.hasCredential() &&
                    (currentMaster.getActiveList() != null));
            }
        };
        
        // Recover, replicas, token and recovery-email rows share one rule, an open master file
        // with a non-null active list, the opposite of the publish row's condition.
        new LineButtonEntry(R.id.fv_btn_recover) {
            @Override protected void onClicked() {
                startCall(ActivityRecoverReplik.class, null);
            }
      
            @Override protected boolean isVisibleState() {
                return (
                    hasOpenMasterFile() &&
                    (currentMaster.getActiveList() != null));
            }
        };
        
        // Depends only on debug mode, not on an open file, so it can be shown even with no master.
        new LineButtonEntry(R.id.fv_btn_changeFile) {
            @Override protected void onClicked() {
                openChangeFile();
            }
      
            @Override protected boolean isVisibleState() {
                return !SetupConfig.instance.debugMode;
            }
        };
      
        // Overrides neither visibility nor enabled state, so this row keeps the defaults of the
        // LineButtonEntry base.
        new LineButtonEntry(R.id.fv_btn_changeKey) {
            @Override protected void onClicked() {
                startCall(ActivityB38Change.class, null);
            }
        };
        
        new LineButtonEntry(R.id.fv_btn_replicas) {
            @Override protected void onClicked() {
                startCall(ActivityReplikList.class, null);
            }
      
            @Override protected boolean isVisibleState() {
                return (
                    hasOpenMasterFile() &&
                    (currentMaster.getActiveList() != null));
            }
        };
        
        new LineButtonEntry(R.id.fv_btn_token) {
            @Override protected void onClicked() {
                startCall(ActivityManageToken.class, null);
            }
      
            @Override protected boolean isVisibleState() {
                return (
                    hasOpenMasterFile() &&
                    (currentMaster.getActiveList() != null));
            }
        };
        
        // Clicking shows the warning dialog first; the switch itself happens only from its OK
        // button.
        new LineButtonEntry(R.id.fv_btn_useAsMaster) {
            @Override protected void onClicked() {
                confirmUseAsMaster();
            }
      
            @Override protected boolean isVisibleState() {
                if (!hasOpenMasterFile()) return false;
                // Hidden while the current file is open or the master has no active syncer, the
                // same conditions switchToMaster checks.
                if (settings.isCurrentFileOpen()) return false;
                if (!currentMaster.hasActiveSyncer()) return false;

                return true;
            }
        };
        
        new LineButtonEntry(R.id.fv_btn_fileInfo) {
            @Override protected void onClicked() {
                startCall(ActivityFileInfo.class, null);
            }
      
            @Override protected boolean isVisibleState() {
                return hasOpenMasterFile();
            }
        };
        
        new LineButtonEntry(R.id.fv_btn_kontoInfo) {
            @Override protected void onClicked() {
                startCall(ActivityKontoInfo.class, null);
            }
      
            @Override protected boolean isVisibleState() {
                return (
                    hasOpenMasterFile() &&
                    currentMaster.operations.isPublished());
            }
        };
        
        new LineButtonEntry(R.id.fv_btn_recoveryEmail) {
            @Override protected void onClicked() {
                startCall(ActivityChangeRecovery.class, null);
            }
      
            // Besides returning the enabled state, this sets the row's sub-text: the recovery
            // email if the log record holds a non-empty one, otherwise null, so a missing record
            // and an empty address look the same. It returns true whenever a master file is open.
            @Override protected boolean isEnabledState() {
                if (!hasOpenMasterFile()) return false;
              
                RecoveryInfo recovery = currentMaster.getLogRecord();
                String email = (recovery == null) ? null : recovery.getEmail();
                if (StringUtils.isEmpty(email)) {
                    button.setSubText(null);
                } else {
                    button.setSubText(email);
                }
              
                return true;
            }
        
            @Override protected boolean isVisibleState() {
                if (!hasOpenMasterFile()) return false;
                
                return (currentMaster.getActiveList() != null);
            }
        };
        
        new LineButtonEntry(R.id.fv_btn_export) {
            @Override protected void onClicked() {
                startCall(ActivityImEx.class, null);
            }
      
            @Override protected boolean isVisibleState() {
                return hasOpenMasterFile();
            }
        };
        
        new LineButtonEntry(R.id.fv_btn_addIdentity) {
            @Override protected void onClicked() {
                // Clicking does nothing when no master file is open.
                if (!hasOpenMasterFile()) return;
              
                // If a root is already attached there is nothing to create, and the refresh hides
                // this row, whose visibility requires no attached root.
                if (currentMaster.isRootAttached()) {
                    updateLineButtons();
                } else {
                    // Otherwise a ReportTask calls getRsaKeyPair, discarding the returned value,
                    // and refreshes the buttons on auto-dismiss so the row's visibility reflects
                    // whether a root is now attached.
                    new ReportTask(menuHelper, R.string.task_createIdentiy) {
                        @Override protected void onAutoDismiss() {
                            updateLineButtons();
                        }
              
                        @Override protected void doWork() {
                            // Checks for an open master file again, as the file state may differ
                            // from the one seen at click time.
                            if (!hasOpenMasterFile()) return;
                            currentMaster.getRsaKeyPair();
                        }
                    }.start();
                }
            }
  
            @Override protected boolean isVisibleState() {
                return (hasOpenMasterFile() && !currentMaster.isRootAttached());
            }
        };
        
        new LineButtonEntry(R.id.fv_btn_bindEMail) {
            @Override protected void onClicked() {
                startCall(ActivityBindEMail.class, null);
            }
  
            @Override protected boolean isVisibleState() {
                return (
                    hasOpenMasterFile() &&
                    currentMaster.operations.hasCredential());
            }
        };
        
        // Opens the token screen with StartArgs built from byte 1, and is shown only for a
        // published master file when syncOnExit is set.
        new LineButtonEntry(R.id.an_btn_createReplToken) {
            @Override protected void onClicked() {
                startCall(ActivityCreateToken.class, 
                    new ActivityCreateToken.StartArgs(
                        (byte) 1));
            }

            @Override protected boolean isVisibleState() {
                return ( 
                    hasOpenMasterFile() &&
                    currentMaster.operations.isPublished() &&
                    settings.syncOnExit);
            }
        };
    }
}
