package com.obvivio.infoapp.model.elements;

import com.obvivio.infoapp.model.api.DataViewHandle;

import java.util.Collections;
import java.util.List;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.api.elements.structures.ParamBinding;
import org.eclipse.birt.report.model.core.ContainerContext;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.ListItem;

/**
 * A data view: a BIRT listing element whose data set, column bindings, parameter bindings,
 * filters, sorts and groups define the query of the view.
 */
public class DataView extends ListItem {

    /**
     * Sets the screen, screen set or design this data view stands in.
     */
    public void setContainer(DesignElement container) {
        // NO_SLOT because screens, screen sets and designs keep data views in plain lists, not
        // BIRT slots.
        containerInfo = new ContainerContext(container, NO_SLOT);
    }

    /**
     * The handle is created once, with the module of the first call; later modules are ignored.
     */
    public DesignElementHandle getHandle(Module module) {
        if (handle == null) {
            handle = new DataViewHandle(module, this);
        }
        return handle;
    }

    public List<ComputedColumn> getBindings() {
        return getList(BOUND_DATA_COLUMNS_PROP);
    }

    public List<ParamBinding> getParamBindings() {
        return getList(PARAM_BINDINGS_PROP);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> getList(String propName) {
        // Read through the root module. A missing list becomes an immutable empty list, so callers
        // must not add to the result.
        List<T> list = (List<T>) getListProperty(getRoot(), propName);
        return list == null ? Collections.<T> emptyList() : list;
    }
}
