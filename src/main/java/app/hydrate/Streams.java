package app.hydrate;

import app.threads.TaskManager;
import java.io.IOException;
import java.io.InputStream;
import util.core.ArrayUtil;
import util.core.BlockPolicy;
import util.core.StreamException;

/**
 * Helpers for SeekableInput and the stream implementations built on it.
 */
public class Streams {

	
	/**
	 * Note that this treats inputs of length 0 as EOF rather than throwing an exception
	 * @param b
	 * @param off
	 * @param len
	 * @return true if there is anything to transfer
	 * @throws StreamException
	 */
	public static boolean checkBounds(byte[] b, int off, int len) throws StreamException {
		if (b == null)
			throw new StreamException();
		if (off < 0)
			throw new StreamException();
		if (len < 0)
			throw new StreamException();
		// Bounds are checked with plain int addition, so off + len can overflow for very large
		// values.
		if (off + len > b.length)
			throw new StreamException();
		// A zero length is reported as nothing to transfer instead of an error.
		return len > 0;
	}
	
	
	public static int remaining(SeekableInput s) {
		return s.getLength() - s.getPosition();

	}

	public static boolean atEnd(SeekableInput s) {
		return s.getPosition() >= s.getLength();
	}
	
	/**
	 * read some or all of the stream up to a maximum length
	 * if the stream has fewer than the maximum remaining, 
	 * no undefined data will be included
	 * @param s
	 * @return
	 * @throws StreamException
	 */
	public static byte[] readUpTo(SeekableInput s, int maxLength) throws StreamException {
		if (s == null)
			return null;
		
		// A negative maxLength gives a negative array size and so fails.
		byte[] result = new byte[Math.min(maxLength, remaining(s))];
		if (result.length < 1)
			return result;
		
		int offset = 0;
		// This loops until filled, so a source that keeps returning 0 never lets it finish.
		while (offset < result.length)
			offset += s.read2(result, offset, result.length - offset);
		
		return result;
	}


	/**
	 * read the rest of the stream, in reads of at most maxLength bytes
	 * (in one read if maxLength <= 0)
	 * @param s
	 * @return
	 * @throws StreamException
	 */
	public static byte[] readAll(SeekableInput s, int maxLength) throws StreamException {
		if (s == null)
			return null;
		
		// A position past the length gives an empty result instead of a negative size.
		byte[] result = new byte[Math.max(remaining(s), 0)];
		if (maxLength <= 0)
			maxLength = result.length;
		
		int offset = 0;
		while (offset < result.length)
			offset += s.read2(result, offset, Math.min(maxLength, result.length - offset));
		
		return result;
	}
	
	public static byte[] readAll(SeekableInput s) throws StreamException {
		return readAll(s, 0);
	}
	
	
	
	/**
	 * This stream skips the first limit bytes of the inner stream
	 */
	public static class LimitStream
	extends
		DelegatingStream {
		
		private int consumed;
		private int limit;
		
		public LimitStream(SeekableInput s, int length) {
			super(s);
			this.limit = Math.max(0, length);
		}
		
		
		@Override
		public int read2(byte[] b, int off, int len) throws StreamException {
			if (!super.checkArgs(b, off, len))
				return 0;

			if (consumed < limit && limit > 0) {

				// Skipping goes in pieces of at most 1024 bytes so a large limit never needs one
				// large scratch array.
				int skipNow = Math.min(limit - consumed, 1024);
				byte[] skipped = new byte[skipNow];
				while (true) {
					int n = super.read2(skipped, 0, skipNow);
					// If the inner stream stops before the limit is passed, nothing is delivered
					// and consumed keeps its count for the next call.
					if (n <= 0)
						return 0;
					consumed += n;
					if (consumed >= limit)
						break;
					skipNow  = Math.min(limit - consumed, 1024);
				}
			}
			return super.read2(b, off, len);
		}

		@Override
		public int getLength() {
			// The length never drops below 0 when the inner stream is shorter than the limit.
			return Math.max(0, super.getLength() - limit);
		}

		@Override
		public int getPosition() {
			// Until the skipped region is consumed the position is held at 0, so it never goes
			// negative.
			return (consumed >= limit) ? (super.getPosition() - limit) : 0;
		}
	}

	
	
