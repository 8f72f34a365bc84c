/*
 * Stand-in for the host report engine, built on the real BIRT ReportEngine. Its only addition:
 * the data engine factory asks an ActuateEngineTask for its own data engine first, and uses
 * BIRT's when the task gives none.
 */
package com.obvivio.birt.report.engine.internal;

import com.obvivio.birt.report.engine.api.IActuateReportEngine;

import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.engine.data.DataEngineFactory;
import org.eclipse.birt.report.engine.data.IDataEngine;
import org.eclipse.birt.report.engine.executor.ExecutionContext;

public class ActuateReportEngine extends ReportEngine implements IActuateReportEngine {

    private final DataEngineFactory dataEngineFactory = new DataEngineFactory() {

        @Override
        public IDataEngine createDataEngine(ExecutionContext context, boolean needCache)
                throws Exception {
            IEngineTask task = context.getEngineTask();
            if (task instanceof ActuateEngineTask) {
                IDataEngine dataEngine = ((ActuateEngineTask) task).createDataEngine(this,
                        needCache);
                if (dataEngine != null) {
                    return dataEngine;
                }
            }
            return super.createDataEngine(context, needCache);
        }
    };

    public ActuateReportEngine(EngineConfig config) {
        super(config);
    }

    @Override
    public DataEngineFactory getDataEngineFactory() {
        return dataEngineFactory;
    }
}
