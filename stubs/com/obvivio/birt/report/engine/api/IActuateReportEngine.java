/*
 * Stand-in for the host report engine's type (the host engine is another product and cannot be
 * had here). It only names the report engine that starts the screen engine extension.
 */
package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.report.engine.api.IReportEngine;

public interface IActuateReportEngine extends IReportEngine {
}
