package com.obvivio.infoapp.model.elements;

/**
 * Subscribes a target to an event of a source, optionally filtered, and names the handler that
 * runs when the event fires.
 */
public class EventListener {

    protected String source;

    protected String event;

    /**
     * The filter is optional and may be null.
     */
    protected String filter;

    protected String target;

    /**
     * Null until setEventHandler is called.
     */
    protected EventHandler eventHandler;

    public EventListener(String source, String event, String filter, String target) {
        this.source = source;
        this.event = event;
        this.filter = filter;
        this.target = target;
    }

    public String getSource() {
        return source;
    }

    public String getEvent() {
        return event;
    }

    public String getFilter() {
        return filter;
    }

    public String getTarget() {
        return target;
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }
}
