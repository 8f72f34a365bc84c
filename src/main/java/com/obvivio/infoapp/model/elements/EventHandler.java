package com.obvivio.infoapp.model.elements;

/**
 * What runs when the event of an event listener fires: a script or an action.
 */
public abstract class EventHandler {
}
