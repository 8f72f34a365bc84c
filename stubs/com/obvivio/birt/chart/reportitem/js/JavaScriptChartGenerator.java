/*
 * Stand-in for the host's chart renderer, which cannot be had: it renders nothing and only
 * computes the chart options JSON from the model it is given (chart type, title, series names)
 * and the data array.
 */
package com.obvivio.birt.chart.reportitem.js;

import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.util.ChartUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptChartGenerator {

    private final Chart chart;

    private JavaScriptChartGenerator(Chart chart) {
        this.chart = chart;
    }

    public static JavaScriptChartGenerator instance(Chart chart, RunTimeContext context, int dpi,
            boolean interactive, Object renderContext) {
        return new JavaScriptChartGenerator(chart);
    }

    public String generateJSON(JSONArray data) throws JSONException {
        JSONObject options = new JSONObject();
        options.put("chart", new JSONObject().put("type", chart.getType()).put("renderTo", "c"));
        String title = chart.getTitle() == null ? null : chart.getTitle().getLabel().getCaption()
                .getValue();
        options.put("title", new JSONObject().put("text", title));
        JSONArray series = new JSONArray();
        for (SeriesDefinition definition : ChartUtil.getAllOrthogonalSeriesDefinitions(chart)) {
            for (Series runtimeSeries : definition.getRunTimeSeries()) {
                series.put(new JSONObject().put("name", runtimeSeries.getSeriesIdentifier()));
            }
        }
        options.put("series", series);
        JSONObject json = new JSONObject().put("options", options).put("settings",
                new JSONObject());
        if (data != null) {
            json.put("data", data);
        }
        return json.toString();
    }
}
