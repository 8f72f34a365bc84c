package com.obvivio.infoapp.model.elements;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ReportElementHandle;
import org.eclipse.birt.report.model.api.core.UserPropertyDefn;
import org.eclipse.birt.report.model.api.metadata.IPropertyType;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.ContainerContext;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.ElementVisitor;
import org.eclipse.birt.report.model.metadata.ElementDefn;
import org.eclipse.birt.report.model.metadata.MetaDataDictionary;

/**
 * The properties of a widget. Its element definition is the widget type: named after it, it lists
 * the type's properties, each declared as a BIRT user property of string type.
 */
public class WidgetExtension extends DesignElement {

    /**
     * Filled only by the static block below; later code only reads it.
     */
    private static final Map<String, ElementDefn> WIDGET_TYPES = new HashMap<String, ElementDefn>();

    static {
        declareWidgetType("AcChartWidget", "chartModel", "chartData"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        declareWidgetType("AcTextWidget", "text", "format"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * An anonymous subclass whose initializer fills the protected cachedProperties. Every property
     * gets string type, e.g. "AcTextWidget" gets "text" and "format". Declaring a type name again
     * replaces its earlier definition.
     */
    private static void declareWidgetType(String widgetType, final String... propertyNames) {
        ElementDefn defn = new ElementDefn() {
            {
                for (String propertyName : propertyNames) {
                    UserPropertyDefn property = new UserPropertyDefn();
                    property.setName(propertyName);
                    property.setType(MetaDataDictionary.getInstance().getPropertyType(
                            IPropertyType.STRING_TYPE));
                    cachedProperties.put(propertyName, property);
                }
            }
        };
        // The element name and the widget type both come from this name.
        defn.setName(widgetType);
        WIDGET_TYPES.put(widgetType, defn);
    }

    /**
     * Returns null when no widget type of that name is declared.
     */
    public static WidgetExtension create(String widgetType) {
        ElementDefn defn = WIDGET_TYPES.get(widgetType);
        // Unknown types get null instead of an element with an undeclared definition.
        return defn == null ? null : new WidgetExtension(defn);
    }

    protected WidgetExtension(ElementDefn defn) {
        super(defn);
    }

    /**
     * Sets the widget this extension stands in.
     */
    public void setContainer(DesignElement container) {
        containerInfo = new ContainerContext(container, NO_SLOT);
    }

    public void apply(ElementVisitor visitor) {
        visitor.visitDesignElement(this);
    }

    public String getElementName() {
        return getDefn().getName();
    }

    public DesignElementHandle getHandle(Module module) {
        if (handle == null) {
            // An empty anonymous subclass, because ReportElementHandle is abstract. It is created
            // once, with the module of the first call.
            handle = new ReportElementHandle(module, this) {
            };
        }
        return handle;
    }
}
