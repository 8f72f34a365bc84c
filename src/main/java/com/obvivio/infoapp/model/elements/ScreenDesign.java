package com.obvivio.infoapp.model.elements;

import com.obvivio.infoapp.model.api.ScreenDesignHandle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.core.DesignSessionImpl;
import org.eclipse.birt.report.model.elements.ReportDesign;

/**
 * A screen design: a BIRT report design (data sources, data sets, messages) that also holds
 * design level data views and one screen set per device.
 */
public class ScreenDesign extends ReportDesign {

    /**
     * The design-level data views, searched by Application.getDataView(ScreenDesignHandle,
     * String).
     */
    protected List<DataView> dataViews = new ArrayList<DataView>();

    protected List<ScreenSet> screenSets = new ArrayList<ScreenSet>();

    public ScreenDesign(DesignSessionImpl session) {
        super(session);
    }

    /**
     * Created once and always a ScreenDesignHandle, returned as its base type to match
     * ReportDesign. Application casts it back.
     */
    public ReportDesignHandle handle() {
        if (handle == null) {
            handle = new ScreenDesignHandle(this);
        }
        return (ReportDesignHandle) handle;
    }

    public List<DataView> getDataViews() {
        return dataViews;
    }

    public List<ScreenSet> getScreenSets() {
        return screenSets;
    }
}
