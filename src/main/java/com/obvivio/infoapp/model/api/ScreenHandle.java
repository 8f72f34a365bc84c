/*
 * Handle of a screen that keeps the screen element itself and reads its theme from it.
 */
package com.obvivio.infoapp.model.api;

import com.obvivio.infoapp.model.elements.Screen;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;

/**
 * Handle of a screen.
 */
public class ScreenHandle extends DesignElementHandle {

    /**
     * The element this handle stands for; Screen.getHandle passes the screen itself.
     */
    protected DesignElement element;

    public ScreenHandle(Module module, DesignElement element) {
        super(module);
        this.element = element;
    }

    public DesignElement getElement() {
        return element;
    }

    public String getTheme() {
        // Casts to Screen, so a handle built over any other element throws ClassCastException.
        return ((Screen) element).getTheme();
    }
}
