package com.JalnoVo.Parole.Android.Mail;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import app.ui.poster.ReportTask;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Profile;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

import util.core.FileNames;
import util.core.StringUtils;

import java.util.UUID;

/**
 * the smallest unit in a email-list, it manages a Identity both from
 * knoten to addresses as well as optional information of a
 * address.
 * <ul>
 *     <li>address preview from a given address</li>
 *     <li>can actively look-up the Knoten</li>
 * </ul>
 */

public class MailIdentity {
    private boolean bcc;
    private int priority;
    private Address address;
    private Credential entry;
    private UUID uuid;

    /**
     * identity form knoten, this does not resolve directly<br>
     * use resolveEntry() to resolve.
     */
    public MailIdentity(Credential entry, UUID uuid) {
        this.entry = entry;
        // A nil uuid is replaced by the entry's uuid when an entry is given. Otherwise the uuid is
        // kept as passed, which may be nil.
        if (FileNames.isNil(uuid) && this.entry != null) {
            this.uuid = this.entry.getId();
        } else {
            this.uuid = uuid;
        }
    }

    /**
     * identity from parsed address, resolve at runtime for more details
     */
    public MailIdentity(Address source) {
        address = source;
    }

    /**
     * helper to fetch the first address of the entry
     */
    private String firstName() {
        // Returns the first address of the entry, or null when it is unloaded or has no addresses.
        if (isUnloaded()) {
            return null;
        }
        for (String value: entry.getTags()) {
            return value;
        }
        return null;
    }

    /**
     * return localized text for "me" as a name
     */
    public static String getMyName() {
        Application app = ParoleSettings.instance.application;
        // Without an application the result is "" rather than a localized name.
        if (app == null) {
            return "";
        }
        return app.getResources().getString(R.string.mailNameMe);
    }

    /**
     * helper for method calls
     */
    private static Resources getResources() {
        Application app = ParoleSettings.instance.application;
        return app == null ? null : app.getResources();
    }

    /**
     * return localized text for unknown person
     */
    public static String getUnknownName() {
        Application app = ParoleSettings.instance.application;
        if (app == null) {
            return "";
        }
        return app.getResources().getString(R.string.ac_unknown);
    }

    /**
     * resolve Uuid from source, for global usage in a account
     */
    private boolean resolveUuid() {
        // Returns false when the lookup found no entry. A nil uuid is then filled from the found
        // entry.
        if (entry == null) {
            return false;
        }
        if (FileNames.isNil(uuid)) {
            // reset to non-nil
            uuid = entry.getUuid();
        }
        return true;
    }

    /**
     * a already known address, null if not set.<br>
     * this will not resolve address-Strings, use getDisplayX methods as needed.
     */
    public String getAddress() {
        return address == null ? null : address.getEmail();
    }

    /**
     * resolve entry if possible to perfect details
     */
    public boolean resolveEntry(SyncVault account) {
        // An already resolved entry counts as success and no lookup is repeated.
        if (entry != null) {
            return true;
        }
        if (account == null) {
            return false;
        }
        // use Address as lookup: Profile container
        if (address != null) {
            Profile profile = account.getProfile();
            // Address lookup goes through the profile. The flag arguments differ from
            // resolveLazily and resolveAddress.
            entry = profile.resolve(address, true, false);
        } else {
            // reverse lookup: global container
            if (FileNames.isNil(uuid)) {
                return false; // nothing we can do
            }
            // With no address, only a non-nil uuid can be looked up.
            entry = account.operations.loadCredential(uuid);
        }
        return resolveUuid();
    }

    public Credential getEntry() {
        return entry;
    }

    /**
     * process as-is, and do not create a entry if not already known.
     */
    public boolean resolveLazily(SyncVault account) {
        // Unlike resolveEntry, an already resolved entry returns false here, so true means this
        // call found one.
        if (entry != null || account == null) {
            return false;
        }
        // use Address as lookup: Profile container
        if (address != null) {
            Profile profile = account.getProfile();
            entry = profile.resolve(address, false, false);
        } else {
            // reverse lookup: global container
            if (FileNames.isNil(uuid)) {
                return false; // nothing we can do
            }
            // Uses findEntry where resolveEntry uses loadEntry.
            entry = account.operations.findLocalCredential(uuid);
        }
        return resolveUuid();
    }

    /**
     * a display name, this resolves a place value, e.g. the Knoten name if
     * available, or falls back to parsing from saved Address string.<br>
     * gracefully degrades again.
     */
    public String getDisplayName() {
        if (isUnloaded()) {
            // Unloaded identities show the parsed address name, or the localized unknown name when
            // there is no address.
            return address == null ? getUnknownName() : address.getDisplayName();
        }
        // always allow "Me" over everything else
        if (entry.isOwner() && ParoleSettings.instance.mailNameMe.getValue()) {
            return getMyName();
        }
        // try detail
        String name = null;
        // Name order is parent name, then entry name, then uuid text. Each later one is used only
        // when the earlier one is empty.
        if (entry.hasLevel()) {
            // standard display, show parent (if available)
            Knoten lead = entry.getParent();
            if (lead != null) {
                name = lead.getName();
            }
        }
        if (StringUtils.isEmpty(name)) {
            // resolve value from registration
            name = entry.getName();
            if (StringUtils.isEmpty(name)) {
                name = FileNames.format(entry.getUuid(), true); // last resort: uuid
            }
        }
        return name;
    }

