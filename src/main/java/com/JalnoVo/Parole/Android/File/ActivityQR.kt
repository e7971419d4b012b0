/*
 * Packs a file identifier, a version and an optional token into a shareable code, and reads such
 * codes back. QrToken subclasses supply the id and version. encodeId prefixes a version letter,
 * appends the token after the separator, encrypts the text with the shared ReportStorage and
 * Base64-encodes it URL-safe. shareUrl puts that after a share path built from the master's active
 * list tag, and ParsedToken reverses the process from text or a URI. For version 1, resolveToken
 * fills a missing token from the password stores before encoding.
 */
package com.JalnoVo.Parole.Android.File

import android.net.Uri
import android.util.Base64
import com.JalnoVo.Parole.Android.Unlock.PasswordStore
import com.JalnoVo.Parole.Android.ParoleActivity
import com.JalnoVo.Parole.RecordStore
import com.JalnoVo.Parole.SyncVault
import com.JalnoVo.Parole.crypt.ReportStorage
import util.core.FileNames
import java.util.UUID

abstract class ActivityQR: ParoleActivity() {
    /**
     * The result of reading a code; fields stay null and version stays 0 unless a compact payload
     * decodes.
     */
    class ParsedToken {
        var token:String? = null
            private set
        var extra: String? = null
            private set
        var version: Byte = 0
            private set

        constructor(s:String?) {
            parseText(s)
        }

        /**
         * Delegates with a null string, which parseText rejects at once, then reads the URI.
         */
        constructor(u: Uri?) : this(null as String?) {
            parseUri(u)
        }

        /**
         * A string that parses as a URI with a scheme is handled only as a URI and never falls back
         * to compact decoding.
         */
        private fun parseText(s:String?):Boolean
        {
            if (s == null) {
                return false
            }
            try {
                val u: Uri? = Uri.parse(s)
                // A string with no scheme is taken as a bare compact payload and decoded directly.
                if (u != null && u.scheme != null) {
                    val b = parseUri(u)
                    return b
                }
            } catch (ex: Exception) {
                return false
            }

            return parseCompact(s)
        }

        private fun parseCompact(s:String):Boolean
        {
            try {
                // The payload is URL-safe Base64 without padding, matching encodeId; decoding or
                // decryption failures land in the empty catch and leave the fields unset.
                val c = _crypter.decryptText(Base64.decode(s, base64Flags))
                if (c != null && c.length >= 2) {
                    // first character encodes the version: 'b' = 1 ... '{' = 26
                    val v = c[0] - 'a'
                    if (v in 1..26) {
                        val s = c.substring(1)

                        // Only the first separator splits, so extra may itself contain separators,
                        // and a separator at index 0 is not a split. For example, decrypted text
                        // "babc$t" gives version 1, token "abc" and extra "t".
                        val x = s.indexOf(separator)
                        if (x > 0) {
                            token = s.substring(0, x)
                            extra = s.substring(x + 1)
                        } else {
                            token = s
                        }
                        version = v.toByte()
                    }
                }
            } catch (ex: Exception) {
            }

            // The return is false on every path, so success shows only in isValid.
            return false
        }

        val isValid: Boolean
            get() {
                // Valid once a version from 1 to 26 and a token have been read.
                return version > 0 && token != null
            }
        val isVersionOne: Boolean
            get() {
                return isValid && version == 1.toByte()
            }

        /** A version-1 code brings files whose passwords go into the master. */
        fun needsMaster(): Boolean = isVersionOne

        private fun parseUri(u: Uri?):Boolean
        {
            if (u == null) {
                return false
            }
            // Only http and https links are read; the payload is everything after the first share
            // path in the full link text, up to its end.
            if (u.scheme != "http" && u.scheme != "https") {
                return false
            }
            val s = u.toString()
            val x = s.indexOf(sharePath)
            if (x < 0) {
                return false
            }
            val ids = s.substring(x + sharePath.length)
            return parseCompact(ids)
        }
    }

    /**
     * The base for a shareable code: loaded gates token resolution, and token is the secret
     * appended after the id.
     */
    abstract class QrToken {
        private val activity: ParoleActivity
        protected  var  loaded: Boolean = false
        protected  var  token: String? = null

