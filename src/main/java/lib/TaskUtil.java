/*
 * Static helpers for percentage arithmetic, thread priority, splitting an index range across
 * worker threads, and inspecting the call stack, class loaders and public fields. Parallel loops
 * go through runParallelBody, which submits ParallelChunk tasks and runs the last slice on the
 * calling thread.
 */
package lib;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import lombok.SneakyThrows;

public class TaskUtil{
	
	public static int percentOf(int value,int percent){
		// Returns value as a percentage of percent, with the product computed in long. For
		// example, value 30 and percent 120 give 3000/120=25, and percent 0 throws
		// ArithmeticException.
		return (int)(100L*value/percent);
	}
	
	public static int applyPercent(int value,int percent){
		// Common percentages use shifts instead of division, so value 10 at 75 gives 5+2=7. Other
		// percentages fall through to percent*value/100 in long, so 10 at 30 gives 3.
		switch(percent){
			case 0:return 0;
			case 25:return value>>2;
			case 50:return value>>1;
			case 75:return (value>>1)+(value>>2);
			case 100:return value;
			case 125:return applyPercent(value,100)+applyPercent(value,25);
			case 150:return applyPercent(value,100)+applyPercent(value,50);
			case 175:return applyPercent(value,100)+applyPercent(value,75);
			case 200:return value<<1;
			case 400:return value<<2;
			default:
		}
		return (int)(percent*((long)value)/100);
	}

	public static void setThreadPriority(Thread thread,int priority){
		if(priority<=0)return;
		if(null==thread)thread=Thread.currentThread();
		// priority is read in tenths of the group's maximum, rounded up: a group maximum of 5 and
		// priority 3 give (9+15)/10=2. A zero or negative priority leaves the thread unchanged.
		priority=(10-1+(thread.getThreadGroup().getMaxPriority()*priority))/10;
		thread.setPriority(priority);
	}
	
	@SneakyThrows
	private static boolean runParallelBody(int left,int right,WorkerPool pool,
	Visitor helper,Object object,Object updatable){
		int jobCount, colsPerJob, align, i, j,d;
		d=right-left; if(0==d)return true;
		jobCount=pool==null?OsInfo.processorCount():pool.size;
		jobCount=ImageMath.max(1,jobCount);
		// With fewer indices than jobs, each job gets one index. For example, 0 to 10 with 4 jobs
		// gives 2 per job: [0,2), [2,4) and [4,6) go to the pool, and the caller runs 6 to 9,
		// including any remainder.
		if((colsPerJob=d/jobCount)==0){
			jobCount=d;
			colsPerJob=1;
		}
		byte[] flags=new byte[jobCount-1];
		if(pool==null&&flags.length>0){
			pool=ClassWorkerPool.forClass(TaskUtil.class,jobCount);
			if(Thread.currentThread().getThreadGroup()==pool.group)
				throw new UnsupportedOperationException(pool.toString());
		}
		Object[] o={null};
		for(i=flags.length;--i>=0;){
			j=left+colsPerJob*i; align=j+colsPerJob;
			pool.submit(new ParallelChunk(j,align,helper,object,updatable,flags,i,o));
		}
		try{
			i=left+flags.length*colsPerJob;
			while(i<right){
				helper.accept(i,object,updatable); i++;
			}
			// wait for every chunk, stopping at the first failed one
			synchronized(flags){
				for(i=0,j=flags.length;i<j;i++){
					while((flags[i])==0)flags.wait(0);
					if((flags[i])<0)break;
				}
			}
			// The stored exception is rethrown as is, with @SneakyThrows letting a checked one
			// escape; an interrupt while waiting returns false instead.
			if(null==o[0])return true;
			if(o[0] instanceof RuntimeException)throw (RuntimeException)o[0];
			throw (Exception)o[0];
		}catch(InterruptedException ie){return false;}
	}
	
	public static boolean runParallel(int left, int right, WorkerPool pool, 
	Visitor helper){
		return runParallelBody(left,right,pool,helper,null,null);
	}
	
	public static boolean runParallelDefault(int left,int right,Visitor helper){
		return runParallel(left,right,null,helper);
	}

	public static String getCallerClassName() { 
		String s;
		StackTraceElement[] e=Thread.currentThread().getStackTrace();
		for(int i=4;--i>=0;)if(e.length>i){
			s=e[i].getClassName();
			return s;
		}
		return null;
	}
	
	public static boolean isTrustedLoader(Class c,String ldrName){
		String s;
		// When osCode() is 2051 the check passes at once. A null ldrName accepts only loader
		// classes named under sun. or jdk.; otherwise the name must start with ldrName.
		if(OsInfo.osCode()==2051)return true;
		ClassLoader loader=c.getClassLoader();
		// A core class has a null loader (the bootstrap one): a platform loader, but no named one.
		if(null==loader)return null==ldrName;
		s=loader.getClass().getName();
		if(null==ldrName){
			if(s.startsWith("sun.")||s.startsWith("jdk."))
				return true;
			else return false;
		}else return s.startsWith(ldrName);
	}

	public static boolean isCalledFrom(String className, String[] trustedNames){
		String s;
		if(OsInfo.osCode()==2051)return true;
		StackTraceElement[] ste=Thread.currentThread().getStackTrace();
		if(null!=className)
			if(!className.equals(ste[ste.length-1].getClassName()))return false;
		if(null==trustedNames)return true;
		for(StackTraceElement e:ste)
			for(String s1:trustedNames)
				if((s=e.getClassName()).equals(s1))return true;
		return false;
	}

	public static Object getFieldValue(Class c,Object instance, String name)
	throws IllegalAccessException, NoSuchFieldException{
		return c.getField(name).get(instance);
	}

	public static Field findFieldByValue(Class c,Object ref,Object value)
	throws IllegalAccessException{
		// With a null ref only static public fields are compared.
		for(Field f:c.getFields())
			if(null!=ref||Modifier.isStatic(f.getModifiers()))
				if(value.equals(f.get(ref)))return f;
		return null;
	}
	
}
