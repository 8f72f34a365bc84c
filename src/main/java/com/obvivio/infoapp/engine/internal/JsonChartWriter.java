/*
 * Writes one chart widget as a JSON object with its type, its raw chartData property and a
 * chartModel string. chartModel is built by parsing the widget's chart XML, preparing its styles,
 * creating sample runtime series and asking the JavaScript chart generator for JSON. When
 * chartData is absent, data embedded in the chart model is passed to the generator. If there is no
 * chart XML, or any step of that build throws, the fixed "No Data To Display" options are written
 * instead.
 */
package com.obvivio.infoapp.engine.internal;

import com.obvivio.birt.chart.reportitem.js.JavaScriptChartGenerator;
import com.obvivio.birt.chart.reportitem.util.ChartEmbeddedDataManager;
import com.obvivio.birt.chart.serialize.ActuateChartSerializer;
import com.obvivio.infoapp.model.elements.Widget;

import java.io.ByteArrayInputStream;

import org.eclipse.birt.chart.factory.Generator;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.style.IStyleProcessor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class JsonChartWriter {

    public void writeChart(JSONWriter writer, Widget widget) throws JSONException {
        writer.object();
        writer.key("type").value(widget.getWidgetType()); //$NON-NLS-1$
        String chartXML = (String) widget.getWidgetExtension().getProperty(widget.getRoot(),
                "chartModel"); //$NON-NLS-1$
        String dv = (String) widget.getWidgetExtension().getProperty(widget.getRoot(),
                "chartData"); //$NON-NLS-1$
        writer.key("chartData").value(dv); //$NON-NLS-1$

        // Fallback written when there is no chart model or building it fails.
        String jsonStr = "{options:{chart:{renderTo:'c'},title:{text: 'No Data To Display'}}, settings: {}}"; //$NON-NLS-1$
        if (chartXML != null) {
            try {
                RunTimeContext rtc = new RunTimeContext();
                IStyleProcessor externalProcessor = null;
                ByteArrayInputStream bais = new ByteArrayInputStream(chartXML.getBytes());
                Chart cm = ActuateChartSerializer.instance().fromXml(bais, true);
                bais.close();

                Generator.instance().prepareStyles(cm, externalProcessor, rtc);
                cm.createSampleRuntimeSeries();

                JavaScriptChartGenerator generator = JavaScriptChartGenerator.instance(cm, rtc, 96,
                        false, null);
                JSONArray dataArray = null;
                // Embedded data is used only when the widget has no chartData; otherwise the
                // generator receives null.
                if (dv == null) {
                    dataArray = new ChartEmbeddedDataManager(cm).createJsonData();
                }
                jsonStr = generator.generateJSON(dataArray);

            } catch (Exception e) {
                // Any exception is printed and dropped, so jsonStr keeps the fallback or whatever
                // was assigned before the failure.
                e.printStackTrace();
            }

        }
        System.out.println(jsonStr);

        // throws a JSONException if the generated string is not valid JSON
        new JSONObject(jsonStr);

        // The chart JSON is written as a string value, not as a nested object.
        writer.key("chartModel").value(jsonStr); //$NON-NLS-1$

        writer.endObject();
    }
}
