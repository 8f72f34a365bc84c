/*
 * Shared setup for engine tests: one AppEngine started on a host engine and reused by every
 * subclass, plus helpers that open the sample project and render the shop design as JSON.
 */
package com.obvivio.infoapp.engine.internal;

import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.engine.api.IAppRenderTask;
import com.obvivio.infoapp.engine.api.IAppRunnable;
import com.obvivio.infoapp.model.api.Project;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.json.JSONObject;
import org.junit.BeforeClass;

/**
 * Starts AppEngine once as the extension of the stand-in host engine, as the host does.
 */
public abstract class AppEngineTestSupport {

    protected static final File PROJECT = new File("src/test/resources/project");

    /**
     * Static so all test classes in the same JVM share one engine.
     */
    protected static AppEngine engine;

    @BeforeClass
    public static void startEngine() throws Exception {
        // The null check starts the engine only once, although @BeforeClass runs for every
        // subclass.
        if (engine == null) {
            EngineConfig config = new EngineConfig();
            // The BIRT platform is started with the config before the engine is created and
            // started on it.
            Platform.startup(config);
            engine = new AppEngine();
            engine.start(new ActuateReportEngine(config));
        }
    }

    protected static IAppRunnable open(File folder) throws AppException {
        return engine.openRunnable(new Project(folder), null);
    }

    /**
     * Renders the screen, or the named data views, of the design "shop" in the sample project.
     */
    protected static JSONObject render(String device, String screen, String[] dataViews,
            Locale locale) throws Exception {
        IAppRenderTask task = engine.createRenderTask();
        task.setRunnable(open(PROJECT));
        task.setScreenDesignName("shop");
        task.setDeviceName(device);
        task.setScreenName(screen);
        task.setDataViewNames(dataViews);
        // A null locale skips setLocale, leaving the task as it is.
        if (locale != null) {
            task.setLocale(locale);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        task.setOutputStream(out);
        task.render();
        // The whole output is decoded as UTF-8 and must form one JSON object.
        return new JSONObject(out.toString("UTF-8"));
    }
}
