/*
 * Builds and fills an account panel from a Note. The constructor inflates konto_info_view into the
 * parent, reads the note's first attachment and its schedule (accountInfo), and wires the refresh,
 * web shop, token, activate and more buttons. The schedule's flags drive both the enabled state of
 * the token and activate buttons (through hasAction) and the can and not texts built by
 * updateUsageTexts. Each item of the note gets its own BalanceView inside the balance panel, which
 * stays hidden, like the details panel, until the more button is checked. Refresh and activation
 * run in a ReportTask and then announce the account through the shared static refreshNotifier,
 * while buildShopLink and buildKontoToken are static and work from a SyncVault without any view.
 */
package com.JalnoVo.Parole.Android.File;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.poster.ReportTask;
import app.hydrate.Timestamp;
import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.RelativeTimeFormatter;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Parole.Android.ActivityShop;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Note;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Tag2;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Video.R;
import util.core.FileNames;
import util.core.FileSizeFormatter;
import util.core.StringUtils;

/**
 * Zeigt Informationen zu einem Account, eingepackt in einem {@link Note}-Objekt.
 * 
 * @see Note
 * @see BalanceView
 */
public class AccountInfoView {
    /**
     * Shared by every instance: refresh() and activate() dispatch their root view and account here
     * once their task is dismissed, so one registration covers all account panels.
     */
    public static final ClickHandlerList<Note> refreshNotifier = new ClickHandlerList<Note>();
    /**
     * Receives the root view and the note when the account name is long-clicked.
     */
    public static final ClickHandlerList<Note> longClickNotifier = new ClickHandlerList<Note>();
    
    public final Note account;
    private View      rootView;
    /**
     * Schedule of the note. Its flags gate the actions, and its interval, startDate and baseDate
     * fill the texts; when it is null, hasAction is always false and the stand texts show "?".
     */
    private Note.Reminder  accountInfo;
    private TextView  standDateView;
    private View      activateButton;
    private ViewGroup guthabenPanel;
    private View      detailsPanel;
    /**
     * Created only when accountInfo is non-null, so updateStandDate can only run in that case.
     */
    private RelativeTimeFormatter dateFormatter;
    
