/*
 * Shows one stored token as a list row with a name, an icon and a validity text that a
 * RelativeTimeFormatter refreshes, and offers a context menu of token actions. setToken takes a
 * binding and resolves its record through syncRecord. updateViews then derives the text, picks the
 * icon from the token type and sets the icon drawable's level. Menu items are enabled from the
 * token's type and from whether its scope allows the current time. Removal and invalidation act on
 * the unlocked master vault from the activity and can notify the shared static tokenListeners. A
 * click opens the details activity for the current token.
 */
package com.JalnoVo.Parole.Android.File;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.hydrate.Timestamp;
import app.hydrate.WrappedList;

import common.base.ui.ClipboardHelper;
import app.ui.poster.ReportTask;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Tools.RelativeTimeFormatter;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TokenCreator;
import com.JalnoVo.Video.R;

public class TokenLineView extends LinearLayout {

    /**
     * Record last resolved from tokenSource; null means the row is blank and most menu items are
     * disabled.
     */
    private RecordStore.StoredRecord token;
    private RecordStore.RecordBinding tokenSource;

    private ParoleActivity activity;

    private ImageView imageView;
    private TextView nameText;
    private TextView validText;
    /**
     * Calls updateViews on each update, so the text and the icon level keep up with the clock.
     */
    private RelativeTimeFormatter validityCountdown;

    /**
     * Static, so its listeners are shared by every row; dispatch is called with this row and null
     * after removal or invalidation.
     */
    public final static ClickHandlerList<Object> tokenListeners = new ClickHandlerList<Object>();

    /**
     * Needs a context that ParoleActivity.fromContext can turn into the activity.
     */
    public TokenLineView(Context con) {
        this(ParoleActivity.fromContext(con));
    }

    /**
     * Inflates the row layout into this view and looks up its three children, so they exist before
     * setToken is called; the context menu is then registered with the activity's menu helper.
     */
    public TokenLineView(ParoleActivity con) {
        super(con);
        activity = con;
        activity.getLayoutInflater().inflate(R.layout.baum_token_line, this);

        nameText = (TextView) findViewById(R.id.btl_text);
        validText = (TextView) findViewById(R.id.btl_valid);
        imageView = (ImageView) findViewById(R.id.btl_img);
        validityCountdown = new RelativeTimeFormatter(validText, 25) {
            @Override
            protected void onUpdate() {
                updateViews();
            }
        };

        buildMenu();
    }

    @Override
    public boolean performClick() {
        // Falls back to opening the details activity with the current token when no click listener
        // handled the click.
        if (super.performClick()) return true;
        return ParoleActivity.startCall(activity, ActivityTokenDetails.class, token);
    }

