package lib;

/**
 * An input stream which reads data written to a queue buffer.
 */
public final class ChunkQueueInputStream extends ByteSource implements BytePipe {
	private final ElementQueue queue;
	private byte[] chunk;
	private int chunkPos = 0;
	private int chunkLength;
	private boolean open = true;

	/**
	 * Creates a new <code>ChunkQueueInputStream</code>.
	 */
	public ChunkQueueInputStream() {
		// A -1 capacity is passed to QueueBuffer, whose meaning is set there.
		queue = new QueueBuffer(-1);
	}

	@Override
	public final void close(){
		open = false;
	}

	private void awaitChunk() throws InterruptedException {
		if (chunk == null){
			KeyValuePair chunkData = null;
			// Polls once a millisecond; after close with nothing queued the reads return -1.
			while (open && (chunkData = (KeyValuePair) queue.poll()) == null){
				Thread.sleep(1);
			}
			if (chunkData == null) throw new InterruptedException();
			chunk = (byte[]) chunkData.getValue();
			// The key holds the valid length, which can be smaller than the array; bytes past it
			// are ignored.
			chunkLength = (Integer) chunkData.getKey();
		}
	}

	@Override
	public final int read() {
		try{
			awaitChunk();
			int out = chunk[chunkPos] & 0xff;
			if (++chunkPos >= chunkLength){
				chunkPos = 0;
				chunk = null;
			}
			return out;
		}
		catch(InterruptedException ex){
			return -1;
		}
	}

	@Override
	public final int readInto(byte[] buffer, int offset, int length){
		try{
			awaitChunk();
			length = ImageMath.min(chunkLength - chunkPos, length);
			System.arraycopy(chunk, chunkPos, buffer, offset, length);
			chunkPos += length;
			if (chunkPos >= chunkLength){
				chunkPos = 0;
				chunk = null;
			}
			return length;
		}
		catch(InterruptedException ex){
			return -1;
		}
	}

	@Override
	public final void flushAll() {
		// The chunk in progress is dropped along with the queued ones.
		chunkPos = 0;
		chunk = null;
		queue.clear();
	}

	@Override
	public final void writeBytes(byte[] outBuf, int outputBufLength) {
		// The array is queued as it is, so the caller must not reuse it until it has been read.
		queue.offer(new KeyValuePair(outputBufLength, outBuf));
	}
}
