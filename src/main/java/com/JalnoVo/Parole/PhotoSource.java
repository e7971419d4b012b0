package com.JalnoVo.Parole;

/**
 * A contact known outside the vault (the device's address book): its name, one mail address and
 * a photo that is read only when asked for.
 */
public abstract class PhotoSource {

	/** Gives the contacts of one source. */
	public interface Provider {
		Iterable<PhotoSource> getEntries();
	}

	public final String name;
	public final Address address;

	public PhotoSource( String name, Address address ) {
		this.name = name;
		this.address = address;
	}

	/** The photo, or null when the contact has none. */
	public abstract byte[] getPhoto();
}