    private void buildMenu() {
        ContextMenuHelper cmh = new ContextMenuHelper(this, R.menu.token_zeile) {
            @Override
            protected boolean canShow(DialogManager.MenuContext mc) {
                // Stores the token as menu data; the menu is shown only when a token is set.
                mc.data = token;
                return mc.data != null;
            }
        };
        activity.menuHelper.registerContextMenu(cmh);
        cmh.addListener(R.id.menuItemToken_copy, new MenuItemController() {
            {
                // Disabled items stay visible instead of being hidden, as in the other items that
                // set this flag.
                hideWhenDisabled = false;
            }

            @Override
            public boolean isItemEnabled(MenuItem sender) {
                // Copying is allowed only while the token's scope includes the current time; copy
                // and share use the same check.
                return token != null && token.allowsScope(Timestamp.now());
            }

            @Override
            public boolean onItemSelected(MenuItem sender) {
                new ClipboardHelper(activity).copy(token.getName());
                return true;
            }
        });
        cmh.addListener(R.id.menuItemToken_invalidate, new MenuItemController() {
            {
                hideWhenDisabled = false;
            }

            @Override
            public boolean isItemEnabled(MenuItem sender) {
                return token != null && token.allowsScope(Timestamp.now());
            }

            @Override
            public boolean onItemSelected(MenuItem sender) {
                invalidateToken(token);
                return true;
            }
        });
        cmh.addListener(R.id.menuItemToken_share, new MenuItemController() {
            {
                hideWhenDisabled = false;
            }

            @Override
            public boolean isItemEnabled(MenuItem sender) {
                return token != null && token.allowsScope(Timestamp.now());
            }

            @Override
            public boolean onItemSelected(MenuItem sender) {
                // Shares the token name as plain text through a chooser; any exception while
                // starting it is ignored.
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, token.getName());
                    sendIntent.setType("text/plain");
                    activity.startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.amt_header_tokenShare)));
                } catch (Exception e) {
                }
                return true;
            }
        });
        cmh.addListener(R.id.menuItemToken_details, new MenuItemController() {
            @Override
            public boolean onItemSelected(MenuItem sender) {
                if (token == null) return false;
                ParoleActivity.startCall(activity, ActivityTokenDetails.class, token);
                return true;
            }
        });
        cmh.addListener(R.id.menuItemToken_remove, new MenuItemController() {
            {
                hideWhenDisabled = false;
            }

            @Override
            public boolean isItemEnabled(MenuItem sender) {
                // Removal is offered only for tokens whose scope no longer includes now, the
                // reverse of the copy and share checks.
                if (token == null) return false;
                return !token.allowsScope(Timestamp.now());
            }

            @Override
            public boolean onItemSelected(MenuItem sender) {
                if (token == null) return false;
                // getBaum returns null when no vault is loaded; nothing is removed then and false
                // is returned.
                SyncVault v = getBaum();
                if (v == null) return false;
                // Removes the record by type and name, then dispatches to tokenListeners.
                v.getRecordStore().removeNamed(token.getType(), token.getName());
                tokenListeners.dispatch(TokenLineView.this, null);
                return true;
            }
        });
        cmh.addListener(R.id.menuItemToken_kmail, new MenuItemController() {
            {
                hideWhenDisabled = false;
            }

            @Override
            public boolean isItemEnabled(MenuItem sender) {
                if (token == null) return false;
                // Type 2 tokens cannot be sent this way; other types also need a scope that
                // includes now.
                if (token.getType() == 2) return false;
                return token.allowsScope(Timestamp.now());
            }

            @Override
            public boolean onItemSelected(MenuItem sender) {
                if (token == null) return false;
                activity.new TokenLauncher(token).send();
                return true;
            }
        });
        cmh.addListener(R.id.menuItemToken_kmailKey, new MenuItemController() {
            {
                hideWhenDisabled = false;
            }

            @Override
            public boolean isItemEnabled(MenuItem sender) {
                if (token == null) return false;
                // Sending with the password is only for type 1 tokens; includePassword is called
                // before send.
                if (token.getType() != 1) return false;
                return token.allowsScope(Timestamp.now());
            }

            @Override
            public boolean onItemSelected(MenuItem sender) {
                if (token == null) return false;
                ParoleActivity.TokenLauncher tl = activity.new TokenLauncher(token);
                tl.includePassword();
                tl.send();
                return true;
            }
        });
    }

    /**
     * Returns the master vault only while it is unlocked, else null, so callers skip their action.
     */
    protected SyncVault getBaum() {
        SyncVault v = activity.getMaster();
        if (v != null && v.isUnlocked()) return v;
        return null;
    }

    /**
     * Any exception from syncRecord is swallowed and gives null, which setToken shows as a blank
     * row.
     */
    private RecordStore.StoredRecord getInfo() {
        try {
            if (tokenSource != null) return tokenSource.syncRecord();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * When the resolved record is the same object as before, only the views are refreshed, so the
     * name is not reset. A null record clears the name, the validity text and the image.
     */
    public void setToken(RecordStore.RecordBinding tok) {
        tokenSource= tok;
        RecordStore.StoredRecord n = getInfo();
        if (token == n) {
            if (token != null) updateViews();
            return;
        }
        token = n;
        if (token == null) {
            nameText.setText("");
            validText.setText("");
            imageView.setImageBitmap(null);
        } else {
            nameText.setText(token.getName());
            updateViews();
        }
    }

    /**
     * Maps the type to an icon: types 1 to 4 get their drawables, while any other type or no token
     * gives 0.
     */
    private int getTokenNr() {
        if (token == null) return 0;
        switch (token.getType()) {
            case 1: return R.drawable.token_repl;
            case 2: return R.drawable.token_mail;
            case 3: return R.drawable.token_konto;
            case 4: return R.drawable.token_promo;
        }
        return 0x00;
    }

    /**
     * Types 1 and 2 get their own permanent-token labels; every other type uses the generic one.
     */
    private int getPermaTokenNameId() {
        if (token == null) return 0;
        switch (token.getType()) {
            case 1: return R.string.amt_permaReplToken;
            case 2: return R.string.amt_permaMailToken;
        }
        return R.string.amt_permaToken;
    }

    /**
     * Drawable level is 1 when the scope excludes now, 2 when in scope and the owner is valid, and
     * 0 otherwise. The checks run in that order, so an out-of-scope token gets 1 even if its owner
     * is valid.
     */
    private int getTokenLevel() {
        if (token == null) return 0;
        if (!token.allowsScope(Timestamp.now())) return 1; // leer
        if (token.isOwnerValid()) return 2; // leuchtend
        return 0x00; // aus
    }

    /**
     * Runs the invalidation in a report task; doWork does nothing when the vault is locked,
     * leaving fehler null.
     */
    protected void invalidateToken(final RecordStore.StoredRecord mmToken) {
        (new ReportTask(activity.menuHelper, R.string.amt_task_token_invalidate) {
            private String fehler;

            @Override
            protected void onAutoDismiss() {
                // Views and listeners are updated only when invalidate returned a non-null string.
                if (fehler == null) return;
                updateViews();
                tokenListeners.dispatch(TokenLineView.this, null);
            }

            @Override
            protected void doWork() {
                SyncVault b = getBaum();
                if (b == null) return;
                fehler= new TokenCreator(b.getActiveList()).invalidate(mmToken.getType(), mmToken.getName());
            }
        }).start();
    }

    /**
     * Collects the bindings whose record has type 2, optionally dropping those whose owner is not
     * valid or whose scope excludes now. Returns null, not an empty list, for a missing or locked
     * vault, a missing store or entry list, or when nothing matches. A binding whose syncRecord
     * throws or returns null is skipped. Example: entries of types 2, 1, 2 with both checks off
     * give a list of the two type 2 bindings.
     */
    public static WrappedList<RecordStore.RecordBinding> filterMailTokens(SyncVault b, boolean checkOwnership, boolean checkDate) {
        if (b == null) return null;
        if (!b.isUnlocked()) return null;
        RecordStore textManager = b.getRecordStore();
        if (textManager == null) return null;
        WrappedList<RecordStore.RecordBinding> zz0 = textManager.getEntries();
        if (zz0 == null) return null;
        if (zz0.size() < 1) return null;
        WrappedList<RecordStore.RecordBinding> zz= new WrappedList<RecordStore.RecordBinding>();
        for (RecordStore.RecordBinding e : zz0) {
            if (e == null) continue;
            try {
                RecordStore.StoredRecord ti= e.syncRecord();
                if (ti == null) continue;
                if (ti.getType() != 2) continue;
                if (checkOwnership && !ti.isOwnerValid()) continue;
                if (checkDate && !ti.allowsScope(Timestamp.now())) continue;
                zz.add(e);
            } catch (Exception e2) {
                // just skip
            }
        }
        return zz.size() >= 1 ? zz : null;
    }

    protected void updateViews() {
        if (token == null) return;
        // Sonderfall Dauertoken!
        Timestamp mme = token.getOwner();
        // Owner times matching Timestamp.MAX are permanent and show a type-specific label instead
        // of a countdown.
        if (!Timestamp.MAX.matches(mme)) {
            validText.setText(validityCountdown.format(mme.getMillis()));
        } else {
            validText.setText(getPermaTokenNameId());
        }
        int bid= getTokenNr();
        // The resource is set before the level so getDrawable returns the new drawable; resource 0
        // leaves no drawable, hence the null check.
        imageView.setImageResource(bid);
        // set fill level
        Drawable dr= imageView.getDrawable();
        if (dr != null) dr.setLevel(getTokenLevel());
    }

    /** A token with an end: its owner time is not the permanent Timestamp.MAX. */
    public boolean isTemporary() {
        return token != null && !token.isOwnerValid();
    }

    public boolean isReplToken() {
        // Level 1 means the scope excludes the current time.
        return token != null && getTokenLevel() == 1;
    }
}
