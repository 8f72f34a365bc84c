/*
 * Engine task that AppEngine.createRunTask returns; it is built on the report engine with
 * TASK_UNKNOWN as its type and takes a document and a runnable through IAppRunTask.
 */
package com.obvivio.infoapp.engine.internal;

import com.obvivio.infoapp.engine.api.IAppDocument;
import com.obvivio.infoapp.engine.api.IAppRunTask;
import com.obvivio.infoapp.engine.api.IAppRunnable;

import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;

public class AppRunTask extends EngineTask implements IAppRunTask {

    public AppRunTask(ReportEngine engine) {
        super(engine, TASK_UNKNOWN);
    }

    @Override
    public void setDocument(IAppDocument document) {

    }

    @Override
    public void setRunnable(IAppRunnable runnable) {

    }

    @Override
    public void run() {

    }

}
