/*
 * Wraps a password, encrypted for one SyncVault, as an NFC record and reads it back. create
 * encrypts the UTF-8 bytes with a KeyCipher derived from the vault root node's id and stores the
 * vault's own id next to the ciphertext. toRecord writes that id as the NDEF record id and the
 * ciphertext as payload under an external type, and parse rebuilds the object from those two
 * arrays. decrypt first checks the id with matches, then derives the key the same way and decrypts
 * a copy.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.nfc.NdefRecord;

import app.hydrate.Primitives;
import app.nfc.NfcRecord;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.crypt.KeyCipher;
import com.JalnoVo.Parole.crypt.ReportStorage;

import util.core.FileNames;
import util.core.StringUtils;

import java.nio.charset.Charset;
import java.util.UUID;

/** Ein verschlüsseltes Parole für den NFC-Transfer.
 * @see NfcRecord
 */
public class EncryptedPasswordRecord extends NfcRecord {
  /**
   * Id of the vault the password belongs to; matches compares it, and toRecord writes it as the
   * NDEF record id.
   */
  private UUID uuid;
  private byte[] payload;

  /**
   * External type name written by toRecord and checked by PasswordRecordList to recognise these
   * records.
   */
  static final byte[] PAROLE_TAG = "parole".getBytes();
  private static final Charset utf8 = Charset.forName("UTF-8");

  private EncryptedPasswordRecord(UUID owner, byte[] data) {
    this.uuid = owner;
    payload = data;
  }

  /** Erzeugt einen Record mit dem für die Datei
   * verschlüsselten Parole.
   */
  public static EncryptedPasswordRecord create(SyncVault keyFile, String password) {
    // A missing vault or an empty password gives null, so callers must handle a null record.
    if ((keyFile == null) || StringUtils.isEmpty(password))
      return null;
    UUID owner = keyFile.getId();
    Knoten slot = keyFile.getRoot();
    if (slot == null)
      return null;
    // The key comes from the root node's id, not from the vault id stored in the record; decrypt
    // must derive it the same way to get the text back.
    KeyCipher crypter = crypterFor(slot.getId());
    byte[] data = password.getBytes(utf8);
    crypter.encryptInPlace(data);
    return new EncryptedPasswordRecord(owner,data);
  }

  /** Erzeugt aus Id und Nutzdaten eines NFC-Records
   * ein verschlüsseltes Parole.
   */
  static EncryptedPasswordRecord parse(byte[] id, byte[] data) {
    if ((id == null) || (data == null))
      return null;
    try {
      // Any failure converting the id bytes yields null instead of a half-built record.
      UUID uuid = Primitives.uuidFromBytes(id);
      return new EncryptedPasswordRecord(uuid,data);
    } catch (Exception ignore) {
      return null;
    }
  }

  /** Wahr, wenn das verschlüsselte Parole für das
   * angegebene SyncVault bestimmt ist.
   */
  public boolean matches(SyncVault keyFile) {
    if (keyFile == null)
      return false;
    return FileNames.sameUuid(keyFile.getId(), uuid);
  }

  @Override
  public NdefRecord toRecord() {
    byte[] uuidBytes = Primitives.toBytes(this.uuid);
    return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, PAROLE_TAG, uuidBytes, payload);
  }

  public String decrypt(SyncVault keyFile) {
    if (!matches(keyFile))
      return null;
    try {
      // A vault without a root also throws here, and the catch turns that into null.
      KeyCipher crypter = crypterFor(keyFile.getRoot().getId());
      // auf einer Kopie entschlüsseln, damit der Record verschlüsselt bleibt
      byte[] data = payload.clone();
      crypter.decryptInPlace(data);
      return new String(data, utf8);
    } catch (Exception ignore) {
      return null;
    }
  }

  /**
   * The key material is the UUID bytes followed by one zero byte: a 16-byte serial gives a 17-byte
   * array whose index 16 is 0. WearTransferBase.keyFromUuid builds the same bytes, so both paths
   * share one key per root node.
   */
  private static KeyCipher crypterFor(UUID uuid) {
    byte[] serial = Primitives.toBytes(uuid);
    byte[] data = new byte[serial.length + 1];
    data[serial.length] = 0x00; // abschließendes Nullbyte
    for (int i = 0; i < serial.length; i++)
      data[i] = serial[i];
    return new ReportStorage(data);
  }
}
