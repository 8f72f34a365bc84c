/*
 * Serializes the screen content behind a handle into one JSON object string. A JSONWriter writes
 * into an in-memory StringWriter, JsonScreenWriter fills in the object's members, and the buffered
 * text is returned once the object is closed. JSON errors reach callers as IOException.
 */
package com.obvivio.infoapp.engine.json;

import com.obvivio.infoapp.engine.internal.JsonScreenWriter;
import com.obvivio.infoapp.model.api.ScreenContentHandle;
import com.obvivio.infoapp.model.elements.ScreenContent;

import java.io.IOException;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Utility functions for the JSON module.
 *
 */
public class JsonUtils
{
    /**
     * 
     * @param content content to write
     * @return JSON representation of content
     * @throws IOException
     */
    public static String toJson( ScreenContentHandle content ) throws IOException
    {
        try
        {
            //StringWriter is threadsafe
            StringWriter ow = new StringWriter( 4096 );
            JSONWriter writer = new JSONWriter(ow);
            
            // The enclosing object must be open before JsonScreenWriter writes, so its output
            // lands inside these braces.
            writer.object();
            
            JsonScreenWriter w = new JsonScreenWriter();
            // The handle's element must be a ScreenContent; any other type throws
            // ClassCastException, which is not caught here.
            w.writeScreenContent(writer, (ScreenContent) content.getElement(), false );
            
            // Closing the object completes the JSON text before the buffer is read.
            writer.endObject();
            
            return ow.toString();
        }
        catch ( JSONException ex )
        {
            // Wrapping keeps IOException as the only checked exception callers handle.
            throw new IOException( ex );
        }
    }
}
