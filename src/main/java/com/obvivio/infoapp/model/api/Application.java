/*
 * Resolves names to model handles for one project: a design name to a loaded screen design, a
 * device to its screen set, and names to screens and to data views at screen, screen set or design
 * level. Designs are read from the project's files with the design session and module option
 * captured at construction, and are cached per name in a map shared by all callers. Lookups of
 * screen sets, screens and data views walk their element lists in order and return the first
 * match, or null. getLocalizedStrings loads its design through the same cache.
 */
package com.obvivio.infoapp.model.api;

import com.obvivio.infoapp.model.elements.DataView;
import com.obvivio.infoapp.model.elements.Screen;
import com.obvivio.infoapp.model.elements.ScreenDesign;
import com.obvivio.infoapp.model.elements.ScreenSet;
import com.obvivio.infoapp.model.parser.ScreenDesignReader;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.ModuleOption;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.DesignSessionImpl;

/**
 * An application: the screen designs of a project, each loaded once, and the lookups of their
 * screen sets, screens and data views.
 */
public class Application {

    /**
     * Design session used by every read of a design file.
     */
    protected DesignSessionImpl session;

    protected ModuleOption option;

    protected Project project;

    /**
     * Cache by design name; entries are never removed, and a name without a file is not cached, so
     * its file is checked again on each call.
     */
    protected Map<String, ScreenDesignHandle> screenDesigns = new HashMap<String, ScreenDesignHandle>();

    public Application(SessionHandle sessionHandle, ModuleOption option, Project project) {
        // The session handle does not hand out its design session; a design created in it does.
        ReportDesignHandle design = sessionHandle.createDesign();
        // The throwaway design only serves to reach the session; it is closed right away.
        this.session = design.getModule().getSession();
        design.close();
        this.option = option;
        this.project = project;
    }

    /**
     * Loads the named design from the project the first time it is asked for; null when the
     * project has no design of that name.
     */
    public synchronized ScreenDesignHandle getScreenDesign(String designName)
            throws DesignFileException {
        ScreenDesignHandle design = screenDesigns.get(designName);
        if (design == null) {
            File file = project.getScreenDesignFile(designName);
            // Also false when the path names a folder.
            if (!file.isFile()) {
                return null;
            }
            design = (ScreenDesignHandle) new ScreenDesignReader().read(session, file.getPath(),
                    option).handle();
            screenDesigns.put(designName, design);
        }
        return design;
    }

    public ScreenSetHandle getScreenSet(ScreenDesignHandle design, String device) {
        // Device names compare with equals, so case matters; with duplicate devices the first
        // screen set in design order wins.
        for (ScreenSet screenSet : ((ScreenDesign) design.getModule()).getScreenSets()) {
            if (screenSet.getDevice().equals(device)) {
                return (ScreenSetHandle) screenSet.getHandle(design.getModule());
            }
        }
        return null;
    }

    public ScreenHandle getScreen(ScreenSetHandle screenSet, String screenName) {
        Screen screen = find(((ScreenSet) screenSet.getElement()).getScreens(), screenName);
        // Handles are cached on the element by getHandle, so repeated lookups return the same
        // handle object.
        return screen == null ? null : (ScreenHandle) screen.getHandle(screenSet.getModule());
    }

    /**
     * Searches only the screen's own data views; there is no fallback to the screen set or design
     * levels, which have their own overloads.
     */
    public DataViewHandle getDataView(ScreenHandle screen, String dataViewName) {
        return getDataView(((Screen) screen.getElement()).getDataViews(), dataViewName, screen);
    }

    public DataViewHandle getDataView(ScreenSetHandle screenSet, String dataViewName) {
        return getDataView(((ScreenSet) screenSet.getElement()).getDataViews(), dataViewName,
                screenSet);
    }

    public DataViewHandle getDataView(ScreenDesignHandle design, String dataViewName) {
        return getDataView(((ScreenDesign) design.getModule()).getDataViews(), dataViewName,
                design);
    }

    private DataViewHandle getDataView(List<DataView> dataViews, String dataViewName,
            DesignElementHandle scope) {
        DataView dataView = find(dataViews, dataViewName);
        // The scope only supplies the module the handle is built against.
        return dataView == null ? null : (DataViewHandle) dataView.getHandle(scope.getModule());
    }

    private static <T extends DesignElement> T find(List<T> elements, String name) {
        for (T element : elements) {
            // A null name throws here; elements whose name is null never match a non-null name.
            if (name.equals(element.getName())) {
                return element;
            }
        }
        return null;
    }

    /**
     * The messages of the design (its translations and included resources) in the given locale,
     * by key.
     */
    public Map<String, String> getLocalizedStrings(String designName, String device,
            String screenName, String locale) throws DesignFileException {
        ScreenDesignHandle design = getScreenDesign(designName);
        // A TreeMap, so the keys come back in sorted order.
        Map<String, String> strings = new TreeMap<String, String>();
        // The locale string is passed as is, for example "fr".
        ULocale ulocale = new ULocale(locale);
        for (Object key : design.getMessageKeys()) {
            strings.put((String) key, design.getMessage((String) key, ulocale));
        }
        return strings;
    }
}
