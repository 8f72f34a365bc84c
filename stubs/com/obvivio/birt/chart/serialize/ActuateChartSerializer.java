/*
 * Stand-in for the host's chart serializer: reads a chart model from XML by handing on to BIRT's
 * own chart serializer.
 */
package com.obvivio.birt.chart.serialize;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.impl.SerializerImpl;

public class ActuateChartSerializer {

    private static final ActuateChartSerializer INSTANCE = new ActuateChartSerializer();

    public static ActuateChartSerializer instance() {
        return INSTANCE;
    }

    public Chart fromXml(ByteArrayInputStream input, boolean forceEmbeddedData) throws IOException {
        return SerializerImpl.instance().fromXml(input, forceEmbeddedData);
    }
}
