/*
 * A screen item that places an instance of a named component and holds its property bindings.
 */
package com.obvivio.infoapp.model.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance of a named component, with its property bindings.
 */
public class Component extends ScreenItem {

    protected String componentName;

    /**
     * Starts empty and is filled through getProperties, which returns this same list.
     */
    protected List<PropertyBinding> properties = new ArrayList<PropertyBinding>();

    /**
     * Fixed element name, independent of the component name.
     */
    public String getElementName() {
        return "Component"; //$NON-NLS-1$
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public List<PropertyBinding> getProperties() {
        return properties;
    }
}
