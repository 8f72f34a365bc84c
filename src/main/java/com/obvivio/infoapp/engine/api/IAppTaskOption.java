/*
 * A marker extending the engine's task options without adding any members.
 */
package com.obvivio.infoapp.engine.api;

import org.eclipse.birt.report.engine.api.ITaskOption;

public interface IAppTaskOption extends ITaskOption {
	
}
