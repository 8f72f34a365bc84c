/*
 * An event handler that carries the text of a script.
 */
package com.obvivio.infoapp.model.elements;

/**
 * Runs a script.
 */
public class ScriptEventHandler extends EventHandler {

    protected String script;

    public ScriptEventHandler(String script) {
        this.script = script;
    }

    public String getScript() {
        return script;
    }
}
