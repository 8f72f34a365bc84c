package com.obvivio.infoapp.model.elements;

import com.obvivio.infoapp.model.api.ScreenHandle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.ContainerContext;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.ElementVisitor;
import org.eclipse.birt.report.model.metadata.ElementDefn;

/**
 * A screen: its theme, data views, event listeners and layout contents, in design order.
 */
public class Screen extends DesignElement {

    protected String theme;

    /**
     * Live lists in design order, filled by adding to them directly.
     */
    protected List<DataView> dataViews = new ArrayList<DataView>();

    protected List<EventListener> eventListeners = new ArrayList<EventListener>();

    protected List<ScreenContent> layoutContents = new ArrayList<ScreenContent>();

    /**
     * An empty definition: no properties and no slots, so that BIRT can walk the containers of a
     * data view's groups up to the design.
     */
    private static final ElementDefn DEFN = new ElementDefn();

    /**
     * All screens share the one empty definition.
     */
    public Screen() {
        super(DEFN);
    }

    public void apply(ElementVisitor visitor) {
        // Visited as a plain design element; no visitor method is specific to screens.
        visitor.visitDesignElement(this);
    }

    public String getElementName() {
        return "Screen"; //$NON-NLS-1$
    }

    /**
     * The handle is created once, with the module of the first call; later modules are ignored.
     */
    public DesignElementHandle getHandle(Module module) {
        if (handle == null) {
            handle = new ScreenHandle(module, this);
        }
        return handle;
    }

    /**
     * Sets the screen set this screen stands in.
     */
    public void setContainer(DesignElement container) {
        // NO_SLOT because a screen set keeps its screens in a plain list, not a BIRT slot.
        containerInfo = new ContainerContext(container, NO_SLOT);
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public List<DataView> getDataViews() {
        return dataViews;
    }

    public List<EventListener> getEventListeners() {
        return eventListeners;
    }

    public List<ScreenContent> getLayoutContents() {
        return layoutContents;
    }
}
