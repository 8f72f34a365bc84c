/*
 * Declares a task that exports one data view's rows to an output stream, narrowed by filters,
 * sorts, columns and a row window; in AppDataTask, extract throws NullPointerException unless the
 * runnable, data view name and output stream were set first.
 */
package com.obvivio.infoapp.engine.api;

import java.io.OutputStream;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;

public interface IAppDataTask extends IAppTask {
	
	void setDocument(IAppDocument report);

	void setRunnable(IAppRunnable runnable);
	
	void setDeviceName(String deviceName);
	
	void setScreenDesignName(String designName);
	
	void setScreenName(String screenName);
	
	void setDataViewName(String dataViewName);
	
	void setFilters(IFilterDefinition[] filterExpressions);
	
	void setSorts(ISortDefinition[] sortExpressions);
	
	void setStartRow(int startRowValue);
	
	void setMaxRow(int maxRowValue);

	void setColumns(String[] columns);
	
	/**
	 * In AppDataTask, keys may be 1-based column positions or column names.
	 */
	void setFomatter(Map<Object, String> formateTable);
	
	void setExportMetaData(boolean metaDataFlag);
	
	void setOutputStream(OutputStream output);
	
	void extract() throws AppException ;
}
