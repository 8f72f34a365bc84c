package com.obvivio.infoapp.model.elements;

import com.obvivio.infoapp.model.api.ScreenSetHandle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.ContainerContext;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.ElementVisitor;
import org.eclipse.birt.report.model.metadata.ElementDefn;

/**
 * The screens of one device, and the data views they share.
 */
public class ScreenSet extends DesignElement {

    protected String device;

    /**
     * Shared by the screens of this set, separate from each screen's own list.
     */
    protected List<DataView> dataViews = new ArrayList<DataView>();

    protected List<Screen> screens = new ArrayList<Screen>();

    /**
     * An empty definition: no properties and no slots, so that BIRT can walk the containers of a
     * data view's groups up to the design.
     */
    private static final ElementDefn DEFN = new ElementDefn();

    /**
     * All screen sets share the one empty definition.
     */
    public ScreenSet() {
        super(DEFN);
    }

    public void apply(ElementVisitor visitor) {
        visitor.visitDesignElement(this);
    }

    public String getElementName() {
        return "ScreenSet"; //$NON-NLS-1$
    }

    /**
     * The handle is created once, with the module of the first call; later modules are ignored.
     */
    public DesignElementHandle getHandle(Module module) {
        if (handle == null) {
            handle = new ScreenSetHandle(module, this);
        }
        return handle;
    }

    /**
     * Sets the screen design this screen set stands in.
     */
    public void setContainer(DesignElement container) {
        // NO_SLOT because the design keeps its screen sets in a plain list, not a BIRT slot.
        containerInfo = new ContainerContext(container, NO_SLOT);
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public List<DataView> getDataViews() {
        return dataViews;
    }

    public List<Screen> getScreens() {
        return screens;
    }
}