	/**
	 * This stream delivers a prefix of prefixLength bytes before the inner stream
	 */
	public static class PrefixStream
	extends 
		DelegatingStream {

		private int prefixRead;
		private byte[] prefix;
		private int prefixLength;
		
		public PrefixStream(SeekableInput inner, int length) {
			super(inner);
			prefixLength = Math.max(0, length);
		}


		@Override
		public int read2(byte[] b, int off, int len) throws StreamException {
			// Zero length streams return zero; they don't return EOF
			if (! super.checkArgs(b, off, len))
				return 0;

			int n=0;
			if (prefixRead < prefixLength && prefixLength > 0) {
				// The prefix array is allocated on first use and is never written, so the prefix
				// holds whatever ArrayUtil.allocate fills it with.
				if (prefix == null)
					prefix = ArrayUtil.allocate(prefixLength);
				
				n = Math.min(prefixLength - prefixRead, len);
				ArrayUtil.copy(prefix, prefixRead, b, off, n);

				len -= n;
				this.prefixRead += n;
				// A read that the prefix alone fills returns without touching the inner stream.
				if (len <= 0)
					return n;
				
				off += n;
			}

			n += super.read2(b, off, len);
			return n;
		}


		@Override
		public int getLength() {
			return source.getLength() + prefixLength;
		}


		@Override
		public int getPosition() {
			// While the prefix is still being read the position is just prefixRead; after that the
			// inner position is shifted by the prefix length.
			return prefixRead >= prefixLength ? source.getPosition() + prefixLength : prefixRead;
		}
	}
	
	
	
	/**
	 * This is a decorator stream which allows the decorated stream to be 
	 * processed in units of a certain length. This then exposes the result of
	 * the processing as a stream which can then be delivered piecemeal
	 * 
	 * If the stream does not conform to whole block lengths, it is published
	 * as having a shorter length
	 */
	public static abstract class FixedBlockStream
	extends 
		AbstractStream {
		
		private int blockPos;
		private int fullBlocks;
		private int blockIndex;
		private boolean pending = true;
		private int tailLength = -1;
		private SeekableInput source;
		private byte buffer[];
		protected final int blockSize;
		
		protected FixedBlockStream(SeekableInput s, int blockSize) {
			this.source = s;
			this.buffer = new byte[blockSize];
			this.blockSize = blockSize;
		}
		

		@Override
		public int read2(byte[] b, int off, int len) throws StreamException {
			
			this.prepare();
			
			if (!this.checkArgs(b, off, len))
				return 0;

			// zero-length streams return 0 immediately
			if ((fullBlocks < 1) && tailLength < 1)
				return 0;

			int expanded = 0;
			
			// each block is read whole from the source, processed, then delivered piecemeal
			while ((len > 0) && (blockIndex < fullBlocks)) {
				
				// Note the location of the very last block before the tail
				boolean isLast = tailLength > 0 && blockIndex >= fullBlocks - 1;
				
				if (pending) {

					blockPos += source.read2(buffer, blockPos, blockSize - blockPos);
					// A short read leaves blockPos where it stopped, so the next call resumes
					// filling the same block instead of losing bytes.
					if (blockPos < blockSize) {
						// if we have got fewer than the requested number of bytes, then stop!
						return expanded;
						}
					
					// there are now enough bytes to perform a processing step
					pending = false;
					this.processBlock(buffer);
					
					// Once the last full block before the tail is processed, only tailLength of
					// its bytes are delivered, which is what makes the published length shorter.
					if (isLast)
						blockPos = tailLength;
				}
					
				int end = isLast ? tailLength : blockSize;

				// read from the buffer until it, or the destination buffer is exhausted
				// whichever is smaller
				int available = Math.min(len, blockPos);
				// The tail block's bytes sit at the front of the buffer, so copying starts at end
				// - blockPos rather than blockSize - blockPos; for blockSize 16 and tailLength 5
				// the first copy starts at 0.
				ArrayUtil.copy(buffer, end - blockPos, b, off, available);
				
				// block buffer position, delivery bufer shape and destination buffer shape advance
				len -= available;
				off += available;
				
				blockPos -= available;
				expanded += available;
				
				if (blockPos > 0)
					// if there are bytes left in the block, the destinaton bufer is complete
					return expanded;

				// the destination buffer needs more blocks from source
				blockIndex++;
				pending = true;
				blockPos = 0;
			}
			
			return expanded;
		}
		

		protected void prepare() throws StreamException {
			if (tailLength >= 0)
				return;
			int length = source.getLength();
			
			// A source shorter than one block cannot be processed at all, so it is rejected rather
			// than published as empty.
			if (length > 0 && length < blockSize)
				throw new StreamException();
				
			
			// For length 37 and blockSize 16 this gives two full blocks and a tail of 5.
			tailLength = length % blockSize;
			fullBlocks = length / blockSize;
		}
		
		
		@Override
		public int getLength() {
			try {
				prepare();
			} catch (StreamException e) {
				return 0;
			}
			// With two full blocks of 16 and a tail of 5 this reports 32 - 11 = 21 bytes.
			int length = fullBlocks * blockSize;
			if (tailLength > 0)
				length -= blockSize - tailLength;
			
			return length;
		}

		@Override
		public int getPosition() {
			int start = blockIndex * blockSize;
			if (pending)
				return start;
			
			boolean isLast = tailLength > 0 && blockIndex >= fullBlocks - 1;
			
			if (isLast)
				return start + tailLength - blockPos;
			else
				return start + blockSize - blockPos;
		}

		protected abstract void processBlock(byte[] block) throws StreamException;

	}

	
	
