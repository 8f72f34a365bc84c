/*
 * Reads the query parts of a data view element through BIRT's property handles: the data set
 * reference, the column and parameter bindings, filters and sorts as structure lists, the
 * push-down flag, and the groups from the group slot. Each list accessor copies the items into a
 * new ArrayList on every call, so changing a returned list leaves the design untouched. Groups are
 * wrapped in new DataViewGroupHandle objects on each call rather than cached.
 */
package com.obvivio.infoapp.model.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.ParamBindingHandle;
import org.eclipse.birt.report.model.api.ReportElementHandle;
import org.eclipse.birt.report.model.api.SortKeyHandle;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.ListingElement;
import org.eclipse.birt.report.model.elements.interfaces.IListingElementModel;
import org.eclipse.birt.report.model.elements.interfaces.IReportItemModel;

/**
 * Handle of a data view: the data set, bindings, filters, sorts and groups that the data view
 * query is built from. Every list is non-null.
 */
public class DataViewHandle extends ReportElementHandle {

    public DataViewHandle(Module module, DesignElement element) {
        super(module, element);
    }

    public DataSetHandle getDataSet() {
        // The data set is an element reference property, read back as its handle.
        return (DataSetHandle) getElementProperty(IReportItemModel.DATA_SET_PROP);
    }

    public List<ComputedColumnHandle> getColumnBindings() {
        return structures(IReportItemModel.BOUND_DATA_COLUMNS_PROP);
    }

    public List<ParamBindingHandle> getParamBindings() {
        return structures(IReportItemModel.PARAM_BINDINGS_PROP);
    }

    public List<FilterConditionHandle> getFilters() {
        return structures(IListingElementModel.FILTER_PROP);
    }

    public List<SortKeyHandle> getSorts() {
        return structures(IListingElementModel.SORT_PROP);
    }

    public List<DataViewGroupHandle> getGroups() {
        List<DataViewGroupHandle> groups = new ArrayList<DataViewGroupHandle>();
        // Wraps each element of the group slot in design order; the group handles are not cached,
        // so each call builds new objects.
        for (DesignElement group : element.getSlot(ListingElement.GROUP_SLOT).getContents()) {
            groups.add(new DataViewGroupHandle(module, group));
        }
        return groups;
    }

    public boolean pushDown() {
        // Read as a boolean property of the element.
        return getBooleanProperty(IReportItemModel.PUSH_DOWN_PROP);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> structures(String propName) {
        List<T> handles = new ArrayList<T>();
        // The property handle's iterator walks the list property's items in order.
        Iterator<T> iter = getPropertyHandle(propName).iterator();
        while (iter.hasNext()) {
            handles.add(iter.next());
        }
        return handles;
    }
}
