package com.JalnoVo.Parole;

/**
 * Rules for the names under which a vault registers with its server.
 */
public final class UserNames {

	private UserNames() {}

	public static final class Validator {

		private Validator() {}

		/** 3 to 32 characters: letters, digits, '.', '-' and '_', starting with a letter. */
		public static boolean isValid( String name ) {
			return name != null && name.matches( "[A-Za-z][A-Za-z0-9._-]{2,31}" );
		}
	}
}
