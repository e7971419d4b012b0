package com.JalnoVo.Parole.Android.Mail;

import android.util.Log;

import app.threads.TaskManager;
import app.ui.poster.ReportTask;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Profile;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

import util.core.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * takes a list of lines and produces identities from it
 */

public class IdentityImporter {
    private DialogManager context;
    private SyncVault account;
    public final List<Credential> identities;
    public final String[] lines;
    private boolean started = false;
    private boolean launched = false;
    private ArrayList<String> failed = new ArrayList<String>();

    /**
     * perform a import of a list of identities and build a list of errors.<br>
     * this uses a single task to add the found entries to the list of identities.
     */
    public IdentityImporter(DialogManager context, String linesText, SyncVault account, List<Credential> identities) {
        this.context = context;
        this.account = account;
        this.identities = identities;
        // Splits on newline or semicolon, so "a;b\nc" gives three lines. Blank text leaves lines
        // null, which makes canImport() refuse the import.
        lines = StringUtils.isBlank(linesText) ?
            null
            : linesText.split("[\n;]");
    }

    /**
     * check if we can do a import now
     */
    private boolean canImport() {
        if (context == null) {
            return false;
        }
        if (account == null) {
            return false;
        }
        if (lines == null || lines.length < 1) {
            return false;
        }
        return true;
    }

    /**
     * start the task to do the import
     */
    public boolean start() {
        // Refuses a second start once a task has been launched. started is only set inside the
        // task, after parsing finds input.
        if (started || launched) {
            return false;
        }
        if (!canImport()) {
            return false;
        }
        launched = true;
        // The import runs in a ReportTask. Results go into identities and failed, so read them
        // only after the task has finished.
        new ReportTask(context, R.string.aumt_task) {
            private CardFactory cardFactory;
            private Knoten leadNode;

            // An auto-dismissed task is reported through onFailed().
            @Override
            protected void onAutoDismiss() {
                onFailed();
            }

            /**
             * add identity to list and link it to the lead node
             */
            private void addIdentity(Credential src) {
                if (src == null) {
                    return;
                }
                // Duplicates are detected by Credential.equals, so an identity already in the list
                // is neither added again nor relinked.
                if (identities.contains(src)) {
                    return; // skip
                }
                identities.add(src);
                // Every newly added identity is linked to the same lead node, which is created on
                // the first add.
                getLead().add(src);
            }

            /**
             * do the work and collect the mail addresses we released
             */
            @Override
            protected void doWork() {
                importAll();
            }

            /**
             * lazy initializes the factory so it is only instantiated when really needed
             */
            private CardFactory getFactory() {
                if (cardFactory == null) {
                    cardFactory = new CardFactory(account);
                }
                return cardFactory;
            }

            /**
             * lazy intitialize a lead node for marking so it is only instantiated when
             * really needed
             */
            private Knoten getLead() {
                if (leadNode == null) {
                    leadNode = getFactory().getFolder(38);
                }
                return leadNode;
            }

            /**
             * inserts all addresses in one step and resolves all addresses that
             * could not be imported via the profile.
             */
            private void importAll() {
                // The same checks as in start(), repeated because the task may run after the
                // fields were read there.
                if (!canImport()) {
                    return;
                }
                ArrayList<String> inputs = new ArrayList<String>();
                // list of all valid addresses parsed out of the above
                ArrayList<Address> valids = new ArrayList<Address>();
                // valids and inputs stay index-aligned: an unparsable line adds null to valids and
                // the raw line to inputs. This lets index i of the resolveAll result map back to
                // line i.
                for (String line : lines) {
                    line = line.trim();
                    if (StringUtils.isEmpty(line)) {
                        continue; // skip empty lines
                    }
                    Address test = new Address(line);
                    if (test.isValid()) {
                        valids.add(test);
                        inputs.add(test.getEmail());
                    } else {
                        valids.add(null);
                        inputs.add(line); // keep as-is
                    }
                }
                // valids also holds the nulls for unparsable lines, so this only returns when
                // every line was blank.
                if (valids.size() < 1) {
                    return; // nothing valid
                }
                if (TaskManager.isThreadCanceled()) {
                    return;
                }
                // Set before resolveAll, so isStarted() is true even when resolving yields no
                // result.
                started = true; // we did start and analyzed the input, it begins now
                // All inputs are resolved in one call. Valid addresses are passed in normalized
                // email form, other lines as trimmed.
                Credential[] a = account.operations.findCredentials(inputs);
                // Without any result, every input counts as failed.
                if (a == null) {
                    // add all inputs as fails
                    failed.addAll(inputs);
                    return;
                }
                // On a length mismatch the index alignment is lost. Inputs are then matched by
                // address string instead of by position.
                if (a.length != inputs.size()) {
                    // add all addIdentity() and sort out the failed ones
                    for (Credential src : a) {
                        if (src == null) {
                            continue;
                        }
                        addIdentity(src);
                        // remove valid entry to later find fails
                        for (String alias : src.getTags()) {
                            // Each alias and the main address remove one matching input. Whatever
                            // is left afterwards is reported as failed.
                            inputs.remove(alias);
                        }
                        inputs.remove(src.getUserAddress().getEmail());
                    }
                    // add the leftovers as failed
                    failed.addAll(inputs);
                    Log.e("IdentityImporter", "invalid Response");
                    return;
                }
                // fully processed, collect all remaining work in addresses
                Profile ks = account.getProfile();
                for (int i = 0; i < a.length; ++i) {
                    Credential hit = a[i];
                    // check fallback on invalid addresses first
                    if (hit == null) {
                        // Only lines that parsed as addresses get the profile fallback. Raw lines
                        // fail directly.
                        Address source = valids.get(i);
                        if (source != null && ks != null) {
                            // we could parse it, and the profile exists, try it there
                            hit = ks.resolve(source, false, true);
                        }
                    }
                    // process result of operation
                    if (hit == null) {
                        // Records the normalized email for parsed lines and the trimmed raw text
                        // otherwise.
                        failed.add(inputs.get(i)); // add input
                    } else {
                        addIdentity(hit);
                    }
                }
            }
        }.start();
        return true;
    }

    /**
     * test if job has been started after setup successfully,
     * @see #start
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * test if the import has produced errors
     */
    public boolean hasFailures() {
        return failed.size() > 0;
    }

    /**
     * combine all failed addresses with a separator.<br>
     * the result is empty if there are no fails.
     * @see #hasFailures
     */
    public String joinFailures(String separator) {
        // No failures gives "" instead of joining an empty list.
        if (failed.size() < 1) {
            return "";
        }
        return StringUtils.join(separator, failed);
    }

    /**
     * must be overridden to report failures when the import task has finished
     */
    protected void onFailed() {
        // The base version throws a NullPointerException, so subclasses must override this before
        // an auto-dismiss can occur.
        throw null;
    }
}
