/*
 * Declares a task configured with a document and a runnable and started by run.
 */
package com.obvivio.infoapp.engine.api;

public interface IAppRunTask extends IAppTask {
	void setDocument(IAppDocument report);

	void setRunnable(IAppRunnable runnable);
	
	void run(  );
		
}
