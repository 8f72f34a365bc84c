/*
 * Renders the charts screen on the phone and checks the extension each chart widget writes: its
 * type, the data view it names and a chart model kept as a JSON string.
 */
package com.obvivio.infoapp.engine.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ChartWidgetTest extends AppEngineTestSupport {

    @Test
    public void writesEachChartFromItsModel() throws Exception {
        // Null data view names make the render cover the screen, whose contents are keyed by item
        // name.
        JSONObject contents = render("phone", "charts", null, null).getJSONObject("charts")
                .getJSONObject("contents");

        JSONObject bar = contents.getJSONObject("bar").getJSONObject("extension");
        assertEquals("AcChartWidget", bar.getString("type"));
        assertEquals("regionSales", bar.getString("chartData"));
        // chartModel is a string holding JSON, so it is parsed a second time.
        JSONObject barModel = new JSONObject(bar.getString("chartModel"));
        assertEquals("Bar Chart", barModel.getJSONObject("options").getJSONObject("chart")
                .getString("type"));
        assertEquals("Sales by region", barModel.getJSONObject("options").getJSONObject("title")
                .getString("text"));
        // The bar chart names a data view and carries no inline data, while the pie below has null
        // chartData and holds its rows in the model.
        assertFalse(barModel.has("data"));

        JSONObject pie = contents.getJSONObject("pie").getJSONObject("extension");
        assertTrue(pie.isNull("chartData"));
        JSONObject pieModel = new JSONObject(pie.getString("chartModel"));
        assertEquals("Pie Chart", pieModel.getJSONObject("options").getJSONObject("chart")
                .getString("type"));
        assertEquals("Product share", pieModel.getJSONObject("options").getJSONObject("title")
                .getString("text"));
        assertTrue(pieModel.getJSONArray("data").length() > 0);

        JSONObject broken = new JSONObject(contents.getJSONObject("broken").getJSONObject(
                "extension").getString("chartModel"));
        // The chart named broken still gets a model, titled No Data To Display.
        assertEquals("No Data To Display", broken.getJSONObject("options").getJSONObject("title")
                .getString("text"));
    }
}
