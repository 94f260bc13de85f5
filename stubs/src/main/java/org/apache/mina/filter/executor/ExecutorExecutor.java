// Stands in for a MINA 1.0 helper class that the served mina-core jar lacks: it hands a java.util.concurrent
// Executor to MINA 1.0's ExecutorFilter, which takes a backport-util-concurrent Executor.
package org.apache.mina.filter.executor;

public class ExecutorExecutor implements edu.emory.mathcs.backport.java.util.concurrent.Executor
{
	private final java.util.concurrent.Executor executor;

	public ExecutorExecutor(java.util.concurrent.Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
