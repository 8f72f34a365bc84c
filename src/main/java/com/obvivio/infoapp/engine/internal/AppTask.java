/*
 * Abstract base for application tasks, with no state of its own.
 */
package com.obvivio.infoapp.engine.internal;

import com.obvivio.infoapp.engine.api.IAppTask;

public abstract class AppTask implements IAppTask {

    public AppTask() {
    }
}