	/**
	 * This is a decorator stream which allows the inner stream to be expanded in units of a certain length
	 * the amount of data provided using this is maximal, so short trailing blocks will get to be completed
	 */
	public static abstract class PaddedBlockStream
	extends 
		AbstractStream {
		
		private int blockPos;
		private int fullBlocks;
		private int blockIndex;
		private byte tail[];
		private boolean pending = true;
		private int tailLength = -1;
		private SeekableInput source;
		private byte buffer[];
		protected final int blockSize;
		
		protected PaddedBlockStream(SeekableInput s, int blockSize) {
			this.source = s;
			this.buffer = new byte[blockSize];
			this.blockSize = blockSize;
		}


		@Override
		public int read2(byte[] b, int off, int len) throws StreamException {
			
			this.prepare();
			
			if (!this.checkArgs(b, off, len))
				return 0;

			// zero-length streams return 0 immediately
			if ((fullBlocks < 1) && tailLength < 1)
				return 0;

			int expanded = 0;
			
			// each block is read whole from the source, processed, then delivered piecemeal
			while ((len > 0) && (blockIndex < fullBlocks)) {
				
				if (pending) {

					blockPos += source.read2(buffer, blockPos, blockSize - blockPos);
					if (blockPos < blockSize) {
						
						// if we have got fewer than the requested number of bytes, 
						if (blockIndex >= fullBlocks - 1 && tailLength > 0 && blockPos >= tailLength) {
							// if there is a short tail and we have reached the end of the full block 
							// segment, then we can pad with 0s				
							while (blockPos < blockSize) {
								buffer[blockPos++] = 0;
							}
						} else {
							// if we have neither enough to satisfy the requirement,
							// nor enough to complete a padding block, then stop
							return expanded;
						}
					}
					
					// there are now enough bytes to perform a processing step
					pending = false;
					this.processBlock(buffer);
				}

				// read from the buffer until it, or the destination buffer is exhausted
				// whichever is smaller
				int available = Math.min(len, blockPos);
				ArrayUtil.copy(buffer, blockSize - blockPos, b, off, available);
				
				// block buffer position, delivery bufer shape and destination buffer shape advance
				len -= available;
				off += available;
				
				blockPos -= available;
				expanded += available;
				
				if (blockPos > 0)
					// if there are bytes left in the block, the destinaton bufer is complete
					return expanded;

				// the destination buffer needs more blocks from source
				blockIndex++;
				pending = true;
				// After the last padded block, blockPos is set to tailLength so the trailing
				// section below starts with the whole tail to deliver.
				if (blockIndex >= fullBlocks && tailLength > 0)
					blockPos = tailLength;
				else
					blockPos = 0;
			}
			
			
			// This trailing section hands out tailLength extra bytes from a freshly allocated
			// array once every padded block has been delivered.
			if (blockIndex >= fullBlocks && tailLength >= 1) {
				// tail will be clipped at the requested length
				if (tail == null) {
					tail = ArrayUtil.allocate(tailLength);
					// first time around, the whole tail is still to be delivered
					blockPos = tailLength;
				}
				else if (blockPos < 1)
					return expanded;
				
				if (len < 1)
					return expanded;
				
				int available = Math.min(len, blockPos);
				ArrayUtil.copy(tail, tailLength - blockPos, b, off, available);
				blockPos -= available;
				expanded += available;
			}
			
			return expanded;
		}
		

		protected void prepare() {
			if (tailLength >= 0)
				return;
			int length = source.getLength();
			tailLength = length % blockSize;
			fullBlocks = length / blockSize;
			// For length 37 and blockSize 16 this gives a tail of 5 and three blocks, the third
			// being the zero-padded one.
			if (tailLength > 0)
				// The tail segment, which is zero-padded to the blockSize still counts as a block
				fullBlocks++;
		}
		
		
		@Override
		public int getLength() {
			prepare();
			// Three padded blocks of 16 plus the tail of 5 give 53, so the reported length counts
			// the tail bytes twice.
			return fullBlocks * blockSize + tailLength;
		}

		@Override
		public int getPosition() {
			int start = blockIndex * blockSize;
			if (pending)
				return start;
			if (blockIndex > fullBlocks)
				return start + tailLength - blockPos;
			else
				return start + blockSize - blockPos;
		}

		
		protected abstract void processBlock(byte[] block) throws StreamException;

	}

	
	
