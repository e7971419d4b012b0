package app.hydrate;

import util.core.StreamException;

/**
 * A source of bytes with a known length and a current position
 */
public interface SeekableInput {
	
	/**
	 * Reads up to n bytes into b
	 * @param b		- a buffer to receive output
	 * @param off	- the offset in b at which to write
	 * @param n		- the number of bytes to read
	 * @return		- the total number of bytes output
	 * @throws StreamException
	 */
	int read2(byte[] b, int off, int n) throws StreamException;
	
	/**
	 * This returns the total number of bytes in the source
	 * @return
	 */
	int getLength();
	
	/**
	 * Get the current position of the stream
	 * @return
	 */
	int getPosition();
}
