/*
 * Runs the identity-creation step of setup for the current master vault. createIdentity registers
 * the vault with the file registry, then starts a ReportTask whose doWork makes sure a credential
 * exists, names the mail root, stores the file name, syncs, applies two cards and tries to create
 * a token session. When the task ends, navigateNext chooses the next screen from the session and
 * identityCreated flags that doWork left behind. publishFile instead hands off to a SetupLauncher.
 */
package com.JalnoVo.Parole.Android.Setup;

import app.ui.poster.ReportTask;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.File.FileItem;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.CodedException;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MessageHandler;
import com.JalnoVo.Parole.TokenCreator;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.VersionException;
import com.JalnoVo.Video.R;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

    public class ActivitySetupCreate extends ActivitySetup {

        protected class Step {
        }

        /**
         * No task starts when there is no master, the vault is not published, or the registry
         * returns no item.
         */
        protected void createIdentity() {
            if (ParoleActivity.currentMaster == null) return;
            if (!ParoleActivity.currentMaster.operations.isPublished()) return;
            FileItem fileItem = FileRegistry.getInstance(this).addFor(ParoleActivity.currentMaster);
            if (fileItem == null) return;
            // Captured as final so the anonymous task can use it in doWork.
            final String fileName = fileItem.getName();
            ReportTask handler = new ReportTask(menuHelper, R.string.acmi_task) {
                // Both fields are written by doWork and read afterwards by navigateNext.
                private MessageHandler.SessionInfo session;
                private boolean identityCreated;

                // Looks up a credential by name; if found, creates a card of type 38 and copies
                // the credential's title onto it. Any exception is swallowed, so a failed card
                // does not stop doWork.
                private void applyCard(String function) {
                    try {
                        Knoten node = ParoleActivity.currentMaster.operations.findCredentialByName(function);
                        if (node == null) return;
                        Knoten card = new CardFactory(ParoleActivity.currentMaster).create(38);
                        if (card != null) card.setTitle(node.getTitle());
                    } catch (Exception e) {
                        // ignore
                    }
                }

                @Override
                protected void doWork() throws VersionException, CodedException, IOException, NoSuchAlgorithmException {
                    if (ParoleActivity.currentMaster == null) return;
                    if (!ParoleActivity.currentMaster.operations.isPublished()) return;
                    // Request and apply identity
                    if (ParoleActivity.currentMaster.operations.isPublished()) {
                        progressInfo.setLabel(getContext().getString(R.string.acmi_task_request));
                    }
                    // Registers only when no credential exists yet; a false result from register
                    // ends doWork before the identity is marked.
                    if (!ParoleActivity.currentMaster.operations.hasCredential()
                            && !ParoleActivity.currentMaster.operations.register()) return;
                    Knoten node = ParoleActivity.currentMaster.operations.getMailRoot();
                    if (node == null) return;
                    // Set before sync, cards and token, so a later early return, such as a missing
                    // active list, still sends the user to 3b.
                    identityCreated = true;
                    String me = getResources().getString(R.string.acmi_identity_name_label);
                    node.setTitle(me);
                    ParoleActivity.currentMaster.operations.storeName(fileName);
                    // Sync all
                    ParoleActivity.currentMaster.sync();
                    // Apply cards
                    applyCard("keypasupport");
                    applyCard("keypaecho");
                    // Token
                    VaultItem activeList = ParoleActivity.currentMaster.getActiveList();
                    if (activeList == null) return;
                    TokenCreator tokenCreator = new TokenCreator(activeList);
                    progressInfo.setLabel(getContext().getString(R.string.acmi_task_token));
                    session = tokenCreator.create(fileName, null);
                }

                @Override
                protected void onAutoDismiss() {
                    navigateNext();
                }

                @Override
                protected void onDetailsToggled(boolean visible) {
                    navigateNext();
                }

                // A session with a name skips to step 4; a session without one goes to 3b with the
                // session; identity only goes to 3b without it; otherwise onPublishFailed
                // runs.
                private void navigateNext() {
                    if (this.session != null) {
                        // Only the session branches close this activity before starting the next
                        // one.
                        ActivitySetupCreate.this.finish(); // Close this now
                        if (this.session.name != null) {
                            startCall(ActivitySetup4.class, null);
                        } else {
                            startCall(ActivitySetup3b.class, this.session);
                        }
                    } else if (identityCreated) {
                        startCall(ActivitySetup3b.class, null);
                    } else {
                        onPublishFailed();
                    }
                }
            };
            handler.start();
        }

        /**
         * Called by navigateNext when neither a session nor an identity was produced; empty here
         * and protected, so subclasses can override it.
         */
        protected void onPublishFailed() {
        }

        protected void publishFile() {
            // Hands publishing off to a SetupLauncher bound to this activity.
            SetupLauncher setupLauncher = new SetupLauncher(this);
            setupLauncher.launch();
        }

    }
