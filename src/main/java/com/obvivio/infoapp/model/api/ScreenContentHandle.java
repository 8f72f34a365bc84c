package com.obvivio.infoapp.model.api;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;

/**
 * Handle of one layout content of a screen: a widget, a component or a container.
 */
public class ScreenContentHandle extends DesignElementHandle {

    /**
     * The base handle is built from the module only, so the element is held here.
     */
    protected DesignElement element;

    public ScreenContentHandle(Module module, DesignElement element) {
        super(module);
        this.element = element;
    }

    public DesignElement getElement() {
        return element;
    }
}
