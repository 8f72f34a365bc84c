/*
 * Builds a ScreenDesign module from XML by plugging extra SAX parse states into BIRT's design
 * parser. The constructor swaps the module BIRT created for a ScreenDesign. The start state routes
 * the root report tag to a state that adds data-views and screen-sets and leaves all other report
 * content to BIRT. Each nested state creates its element in parseAttrs, appends it to its parent's
 * list, sets its container and registers its ID, so child tags find their parent in the element
 * field. Layout content nests recursively through one shared tag dispatcher, and screens also
 * carry event listeners with script or action handlers.
 */
package com.obvivio.infoapp.model.parser;

import com.obvivio.infoapp.model.elements.ActionEventHandler;
import com.obvivio.infoapp.model.elements.BoxContainer;
import com.obvivio.infoapp.model.elements.Component;
import com.obvivio.infoapp.model.elements.DataView;
import com.obvivio.infoapp.model.elements.DeckContainer;
import com.obvivio.infoapp.model.elements.EventListener;
import com.obvivio.infoapp.model.elements.ParameterBinding;
import com.obvivio.infoapp.model.elements.PropertyBinding;
import com.obvivio.infoapp.model.elements.Screen;
import com.obvivio.infoapp.model.elements.ScreenContent;
import com.obvivio.infoapp.model.elements.ScreenDesign;
import com.obvivio.infoapp.model.elements.ScreenItem;
import com.obvivio.infoapp.model.elements.ScreenSet;
import com.obvivio.infoapp.model.elements.ScriptEventHandler;
import com.obvivio.infoapp.model.elements.StackContainer;
import com.obvivio.infoapp.model.elements.Widget;
import com.obvivio.infoapp.model.elements.WidgetExtension;

import java.util.List;

import org.eclipse.birt.report.model.api.ModuleOption;
import org.eclipse.birt.report.model.api.elements.SemanticError;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.DesignSessionImpl;
import org.eclipse.birt.report.model.parser.DesignParseState;
import org.eclipse.birt.report.model.parser.DesignParserHandler;
import org.eclipse.birt.report.model.parser.ListItemState;
import org.eclipse.birt.report.model.parser.ReportState;
import org.eclipse.birt.report.model.util.AbstractParseState;
import org.eclipse.birt.report.model.util.ModelUtil;
import org.eclipse.birt.report.model.util.XMLParserException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses a screen design file: a BIRT report design whose report element also holds
 * <code>data-views</code> and <code>screen-sets</code>. BIRT parses everything else.
 */
public class ScreenDesignParserHandler extends DesignParserHandler {

    public ScreenDesignParserHandler(DesignSessionImpl session, String fileName,
            ModuleOption options) {
        // The superclass constructor builds its own module first; its system ID is copied below
        // before the field is overwritten.
        super(session, fileName, options);
        ScreenDesign design = new ScreenDesign(session);
        design.setSystemId(module.getSystemId());
        design.setFileName(fileName);
        design.setOptions(options);
        design.setLocation(ModelUtil.getURLPresentation(fileName));
        // Every state below casts module to ScreenDesign, and that cast holds only because of this
        // replacement.
        module = design;
        // Runs after the replacement, so the options are built for the screen design and not for
        // the discarded module.
        buildModuleOptions(options);
    }

    public AbstractParseState createStartState() {
        // The start state only watches the root tag, matched case-insensitively: a report root
        // gets the screen-aware state, and any other root goes to the default handling of
        // InnerParseState.
        return new InnerParseState() {

            public AbstractParseState startElement(String tagName) {
                if ("report".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                    return new ScreenDesignState();
                }
                return super.startElement(tagName);
            }
        };
    }

    /**
     * Adds the two design-level collections to BIRT's report state; every tag it does not know
     * goes to ReportState, so ordinary report content still parses through BIRT.
     */
    class ScreenDesignState extends ReportState {

        ScreenDesignState() {
            super(ScreenDesignParserHandler.this);
        }

