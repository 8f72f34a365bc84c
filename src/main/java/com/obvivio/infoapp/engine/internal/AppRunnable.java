/*
 * Pairs an Application model with the AppEngine that opened it, and AppRenderTask reads the
 * application through getApplication.
 */
package com.obvivio.infoapp.engine.internal;

import com.obvivio.infoapp.engine.api.IAppRunnable;
import com.obvivio.infoapp.model.api.Application;

public class AppRunnable implements IAppRunnable {

    protected AppEngine appEngine;
    protected Application app;

    AppRunnable(AppEngine appEngine, Application app) {
        this.appEngine = appEngine;
        this.app = app;
    }

    public Application getApplication() {
        return app;
    }
}
