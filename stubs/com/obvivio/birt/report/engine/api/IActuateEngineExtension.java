/*
 * Stand-in for the host report engine's extension contract: the host starts an extension with
 * itself and ends it with destory() (spelled as the screen engine implements it).
 */
package com.obvivio.birt.report.engine.api;

public interface IActuateEngineExtension {

    void start(IActuateReportEngine engine);

    void destory();
}
