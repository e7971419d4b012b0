/*
 * Keeps one secret per master, keyed by the master's UUID and tagged with a type byte, in a lazily
 * created static cache. Entries hold their payload encrypted and are persisted as two parallel
 * setting arrays: master IDs, and Base64 strings with the type sealed inside. An older array
 * without types is read only when the typed one is empty. The public methods reject a null master
 * and go through getCache, and storePassword writes the settings back only when putEntry reports a
 * change.
 */
package com.JalnoVo.Parole.Android.Unlock;

import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.crypt.ReportStorage;
import app.core.hydrate.Base64Codec;
import util.core.ArrayUtil;
import util.core.FileNames;
import util.core.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.UUID;

/**
 * passwords are kept per master, encrypted, in the settings
 */
public class PasswordStore {
    /**
     * Created on first use by getCache and kept for the life of the process, so settings changed
     * elsewhere afterwards are not reread.
     */
    static private PasswordCache cache;
    /**
     * One cipher instance shared by every entry, for both encrypting and decrypting.
     */
    static private ReportStorage cipher = new ReportStorage("lokaleParole1");

    private static PasswordCache getCache() {
        if ( cache == null )
            cache = new PasswordCache();
        return cache;
    }

    /**
     * capsulates an entry in the list of saved passwords
     */
    private static class SecretEntry {
        public byte   type = 0;
        public byte[] data;

        /**
         * In the typed format the whole decoded value is encrypted, with the type as its first
         * byte. The type is split off and the bytes after it are re-encrypted, so data holds only
         * encrypted payload. In the older format the decoded bytes are kept as they are and type
         * stays 0.
         */
        public SecretEntry(String text, boolean encrypted) throws Exception {
            data =  Base64Codec.decode(text);
            if ( !encrypted )
                return;
            cipher.decryptInPlace(data);
            type = data[0];
            data = ArrayUtil.copyRange(data,1,data.length-1);
            cipher.encryptInPlace(data);
        }

        /**
         * May throw UnsupportedEncodingException from cryptText, which putEntry treats as no
         * change.
         */
        public SecretEntry(String text, byte passwordType) throws UnsupportedEncodingException {
            type = passwordType;
            data = cipher.cryptText(text);
        }

