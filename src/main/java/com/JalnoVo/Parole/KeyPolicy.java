package com.JalnoVo.Parole;

/**
 * How a key is asked for (the mode of a MessageHandler.KeyRequest); the default asks with mode 0.
 */
public final class KeyPolicy {

	public final byte  mode;

	private KeyPolicy( byte mode ) {
		this.mode= mode;
	}

	public static KeyPolicy defaultPolicy() {
		return new KeyPolicy( (byte)0 );
	}
}
