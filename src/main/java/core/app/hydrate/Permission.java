package core.app.hydrate;

/** Access that a vault grants to protected values: reading, and writing. */
public interface Permission {

	/** True when the access allows reading, or writing when write is set. */
	boolean allow( boolean write );
}
