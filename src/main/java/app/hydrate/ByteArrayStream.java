/*
 * Serves reads and seeks over one in-memory byte array with a single cursor. Reads move the cursor
 * forward, and seek places it. The length is always the array length.
 */
package app.hydrate;

import util.core.ArrayUtil;
import util.core.StreamException;

/**
 * This class allows using an array as stream. The specified
 * array is copied only when requested and never changed.
 */
public class ByteArrayStream extends SeekableStream
{
    private byte[] data;
    private int position;
    
    /**
     * A null array becomes an empty one. Without copy, the caller's array is shared, so later
     * changes to it show up in reads.
     */
    public ByteArrayStream(byte[] data, boolean copy) {
        if (data==null) {
            this.data=new byte[0];
        }
        else {
            if (copy) {
                this.data=ArrayUtil.copyOf(data);
            }
            else {
                this.data=data;
            }
        }
    }
    
    @Override
    public int read(byte[] buffer, int offset, int l)
    throws StreamException {
        if (!Streams.checkBounds(buffer, offset, l)) {
            //allow zero reading
            return 0;
        }
        // Reads stop at the array end. With length 10, position 8 and l=5, two bytes are copied.
        // At the end, 0 is returned.
        int r=Math.min(data.length-position, l);
        ArrayUtil.copy(data, position, buffer, offset, r);
        position+=r;
        return r;
    }

    @Override
    public int getLength() {
        return data.length;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int seek(int l) {
        // Positions past the end are clamped to the length.
        position=Math.min(l, data.length);
        return position;
    }
}