    /**
     * return standard name if available, else name-part of address.<br>
     * returns get-unknown-name, if the entry is not loaded.
     */
    public NameAddress getDisplayInfo() {
        if (isUnloaded()) {
            return new NameAddress(getUnknownName(), null);
        }
        Knoten lead = entry.getParent();
        // With a parent and a parent count above 0, the parent name comes first. With a parent but
        // a count of 0, the entry name comes first and the parent name second.
        if (lead != null) {
            // default - person name / possible crypt name
            if (entry.hasLevel()) {
                return new NameAddress(lead.getName(), entry.getName());
            }
            // cryptMode - owner name / possible crypt name
            return new NameAddress(entry.getName(), lead.getName());
        }
        // get first address we can get ..
        String first = firstName();
        // Without any address, the uuid text stands in as the second part.
        if (first == null) {
            first = FileNames.format(entry.getUuid(), true); // default: uuid name
        }
        return new NameAddress(entry.getName(), first);
    }

    /**
     * compare via instanceof<br>
     * implicit check for null
     */
    @Override
    public boolean equals(Object compare) {
        // Delegates to isSameAs; a null or a foreign type gives false.
        if (compare instanceof MailIdentity) {
            return isSameAs((MailIdentity) compare);
        }
        return false;
    }

    /**
     * hash by address if known, else by uuid, matching isSameAs
     */
    @Override
    public int hashCode() {
        if (address != null) {
            return address.hashCode();
        }
        return FileNames.isNil(uuid) ? 0 : uuid.hashCode();
    }

    public int getPriority() {
        return priority;
    }

    /**
     * styled version for display, this uses the name-display
     * @see #getDisplayName
     */
    public CharSequence getStyledDisplayName() {
        String name = getDisplayName();
        // Priority 4 renders bold and 3 renders italic; MailRowItem assigns 4 to its own identity
        // and 3 to the secondary one. Priority 1 is colored only when not marked as bcc.
        if (priority >= 3) {
            // if we have a name, we print it highlighted
            SpannableStringBuilder result = new SpannableStringBuilder(name);
            result.setSpan(new StyleSpan(priority == 4 ? Typeface.BOLD : Typeface.ITALIC), 0,
                result.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            return result;
        } else if (priority == 1 && !bcc) {
            // print in bcc color
            Resources rs = getResources();
            // Without resources the plain name is returned.
            if (rs != null) {
                SpannableStringBuilder result = new SpannableStringBuilder(name);
                int bcc_color = rs.getColor(R.color.mailIdentityBCC);
                result.setSpan(new ForegroundColorSpan(bcc_color), 0,
                    result.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return result;
            }
        }
        return name;
    }

    /**
     * getter for Uuid<br>
     * this is null if the identity was created from an address and is not resolved yet
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Queues a request for this identity with the vault's server: it runs off the UI thread and
     * the identity arrives in the vault later.
     */
    public void queueRequest(final SyncVault vault) {
        final UUID id = uuid;
        if (vault == null || FileNames.isNil(id)) return;
        new ReportTask((DialogManager) null, R.string.mc_requestedIdentity) {
            @Override
            protected void doWork() {
                vault.operations.fetchCredential(id, true);
            }
        }.startHeadless();
    }

    /**
     * address or valid entry set?
     */
    public boolean isResolvable() {
        // Resolvable with an address, or with an entry that reports itself valid.
        if (address == null && (entry == null || !entry.isValid())) {
            return false;
        }
        // address ok
        return true;
    }

    /**
     * address set, but entry not resolved yet?
     */
    public boolean isUnresolved() {
        return address != null && entry == null;
    }

    /**
     * true if this item could not be loaded yet.
     * @see #resolveEntry
     */
    public boolean isUnloaded() {
        return entry == null;
    }

    /**
     * set as active bcc
     */
    public void markAsBcc() {
        this.bcc = true;
    }

    /**
     * ensure to seed the address if it is unknown yet.<br>
     * this works on Address if the entry is not yet loaded.
     */
    public boolean resolveAddress(SyncVault account) {
        if (entry != null) {
            return true; // done
        }
        if (account == null) {
            return false;
        }
        if (address == null) {
            return false;
        }
        entry = account.getProfile().resolve(address, false, true);
        return resolveUuid();
    }

    /**
     * set priority, to the highest one of multiple<br>
     * a value of 0 is the lowest possible priority.
     */
    public void setPriority(int n) {
        // Priority only ever rises. For example, setPriority(2) followed by setPriority(1) keeps
        // 2.
        if (n > priority) {
            priority = n;
        }
    }

    /**
     * compare by address if known, else by uuid
     */
    public boolean isSameAs(MailIdentity compare) {
        if (compare == null) {
            return false;
        }
        // When this identity has an address, only addresses are compared and the uuid is ignored.
        if (address != null) {
            return address.equals(compare.address);
        }
        return FileNames.sameUuid(uuid, compare.uuid);
    }

    /**
     * a name-to address bundle to display a name/addresss combination.
     */
    public static class NameAddress {
        public String name;
        public String address;

        public NameAddress(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }
}
