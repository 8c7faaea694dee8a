/*
 * Runs one index range of a parallel loop on a pool thread and reports through a byte array shared
 * with the waiting caller. Its slot becomes 1 on success, or -1 after the exception is stored in
 * errorSlot[0], and the waiter on that array is notified.
 */
package lib;

final class ParallelChunk implements IoTask {

	private final int start,end;
	private final Visitor body;
	private final Object arg1,arg2;
	private final byte[] doneFlags;
	private final int index;
	private final Object[] errorSlot;

	ParallelChunk(int start,int end,Visitor body,Object arg1,Object arg2,
	byte[] flags,int index,Object[] errorSlot){
		super();
		this.start=start; this.end=end; this.body=body;
		this.arg1=arg1; this.arg2=arg2; this.doneFlags=flags;
		this.index=index; this.errorSlot=errorSlot;
	}
	
	@Override
	public final void execute(){
		try{
			for(int i=start;i<end;i++){
				body.accept(i,arg1,arg2);
			}
		}catch(Exception e){
			errorSlot[0]=e;
			synchronized(doneFlags){
				doneFlags[index]=-1;
				doneFlags.notify();
			}
			return;
		}
		synchronized(doneFlags){
			doneFlags[index]=1;
			doneFlags.notify();
		}
	}

}
