package com.obvivio.infoapp.engine.api;

import com.obvivio.infoapp.model.api.Application;

import org.eclipse.birt.report.engine.api.IRunnable;

/**
 * Runnable that gives access to its {@link Application}.
 * 
 * 
 */

public interface IAppRunnable extends IRunnable {

	/**
	 * Application model used to look up screen designs and data views.
	 */
	public Application getApplication();
	
}
