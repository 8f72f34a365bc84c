package com.obvivio.infoapp.model.api;

import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;

/**
 * Handle of a group of a data view.
 */
public class DataViewGroupHandle extends org.eclipse.birt.report.model.api.GroupHandle {

    /**
     * Wraps one element of a data view's group slot.
     */
    public DataViewGroupHandle(Module module, DesignElement element) {
        super(module, element);
    }
}