        public AbstractParseState startElement(String tagName) {
            ScreenDesign design = (ScreenDesign) module;
            if ("data-views".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                return new DataViewsState(design, design.getDataViews());
            }
            if ("screen-sets".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                // A screen-sets block is only a wrapper: its state accepts screen-set children and
                // nothing of its own.
                return new InnerParseState() {

                    public AbstractParseState startElement(String tagName) {
                        if ("screen-set".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                            return new ScreenSetState();
                        }
                        return super.startElement(tagName);
                    }
                };
            }
            return super.startElement(tagName);
        }
    }

    /**
     * Used at the design, screen set and screen levels; the container and list passed in decide
     * where each data-view child lands.
     */
    class DataViewsState extends InnerParseState {

        private final DesignElement container;

        private final List<DataView> dataViews;

        DataViewsState(DesignElement container, List<DataView> dataViews) {
            this.container = container;
            this.dataViews = dataViews;
        }

        public AbstractParseState startElement(String tagName) {
            if ("data-view".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                return new DataViewState(container, dataViews);
            }
            return super.startElement(tagName);
        }
    }

    /**
     * A data view is parsed as a BIRT list, but is held by the screen, screen set or design it
     * stands in rather than by a slot.
     */
    class DataViewState extends ListItemState {

        private final List<DataView> dataViews;

        DataViewState(DesignElement container, List<DataView> dataViews) {
            // NO_SLOT because the view lives in a list rather than a slot; the actual placement
            // happens in addToSlot below.
            super(ScreenDesignParserHandler.this, container, DesignElement.NO_SLOT);
            this.dataViews = dataViews;
        }

        public void parseAttrs(Attributes attrs) throws XMLParserException {
            // Created here instead of calling the superclass, so the element is already a DataView
            // when BIRT's initElement reads the attributes into it.
            element = new DataView();
            initElement(attrs);
        }

        /**
         * The inherited state calls this to place the finished element; the slot ID is ignored and
         * the view goes into the list given at construction.
         */
        protected boolean addToSlot(DesignElement container, int slotID, DesignElement content) {
            dataViews.add((DataView) content);
            ((DataView) content).setContainer(container);
            // The view is in the list with its container set before its ID is registered, and the
            // registration result is what the caller receives.
            return addElementID(module, content);
        }
    }

    /**
     * Base of the states of the screen elements, which are held in lists of their containers.
     */
    abstract class ScreenElementState extends DesignParseState {

        /**
         * Set by parseAttrs; nested states read it as their parent, so it is only meaningful once
         * the start tag's attributes have been parsed.
         */
        protected DesignElement element;

        ScreenElementState() {
            super(ScreenDesignParserHandler.this);
        }

        public DesignElement getElement() {
            return element;
        }

        /**
         * Common creation steps: the content becomes element, takes its name attribute (null when
         * absent, as SAX returns), is appended to the parent's list and gets an ID registered with
         * the module. Returning the argument keeps its concrete type for the caller's further
         * setters.
         */
        protected <T extends DesignElement> T init(T content, Attributes attrs,
                List<? super T> contents) {
            element = content;
            content.setName(attrs.getValue("name")); //$NON-NLS-1$
            contents.add(content);
            initElementID(attrs, content);
            addElementID(module, content);
            return content;
        }

        /**
         * The state of a layout content tag, or null for any other tag.
         */
        protected AbstractParseState startContent(String tagName,
                List<ScreenContent> contents) {
            // The current element becomes the container of each new item, which is how nesting is
            // recorded.
            if ("widget".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                return new WidgetState(element, contents);
            }
            if ("component".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                return new ComponentState(element, contents);
            }
            if ("stack".equalsIgnoreCase(tagName) || "deck".equalsIgnoreCase(tagName) //$NON-NLS-1$ //$NON-NLS-2$
                    || "box".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                // The tag name is passed on so ContainerState can tell the three kinds apart.
                return new ContainerState(tagName, element, contents);
            }
            // Null lets each caller fall back to its own superclass handling.
            return null;
        }
    }

    class ScreenSetState extends ScreenElementState {

