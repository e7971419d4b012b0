package com.JalnoVo.Parole;

/** The import options of a put that a ticket number pays for (the app's offer), as the developer screen hands them on. */
public class Transfer {

	/** Import options that carry only the ticket number; openTransfer copies them into the vault's own. */
	public static class TextPayload extends MessageHandler.TextPayload {
		public TextPayload( int code ) {
			super( code );
		}
	}
}