	/**
	 * Adapts a SeekableInput to an InputStream
	 */
	public static class InputStreamAdapter
	extends
		InputStream {
		
		
		private SeekableInput source;
		
		public InputStreamAdapter(SeekableInput s) {
			this.source = s;
			if (this.source == null)
				this.source = new EmptyStream();
		}

		private IOException toIOException(Throwable x) {
			IOException iox = new IOException();
			iox.initCause(x);
			return iox;
		}
		
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			try {
				int n = source.read2(b, 0, 1);
				// A zero-byte read that is not at the end is retried, so callers never see
				// a zero byte that the stream did not hold.
				while (n < 1 && !Streams.atEnd(source))
					n = source.read2(b, 0, 1);
				if (n > 0)
					return b[0] & 0xFF;
				if (Streams.atEnd(source))
					return -1;
			} catch (StreamException e) {
				throw toIOException(e);
			}
			
			return 0;
		}


		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (off < 0 || len < 0 || off + len > b.length)
				throw new IndexOutOfBoundsException();
			
			int remaining = Streams.remaining(this.source);
			
			int n = Math.min(remaining, len);

			// InputStream callers expect -1 at end of stream, and 0 for a read of len 0.
			if (len == 0)
				return 0;
			if (n <= 0)
				return -1;
			
			try {
				n = source.read2(b, off, n);
			} catch (StreamException e) {
				throw toIOException(e);
			}
			
