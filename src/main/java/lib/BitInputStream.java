package lib;

public final class BitInputStream extends ByteSource {
	
	public final ByteSource source;
	
	
	private final int[] bitMasks;
	private int currentByte, bitIndex;
	
	
	public BitInputStream(final ByteSource source) {
		this.bitMasks = new int[8];
		this.source = source;
		for(int i = this.bitMasks.length; --i >= 0;) {
			this.bitMasks[i] = 1 << i;
		}
	}
	
	
	@Override
	public final void close() {
		this.source.close();
	}
	
	
	private int readBit() {
		
		this.bitIndex--;
		
		if(this.bitIndex < 0) {
			if((this.currentByte = this.source.read()) < 0) {
				return this.currentByte;
			}
			
			this.bitIndex = 7;
		}
		
		return (this.currentByte & this.bitMasks[this.bitIndex]) >>> this.bitIndex;
	}
	
	// At end of stream every bit reads as -1, so the result is -1 as well
	@Override
	public final int read() {
		int b = 0;
		for(int i = 8; --i >= 0;) {
			b |= readBit() << i;
		}
		return b;
	}
	
	public final boolean readBoolean() {
		return readBit() > 0;
	}
	
}