        /**
         * Returns null when the requested type differs from the stored one or the text cannot be
         * decoded.
         */
        public String decryptFor(byte passwordType) {
            if ( passwordType != type )
                return null;
            try {
                // The cipher gets a copy, so data itself is not handed over for decryption.
                byte[] t = ArrayUtil.copyOf(data);
                return cipher.decryptText(t);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        @Override
        public boolean equals(Object other) {
            return   other instanceof SecretEntry &&
                    ((SecretEntry)other).type==type &&
                    ArrayUtil.equal(((SecretEntry)other).data, data);
        }

        @Override
        public String toString() {
            // Inverse of the typed constructor: decrypt a copy of the payload, prepend the type
            // byte, encrypt the combined bytes and encode them in Base64.
            byte[] d = new byte[]{ type };
            byte[] e = ArrayUtil.copyOf(data);
            cipher.decryptInPlace(e);
            d = ArrayUtil.concat(new byte[][]{ d, e });
            cipher.encryptInPlace(d);
            return Base64Codec.encode(d);
        }
    }
    /**
     * caching class for saved passwords
     */
    private static class PasswordCache {
        private HashMap<UUID,SecretEntry> entries = new HashMap<>();

        /**
         * this constructor loads all saved password entries.
         * If there are none in the typed format, the older format without type is read.
         */
        public PasswordCache() {
            String[] ids = ParoleSettings.instance.paroleSavedID.getValue();
            if ( ids==null || ids.length<1 )
                return;

            // Returns true as soon as the typed array has any values, even if every entry in it
            // fails to load, so the legacy array is then ignored.
            if ( loadEntries(ids, ParoleSettings.instance.paroleSavedP.getValue(), true) )
                return;
            loadEntries(ids, ParoleSettings.instance.paroleSaved.getValue(), false);

        }

        private boolean loadEntries(String[] ids, String[] values, boolean withType) {
            if ( values==null || values.length<1 )
                return false;

            // IDs and values are paired by index, and surplus items in the longer array are
            // ignored. A pair with a nil ID, empty text, or a parse or decryption failure is
            // skipped without an error.
            for  ( int i=0; i<Math.min(ids.length, values.length); i++) {
                try {
                    UUID id = FileNames.parse(ids[i]);
                    if (FileNames.isNil(id) )
                        continue;
                    String txt = values[i];
                    if ( StringUtils.isEmpty(txt) )
                        continue;

                    SecretEntry e = new SecretEntry(txt, withType);
                    entries.put(id, e);
                } catch (Exception dummy) {
                }
            }
            return true;
        }

        public void saveEntries() {
            int n = entries.size();
            // An empty cache clears all three settings, the old format included.
            if ( n<1 ) {
                ParoleSettings.instance.paroleSavedID.setValue(null);
                ParoleSettings.instance.paroleSaved.setValue(null);
                ParoleSettings.instance.paroleSavedP.setValue(null);
                return;
            }
            String[] ids = new String[n];
            String[] hashes = new String[n];

            int idx = 0;
            // ids and hashes are filled at the same index, so the pairing survives the arbitrary
            // HashMap order.
            for ( UUID id : entries.keySet() ) {
                if ( FileNames.isNil(id) )
                    continue;
                ids[idx] = FileNames.format(id, true);
                hashes[idx] = entries.get(id).toString();
                idx++;
            }

            ParoleSettings.instance.paroleSavedID.setValue(ids);
            ParoleSettings.instance.paroleSavedP.setValue(hashes);
            // After any save only the typed format remains, which the constructor then prefers.
            ParoleSettings.instance.paroleSaved.setValue(null); // wir nutzen es nun nicht mehr
        }

        public String getPassword(SyncVault master, byte type) {
            if ( master==null )
                return null;
            UUID masterID = master.getId();
            if ( FileNames.isNil(masterID) )
                return null;

            // null means there is no entry for this master, or its entry has another type.
            SecretEntry entry = entries.get(masterID);
            return entry==null ? null : entry.decryptFor(type);
        }

        public boolean hasEntry(SyncVault master, int type) {
            if ( master==null )
                return false;
            UUID masterID = master.getId();
            if ( FileNames.isNil(masterID) )
                return false;
            SecretEntry e = entries.get(masterID);
            return e!=null && e.type==type && e.data!=null;
        }

        public boolean putEntry(SyncVault master, String text, byte type) {
            if ( master==null )
                return false;
            UUID masterID = master.getId();
            if ( FileNames.isNil(masterID) )
                return false;

            // Empty text means delete, but only an entry of the same type. With a stored type-1
            // entry, a call with type 0 and empty text returns false and keeps the entry.
            if ( StringUtils.isEmpty(text) ) {
                SecretEntry e = entries.get(masterID);
                if ( e==null )
                    return false; // wir muessen nichts loeschen
                if ( e.type!=type )
                    return false; // wir wollen es nicht loeschen
                entries.remove(masterID);
                return true;
            }
            boolean changed = false;
            try {
                // changed is true for a new master, or when the type or encrypted bytes differ
                // from the replaced entry. An encoding failure returns false.
                SecretEntry e = new SecretEntry(text, type);
                SecretEntry old = entries.put(masterID, new SecretEntry(text, type));
                changed = old == null || !old.equals(e);
            } catch (UnsupportedEncodingException ignored) {
            }
            return changed;
        }

    }


    /**
     * Type 0 is the default for the overloads that take no type.
     */
    public static boolean hasPassword(SyncVault master) {
        return hasPassword(master, (byte) 0);
    }

    public static boolean hasPassword(SyncVault master, byte type) {
        if ( master==null )
            return false;
        return getCache().hasEntry(master, type);
    }

    public static boolean storePassword(SyncVault master, String password) {
        return storePassword(master, password, (byte) 0);
    }

    public static boolean storePassword(SyncVault master, String password, byte type) {
        if ( master==null )
            return false;
        boolean changed = getCache().putEntry(master, password, type);
        // cache is non-null here, because getCache has just created it if needed.
        if ( changed )
            cache.saveEntries();
        return changed;
    }

    public static String getPassword(SyncVault master, byte type) {
        if ( master==null )
            return null;
        return getCache().getPassword(master, type);
    }

    public static String getPassword(SyncVault master) {
        return getPassword(master, (byte) 0);
    }


}
