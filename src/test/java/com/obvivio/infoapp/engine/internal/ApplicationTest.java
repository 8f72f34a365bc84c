/*
 * Checks how the application model looks up screen designs, screen sets, screens and data views in
 * the sample project, and what rendering named data views writes. Unknown names give null, a
 * repeated lookup gives the same handle, and a data view is found only in the scope that declares
 * it.
 */
package com.obvivio.infoapp.engine.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.model.api.Application;
import com.obvivio.infoapp.model.api.DataViewHandle;
import com.obvivio.infoapp.model.api.ScreenDesignHandle;
import com.obvivio.infoapp.model.api.ScreenHandle;
import com.obvivio.infoapp.model.api.ScreenSetHandle;

import java.util.Locale;

import org.eclipse.birt.report.model.api.DesignFileException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ApplicationTest extends AppEngineTestSupport {

    @Test
    public void looksUpWhatTheDesignHolds() throws Exception {
        Application app = open(PROJECT).getApplication();
        ScreenDesignHandle design = app.getScreenDesign("shop");
        assertSame(design, app.getScreenDesign("shop"));
        assertNull(app.getScreenDesign("missing"));

        ScreenSetHandle phone = app.getScreenSet(design, "phone");
        assertEquals("phone", ((com.obvivio.infoapp.model.elements.ScreenSet) phone.getElement())
                .getDevice());
        assertEquals(1, ((com.obvivio.infoapp.model.elements.ScreenSet) app.getScreenSet(design,
                "tablet").getElement()).getScreens().size());
        assertNull(app.getScreenSet(design, "watch"));

        ScreenHandle home = app.getScreen(phone, "home");
        assertEquals("home", home.getName());
        assertNull(app.getScreen(phone, "missing"));

        DataViewHandle regionSales = app.getDataView(home, "regionSales");
        assertSame(home, regionSales.getContainer());
        assertEquals(4, regionSales.getColumnBindings().size());
        // Views are not inherited: all sits on the design and cannot be reached from the screen;
        // the next checks show lookups do not search downward either.
        assertNull(app.getDataView(home, "all"));
        assertSame(phone, app.getDataView(phone, "byProduct").getContainer());
        assertNull(app.getDataView(phone, "regionSales"));
        DataViewHandle all = app.getDataView(design, "all");
        assertSame(design, all.getContainer());
        assertEquals("sales", all.getDataSet().getName());
        assertNull(app.getDataView(design, "byProduct"));
    }

    @Test(expected = DesignFileException.class)
    public void aBrokenDesignIsADesignFileException() throws Exception {
        // The broken design fails when it is loaded, surfacing as BIRT's DesignFileException.
        open(PROJECT).getApplication().getScreenDesign("broken");
    }

    @Test
    public void rendersTheDefinitionsOfNamedDataViews() throws Exception {
        // No screen set for the device: the views are looked up on the design.
        JSONObject json = render("watch", "home", new String[] { "all", "numbers" }, null);
        JSONObject all = json.getJSONObject("all");
        assertEquals("dataObject", all.getString("type"));
        // The fields list pairs each column with its type, in column order.
        assertEquals("[{\"region\":\"string\"},{\"amount\":\"float\"}]", all.getJSONArray("fields")
                .toString());
        JSONObject count = json.getJSONObject("numbers").getJSONArray("parameters")
                .getJSONObject(0);
        assertEquals("count", count.getString("name"));
        assertEquals("2", count.getString("expr"));

        JSONArray parameters = render("phone", "home", new String[] { "regionSales" }, Locale.ENGLISH)
                .getJSONObject("regionSales").getJSONArray("parameters");
        // With the English locale the second parameter of regionSales comes out as EU.
        assertEquals("EU", parameters.getJSONObject(1).getString("value"));
        // No such screen: the views are looked up on the screen set.
        assertEquals(1, render("phone", "missing", new String[] { "byProduct" }, null).length());
    }

    @Test(expected = AppException.class)
    public void anUnknownDataViewNameIsAnAppException() throws Exception {
        // One unknown name fails the whole render, although the first name is valid.
        render("phone", "home", new String[] { "regionSales", "regionSale" }, null);
    }
}
