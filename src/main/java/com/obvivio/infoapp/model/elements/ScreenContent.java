package com.obvivio.infoapp.model.elements;

import com.obvivio.infoapp.model.api.ScreenContentHandle;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.ContainerContext;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.ElementVisitor;

/**
 * One layout content of a screen or of a container.
 */
public abstract class ScreenContent extends DesignElement {

    public void apply(ElementVisitor visitor) {
        // Visited as a plain design element, whatever the concrete content.
        visitor.visitDesignElement(this);
    }

    /**
     * One handle type for every kind of content. It is created once, with the module of the first
     * call.
     */
    public DesignElementHandle getHandle(Module module) {
        if (handle == null) {
            handle = new ScreenContentHandle(module, this);
        }
        return handle;
    }

    /**
     * Sets the screen or container this content stands in.
     */
    public void setContainer(DesignElement container) {
        // NO_SLOT because contents sit in plain lists, not BIRT slots.
        containerInfo = new ContainerContext(container, NO_SLOT);
    }
}
