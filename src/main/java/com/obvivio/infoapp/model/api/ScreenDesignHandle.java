package com.obvivio.infoapp.model.api;

import com.obvivio.infoapp.model.elements.ScreenDesign;

import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * Handle of a screen design: a BIRT report design that also holds data views and screen sets.
 */
public class ScreenDesignHandle extends ReportDesignHandle {

    /**
     * Created only by ScreenDesign.handle(), once per design.
     */
    public ScreenDesignHandle(ScreenDesign design) {
        super(design);
    }
}