			return n;
		}
	}
	
	
	
	/**
	 * Reads the inner stream through an internal buffer of bufferSize bytes
	 */
	public static class BufferedStream
	extends 
		DelegatingStream {

		private int position;
		private int length;
		private byte buffer[];
		
		private int pos;
		private int n;
		
		private int bufferSize = 1024;
		
		
		public BufferedStream(SeekableInput s) {
			super(s);
		}

		
		private void fill() throws StreamException {
			n = super.read2(buffer, 0, bufferSize);
			
			if (n < 1)
				throw new StreamException("eod");
			
			// n > buffer.length indicates a broken stream
			if (n > bufferSize)
				throw new StreamException("too many");
			
			pos = 0;
		}
		
		
		/**
		 * Length and starting position are captured once, on first use, so later calls work from
		 * these cached values.
		 */
		private void init() {
			if (buffer == null) {
				buffer = new byte[bufferSize];
				this.length = super.getLength();
				this.position = super.getPosition();
			}
		}
		
		
		@Override
		public int read2(byte[] b, int off, int len) throws StreamException {
			init();
			
			if (!this.checkArgs(b, off, len))
				return 0;
			
			int start = this.position;
			// Reads are clipped to the length captured by init, so fill is only called while bytes
			// are still expected and "eod" means the inner stream ended early.
			int count = Math.min(len, length - start);
			
			while (count > 0) {
				// fill the buffer if we have no more data in it
				if (pos >= n)
					this.fill();
				
				int available = Math.min(count, n - pos);
				ArrayUtil.copy(buffer, pos, b, off, available);
				
				pos += available;
				position += available;
				
				off += available;
				count -= available;
			}
			
			return this.position - start;
		}
		
		
		@Override
		public int getLength() {
			init();
			return this.length;
		}

		@Override
		public int getPosition() {
			init();
			return this.position;
		}
	}
	
	
	
	/**
	 * Reports reading progress to a Span and fails once the current task is canceled
	 */
	public static class TrackedStream
	extends 
		DelegatingStream {
		
		private boolean started;
		private TaskManager.Span tracker;
		
		public TrackedStream(SeekableInput s, TaskManager.Span tracker) {
			super(s);
			this.tracker = tracker;
			if (this.tracker == null)
				this.tracker = new TaskManager.Span();
		}


		@Override
		public int read2(byte[] b, int off, int len) throws StreamException {
			if (!started) {
				// The run is started lazily so the length is taken when reading begins, not when
				// the stream is built.
				tracker.startRun(getLength(), (byte) 1);
				started = true;
			}
			
			int n = super.read2(b, off, len);
			// Cancellation is checked after each read, so a canceled task fails on its next read
			// even if bytes were just delivered.
			if (TaskManager.isThreadCanceled())
				throw new StreamException();
			tracker.setProgress(this.getPosition());
			return n;
		}
	}

	
	
	/**
	 * Adapts a PositionedSource to SeekableInput, reading it through a 1024-byte buffer
	 */
	public static class SourceStream
	implements 
		SeekableInput {
		
		private byte[] buffer;
		private int pos;
		private int n;
		
		private int length = -1;
		private int position = -1;
		
		private PositionedSource source;
		
		public SourceStream(PositionedSource source) {
			this.source = source;
			if (this.source == null)
				this.source = new EmptyByteSource();
		}

		
		private void fill() throws IOException {
			n = source.read(buffer, 0, 1024);
			
			if (n < 1)
				throw new IOException("eod");
			
			pos = 0;
		}

		@Override
		public int getLength() {
			if (length >= 0)
				return length;
			try {
				// Lengths above Integer.MAX_VALUE are truncated by the int cast; a failing length
				// query is treated as 0.
				this.length = (int) source.length();
				} catch (IOException x) {
					length = 0;
				}
			
			return length;
		}

		@Override
		public int getPosition() {
			if (position >= 0)
				return position;
			try {
				this.position = (int) source.position();
				} catch (IOException x) {
					position = 0;
				}
			
			return position;
		}

		@Override
		public int read2(byte[] b, int off, int len) throws StreamException {
			if (!Streams.checkBounds(b, off, len))
				return 0;
			
			if (buffer == null)
				buffer = new byte[1024];

			// Position and length are fetched once from the source and then tracked locally, since
			// position is advanced here by hand.
			int count = Math.min(getLength() - getPosition(), len);
			int start = position;
			while (count > 0) {
				try {
					if (pos >= n)
						this.fill();

					int available = Math.min(count, n - pos);
					ArrayUtil.copy(buffer, pos, b, off, available);
					pos += available;
					
					position += available;
					off += available;
					
					count -= available;
				} catch (IOException x) {
					throw new StreamException(x);
				}
			}
			
			return position - start;
		}
	}
	
	
	
	/**
	 * Reads the inner stream into a buffer over which each BlockPolicy is run
	 */
	public static class FilterStream
	implements 
		SeekableInput {
		
		private int readPos;
		private int bufLen;
		private int cachedPosition = -1;
		private int cachedLength = -1;

		private SeekableInput source;
		private PolicyWindow[] windows; 
		private byte[] pendingBytes;
	
		
		public FilterStream(SeekableInput s, BlockPolicy... windows) {
			this.source = s;
			if (windows == null || windows.length < 1) {
				this.windows = new PolicyWindow[1];
				this.windows[0] = new PolicyWindow(this.new PassThroughPolicy());
			} else {
				this.windows = new PolicyWindow[windows.length];
				for (int i=0; i< windows.length; i++) {
					this.windows[i] = new PolicyWindow(windows[i]);
				}
			}
			
			// This is a left-over buffer in case the previous flush operations didn't deliver exactly
			// what we required; the first thing it has to do is to use up the left-overs
			this.pendingBytes = new byte[0];
		}

		private void drain(byte[] b, int off, int len) {
			
			while (len-- > 0) {
				b[off++] = pendingBytes[readPos++];
			}
		}

		
		private int readPending(byte[] b, int off, int len) throws StreamException {
			if (bufLen <= readPos)
				this.refill();
			int count = Math.min(len, bufLen - readPos);
			this.drain(b, off, count);
			
			return count;
		}



		@Override
		public int getLength() {
			if (cachedLength < 0) {
				cachedLength = source.getLength();
			}
			
			return cachedLength;
		}

		@Override
		public int getPosition() {
			if (this.cachedPosition < 0) {
				this.cachedPosition =  source.getPosition();
			}
			return this.cachedPosition;
		}

		@Override
		public int read2(byte[] b, int off, int len) throws StreamException {
			this.getPosition();
			int count = Math.min(this.getLength() - cachedPosition, len);
			int left = count;
			while (left > 0) {
				int read = this.readPending(b, off, left);
				off += read;
				left -= read;
			}
			cachedPosition += count;
			return count;
		}


		/**
		 * Each refill keeps the bytes not yet handed out at the front of a new array and then
		 * appends fresh bytes from the source.
		 */
		private void refill() throws StreamException {
			// bytes still to come from the source
			int eod = source.getLength() - source.getPosition();
			int nPass = 0;
			for (PolicyWindow w : windows)
				nPass = Math.max(nPass, w.available(eod));
			
			nPass = Math.min(eod, nPass);
			
			// No policy can make progress, so reading cannot continue.
			if (nPass <= 0)
				throw new StreamException();
			
			// At least 1024 bytes are read when the source has that many, but never less than the
			// policies need.
			int extra = Math.max(nPass, 1024);			
			int limit = Math.min(eod, extra);			
			limit = Math.max(nPass, limit);
			

			// room is also kept for the bytes not yet handed out
			extra = pendingBytes.length - bufLen;
			limit += extra;
			
			byte[] refilled = new byte[limit];
			
			int m = 0;
			while (bufLen < pendingBytes.length)
				refilled[m++] = pendingBytes[bufLen++];
			pendingBytes = refilled;
			bufLen = m;
			readPos = 0;

			refilled = pendingBytes;
			

			int count = pendingBytes.length - bufLen;
			m = source.read2(refilled, bufLen, count);
			// A short read here would leave the policy windows out of step with the array, so it
			// fails.
			if (m != count)
				throw new StreamException();
			
			int avail = eod - count;
			
			int remaining = refilled.length;
			for (PolicyWindow w : windows) {
				w.offset += count;
				if (remaining > 0) {
					w.flush(remaining - (pendingBytes.length - w.offset), avail);
					remaining = pendingBytes.length - w.offset;
				}
			}
			
			this.bufLen = remaining;
		}
		
		
		private class PassThroughPolicy
		implements 
			BlockPolicy {

			/*
			 * @see util.core.BlockPolicy#requireInputBlockSize(int)
			 */
			@Override
			public int requireInputBlockSize(int size) {
				return Math.min(size, 256);
			}

			/*
			 * @see util.core.BlockPolicy#limitInputBlockSize(int)
			 */
			@Override
			public int limitInputBlockSize(int size) {
				// Input is only passed on in whole multiples of 256; 700 bytes becomes 512.
				return (size / 256) * 256;
			}

			/*
			 * @see util.core.BlockPolicy#requireOutputBlockSize()
			 */
			@Override
			public int requireOutputBlockSize() {
				return 256;
			}

			/*
			 * @see util.core.BlockPolicy#process(byte[], int, int)
			 */
			@Override
			public void process(byte[] b, int off, int len) {
			}
			
		}
		
		private class PolicyWindow {
			int offset;
			private BlockPolicy policy;
			
			public PolicyWindow(BlockPolicy policy) {
				this.policy = policy;
			}
			
			public int flush(int maxOutput, int maxInput) {
				int actualSource = maxInput + offset;
				int totalOutput = maxOutput;
				
				while (actualSource > 0 && totalOutput > 0) {
					int requiredSize = policy.requireInputBlockSize(actualSource);
					if (requiredSize <=0 || requiredSize > totalOutput)
						break;
					
					// Each policy processes its blocks in place, counting offset back from the end
					// of pendingBytes.
					policy.process(pendingBytes, pendingBytes.length - offset, requiredSize);
					offset -= requiredSize;
					actualSource -= requiredSize;
					totalOutput -= requiredSize;
				}
				return 0;
			}

			public int available(int actualSource) {
				actualSource += offset;
				if (actualSource <= 0)
					return 0;
				return policy.requireInputBlockSize(actualSource);
			}
		}
	}
	
	
	
	/**
	 * Exposes at most limit bytes of the inner stream, counted from where it stood when first used
	 */
	public static class WindowStream
	extends 
		DelegatingStream {
		
		private int base = -1;
		private int cachedLength = -1;
		private int limit;
		
		public WindowStream(SeekableInput s, int length) {
			super(s);
			this.limit = Math.max(0, length);
		}


		@Override
		public int read2(byte[] b, int off, int len) throws StreamException {
			// Reads are clipped to what is left in the window, so the inner stream never reads
			// past the limit.
			len = Math.min(this.remaining(), len);
			return super.read2(b, off, len);
		}

		@Override
		public int getLength() {
			if (cachedLength < 0) {
				this.getPosition();
				// The window length is the smaller of the limit and what the inner stream still
				// holds past the base.
				this.cachedLength = Math.min(super.getLength() - base, limit);
			}
			return cachedLength;
		}

		@Override
		public int getPosition() {
			// The base is fixed by the first position query, so the window begins wherever the
			// inner stream stood then.
			if (base < 0) {
				base = super.getPosition();
				return 0;
			}
			return super.getPosition() - base;
		}
	}

	
	
	/**
	 * A stream of a given length whose reads always fail
	 */
	public static class FailingStream
	implements 
		SeekableInput {
		
		private int length;
		private Throwable cause;
		
		public FailingStream(int length) {
			this(length, null);
		}


		@Override
		public int read2(byte[] b, int off, int len) throws StreamException {
			// Every read throws, carrying the cause given at construction, which may be null.
			throw new StreamException(cause);
		}


		@Override
		public int getLength() {
			return length;
		}
		
		public FailingStream(int length, Throwable cause) {
			super();
			this.length = length;
			this.cause = cause;
		}


		@Override
		public int getPosition() {
			return 0;
		}
	}

	
	
	/**
	 * A stream with no content
	 */
	public static class EmptyStream
	implements 
		SeekableInput {
		
		@Override
		public int read2(byte[] b, int off, int len) {
			return 0;
		}


		@Override
		public int getLength() {
			return 0;
		}


		@Override
		public int getPosition() {
			return 0;
		}
	}

	
	
	/**
	 * A stream over a byte array, which is optionally copied first
	 */
	public static class ArrayStream
	extends 
		AbstractStream {
		
		private int pos;
		private byte[] data;
		
		public ArrayStream(byte[] data, boolean copy) {
			super();
			
			if (data == null)
				this.data = new byte[0];
			else {
				// Without copy, later changes to the caller's array show through this stream.
				if (copy)
					this.data = ArrayUtil.copyOf(data);
				else
					this.data = data;
			}
		}

		@Override
		public int read2(byte[] b, int off, int len) throws StreamException {
			if (!Streams.checkBounds(b, off, len))
				return 0;
			
			// Past the end count is 0, so reads then return 0 rather than failing.
			int count = Math.min(data.length - pos, len);
			ArrayUtil.copy(data, pos, b, off, count);
			pos += count;
			return count;
		}

		@Override
		public int getLength() {
			return this.data.length;
		}

		@Override
		public int getPosition() {
			return this.pos;
		}
	}

	
	
	/**
	 * Passes every call on to the inner stream
	 */
	public static class DelegatingStream
	extends 
		AbstractStream {

		public final SeekableInput source;
		
		public DelegatingStream(SeekableInput s) {
			this.source = s;
		}

		@Override
		public int read2(byte[] b, int off, int len) throws StreamException {
			return source.read2(b, off, len);
		}

		@Override
		public int getLength() {
			return source.getLength();
		}

		@Override
		public int getPosition() {
			return source.getPosition();
		}
	}
	
	
	
	public static abstract class AbstractStream implements SeekableSource {

		public int remaining() {
			return this.getLength() - this.getPosition();
		}
		
		
		/**
		 * Note that this treats inputs of length 0 as EOF rather than throwing an exception
		 * @param b
		 * @param off
		 * @param len
		 * @return true if there is anything to transfer
		 * @throws StreamException
		 */
		protected boolean checkArgs(byte[] b, int off, int len) throws StreamException {
			if (b == null)
				throw new StreamException();
			if (off < 0)
				throw new StreamException();
			if (len < 0)
				throw new StreamException();
			if (off + len > b.length)
				throw new StreamException();
			// As in checkBounds, a zero length means nothing to transfer rather than an error.
			return len > 0;
		}
	}
}
