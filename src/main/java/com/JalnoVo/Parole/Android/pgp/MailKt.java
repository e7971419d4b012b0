/*
 * Static conversions: a PGP public key into a PgpPublicKeyInfo, text into an Address, and an
 * invalid Address into null.
 */
package com.JalnoVo.Parole.Android.pgp;

import com.JalnoVo.Parole.Address;

import org.spongycastle.openpgp.PGPPublicKey;

public final class MailKt {

	public static final PgpPublicKeyInfo toProperties(PGPPublicKey key) {
		return new PgpPublicKeyInfo(key);
	}

	public static final Address toEMailAddress(String text) {
		return new Address(text);
	}

	public static final Address ifValid(Address address) {
		return !address.isValid() ? null : address;
	}
}
