/*
 * Engine extension that the report engine starts with itself: start keeps that engine, and each
 * create method hands it to a new task, so tasks should be created only after start. openRunnable
 * builds a new design session for each call and wraps the project in an Application held by an
 * AppRunnable. createDocument and openDocument both construct an AppDocument, which loads any
 * saved data view list from the archive, and they rethrow its IOException as an AppException.
 */
package com.obvivio.infoapp.engine.internal;

import com.obvivio.birt.report.engine.api.IActuateEngineExtension;
import com.obvivio.birt.report.engine.api.IActuateReportEngine;
import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.engine.api.IAppDataTask;
import com.obvivio.infoapp.engine.api.IAppDocument;
import com.obvivio.infoapp.engine.api.IAppEngine;
import com.obvivio.infoapp.engine.api.IAppRenderTask;
import com.obvivio.infoapp.engine.api.IAppRunTask;
import com.obvivio.infoapp.engine.api.IAppRunnable;
import com.obvivio.infoapp.model.api.Application;
import com.obvivio.infoapp.model.api.Project;
import com.ibm.icu.util.ULocale;

import java.io.IOException;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.ModuleOption;
import org.eclipse.birt.report.model.api.SessionHandle;

public class AppEngine implements IActuateEngineExtension, IAppEngine {

    ActuateReportEngine engine;

    @Override
    public void start(IActuateReportEngine engine) {
        // The cast fails with a ClassCastException for any engine that is not an
        // ActuateReportEngine.
        this.engine = (ActuateReportEngine) engine;
    }

    @Override
    public void destory() {

    }

    @Override
    public IAppRenderTask createRenderTask() {
        return new AppRenderTask(engine);
    }

    @Override
    public IAppRunTask createRunTask() {
        return new AppRunTask(engine);
    }

    @Override
    public IAppDataTask createDataTask() {
        return new AppDataTask(engine);
    }

    public IAppRunnable openRunnable(Project project, ModuleOption option) throws AppException {
        DesignConfig config = new DesignConfig();
        DesignEngine designEngine = new DesignEngine(config);
        // The design session always uses the English locale, whatever locale a later task uses.
        SessionHandle session = designEngine.newSessionHandle(ULocale.ENGLISH);
        Application application = new Application(session, option, project);

        return new AppRunnable(this, application);
    }

    @Override
    public IAppDocument createDocument(String systemId, IArchiveFile af) throws AppException {
        try {
            // The given systemId becomes the document name, while openDocument uses the archive's
            // own name.
            return new AppDocument(systemId, af);
        } catch (IOException ex) {
            throw new AppException("Failed to create application document ", ex);
        }
    }

    @Override
    public IAppDocument openDocument(IArchiveFile af) throws AppException {
        try {
            return new AppDocument(af);
        } catch (IOException ex) {
            throw new AppException("Failed to open application document", ex);
        }
    }

}
