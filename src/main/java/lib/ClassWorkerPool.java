/*
 * Keeps one worker pool per class in a shared static table, created on first request. An idle pool
 * removes its own entry, so a later request builds a fresh one.
 */
package lib;

public class ClassWorkerPool extends WorkerPool implements IoTask{
	
	private static Table instances=new JsonMap();
	private final Class ownerClass;
	
	private static ClassWorkerPool getOrCreate(Class c,int max,PoolListener listener){
		ClassWorkerPool cwp;
		// A null class shares the pool registered under ClassWorkerPool itself; an existing pool
		// is returned unchanged, whatever max is passed.
		if(null==c)c=ClassWorkerPool.class;
		synchronized(instances){
			if((cwp=(ClassWorkerPool)instances.get(c))==null){
				cwp=new ClassWorkerPool(c,max,listener);
				instances.put(c,cwp);
			}
		}
		return cwp;
	}
	
	public static ClassWorkerPool forClass(Class c,int max){
		return getOrCreate(c,max,null);
	}
	
	private ClassWorkerPool(Class c, int max,PoolListener listener){
		super(max,c.getSimpleName(),true,0,Integer.MAX_VALUE,true,listener);
		this.ownerClass=c;
	}

	@Override
	protected final IoTask poll(ElementQueue arr){
		IoTask work;
		// no work for a minute: drop this pool
		if(null==(work=(IoTask)arr.pollTimeout(60000L))){
			synchronized(instances){
				instances.remove(ownerClass);
			}
			super.setAlive(false);
			// Returning this pool hands the worker a task whose execute does nothing.
			return this;
		}
		return work;
	}
	
	@Override
	public final void execute(){}

}
