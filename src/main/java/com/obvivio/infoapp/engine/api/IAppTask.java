package com.obvivio.infoapp.engine.api;

import org.eclipse.birt.report.engine.api.IEngineTask;

/**
 * <code>IAppTask</code> defines the base interface for app engine tasks.
 * 
 * 
 */

public interface IAppTask extends IEngineTask {
	
	/**
	 * String identifiers for the kinds of screen engine task.
	 */
	public static final String TASK_SCREEN_RUN = "screen.runTask"; //$NON-NLS-1$
	
	public static final String TASK_SCREEN_RENDER = "screen.renderTask"; //$NON-NLS-1$

	public static final String TASK_EXTRACT = "screen.extractTask"; //$NON-NLS-1$

	public static final String TASK_GET_RESORUCE = "screen.getResourceTask"; //$NON-NLS-1$
}
