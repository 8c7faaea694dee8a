/*
 * Wraps a Runnable so a worker pool can run it as an IoTask.
 */
package lib;

public final class RunnableTask implements IoTask{

	private final Runnable runnable;
	
	public RunnableTask(Runnable runnable){
		super();
		this.runnable=runnable;
	}
	
	@Override
	public final void execute(){
		runnable.run();
	}
	
}
