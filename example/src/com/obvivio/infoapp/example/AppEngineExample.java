/*
 * Starts the BIRT platform and a host report engine, starts the screen engine on that host, and
 * opens one runnable from the project folder that every task below shares. Three kinds of task run
 * in turn: a localized render of one screen, a render of the named data views, and two extractions
 * of the first data view into a document held in a temporary archive. Each task writes into an
 * in-memory buffer through print, which closes the task and prints a title and the buffer.
 * Teardown runs in reverse order of setup: document, archive, temporary file, screen engine, host
 * engine, platform.
 */
package com.obvivio.infoapp.example;

import com.obvivio.birt.report.engine.internal.ActuateReportEngine;
import com.obvivio.infoapp.engine.api.IAppDataTask;
import com.obvivio.infoapp.engine.api.IAppDocument;
import com.obvivio.infoapp.engine.api.IAppRenderTask;
import com.obvivio.infoapp.engine.api.IAppRunnable;
import com.obvivio.infoapp.engine.internal.AppEngine;
import com.obvivio.infoapp.model.api.Project;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Locale;

import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.datatools.connectivity.oda.util.ResourceIdentifiers;

/**
 * Does the host's part: starts the screen engine as an extension of the (stand-in) host report
 * engine, opens a project and a document, renders a screen and its data views and extracts a data
 * view twice, printing each JSON.
 * <p>
 * Arguments: project folder, design, device, screen, data view names (comma separated; the first
 * is extracted), locale.
 */
public class AppEngineExample {

    public static void main(String[] args) throws Exception {
        // Positional defaults that the arguments override; with arguments {"demo", "store"} arg
        // becomes {"demo", "store", "phone", "home", "sales,products", "fr"}.
        String[] defaults = { "example/sample", "shop", "phone", "home", "sales,products", "fr" };
        String[] arg = defaults.clone();
        // Copies at most six arguments, so missing trailing arguments keep their defaults and
        // extra arguments are ignored.
        System.arraycopy(args, 0, arg, 0, Math.min(args.length, arg.length));
        File folder = new File(arg[0]).getAbsoluteFile();
        // "sales,products" splits into {"sales", "products"}; only dataViews[0] is extracted
        // below.
        String[] dataViews = arg[4].split(",");

        EngineConfig config = new EngineConfig();
        // The platform is started before any engine is built and shut down only after both engines
        // are destroyed.
        Platform.startup(config);
        ActuateReportEngine host = new ActuateReportEngine(config);
        AppEngine engine = new AppEngine();
        // The engine must be started on the host before openRunnable and the create calls below.
        engine.start(host);

        IAppRunnable runnable = engine.openRunnable(new Project(folder), null);
        File file = File.createTempFile("infoapp", ".arc");
        // createTempFile only reserves a unique name; the file is removed so the archive is opened
        // at that path without an existing file.
        file.delete();
        ArchiveFile archive = new ArchiveFile(file.getPath(), "rw+");
        // The document lives in this archive, so it is closed before the archive at the end.
        IAppDocument document = engine.createDocument("example", archive);

        // A task is closed by print after one run, so a fresh render task is created for each
        // pass.
        IAppRenderTask render = engine.createRenderTask();
        render.setRunnable(runnable);
        render.setScreenDesignName(arg[1]);
        render.setDeviceName(arg[2]);
        render.setScreenName(arg[3]);
        // Only this first render sets a locale; the data view render and the extractions leave it
        // unset.
        render.setLocale(new Locale(arg[5]));
        print("screen", render, null);

        render = engine.createRenderTask();
        render.setRunnable(runnable);
        render.setScreenDesignName(arg[1]);
        render.setDeviceName(arg[2]);
        render.setScreenName(arg[3]);
        render.setDataViewNames(dataViews);
        print("data views", render, null);

        // Both passes build the same extract task on the same document; their titles mark the
        // first as a query run and the second as read from the document.
        for (int i = 1; i <= 2; i++) {
            IAppDataTask extract = engine.createDataTask();
            extract.setDocument(document);
            extract.setRunnable(runnable);
            extract.setScreenDesignName(arg[1]);
            extract.setDeviceName(arg[2]);
            extract.setScreenName(arg[3]);
            extract.setDataViewName(dataViews[0]);
            extract.setExportMetaData(true);
            // Relative flat file names resolve against the project folder.
            ResourceIdentifiers ids = new ResourceIdentifiers();
            // The folder was made absolute above, so toURI yields an absolute file URI as the
            // base.
            ids.setApplResourceBaseURI(folder.toURI());
            extract.setAppContext(Collections.singletonMap(
                    ResourceIdentifiers.ODA_APP_CONTEXT_KEY_CONSUMER_RESOURCE_IDS, ids));
            print("rows of " + dataViews[0] + (i == 1 ? " (query run)" : " (read from the document)"),
                    null, extract);
        }

        document.close();
        archive.close();
        file.delete();
        // The screen engine is destroyed before the host engine it was started on.
        engine.destory();
        host.destroy();
        Platform.shutdown();
    }

    /**
     * Runs the render task when it is non-null, otherwise the extract task; the task is closed
     * right after its single run.
     */
    private static void print(String title, IAppRenderTask render, IAppDataTask extract)
            throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (render != null) {
            // The output stream has to be set before render or extract, which write into it.
            render.setOutputStream(out);
            render.render();
            render.close();
        } else {
            extract.setOutputStream(out);
            extract.extract();
            extract.close();
        }
        System.out.println("== " + title);
        // The buffered bytes are decoded as UTF-8.
        System.out.println(out.toString("UTF-8"));
    }
}
