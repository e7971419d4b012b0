/*
 * Collects NFC records and turns those carrying the password external type into
 * EncryptedPasswordRecord objects. onParsed recognises each NDEF record by type and tag and
 * returns null for any other. The lookup methods scan the inherited records list for the first
 * password whose vault id matches a given SyncVault. take also removes that entry, and decryptFor
 * decrypts it.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.nfc.NdefRecord;

import app.nfc.NdefRecordSet;
import app.nfc.NfcRecord;

import com.JalnoVo.Parole.SyncVault;

import java.util.ArrayList;

/** Liste von verschlüsselten Paroles, die für den
 * Austausch mit externen Geräten gedacht sind.
 * @see EncryptedPasswordRecord
 * @see NfcRecord
 */
public class PasswordRecordList extends NdefRecordSet {

  @Override
  protected NfcRecord onParsed(NdefRecord record, NfcRecord recognized) {
    // The record id holds the vault UUID and the payload holds the ciphertext, as written by
    // EncryptedPasswordRecord.toRecord.
    if (matches(record,NdefRecord.TNF_EXTERNAL_TYPE,EncryptedPasswordRecord.PAROLE_TAG)) {
      return EncryptedPasswordRecord.parse(record.getId(), record.getPayload());
    }
    return null;
  }
  
  public EncryptedPasswordRecord[] getAll() {
    ArrayList<EncryptedPasswordRecord> found = new ArrayList<>();
    for (NfcRecord candidate : this.records) {
      if (candidate instanceof EncryptedPasswordRecord) {
        found.add((EncryptedPasswordRecord)candidate);
      }
    }
    // Entries keep the order they have in records.
    return found.toArray(new EncryptedPasswordRecord[found.size()]);
  }
  
  /** Liefert das erste passende Parole und entfernt
   * es aus der Liste.
   */
  public EncryptedPasswordRecord take(SyncVault syncer) {
    // Only the first match is removed; further records for the same vault stay in the list.
    EncryptedPasswordRecord pair = find(syncer);
    if (pair != null)
      this.records.remove(pair);
    return pair;
  }

  public EncryptedPasswordRecord find(SyncVault syncer) {
    if (syncer == null)
      return null;
    syncer.getId();
    for (NfcRecord candidate : this.records) {
      if (candidate instanceof EncryptedPasswordRecord) {
        EncryptedPasswordRecord pair = (EncryptedPasswordRecord)candidate;
        if (pair.matches(syncer))
          return pair;
      }
    }
    return null;
  }

  public String decryptFor(SyncVault keyManager) {
    EncryptedPasswordRecord pair = find(keyManager);
    // Null when no record matches or when decryption fails.
    return (pair == null) ? null : pair.decrypt(keyManager);
  }

  /** Entfernt Records, die kein Parole enthalten. */  
  public void removeOthers() {
    // Entries are collected first and removed after the loop, not while iterating records.
    ArrayList<NfcRecord> remove = new ArrayList<>();
    for (NfcRecord candidate : this.records) {
      if ((candidate instanceof EncryptedPasswordRecord))
        continue;
      remove.add(candidate);
    }
    records.removeAll(remove);
  }
}
