/*
 * An event handler naming the object and the action to run, with bound parameter values.
 */
package com.obvivio.infoapp.model.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a named action of a named object, with parameter bindings.
 */
public class ActionEventHandler extends EventHandler {

    protected String objectName;

    protected String actionName;

    /**
     * Starts empty; callers add bindings through the list returned by getParameters, in the order
     * they should be passed.
     */
    protected List<ParameterBinding> parameters = new ArrayList<ParameterBinding>();

    public ActionEventHandler(String objectName, String actionName) {
        this.objectName = objectName;
        this.actionName = actionName;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getActionName() {
        return actionName;
    }

    public List<ParameterBinding> getParameters() {
        return parameters;
    }
}
