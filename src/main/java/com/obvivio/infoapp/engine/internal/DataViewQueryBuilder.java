/*
 * Converts a DataViewHandle from the application model into a data engine QueryDefinition. The
 * model adapter from the given DataRequestSession turns each column binding, parameter binding,
 * filter, sort and group into its data engine form. buildQuery with only a data view builds the
 * full query, while the overload with a results id returns a query carrying only that id and
 * nothing from the data view. Filters, sorts and groups are looped over without a null check, so
 * the data view must return non-null lists for them, while null column and parameter lists are
 * simply skipped.
 */
package com.obvivio.infoapp.engine.internal;

import com.obvivio.infoapp.model.api.DataViewGroupHandle;
import com.obvivio.infoapp.model.api.DataViewHandle;

import java.util.List;

import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.InputParameterBinding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.ParamBindingHandle;
import org.eclipse.birt.report.model.api.SortKeyHandle;

public class DataViewQueryBuilder {

    protected IModelAdapter modelAdaptor;

    public DataViewQueryBuilder(DataRequestSession dteSession) {
        modelAdaptor = dteSession.getModelAdaptor();
    }

    public QueryDefinition buildQuery(DataViewHandle dataView) throws AdapterException, DataException {
        return createQuery(dataView);
    }

    public QueryDefinition buildQuery(DataViewHandle dataView, String resultsId)
            throws AdapterException, DataException {
        QueryDefinition query = new QueryDefinition();
        query.setQueryResultsID(resultsId);
        return query;

    }

    protected QueryDefinition createQuery(DataViewHandle dataView) throws AdapterException,
            DataException {
        QueryDefinition query = new QueryDefinition();

        DataSetHandle dsHandle = dataView.getDataSet();

        // query
        query.setDataSetName(dsHandle.getQualifiedName());
        // A detail query, not a summary query.
        query.setIsSummaryQuery(false);
        // Whether the engine may push work down to the data source comes from the data view.
        query.getQueryExecutionHints().setEnablePushDown(dataView.pushDown());

        // columns
        addColumnBinding(dataView, query);

        // parameters, sorts and filters
        addParamBinding(dataView, query);
        addSortAndFilter(dataView, query);

        // grouping
        addGroups(dataView, query);
        return query;
    }

    private void addColumnBinding(DataViewHandle dataView, IBaseQueryDefinition query)
            throws AdapterException, DataException {
        List<ComputedColumnHandle> columns = dataView.getColumnBindings();
        if (columns != null) {
            for (ComputedColumnHandle bindingHandle : columns) {
                // Each binding is adapted separately, and any adapter failure ends the build with
                // its AdapterException or DataException.
                IBinding binding = modelAdaptor.adaptBinding(bindingHandle);
                query.addBinding(binding);
            }
        }
    }

    private void addParamBinding(DataViewHandle dataView, QueryDefinition query) {
        List<ParamBindingHandle> params = dataView.getParamBindings();
        if (params != null) {
            for (ParamBindingHandle handle : params) {
                InputParameterBinding binding = modelAdaptor.adaptInputParamBinding(handle);
                // Parameters the adapter cannot map come back as null and are left out.
                if (binding != null)
                    query.getInputParamBindings().add(binding);
            }
        }
    }

    private void addSortAndFilter(DataViewHandle dataView, QueryDefinition query) {
        List<FilterConditionHandle> filters = dataView.getFilters();
        for (FilterConditionHandle filterHandle : filters) {
            FilterDefinition definition = modelAdaptor.adaptFilter(filterHandle);
            query.getFilters().add(definition);
        }
        List<SortKeyHandle> sorts = dataView.getSorts();
        for (SortKeyHandle handle : sorts) {
            SortDefinition definition = modelAdaptor.adaptSort(handle);
            query.getSorts().add(definition);
        }
    }

    private void addGroups(DataViewHandle dataView, QueryDefinition query) {
        List<DataViewGroupHandle> groups = dataView.getGroups();
        // Groups are added in the order the data view lists them.
        for (DataViewGroupHandle group : groups) {
            GroupDefinition definition = modelAdaptor.adaptGroup(group);
            query.getGroups().add(definition);
        }
    }

}
