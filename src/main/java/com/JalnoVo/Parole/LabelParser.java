package com.JalnoVo.Parole;

/**
 * Reads a shared label of the form "name" or "name:detail"; a label without a name is not valid.
 */
public class LabelParser {

	private final String  name;

	public LabelParser( String label ) {
		String s= label == null ? "" : label.trim();
		int colon= s.indexOf( ':' );
		name= colon < 0 ? s : s.substring( 0, colon ).trim();
	}

	public boolean isValid() {
		return ! name.isEmpty();
	}

	public String getName() {
		return isValid() ? name : null;
	}
}
