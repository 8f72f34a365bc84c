/*
 * Stand-in for the host's chart data manager: gives the chart's own data, the values of each of
 * its runtime series (base series first), as a JSON array of rows, one value per series.
 */
package com.obvivio.birt.chart.reportitem.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.util.ChartUtil;
import org.json.JSONArray;

public class ChartEmbeddedDataManager {

    private final Chart chart;

    public ChartEmbeddedDataManager(Chart chart) {
        this.chart = chart;
    }

    public JSONArray createJsonData() {
        List<SeriesDefinition> definitions = new ArrayList<SeriesDefinition>(
                ChartUtil.getBaseSeriesDefinitions(chart));
        definitions.addAll(ChartUtil.getAllOrthogonalSeriesDefinitions(chart));
        List<Object> columns = new ArrayList<Object>();
        int rows = 0;
        for (SeriesDefinition definition : definitions) {
            for (Series series : definition.getRunTimeSeries()) {
                Object values = series.getDataSet().getValues();
                if (values instanceof Collection) {
                    values = ((Collection<?>) values).toArray();
                }
                columns.add(values);
                rows = Math.max(rows, Array.getLength(values));
            }
        }
        JSONArray data = new JSONArray();
        for (int row = 0; row < rows; row++) {
            JSONArray values = new JSONArray();
            for (Object column : columns) {
                values.put(row < Array.getLength(column) ? Array.get(column, row) : null);
            }
            data.put(values);
        }
        return data;
    }
}
