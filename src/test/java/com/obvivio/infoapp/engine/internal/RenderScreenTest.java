/*
 * Checks the JSON written when a screen is rendered: the screen's theme, localized strings, data
 * view field types, nested contents and event mapping. It also checks that unknown design, device
 * or screen names raise AppException, and how JsonUtils writes a single content element. Three of
 * the five tests use the support base class's render helper and then read the result as nested
 * JSON objects by key. The missing-name test sets up its own render task, setting the runnable,
 * design, device, screen and output stream before render().
 */
package com.obvivio.infoapp.engine.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.engine.json.JsonUtils;
import com.obvivio.infoapp.model.api.ScreenContentHandle;
import com.obvivio.infoapp.model.api.ScreenHandle;
import com.obvivio.infoapp.model.elements.Screen;
import com.obvivio.infoapp.model.elements.ScreenContent;

import java.util.Locale;

import org.eclipse.birt.report.model.core.DesignElement;
import org.json.JSONObject;
import org.junit.Test;

public class RenderScreenTest extends AppEngineTestSupport {

    @Test
    public void rendersAScreen() throws Exception {
        // The render result holds the screen under its name, "home", at the top level.
        JSONObject home = render("phone", "home", null, Locale.ENGLISH).getJSONObject("home");
        assertEquals("dark", home.getString("theme"));
        assertEquals("Sales", home.getJSONObject("strings").getString("title"));
        // "fields" is an array, so index 3 is the fourth field; its object maps the field name
        // "qty" to its type.
        assertEquals("integer", home.getJSONObject("dataviews").getJSONObject("regionSales")
                .getJSONArray("fields").getJSONObject(3).getString("qty"));

        JSONObject contents = home.getJSONObject("contents");
        JSONObject note = contents.getJSONObject("note").getJSONObject("extension");
        assertEquals("AcTextWidget", note.getString("type"));
        assertEquals("Sales", note.getString("text"));
        // The test expects a property the design leaves unset to be left out rather than written
        // as null.
        assertFalse(note.has("format"));
        // The theme sits on the content object itself, outside its "extension" object.
        assertEquals("small", contents.getJSONObject("note").getString("theme"));
        JSONObject button = contents.getJSONObject("button");
        assertEquals("Button", button.getString("type"));
        assertEquals("Load", button.getString("label"));
        assertEquals(250, button.getInt("y"));
        JSONObject box = contents.getJSONObject("outer");
        assertEquals("vertical", box.getString("boxtype"));
        // Contents nest: a box or stack keeps its children in its own "contents" object, keyed by
        // name.
        JSONObject stack = box.getJSONObject("contents").getJSONObject("inner");
        assertEquals("stack", stack.getString("type"));
        // The deck has no name, so it is keyed by its element id.
        JSONObject decks = stack.getJSONObject("contents");
        // keys().next() takes whichever key the iterator gives first, so the test assumes the deck
        // is the stack's only content.
        assertEquals("deck", decks.getJSONObject(decks.keys().next()).getString("type"));
        assertTrue(decks.keys().next().matches("\\d+"));
    }

    @Test
    public void groupsEventListenersBySourceEventAndTarget() throws Exception {
        // The mapping nests source name, then event, then target; the leaf is either a script
        // string or an action object.
        JSONObject mapping = render("phone", "home", null, null).getJSONObject("home")
                .getJSONObject("eventmapping");
        // The listener that differs only by its filter is dropped.
        assertEquals("chart.refresh()", mapping.getJSONObject("list").getJSONObject("select")
                .getString("chart"));
        // One source, "list", carries two events, each with its own targets.
        assertEquals("chart.scroll()", mapping.getJSONObject("list").getJSONObject("scroll")
                .getString("chart"));
        // Here the leaf is an object holding the action name and its parameters, not a script
        // string.
        JSONObject action = mapping.getJSONObject("button").getJSONObject("click")
                .getJSONObject("list");
        assertEquals("load", action.getString("action"));
        assertEquals("EU", action.getJSONObject("parameters").getString("region"));
    }

    @Test
    public void theTaskLocalePicksTheStrings() throws Exception {
        // This is the same screen that gives "Sales" with Locale.ENGLISH in rendersAScreen.
        assertEquals("Ventes", render("phone", "home", null, Locale.FRENCH).getJSONObject("home")
                .getJSONObject("strings").getString("title"));
    }

    @Test
    public void aMissingDesignScreenSetOrScreenIsAnAppException() throws Exception {
        // Each row changes one of the valid names shop, phone and home, given in design, device
        // and screen order, so each case fails on a single lookup.
        String[][] missing = { { "nodesign", "phone", "home" }, { "shop", "watch", "home" },
                { "shop", "phone", "nohome" } };
        for (String[] names : missing) {
            com.obvivio.infoapp.engine.api.IAppRenderTask task = engine.createRenderTask();
            task.setRunnable(open(PROJECT));
            task.setScreenDesignName(names[0]);
            task.setDeviceName(names[1]);
            task.setScreenName(names[2]);
            // The output goes to memory and is never read, because only the exception matters.
            task.setOutputStream(new java.io.ByteArrayOutputStream());
            // Only AppException is caught; any other exception escapes and fails the test, and so
            // does a render that returns normally.
            try {
                task.render();
                fail(names[0] + " " + names[1] + " " + names[2]);
            } catch (AppException expected) {
            }
        }
    }

    @Test
    public void writesOneContentWithoutItsChildren() throws Exception {
        com.obvivio.infoapp.model.api.Application app = open(PROJECT).getApplication();
        ScreenHandle home = app.getScreen(app.getScreenSet(app.getScreenDesign("shop"), "phone"),
                "home");
        // get(2) is the third layout content, which the test expects to be the box named "outer".
        ScreenContent box = ((Screen) home.getElement()).getLayoutContents().get(2);
        DesignElement element = box;
        // The handle is built from the element and the screen's module, then cast to
        // ScreenContentHandle for JsonUtils.toJson.
        JSONObject json = new JSONObject(JsonUtils.toJson((ScreenContentHandle) element
                .getHandle(home.getModule())));
        assertEquals("box", json.getJSONObject("outer").getString("type"));
        // Rendered, this box has a "contents" object, as rendersAScreen shows; toJson writes only
        // the element's own properties.
        assertFalse(json.getJSONObject("outer").has("contents"));
    }
}
