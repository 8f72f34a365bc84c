/*
 * Declares a task that renders a screen, picked by device, design and screen names and a list of
 * data views, from a document or runnable to an output stream.
 */
package com.obvivio.infoapp.engine.api;

import java.io.OutputStream;

public interface IAppRenderTask extends IAppTask {
	void setDocument(IAppDocument report);

	void setRunnable(IAppRunnable runnable);
	
	void setDeviceName(String deviceName);
	
	void setScreenDesignName(String designName);
	
	void setScreenName(String screenName);
	
	void setDataViewNames(String[] dataViewNames);
	
	void setOutputStream(OutputStream output);
	
	
	void render() throws AppException ;
	
		
}
