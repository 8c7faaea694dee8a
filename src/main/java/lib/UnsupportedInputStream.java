/*
 * Rejects every use. Each overridden method (reads, skip, available, mark, reset and close alike)
 * throws NullPointerException on its first call.
 */
package lib;

import java.io.InputStream;

/**
 * A stream which throws <code>NullPointerException</code> when any method is called.
 */
public final class UnsupportedInputStream extends InputStream {
	@Override
	public final int available() {
		throw new NullPointerException();
	}
	
	@Override
	public final boolean markSupported() {
		// Even markSupported throws here instead of returning false.
		throw new NullPointerException();
	}
	
	@Override
	public final void mark(int readLimit){
		throw new NullPointerException();
	}
	
	@Override
	public final void reset(){
		throw new NullPointerException();
	}
	
	@Override
	public final void close() {
		throw new NullPointerException();
	}
	
	@Override
	public final int read(){
		throw new NullPointerException();
	}
	
	@Override
	public final int read(byte[] buffer) {
		throw new NullPointerException();
	}
	
	@Override
	public final int read(byte[] buffer, int offset, int length){
		throw new NullPointerException();
	}
	
	@Override
	public final long skip(long amount){
		throw new NullPointerException();
	}
}
