/*
 * Stand-in for the host report engine's task base class: a BIRT engine task that may give the
 * data engine of its execution context itself (see ActuateReportEngine).
 */
package com.obvivio.birt.report.engine.internal;

import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.engine.data.DataEngineFactory;
import org.eclipse.birt.report.engine.data.IDataEngine;

public abstract class ActuateEngineTask extends EngineTask {

    protected ActuateEngineTask(ReportEngine engine, int taskType) {
        super(engine, taskType);
    }

    /**
     * The task's own data engine, or null to use the one BIRT's factory creates.
     */
    public IDataEngine createDataEngine(DataEngineFactory factory, boolean needCache) {
        return null;
    }
}
