/*
 * Reads an ASCII-armored PGP public key ring and exposes display fields for its key. The
 * companion's parse gets a PGPPublicKey from readKey and passes it to MailKt.toProperties to build
 * the result. Each instance takes the key's id, fingerprint, algorithm, strength and string user
 * ids when it is constructed, and formats the id and fingerprint as grouped hex lines. The owner
 * address comes from the first user id only.
 */
package com.JalnoVo.Parole.Android.pgp

import android.util.Log
import com.JalnoVo.Parole.Address
import org.spongycastle.bcpg.ArmoredInputStream
import org.spongycastle.openpgp.PGPPublicKey
import org.spongycastle.openpgp.bc.BcPGPPublicKeyRing
import java.io.ByteArrayInputStream
import java.io.IOException

/** Displayable properties of a PGP public key. */
internal class PgpPublicKeyInfo( key: PGPPublicKey ) {
    private val keyId: Long =
        key.keyID
    /**
     * A missing fingerprint becomes an empty array, which toHexGrouped renders as an empty string.
     */
    private val fingerprint: ByteArray =
        key.fingerprint
        ?: ByteArray( 0 )
    val algorithm: Int =
        key.algorithm
    val bitStrength: Int =
        key.bitStrength
    val userIds: List<String> =
        key.userIDs
        .asSequence()
        .filterIsInstance<String>()
        .toList()
    val keyIdHex: String =
        keyIdBytes.toHexGrouped( 10 )
    val fingerprintHex: String =
        fingerprint.toHexGrouped( 5 )

    /** First Owner as email address. */
    val owner: Address? =
        userIds.firstOrNull()
        ?.let { MailKt.toEMailAddress( it ) }
        ?.let { MailKt.ifValid( it ) }
    /** Non-null owner address detected. */
    val ownerFound: Boolean = owner != null

    /** Key ID as byte array. */
    val keyIdBytes: ByteArray
        get() {
            // Stores the 64-bit id big-endian, filling from the last slot: id 0x0102 gives six
            // zero bytes, then 01 and 02.
            val keyIdBytes = ByteArray( 8 )
            var byteIndex  = keyIdBytes.size - 1
            var value      = keyId
            while ( byteIndex >= 0 ) {
                keyIdBytes[ byteIndex ] = (value and 0xFFL).toByte()
                value = value shr 8
                --byteIndex
            }
            return keyIdBytes
        }

    /**
        Convert byte array to formatted hexadecimal string.

        Groups bytes in pairs and groups them together with short,
        fixed number of groups per line.
    */
    private fun ByteArray.toHexGrouped( groupsPerLine: Int ): String {
        if ( this.size < 1 ) return ""

        val builder = StringBuilder()
        // Two bytes make one group, so 5 groups means 10 bytes per line, and a 20-byte fingerprint
        // gives two full lines.
        val bytesPerLine = groupsPerLine * 2
        var byteCount    = 0
        while ( byteCount < this.size ) {
            val hex: String = String.format( "%02x", this[ byteCount ] )
            builder.append( hex )
            ++byteCount
            // A line break takes the place of the space that would follow the last group on a
            // line.
            if ( byteCount % bytesPerLine == 0 ) {
                builder.appendLine()
            } else {
                if ( byteCount % 2 == 0 ) {
                    builder.append( " " )
                }
            }
        }

        // Ends a partial last line; the 8-byte id at 10 groups per line is one line of four groups
        // plus this newline.
        if ( this.size % bytesPerLine > 0 ) {
            builder.appendLine()
        }

        return builder.toString()
    }

    companion object KeyringParser {
        private fun readKey( armored: String? ): PGPPublicKey? {
            try {
                if ( armored == null || armored == "" ) return null
                // Only the ring's master key is returned.
                return ByteArrayInputStream( armored.toByteArray() ).use { input ->
                    ArmoredInputStream( input ).use { armoredKey ->
                        BcPGPPublicKeyRing( armoredKey ).publicKey
                    }
                }
            } catch ( x: IOException ) {
                // Read failures are logged and return null, the same result as blank input.
                Log.e( "PGP", "Keyring", x )
                return null
            }
        }

        fun parse( armored: String? ): PgpPublicKeyInfo? {
            val key = readKey( armored )
            return if ( key != null ) MailKt.toProperties( key ) else null
        }
    }
}