        public void parseAttrs(Attributes attrs) throws XMLParserException {
            ScreenDesign design = (ScreenDesign) module;
            ScreenSet screenSet = init(new ScreenSet(), attrs, design.getScreenSets());
            screenSet.setContainer(design);
            screenSet.setDevice(attrs.getValue("device")); //$NON-NLS-1$
        }

        public AbstractParseState startElement(String tagName) {
            // The cast holds because parseAttrs stored a ScreenSet in element before any child tag
            // is seen.
            ScreenSet screenSet = (ScreenSet) element;
            if ("data-views".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                // Views declared here belong to the screen set, not to the design.
                return new DataViewsState(screenSet, screenSet.getDataViews());
            }
            if ("screen".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                return new ScreenState(screenSet);
            }
            return super.startElement(tagName);
        }
    }

    class ScreenState extends ScreenElementState {

        private final ScreenSet screenSet;

        ScreenState(ScreenSet screenSet) {
            this.screenSet = screenSet;
        }

        public void parseAttrs(Attributes attrs) throws XMLParserException {
            Screen screen = init(new Screen(), attrs, screenSet.getScreens());
            screen.setContainer(screenSet);
            screen.setTheme(attrs.getValue("theme")); //$NON-NLS-1$
        }

        public AbstractParseState startElement(String tagName) {
            Screen screen = (Screen) element;
            if ("data-views".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                return new DataViewsState(screen, screen.getDataViews());
            }
            if ("event-listener".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                return new EventListenerState(screen);
            }
            // Data views and listeners are checked first; any other tag is tried as layout content
            // and only then passed to the superclass.
            AbstractParseState state = startContent(tagName, screen.getLayoutContents());
            return state != null ? state : super.startElement(tagName);
        }
    }

    /**
     * Base for items placed in a layout list: container is the screen or container element that
     * owns contents.
     */
    abstract class ScreenItemState extends ScreenElementState {

        protected final DesignElement container;

        protected final List<ScreenContent> contents;

        ScreenItemState(DesignElement container, List<ScreenContent> contents) {
            this.container = container;
            this.contents = contents;
        }

        /**
         * Besides the common steps it sets the container and reads x, y, width, height and theme,
         * so every layout item gets its bounds and theme the same way.
         */
        protected void init(ScreenItem item, Attributes attrs) {
            init(item, attrs, contents);
            item.setContainer(container);
            item.setBounds(getIntAttrib(attrs, "x"), getIntAttrib(attrs, "y"), //$NON-NLS-1$ //$NON-NLS-2$
                    getIntAttrib(attrs, "width"), getIntAttrib(attrs, "height")); //$NON-NLS-1$ //$NON-NLS-2$
            item.setTheme(attrs.getValue("theme")); //$NON-NLS-1$
        }
    }

    /**
     * The properties of a widget are those of its widget type, read by BIRT's property states
     * into the widget extension.
     */
    class WidgetState extends ScreenItemState {

        private WidgetExtension extension;

        WidgetState(DesignElement container, List<ScreenContent> contents) {
            super(container, contents);
        }

        public void parseAttrs(Attributes attrs) throws XMLParserException {
            extension = WidgetExtension.create(attrs.getValue("type")); //$NON-NLS-1$
            // A type that WidgetExtension.create cannot resolve raises a SemanticError naming the
            // type, and since init is never reached no widget is added to contents.
            if (extension == null) {
                throw new XMLParserException(new SemanticError(module, new String[] { attrs
                        .getValue("type") }, SemanticError.DESIGN_EXCEPTION_EXTENSION_NOT_FOUND)); //$NON-NLS-1$
            }
            init(new Widget(extension), attrs);
        }

        /**
         * Returns the extension instead of the widget held in element, so the property states
         * working on this tag fill the extension.
         */
        public DesignElement getElement() {
            return extension;
        }
    }

    class ComponentState extends ScreenItemState {

        ComponentState(DesignElement container, List<ScreenContent> contents) {
            super(container, contents);
        }

        public void parseAttrs(Attributes attrs) throws XMLParserException {
            Component component = new Component();
            init(component, attrs);
            // The referenced component name is stored as given; it is not resolved here.
            component.setComponentName(attrs.getValue("component")); //$NON-NLS-1$
        }

