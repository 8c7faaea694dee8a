package lib;

import java.io.IOException;

/** A unit of work run by a worker pool. */
public interface IoTask{

	/**
	 * May throw; how failures are handled is up to the pool running the task.
	 */
	void execute() throws IOException;
	
}
