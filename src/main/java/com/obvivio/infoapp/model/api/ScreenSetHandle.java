/*
 * Handle of a screen set that keeps its element for lookups.
 */
package com.obvivio.infoapp.model.api;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;

/**
 * Handle of the screen set of one device.
 */
public class ScreenSetHandle extends DesignElementHandle {

    /**
     * ScreenSet.getHandle passes the screen set itself; Application casts it back to ScreenSet.
     */
    protected DesignElement element;

    public ScreenSetHandle(Module module, DesignElement element) {
        super(module);
        this.element = element;
    }

    public DesignElement getElement() {
        return element;
    }
}