    public AccountInfoView(final Note note, ViewGroup parent) {
        account = note;
        // With a null note, or a context that is not an Activity, nothing is inflated and rootView
        // stays null, while the other instance methods use rootView as if it were built.
        if (note == null) return;
        if (!(parent.getContext() instanceof Activity)) return;
        final Activity activity = (Activity) parent.getContext();
        if (activity == null) return;
        
        final LayoutInflater inflater = activity.getLayoutInflater();
        rootView = inflater.inflate(R.layout.konto_info_view, parent, false);
        // Inflated with attachToRoot false so the parent's layout params apply, then added
        // explicitly exactly once.
        parent.addView(rootView);

        final Note.Attachment shopToken  = note.getFirstAttachment();
        accountInfo  = note.getSchedule();
        
        final TextView nameView    = (TextView)rootView.findViewById(R.id.ki_name);
        final TextView stand_View  = (TextView)rootView.findViewById(R.id.ki_stand);
        final TextView expiresView = (TextView)rootView.findViewById(R.id.ki_expires);

        standDateView  = (TextView)rootView.findViewById(R.id.ki_standDatum);
        activateButton = rootView.findViewById(R.id.ki_kontoActivate);
        detailsPanel   = rootView.findViewById(R.id.ki_details);
        guthabenPanel  = (ViewGroup)rootView.findViewById(R.id.ki_guthaben);
        
        final View b_refresh = rootView.findViewById(R.id.ki_kontoRefresh);
        b_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        // The refresh button's visibility is only changed while the app state is enabled;
        // otherwise the layout default stays.
        if (ParoleActivity.appState.isEnabled()) {
            b_refresh.setVisibility(ParoleSettings.instance.canRefreshKonto.getValue() ? View.VISIBLE : View.GONE);
        }
        
        final View b_shop = rootView.findViewById(R.id.ki_btnWebShop);
        b_shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebShop();
            }
        });
        
        final View b_token = rootView.findViewById(R.id.ki_btnToken);
        // Bit 16 of the schedule flags enables the token button, and openCreateToken checks the
        // same bit again before starting anything.
        b_token.setEnabled(hasAction(16));
        b_token.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreateToken();
            }
        });
        
        final BarButton b_more = (BarButton)rootView.findViewById(R.id.ki_btnMore);
        b_more.setOnCheckedChangeListener(new BarButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(BarButton buttonView, boolean isChecked) {
                // Both panels switch together with the button's checked state; they are hidden
                // just below, so they first appear on the first check.
                detailsPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                guthabenPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        detailsPanel.setVisibility(View.GONE);
        guthabenPanel.setVisibility(View.GONE);

        // Without an attachment the default name resource is shown instead of the attachment
        // title.
        if (shopToken == null) {
            nameView.setText(R.string.ki_kontoDefaultName);
        } else {
            nameView.setText(shopToken.title);
        }
        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClickNotifier.dispatch(rootView, note);
                // Returning false leaves the long click unconsumed after the listeners are
                // notified.
                return false;
            }
        });
        
        if (accountInfo == null) {
            standDateView.setText("?");
            stand_View.setText("?");
        } else {
            // The formatter's onUpdate rewrites the stand date through updateStandDate; the same
            // formatter also formats the expiry date once, a few lines below.
            dateFormatter = new RelativeTimeFormatter(standDateView, 25) {
                @Override
                protected void onUpdate() {
                    updateStandDate();
                }
            };
            updateStandDate();
            stand_View.setText(FileSizeFormatter.format(accountInfo.interval));
            // A null or zero baseDate shows "-" as the expiry.
            if (Timestamp.isNullOrZero(accountInfo.baseDate)) {
                expiresView.setText("-");
            } else {
                expiresView.setText(dateFormatter.format(accountInfo.baseDate.getMillis()));
            }
        }
        
        // Bit 2 enables activation, and activate() repeats the check; updateBalanceView can later
        // disable the button again when interval is 0 or less.
        activateButton.setEnabled(hasAction(2));
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });
        
        final TextView detailsUsedFor = (TextView)rootView.findViewById(R.id.ki_detailsUsedFor);
        // updateUsageTexts fills the can and not panels and returns whether bit 2 is set; that
        // result and isInCurrentFolder pick one of four texts, e.g. bit 2 set and in the current
        // folder gives ki_detailsUsedForBaum.
        if (updateUsageTexts()) {
            detailsUsedFor.setText(note.isInCurrentFolder() ? R.string.ki_detailsUsedForBaum : R.string.ki_detailsUsedForRepl);
        } else {
            detailsUsedFor.setText(note.isInCurrentFolder() ? R.string.ki_detailsBoundToBaum : R.string.ki_detailsBoundToRepl);
        }

        // Each item becomes a BalanceView, which adds its own root view to the balance panel.
        for (Tag2 k : note.getItems()) {
            new BalanceView(k, guthabenPanel);
        }
    }
    
    /**
     * Runs at construction and on each formatter update; needs both accountInfo and dateFormatter
     * to be non-null.
     */
    private void updateStandDate() {
        if (Timestamp.isNullOrZero(accountInfo.startDate)) {
            standDateView.setText("-");
        } else {
            standDateView.setText(dateFormatter.format(accountInfo.startDate.getMillis()));
        }
    }

    /**
     * Every bit of the mask must be set: with flags 18, hasAction(16) and hasAction(2) are true
     * and hasAction(4) is false. A null account or schedule gives false.
     */
    private boolean hasAction(int bit) {
        return (account!=null && accountInfo!=null && ((accountInfo.flags&bit)==bit));
    }

    /**
     * Erzeugt einen Link auf das Web-Shop-Konto: die Server-URL und ein Konto-Token.
     * 
     * @param vault Domain, aus der Server-URL und Kennungen stammen
     * @param bundle Konto; wenn null, wird es aus der aktiven Liste ermittelt
     * @return der Link, oder null wenn keine gueltige http-URL vorliegt
     */
    public static AttachedFile buildShopLink(final SyncVault vault, final Note bundle) {
        if (vault == null) return null;
        String serverUrl;
        final VaultItem domain = vault.getActiveList();
        if (domain != null) {
            serverUrl = domain.getTag();
        } else { // ohne aktive Liste den Master-Namen verwenden
            serverUrl = ParoleActivity.getServerName();
        }

        if (StringUtils.isEmpty(serverUrl)) return null;
        Note actualBundle = bundle;
        // The note is only looked up when the caller passed none and a list is active; without an
        // active list a null bundle stays null, and buildKontoToken then returns "".
        if (domain != null && bundle == null) {
            actualBundle = vault.findNote(domain);
        }

        try {
            final Uri serverUri = Uri.parse(serverUrl);
            if (serverUri == null) return null;
            // Only the exact scheme "http" passes; "https" or a URL without a scheme returns null.
            if (!StringUtils.equal("http", serverUri.getScheme())) return null;
            // Keeps only scheme and host with a trailing "/". Any parse problem gives null.
            serverUrl  = serverUri.getScheme() + "://" + serverUri.getEncodedAuthority() + "/";
        } catch (Exception e) {
            return null;
        }

        return new AttachedFile(serverUrl, buildKontoToken(vault, actualBundle));
    }
    
    private void openCreateToken() {
        // Same bit 16 check as the button's enabled state, so a call through other paths cannot
        // open the activity either.
        if (!hasAction(16)) return;
        final Note n = account;
        
        ParoleActivity.startCall(rootView.getContext(),
                ActivityCreateToken.class, new ActivityCreateToken.StartArgs(n));
    }
        
    /**
     * No flag check here; the shop activity receives the account note directly.
     */
    private void openWebShop() {
        ParoleActivity.startCall(rootView.getContext(), 
                ActivityShop.class, account);
    }

    /** 
     * @return ob abbuchBar  
     */
    private boolean updateUsageTexts() {
        // A null schedule counts as flags 0, so every action lands in the not text.
        final int flags = accountInfo==null ? 0 : accountInfo.flags;
        
        final TextView canView = (TextView)rootView.findViewById(R.id.ki_detailsCan);
        final TextView notView = (TextView)rootView.findViewById(R.id.ki_detailsNot);
        final View canPanel = rootView.findViewById(R.id.ki_detailsCanPanel);
        final View notPanel = rootView.findViewById(R.id.ki_detailsNotPanel);
        final StringBuilder canText = new StringBuilder();
        final StringBuilder notText = new StringBuilder();
        final StringBuilder must    = new StringBuilder();
        
        // Set bits 4 and 16 go to the can text and bit 2 to a separate builder that neither panel
        // shows, while every missing bit goes to the not text. With flags 22 the can text gets
        // both names, the not panel is hidden and the method returns true.
        appendAction(flags, 4, R.string.ki_aktionSubSponsor, canText, notText);
        appendAction(flags, 16, R.string.ki_aktionToken, canText, notText);
        final boolean abbuchBar = appendAction(flags, 2, R.string.ki_aktionAbbuchen, must, notText);
        
        // Each panel is hidden when its text is empty.
        canPanel.setVisibility(canText.length()>0 ? View.VISIBLE : View.GONE);
        canView.setText(canText.toString());
        notPanel.setVisibility(notText.length()>0 ? View.VISIBLE : View.GONE);
        notView.setText(notText.toString());
        return abbuchBar;
    }
    
    /**
     * A schedule with interval 0 or less disables activation, switches to the negative text in the
     * error colour and sets background level 2; otherwise level 1 and the normal text. A null
     * schedule counts as not empty, and the colour is only ever set to the error colour here,
     * never reset.
     */
    public void updateBalanceView() {
        final TextView currentView = (TextView)rootView.findViewById(R.id.ki_current);
        boolean leer = accountInfo!=null && accountInfo.interval <= 0;
        if (leer) activateButton.setEnabled(false);
        currentView.setText(leer ? R.string.ki_current_negative : R.string.ki_current);
        if (leer) {
            currentView.setTextColor(currentView.getResources().getColor(R.color.textError));
        }
        rootView.getBackground().setLevel(leer ? 2 : 1);
    }
    
    /**
     * Appends the resource text to one of the two builders, separated by ", " from earlier
     * entries, and returns whether every bit of the mask is set in flags.
     */
    private boolean appendAction(final int flags, final int bit, final int resId, final StringBuilder can, final StringBuilder not) { 
        final boolean ok = ((flags&bit)==bit);
        final StringBuilder text = ok ? can : not;
        final Resources res = rootView.getResources();
        String action = res.getText(resId).toString();
        if (text.length() > 0) {
            text.append(", ");
        }
        text.append(action);
        return ok;
    }
    
    /**
     * Both arguments must be non-null or "" is returned. Each id formatted by FileNames.format
     * needs at least 32 characters, since the loop reads indices 0 to 31 of each; any longer part
     * is dropped.
     */
    private static String  buildKontoToken(final SyncVault dom, final Note konto) {
        if (konto == null || dom == null) return "";
        final String domainHash = FileNames.format(dom.getId(), false);
        final String serverHash = FileNames.format(dom.getSyncInfo().getId(), false);
        final String kontoHash  = FileNames.format(konto.getUuid(), false);
        // One prefix character plus 32 characters from each of the three ids gives 97.
        char[] buffer = new char[1+3*32];
        buffer[0] = 'k';
        int zOut = 1;
        // die drei Kennungen zeichenweise verschraenken
        for(int z=0; z<32; ++z) {
            buffer[zOut++] = domainHash.charAt(z);
            buffer[zOut++] = serverHash.charAt(z);
            buffer[zOut++] = kontoHash.charAt(z);
        }
        // The result is "?kto=k" followed by 96 characters: the first character of the domain,
        // server and account ids, then the second of each, and so on.
        return "?kto="+new String(buffer);
    }

    /**
     * doWork calls isInCurrentFolder on the account; when the task is dismissed, refreshNotifier
     * gets the root view and account.
     */
    protected void refresh() {
        new ReportTask(rootView.getContext(), R.string.ki_taskRefresh) {
            
            @Override
            protected void onAutoDismiss() {
                refreshNotifier.dispatch(rootView, account);
            }

            @Override
            protected void doWork() {
                final Note n = account;
                if (n == null) return;
                n.isInCurrentFolder();
            }
        }.start();
    }
    
    /**
     * Requires bit 2. doWork stores the result of isInParent, and on dismissal a false result
     * shows ki_msgNotActivated, while refreshNotifier fires in both cases.
     */
    protected void activate() {
        if (!hasAction(2)) return;
        new ReportTask(rootView.getContext(), R.string.ki_taskActivate) {
            // Written by doWork and read in onAutoDismiss of the same task.
            boolean wasActivated = false;
            
            @Override
            protected void onAutoDismiss() {
                if (!wasActivated) {
                    Toast.makeText(this.getContext(), R.string.ki_msgNotActivated, Toast.LENGTH_SHORT).show();
                }
                refreshNotifier.dispatch(rootView, account);
            }

            @Override
            protected void doWork() {
                final Note n = account;
                if (n == null) return;
                wasActivated = n.isInParent();
            }
        }.start();
    }

}