        open val id: String
            get() = ""
        open val version: Byte
            get() = 0

        constructor(activity: ParoleActivity) {
            this.activity = activity
        }

        fun resolveToken():Boolean
        {
            if (! loaded) {
                return false
            }
            if (token != null) {
                return true
            }
            val activeMaster = ParoleActivity.currentMaster ?: return false

            // Only version 1 carries a token. It comes first from PasswordStore, then, when
            // settings report no current file open, from the master's stored password through a
            // MasterSync run.
            if (version.toInt() == 1) {
                token = PasswordStore.getPassword(activeMaster)
                if (token != null) {
                    return true
                }
                if (ParoleActivity.settings.isCurrentFileOpen) {
                    return false
                }

                val f :ParoleActivity.MasterSync = object : ParoleActivity.MasterSync() {
                    override fun onMaster(master: SyncVault): Boolean {
                        this@QrToken.token = getStoredPassword(master, activeMaster)
                        return this@QrToken.token != null
                    }
                }
                return f.runWithMaster()
            }

            return false
        }

        /**
         * True only for a loaded version-1 code whose token is still missing after resolveToken.
         */
        fun isTokenMissing():Boolean
        {
            if (! loaded) {
                return false
            }
            if (version.toInt() != 1) {
                return false
            }
            if (token != null) {
                return false  // token available
            }
            resolveToken()
            return token == null
        }

        /**
         * An empty id gives an empty string, so shareUrl then returns just the base link. For
         * example, version 1 with id "abc" and token "t" encrypts the text "babc$t".
         */
        fun encodeId(): String {
            val i = id
            if (i.isEmpty()) {
                return ""
            }
            var s = ('a' + version.toInt()).toString() + i
            if (token != null) {
                s += separator + token
            }
            val r = _crypter.cryptText(s)
            val x = Base64.encodeToString(r, base64Flags)
            return x
        }

        fun buildUrl():String
        {
            // Only the scheme and authority of the tag are kept; with no master or no tag, the
            // empty string has no scheme and the base is empty.
            val currentHost = ParoleActivity.currentMaster?.activeList?.tag ?: ""
            try {
                val u = Uri.parse(currentHost)
                return if ((u.scheme == "http" || u.scheme == "https")
                ) u.scheme + "://" + u.encodedAuthority + "/en" + sharePath else ""
            } catch (ex: Exception) {
                // Ignore
            }

            return ""
        }

        /**
         * Resolves the token first, so a version-1 link includes it whenever one can be found.
         */
        val shareUrl:String
            get() {
                if (ParoleActivity.currentMaster != null) {
                    this.resolveToken()
                    val url = buildUrl() + encodeId()
                    return url
                }
                return ""
            }

        fun showTokenQr():Boolean
        {
            // Opens the QR display screen with this token as its call argument.
            val i = ActivityShowTokenQR::class.java
            ParoleActivity.startCall(this.activity, i, this)
            return true
        }
    }

    class UuidQrToken(activity: ParoleActivity, id: UUID, vers: Byte):  QrToken(activity) {
        private val _id: UUID = id
        private val vers: Byte = vers

        override val id: String
            get() {
                return FileNames.format(_id, false)
            }

        override val version: Byte
            get() {
                return vers
            }
    }

    class InfoQrToken(activity: ParoleActivity, info: RecordStore.StoredRecord):  QrToken(activity) {
        private val _info: RecordStore.StoredRecord = info

        /**
         * Only this subclass can mark itself loaded; a UuidQrToken stays unloaded, so resolveToken
         * and isTokenMissing return false for it.
         */
        fun markLoaded():InfoQrToken
        {
            loaded = true
            return this
        }

        override val id: String
            get() {
                return _info.name
            }
        /**
         * The record's type serves as the code version.
         */
        override val version: Byte
            get() {
                return _info.type
            }
    }

    companion object {
        private val _crypter:ReportStorage = ReportStorage("tokenqr")
        /**
         * encodeId and buildUrl write with the separator and share path, and ParsedToken reads
         * with the same ones.
         */
        private var separator: String = "\$"
        private var sharePath: String = "/Share?id="
        private const val base64Flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    }
}
