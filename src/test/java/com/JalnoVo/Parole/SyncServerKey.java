package com.JalnoVo.Parole;

import com.JalnoVo.Parole.crypto.CipherHalf;

/**
 * Test helper: binds a key that the vault shares with its server, as the server's startup task
 * does when the vault's file is loaded there (DocumentSync.StartupTask); the stand-in takes a copy
 * of the file instead and hands out no key.
 */
public final class SyncServerKey {

    private SyncServerKey() {
    }

    public static EncryptedBlob bind(SyncVault vault) throws Exception {
        EncryptedPayload key = new EncryptedPayload(vault.getDomain(), CipherHalf.generate(1));
        EncryptedBlob blob = new EncryptedBlob(key);
        vault.bindRefs(key.ref(), blob.ref());
        return blob;
    }
}
