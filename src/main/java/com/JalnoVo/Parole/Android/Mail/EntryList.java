package com.JalnoVo.Parole.Android.Mail;

import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.SyncVault;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * An ordered list of mail identities of one vault, without duplicates: the recipients of a row,
 * the identities shown by IdentityIcons or passed to ActivityIdentities.
 */
public class EntryList {
    private final SyncVault vault;
    private final ArrayList<MailIdentity> entries = new ArrayList<MailIdentity>();
    private boolean changed = true;

    public EntryList(SyncVault vault) {
        this.vault = vault;
    }

    public SyncVault getVault() {
        return vault;
    }

    public SyncVault getMaster() {
        return vault;
    }

    public List<MailIdentity> getEntries() {
        return entries;
    }

    public Iterable<MailIdentity> getIdentities() {
        return entries;
    }

    /**
     * A copy of the identities, for callers that keep their own list.
     */
    public List<MailIdentity> build() {
        return new ArrayList<MailIdentity>(entries);
    }

    public int size() {
        return entries.size();
    }

    public int count() {
        return entries.size();
    }

    public void reset() {
        if (!entries.isEmpty()) {
            entries.clear();
            changed = true;
        }
    }

    /**
     * True when identities were added, removed or resolved since the last call.
     */
    public boolean isChanged() {
        boolean result = changed;
        changed = false;
        return result;
    }

    private MailIdentity find(MailIdentity identity) {
        for (MailIdentity entry : entries) {
            if (entry == identity || entry.isSameAs(identity)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Adds the identity unless an equal one is listed; returns the listed instance.
     */
    public MailIdentity add(MailIdentity identity) {
        if (identity == null) {
            return null;
        }
        MailIdentity found = find(identity);
        if (found != null) {
            return found;
        }
        entries.add(identity);
        changed = true;
        return identity;
    }

    public boolean addIdentity(MailIdentity identity) {
        return identity != null && add(identity) == identity;
    }

    /**
     * The identity of the credential (or of the uuid, when the credential is not loaded), shared
     * with an equal one already listed.
     */
    public MailIdentity obtain(Credential credential, UUID uuid) {
        if (credential == null && uuid == null) {
            return null;
        }
        return add(new MailIdentity(credential, uuid));
    }

    public MailIdentity add(Credential credential, UUID uuid) {
        return obtain(credential, uuid);
    }

    /**
     * The credential's identity; without a credential the address stands for it.
     */
    public MailIdentity add(Credential credential, Address address) {
        if (credential != null) {
            return obtain(credential, null);
        }
        return address == null ? null : add(new MailIdentity(address));
    }

    public void add(Credential[] credentials) {
        if (credentials == null) {
            return;
        }
        for (Credential credential : credentials) {
            obtain(credential, null);
        }
    }

    public void add(Collection<Address> addresses) {
        if (addresses == null) {
            return;
        }
        for (Address address : addresses) {
            if (address != null) {
                add(new MailIdentity(address));
            }
        }
    }

    public void addEntries(EntryList other) {
        if (other == null || other == this) {
            return;
        }
        for (MailIdentity identity : other.entries) {
            add(identity);
        }
    }

    public void removeEntries(EntryList other) {
        if (other == null) {
            return;
        }
        for (MailIdentity identity : other.entries) {
            MailIdentity found = find(identity);
            if (found != null) {
                entries.remove(found);
                changed = true;
            }
        }
    }

    /**
     * Looks up the credentials of address-only identities in the vault.
     */
    public void resolveAll() {
        for (MailIdentity identity : entries) {
            if (identity.isUnloaded() && identity.resolveLazily(vault)) {
                changed = true;
            }
        }
    }

    /**
     * The display names, separated by commas.
     */
    public String toText() {
        StringBuilder text = new StringBuilder();
        for (MailIdentity identity : entries) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(identity.getDisplayName());
        }
        return text.toString();
    }
}
