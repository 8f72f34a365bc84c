package com.obvivio.infoapp.engine.api;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.report.engine.api.IDocument;

/**
 * <code>IAppDocument</code> is a document backed by an archive file.
 * 
 * 
 */

public interface IAppDocument extends IDocument {
	/**
	 * Archive holding the document's stored content.
	 */
	IArchiveFile getArchive( );
}