        public AbstractParseState startElement(String tagName) {
            if ("property-binding".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                // Each property-binding adds one name/value pair to the component's list in
                // document order; the tag has no content of its own beyond its attributes.
                return new InnerParseState() {

                    public void parseAttrs(Attributes attrs) {
                        ((Component) element).getProperties().add(
                                new PropertyBinding(attrs.getValue("name"), attrs //$NON-NLS-1$
                                        .getValue("value"))); //$NON-NLS-1$
                    }
                };
            }
            return super.startElement(tagName);
        }
    }

    class ContainerState extends ScreenItemState {

        /**
         * The tag that startContent matched, which is one of stack, deck or box.
         */
        private final String tagName;

        /**
         * The new container's own layout list; nested items go here rather than into contents.
         */
        private List<ScreenContent> children;

        ContainerState(String tagName, DesignElement container, List<ScreenContent> contents) {
            super(container, contents);
            this.tagName = tagName;
        }

        public void parseAttrs(Attributes attrs) throws XMLParserException {
            if ("stack".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                StackContainer stack = new StackContainer();
                init(stack, attrs);
                children = stack.getLayoutContents();
            } else if ("deck".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                DeckContainer deck = new DeckContainer();
                init(deck, attrs);
                children = deck.getLayoutContents();
            } else {
                BoxContainer box = new BoxContainer();
                init(box, attrs);
                box.setBoxType(attrs.getValue("boxtype")); //$NON-NLS-1$
                children = box.getLayoutContents();
            }
        }

        public AbstractParseState startElement(String tagName) {
            // Nesting recurses: startContent makes this container the parent of each child item.
            AbstractParseState state = startContent(tagName, children);
            return state != null ? state : super.startElement(tagName);
        }
    }

    class EventListenerState extends InnerParseState {

        private final Screen screen;

        private EventListener listener;

        EventListenerState(Screen screen) {
            this.screen = screen;
        }

        public void parseAttrs(Attributes attrs) {
            // The listener is added to the screen as soon as its tag opens, so it is kept even
            // when it has no handler child.
            listener = new EventListener(attrs.getValue("source"), attrs.getValue("event"), //$NON-NLS-1$ //$NON-NLS-2$
                    attrs.getValue("filter"), attrs.getValue("target")); //$NON-NLS-1$ //$NON-NLS-2$
            screen.getEventListeners().add(listener);
        }

        public AbstractParseState startElement(String tagName) {
            if ("script-handler".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                return new InnerParseState() {

                    // Runs at the closing tag, once all character data of the script has been
                    // collected in text; surrounding whitespace is trimmed.
                    public void end() throws SAXException {
                        listener.setEventHandler(new ScriptEventHandler(text.toString().trim()));
                    }
                };
            }
            if ("action-handler".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                // Both handler kinds attach to the listener built in parseAttrs, which exists
                // before any child tag starts.
                return new ActionHandlerState(listener);
            }
            return super.startElement(tagName);
        }
    }

    class ActionHandlerState extends InnerParseState {

        private final EventListener listener;

        private ActionEventHandler actionHandler;

        ActionHandlerState(EventListener listener) {
            this.listener = listener;
        }

        public void parseAttrs(Attributes attrs) {
            actionHandler = new ActionEventHandler(attrs.getValue("object"), //$NON-NLS-1$
                    attrs.getValue("action")); //$NON-NLS-1$
            // The handler is attached before its parameters are read; parameter tags then fill
            // this same object in document order.
            listener.setEventHandler(actionHandler);
        }

        public AbstractParseState startElement(String tagName) {
            if ("parameter".equalsIgnoreCase(tagName)) { //$NON-NLS-1$
                return new InnerParseState() {

                    public void parseAttrs(Attributes attrs) {
                        actionHandler.getParameters().add(
                                new ParameterBinding(attrs.getValue("name"), attrs //$NON-NLS-1$
                                        .getValue("value"))); //$NON-NLS-1$
                    }
                };
            }
            return super.startElement(tagName);
        }
    }
}
