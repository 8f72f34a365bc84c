package com.obvivio.infoapp.engine.api;

import com.obvivio.infoapp.model.api.Project;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.report.model.api.ModuleOption;

/**
 * <p>
 * <code>IAppEngine</code> opens and creates documents, opens runnables and
 * creates the run, render and data tasks.
 */

public interface IAppEngine {
	/**
	 * Identifier string of the screen engine extension.
	 */
	String EXTENSION_SCREEN_ENGINE = "com.obvivio.infoapp.engine"; //$NON-NLS-1$
	
	IAppDocument openDocument(IArchiveFile archive) throws AppException;

	/**
	 * Creates a new document named docName inside the given application archive.
	 */
	IAppDocument createDocument(String docName, IArchiveFile appArchive) throws AppException;
	
	IAppRunnable openRunnable(Project appProject, ModuleOption option) throws AppException;

	IAppRunTask createRunTask();

	IAppRenderTask createRenderTask();

	
	/**
	 * Returned tasks are configured through their setters before extract() is called.
	 */
	IAppDataTask createDataTask();
	
}
