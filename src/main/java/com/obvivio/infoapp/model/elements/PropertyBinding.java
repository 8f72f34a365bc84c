package com.obvivio.infoapp.model.elements;

/**
 * A value bound to a property of a component.
 */
public class PropertyBinding {

    protected String name;

    /**
     * Kept as the string written in the design.
     */
    protected String value;

    public PropertyBinding(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
