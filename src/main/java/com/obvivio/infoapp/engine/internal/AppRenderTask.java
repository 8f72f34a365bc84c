/*
 * Renders parts of an application design as JSON on an output stream supplied by the caller.
 * Callers set the runnable, stream, design, device and names, then call render. If data view names
 * were set it writes those data views, otherwise it writes one screen. A screen is found through
 * the design, then the screen set for the device, then the screen by name, and its strings are
 * localized with the task locale that EngineTask holds. Checked exceptions from loading or writing
 * are rethrown as AppException.
 */
package com.obvivio.infoapp.engine.internal;

import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.engine.api.IAppDocument;
import com.obvivio.infoapp.engine.api.IAppRenderTask;
import com.obvivio.infoapp.engine.api.IAppRunnable;
import com.obvivio.infoapp.model.api.Application;
import com.obvivio.infoapp.model.api.DataViewHandle;
import com.obvivio.infoapp.model.api.ScreenDesignHandle;
import com.obvivio.infoapp.model.api.ScreenHandle;
import com.obvivio.infoapp.model.api.ScreenSetHandle;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.json.JSONException;

public class AppRenderTask extends EngineTask implements IAppRenderTask {

    protected AppDocument document;
    protected AppRunnable runnable;

    protected String screenDesignName;
    protected String device;
    protected String screenName;
    protected String[] dataViewNames;
    protected OutputStream outputStream;

    protected AppRenderTask(ReportEngine engine) {
        super(engine, TASK_UNKNOWN);
    }

    @Override
    public void setDocument(IAppDocument document) {
        this.document = (AppDocument) document;
    }

    @Override
    public void setRunnable(IAppRunnable runnable) {
        this.runnable = (AppRunnable) runnable;
    }

    @Override
    public void setScreenDesignName(String screenDesignName) {
        this.screenDesignName = screenDesignName;
    }

    @Override
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    @Override
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void setDeviceName(String device) {
        this.device = device;
    }

    @Override
    public void setDataViewNames(String[] dataViewNames) {
        this.dataViewNames = dataViewNames;
    }

    @Override
    public void render() throws AppException {
        // Both required inputs are checked before any lookup, and a missing one raises
        // NullPointerException rather than AppException.
        if (runnable == null) {
            throw new NullPointerException("runnable is null");
        }
        if (outputStream == null) {
            throw new NullPointerException("output stream is null");
        }
        try {
            // Any non-null array selects the data view path, including an empty one.
            if (dataViewNames != null) {
                renderDataViews();
            } else {
                renderScreen();
            }
        } catch (DesignFileException ex) {
            throw new AppException(ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new AppException(ex.getMessage(), ex);
        } catch (JSONException ex) {
            throw new AppException(ex.getMessage(), ex);
        }
    }

    protected void renderScreen() throws DesignFileException, IOException, AppException,
            JSONException {
        Application app = runnable.getApplication();
        // Each missing level (design, screen set, screen) stops rendering with an AppException
        // that names the value not found, before anything is written.
        ScreenDesignHandle screenDesign = app.getScreenDesign(screenDesignName);
        if (screenDesign == null) {
            throw new AppException("can not load screen design {0}", new Object[] { screenDesignName });
        }
        ScreenSetHandle screenSet = app.getScreenSet(screenDesign, device);
        if (screenSet == null) {
            throw new AppException("can not load screen set {0}", new Object[] { device });
        }
        ScreenHandle screen = app.getScreen(screenSet, screenName);
        if (screen == null) {
            throw new AppException("can not load screen {0}", new Object[] { screenName });
        }
        Map<String, String> resources = app.getLocalizedStrings(screenDesignName, device,
                screenName, ulocale.toString());
        new JsonScreenWriter().write(screen, resources, outputStream);
    }

    protected void renderDataViews() throws DesignFileException, IOException, AppException,
            JSONException {
        Application app = runnable.getApplication();
        ScreenDesignHandle screenDesign = app.getScreenDesign(screenDesignName);
        if (screenDesign == null) {
            throw new AppException("can not load screen design {0}", new Object[] { screenDesignName });
        }
        DataViewHandle[] dataViews = new DataViewHandle[dataViewNames.length];
        ScreenHandle screen;
        // Data view names are resolved in the narrowest scope found: the screen if both screen set
        // and screen exist, else the screen set, else the design itself; e.g. an unknown device
        // gives a null screen set and the names are looked up on the design.
        ScreenSetHandle screenSet = app.getScreenSet(screenDesign, device);
        if (screenSet != null) {
            screen = app.getScreen(screenSet, screenName);
            if (screen != null) {
                for (int i = 0; i < dataViewNames.length; i++) {
                    dataViews[i] = app.getDataView(screen, dataViewNames[i]);
                    // The first name not found aborts the call, so no data view is written unless
                    // all of them resolve.
                    if (dataViews[i] == null) {
                        throw new AppException(" can not load data view {0}", new Object[] { dataViewNames[i] });
                    }
                }
            } else {
                // render dataviews of screen set
                for (int i = 0; i < dataViewNames.length; i++) {
                    dataViews[i] = app.getDataView(screenSet, dataViewNames[i]);
                    if (dataViews[i] == null) {
                        throw new AppException(" can not load data view {0}", new Object[] { dataViewNames[i] });
                    }
                }
            }
        } else {
            // render dataviews of screen design
            for (int i = 0; i < dataViewNames.length; i++) {
                dataViews[i] = app.getDataView(screenDesign, dataViewNames[i]);
                if (dataViews[i] == null) {
                    throw new AppException(" can not load data view {0}", new Object[] { dataViewNames[i] });
                }
            }
        }
        // The data views are written in the same order as the names given.
        new JsonScreenWriter().write(dataViews, outputStream);
    }
}
