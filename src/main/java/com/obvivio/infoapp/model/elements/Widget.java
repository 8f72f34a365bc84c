package com.obvivio.infoapp.model.elements;

/**
 * A widget of a named widget type; its properties are held by its widget extension.
 */
public class Widget extends ScreenItem {

    protected WidgetExtension widgetExtension;

    /**
     * The extension must be non-null. It is linked back so this widget becomes its container.
     */
    public Widget(WidgetExtension widgetExtension) {
        this.widgetExtension = widgetExtension;
        widgetExtension.setContainer(this);
    }

    public String getElementName() {
        return "Widget"; //$NON-NLS-1$
    }

    /**
     * The widget type is the name of the extension's definition.
     */
    public String getWidgetType() {
        return widgetExtension.getDefn().getName();
    }

    public WidgetExtension getWidgetExtension() {
        return widgetExtension;
    }
}
