/*
 * Serializes screen designs and data views to JSON, written as UTF-8 through an org.json
 * JSONWriter that emits keys and values in call order. The screen entry point writes one object
 * keyed by the screen name, or its numeric ID when unnamed, holding an optional theme, the event
 * mapping, the data views, the nested layout contents and the localized strings, each section left
 * out when it has nothing to write. Contents recurse through writeScreenContent: containers write
 * their children via writeScreenContents, and widgets either delegate to JsonChartWriter or dump
 * their extension's design properties reflectively. Event listeners are sorted into a copy and
 * emitted as nested groups by an inner table class. Each public write flushes the writer but does
 * not close the stream.
 */
package com.obvivio.infoapp.engine.internal;

import com.obvivio.infoapp.model.api.DataViewHandle;
import com.obvivio.infoapp.model.api.ScreenHandle;
import com.obvivio.infoapp.model.elements.ActionEventHandler;
import com.obvivio.infoapp.model.elements.BoxContainer;
import com.obvivio.infoapp.model.elements.Component;
import com.obvivio.infoapp.model.elements.DataView;
import com.obvivio.infoapp.model.elements.DeckContainer;
import com.obvivio.infoapp.model.elements.EventHandler;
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

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.api.elements.structures.ParamBinding;
import org.eclipse.birt.report.model.api.metadata.IElementDefn;
import org.eclipse.birt.report.model.api.metadata.IElementPropertyDefn;
import org.eclipse.birt.report.model.api.metadata.IPropertyType;
import org.eclipse.birt.report.model.core.DesignElement;
import org.eclipse.birt.report.model.core.Module;
import org.json.JSONException;
import org.json.JSONWriter;

public class JsonScreenWriter
{
	/**
	 * Same as the three-argument write with no resources, so the output has no "strings" section.
	 */
	public void write( ScreenHandle screenHandle,
			OutputStream output ) throws IOException, JSONException
	{
		write( screenHandle, null, output );
	}

	/**
	 * Writes every data view as a key inside one top-level object, so an empty array yields just
	 * "{}"; each handle's element must be a DataView or the cast fails.
	 */
	public void write( DataViewHandle[] dataviewHandles, OutputStream output )
			throws IOException, JSONException
	{
		Writer writer = new OutputStreamWriter( output, "utf-8" );
		JSONWriter jsonWriter = new JSONWriter( writer );
		jsonWriter.object( );
		for ( DataViewHandle handle : dataviewHandles )
		{
			DataView dataView = (DataView) handle.getElement( );
			writeDataView( jsonWriter, dataView );
		}
		jsonWriter.endObject( );
		writer.flush( );
	}

	/**
	 * Output shape:
	 * {"<screen>":{"theme":...,"eventmapping":{...},"dataviews":{...},"contents":{...},"strings":{...}}},
	 * with each inner key present only when its section is non-empty.
	 */
	public void write( ScreenHandle screenHandle,
			Map<String, String> resources, OutputStream output )
			throws IOException, JSONException
	{
		Screen screen = (Screen) screenHandle.getElement( );

		Writer writer = new OutputStreamWriter( output, "utf-8" );
		JSONWriter jsonWriter = new JSONWriter( writer );
		jsonWriter.object( );

		// JSONWriter.key throws on a null key, so an unnamed screen is keyed by its ID instead.
		String screenId = screen.getName( );
		if ( screenId == null )
		{
			screenId = String.valueOf( screen.getID( ) );
		}
		jsonWriter.key( screenId );
		jsonWriter.object( );

		String theme = screenHandle.getTheme( );
		if ( theme != null )
		{
			jsonWriter.key( "theme" ).value( theme );
		}

		writeEventListeners( jsonWriter, screen );

		writeDataViews( jsonWriter, screen.getDataViews( ) );

		writeScreenContents( jsonWriter, screen.getLayoutContents( ) );

		// Both a null map and an empty one produce no "strings" key, since writeLocalizedStrings
		// also skips an empty map.
		if ( resources != null )
		{
			writeLocalizedStrings( jsonWriter, resources );
		}

		jsonWriter.endObject( ); // end screen

		// Closes the outer wrapper object opened before the screen key; the nesting of
		// object()/endObject() calls must stay balanced or JSONWriter throws.
		jsonWriter.endObject( );

		writer.flush( );
	}

	/**
	 * Writes the map as a flat "strings" object of key to translated text, in the map's own
	 * iteration order.
	 */
	protected void writeLocalizedStrings( JSONWriter jsonWriter,
			Map<String, String> resources ) throws JSONException
	{
		if ( !resources.isEmpty( ) )
		{
			jsonWriter.key( "strings" );
			jsonWriter.object( );

			for ( Iterator<Map.Entry<String, String>> iter = resources.entrySet( )
					.iterator( ); iter.hasNext( ); )
			{
				Map.Entry<String, String> entry = iter.next( );

				jsonWriter.key( entry.getKey( ) );
				jsonWriter.value( entry.getValue( ) );
			}

			jsonWriter.endObject( );
		}
	}

	/**
	 * Searches only the first screen set whose device equals the given one and returns null when
	 * no set matches or that set has no screen of the requested name.
	 */
	protected Screen getScreen( ScreenDesign screenDesign, String device,
			String screenName )
	{
		List<ScreenSet> screenSets = screenDesign.getScreenSets( );

		for ( ScreenSet screenSet : screenSets )
		{
			if ( screenSet.getDevice( ).equals( device ) )
			{
				return getScreen( screenSet, screenName );
			}
		}
		return null;
	}

	/**
	 * The name is compared by calling equals on screenName, so it must not be null; screens
	 * without a name never match. The first match in list order wins.
	 */
	protected Screen getScreen( ScreenSet screenSet, String screenName )
	{
		List<Screen> screens = screenSet.getScreens( );
		for ( Screen screen : screens )
		{
			if ( screenName.equals( screen.getName( ) ) )
			{
				return screen;
			}
		}

		return null;
	}

	/**
	 * Writes nothing at all for a null or empty list, so readers must treat "dataviews" as
	 * optional.
	 */
	protected void writeDataViews( JSONWriter jsonWriter, List<DataView> dataViews )
			throws JSONException
	{
		if ( dataViews == null || dataViews.isEmpty( ) )
		{
			return;
		}

		jsonWriter.key( "dataviews" );
		jsonWriter.object( );

		for ( DataView dataView : dataViews )
		{
			writeDataView( jsonWriter, dataView );
		}

		jsonWriter.endObject( );
	}

	protected void writeScreenContents( JSONWriter jsonWriter,
			List<ScreenContent> contents ) throws JSONException
	{
		if ( contents == null || contents.isEmpty( ) )
		{
			return;
		}

		jsonWriter.key( "contents" );
		jsonWriter.object( );

		for ( ScreenContent content : contents )
		{
			// Passing true makes nested containers write their own children, so the whole layout
			// tree is written depth first.
			writeScreenContent( jsonWriter, content, true );
		}

		jsonWriter.endObject( );
	}

	/**
	 * Writes the content's key, then its value object chosen by the first instanceof test that
	 * matches, so the order of these checks decides the type of a content that matches more than
	 * one. With writeChild false, containers write only their own fields and geometry.
	 */
	public void writeScreenContent( JSONWriter jsonWriter,
			ScreenContent content, boolean writeChild ) throws JSONException
	{
		String contentName = content.getName( );
		if ( contentName == null )
		{
			contentName = String.valueOf( content.getID( ) );
		}
		jsonWriter.key( contentName );
		if ( content instanceof Widget )
		{
			writeWidget( jsonWriter, (Widget) content, writeChild );
		}
		else if ( content instanceof Component )
		{
			writeComponent( jsonWriter, (Component) content, writeChild );
		}
		else if ( content instanceof StackContainer )
		{
			writeStackContainer( jsonWriter, (StackContainer) content,
					writeChild );
		}
		else if ( content instanceof DeckContainer )
		{
			writeDeckContainer( jsonWriter, (DeckContainer) content, writeChild );
		}
		else if ( content instanceof BoxContainer )
		{
			writeBoxContainer( jsonWriter, (BoxContainer) content, writeChild );
		}
	}

	/**
	 * Produces
	 * {"<name>":{"type":"dataObject","fields":[{"<column>":<dataType>},...],"parameters":[...]}};
	 * each field is a one-key object, not a name/type pair.
	 */
	protected void writeDataView( JSONWriter jsonWriter, DataView dataView )
			throws JSONException
	{
		jsonWriter.key( dataView.getName( ) ).object( );

		jsonWriter.key( "type" ).value( "dataObject" );

		jsonWriter.key( "fields" ).array( );

		// The bindings list is iterated without a null check, so a data view must return a list,
		// possibly empty, here.
		List<ComputedColumn> bindings = dataView.getBindings( );
		for ( ComputedColumn binding : bindings )
		{
			jsonWriter.object( );

			jsonWriter.key( binding.getName( ) );
			jsonWriter.value( binding.getDataType( ) );

			jsonWriter.endObject( );
		}

		jsonWriter.endArray( );

		List<ParamBinding> paramBindings = dataView.getParamBindings( );
		if ( paramBindings != null && !paramBindings.isEmpty( ) )
		{
			jsonWriter.key( "parameters" ).array( );

			for ( ParamBinding paramBinding : paramBindings )
			{
				jsonWriter.object( );

				jsonWriter.key( "name" ).value( paramBinding.getParamName( ) );
				// Only the first expression of a parameter binding is written: a javascript
				// expression goes under "expr" for the client to evaluate, any other type under
				// "value" as its literal text, and a binding with no expression gets "value":
				// null.
				List<Expression> exprs = paramBinding.getExpressionList( );
				if ( exprs == null || exprs.isEmpty( ) )
				{
					jsonWriter.key( "value" ).value( null );
				}
				else
				{
					Expression expr = exprs.get( 0 );
					if ( "javascript".equals( expr.getType( ) ) )
					{
						jsonWriter.key( "expr" )
								.value( expr.getStringExpression( ) );
					}
					else
					{
						jsonWriter.key( "value" ).value( expr.getStringExpression( ) );
					}
				}

				jsonWriter.endObject( );
			}

			jsonWriter.endArray( );
		}

		jsonWriter.endObject( );
	}

	/**
	 * Adds keys to an object the caller has already opened; it never opens or closes one itself.
	 * The theme key is omitted when null.
	 */
	protected void writeScreenItem( JSONWriter jsonWriter, ScreenItem item )
			throws JSONException
	{
		jsonWriter.key( "x" ).value( item.getX( ) );
		jsonWriter.key( "y" ).value( item.getY( ) );
		jsonWriter.key( "width" ).value( item.getWidth( ) );
		jsonWriter.key( "height" ).value( item.getHeight( ) );

		if ( item.getTheme( ) != null )
		{
			jsonWriter.key( "theme" ).value( item.getTheme( ) );
		}
	}

	protected void writeWidget( JSONWriter jsonWriter, Widget widget,
			boolean writeChild ) throws JSONException
	{
		jsonWriter.object( );
		jsonWriter.key( "type" ).value( "widget" );
		writeScreenItem( jsonWriter, widget );

		// The key is written before the branch, so each branch must write exactly one value for
		// it.
		jsonWriter.key( "extension" );
		WidgetExtension extension = widget.getWidgetExtension( );

		// Chart widgets are recognised by this widget type string and handed to JsonChartWriter;
		// every other widget has its extension element dumped property by property.
		if ( "AcChartWidget".equals( widget.getWidgetType( ) ) )
		{
			JsonChartWriter chartWriter = new JsonChartWriter( );
			chartWriter.writeChart( jsonWriter, widget );
		}
		else
		{
			// The widget's root module is passed so property lookups resolve in that module's
			// context.
			writeDesignElement( jsonWriter, widget.getRoot( ), extension );
		}

		jsonWriter.endObject( );
	}

	/**
	 * Writes a generic design element as {"type":<definition name>, <property>:<value>,...},
	 * listing every property of the definition whose value is non-null. Elements that are
	 * themselves screen content go through writeScreenContent instead, so layout items inside an
	 * extension keep their layout form.
	 */
	protected void writeDesignElement( JSONWriter jsonWriter, Module m,
			DesignElement element ) throws JSONException
	{
		if ( element instanceof ScreenContent )
		{
			writeScreenContent( jsonWriter, (ScreenContent) element, true );
			return;
		}

		IElementDefn defn = element.getDefn( );
		jsonWriter.object( );
		jsonWriter.key( "type" ).value( defn.getName( ) );

		List<IElementPropertyDefn> props = defn.getProperties( );
		for ( IElementPropertyDefn prop : props )
		{
			Object value = element.getProperty( m, prop.getName( ) );
			if ( value != null )
			{
				jsonWriter.key( prop.getName( ) );

				// the property holds nested design elements
				if ( prop.getTypeCode( ) == IPropertyType.ELEMENT_TYPE )
				{
					if ( prop.isList( ) )
					{
						jsonWriter.array( );
						// The cast relies on list-valued element properties holding DesignElement
						// instances.
						List<DesignElement> contentList = (List<DesignElement>) value;
						for ( DesignElement child : contentList )
						{
							writeDesignElement( jsonWriter, m, child );
						}
						jsonWriter.endArray( );
					}
					else
					{
						DesignElement child = (DesignElement) value;
						writeDesignElement( jsonWriter, m, child );
					}
				}
				else
				{
					// Non-element values are flattened to strings with toString, so numbers and
					// booleans arrive as JSON strings, for example "10" rather than 10.
					if ( value instanceof List )
					{
						jsonWriter.array( );
						List<Object> list = (List<Object>) value;
						for ( Object obj : list )
						{
							if ( obj != null )
							{
								jsonWriter.value( obj.toString( ) );
							}
							else
							{
								// Null entries become JSON null so list positions are kept.
								jsonWriter.value( null );
							}
						}
						jsonWriter.endArray( );
					}
					else
					{
						jsonWriter.value( value.toString( ) );
					}
				}
			}
		}

		jsonWriter.endObject( );
	}

	/**
	 * Component properties sit as plain keys next to type, x, y, width and height in the same
	 * object, and each value is written as returned by the binding.
	 */
	protected void writeComponent( JSONWriter jsonWriter, Component component,
			boolean writeChild ) throws JSONException
	{
		jsonWriter.object( );
		jsonWriter.key( "type" ).value( component.getComponentName( ) );
		writeScreenItem( jsonWriter, component );

		List<PropertyBinding> properties = component.getProperties( );
		if ( properties != null && !properties.isEmpty( ) )
		{
			for ( PropertyBinding property : properties )
			{
				jsonWriter.key( property.getName( ) ).value(
						property.getValue( ) );
			}
		}

		jsonWriter.endObject( );
	}

	/**
	 * Stack, deck and box containers share the same shape and differ only in the "type" tag; the
	 * box form also writes "boxtype" before its geometry.
	 */
	protected void writeStackContainer( JSONWriter jsonWriter,
			StackContainer stackContainer, boolean writeChild )
			throws JSONException
	{
		jsonWriter.object( );
		jsonWriter.key( "type" ).value( "stack" );
		writeScreenItem( jsonWriter, stackContainer );
		if ( writeChild )
		{
			writeScreenContents( jsonWriter, stackContainer.getLayoutContents( ) );
		}
		jsonWriter.endObject( );
	}

	protected void writeDeckContainer( JSONWriter jsonWriter,
			DeckContainer deckContainer, boolean writeChild )
			throws JSONException
	{
		jsonWriter.object( );
		jsonWriter.key( "type" ).value( "deck" );
		writeScreenItem( jsonWriter, deckContainer );
		if ( writeChild )
		{
			writeScreenContents( jsonWriter, deckContainer.getLayoutContents( ) );
		}
		jsonWriter.endObject( );
	}

	protected void writeBoxContainer( JSONWriter jsonWriter,
			BoxContainer boxContainer, boolean writeChild )
			throws JSONException
	{
		jsonWriter.object( );
		jsonWriter.key( "type" ).value( "box" );
		jsonWriter.key( "boxtype" ).value( boxContainer.getBoxType( ) );
		writeScreenItem( jsonWriter, boxContainer );
		if ( writeChild )
		{
			writeScreenContents( jsonWriter, boxContainer.getLayoutContents( ) );
		}
		jsonWriter.endObject( );
	}

	/**
	 * Groups sorted event listeners as source → event (an array) → filter object with an optional
	 * "filter" and a "subscribers" object → target key → handler value.
	 */
	private class EventTable
	{
		/**
		 * Holds a private sorted copy of the listeners given to the constructor.
		 */
		List<EventListener> listeners;

		EventTable( List<EventListener> listeners )
		{
			// Sorting a copy leaves the caller's list in its original order.
			this.listeners = new ArrayList<EventListener>( listeners.size( ) );
			this.listeners.addAll( listeners );
			Collections.sort( this.listeners, new Comparator<EventListener>( ) {

				public int compare( EventListener e1, EventListener e2 )
				{
					return compareEventListener( e1, e2 );
				}
			} );
		}

		/**
		 * JSONWriter rejects null keys, so a missing source, event or target is keyed by this
		 * placeholder text.
		 */
		protected String toKey( String str )
		{
			return str == null ? "<null>" : str;
		}

		protected void startSource( JSONWriter jsonWriter, String source )
				throws JSONException
		{
			jsonWriter.key( toKey( source ) ).object( );
		}

		protected void endSource( JSONWriter jsonWriter, String source )
				throws JSONException
		{
			jsonWriter.endObject( );
		}

		protected void startEvent( JSONWriter jsonWriter, String event )
				throws JSONException
		{
			jsonWriter.key( toKey( event ) ).array( );
		}

		protected void endEvent( JSONWriter jsonWriter, String event )
				throws JSONException
		{
			jsonWriter.endArray( );
		}

		/**
		 * Opens two objects, the filter entry and its "subscribers" object, so endFilter must
		 * close two to match.
		 */
		protected void startFilter( JSONWriter jsonWriter, String filter )
				throws JSONException
		{
			jsonWriter.object( );
			if ( filter != null )
			{
				jsonWriter.key( "filter" ).value( filter );
			}
			jsonWriter.key( "subscribers" ).object( );
		}

		protected void endFilter( JSONWriter jsonWriter, String filter )
				throws JSONException
		{
			jsonWriter.endObject( );
			jsonWriter.endObject( );
		}

		protected void startTarget( JSONWriter jsonWriter, String target )
				throws JSONException
		{
			jsonWriter.key( toKey( target ) );
		}

		/**
		 * Nothing to close: startTarget writes only a key, and the single handler value written
		 * next completes it.
		 */
		protected void endTarget( JSONWriter jsonWriter, String target )
				throws JSONException
		{

		}

		/**
		 * Needs a non-empty list, since get(0) throws on an empty one. Example:
		 * (A,click,f,t1),(A,click,f,t2) gives
		 * "A":{"click":[{"filter":"f","subscribers":{"t1":h1,"t2":h2}}]}.
		 */
		void write( JSONWriter jsonWriter ) throws JSONException
		{
			// The listeners are sorted, so listeners sharing a source, event,
			// filter and target follow each other and can be grouped.
			EventListener listener = listeners.get( 0 );
			String prevSource, prevEvent, prevFilter, prevTarget;
			String source, event, filter, target;

			source = listener.getSource( );
			event = listener.getEvent( );
			filter = listener.getFilter( );
			target = listener.getTarget( );
			startSource( jsonWriter, source );
			startEvent( jsonWriter, event );
			startFilter( jsonWriter, filter );
			startTarget( jsonWriter, target );
			writeEventHandler( jsonWriter, listener.getEventHandler( ) );
			prevSource = source;
			prevEvent = event;
			prevFilter = filter;
			prevTarget = target;

			for ( int i = 1; i < listeners.size( ); i++ )
			{
				listener = listeners.get( i );
				source = listener.getSource( );
				event = listener.getEvent( );
				filter = listener.getFilter( );
				target = listener.getTarget( );
				boolean ignoreHandler = false;

				// close the scopes from the first level that changed and
				// reopen them for the current listener
				if ( !stringEquals( prevSource, source ) )
				{
					endTarget( jsonWriter, prevTarget );
					endFilter( jsonWriter, prevFilter );
					endEvent( jsonWriter, prevEvent );
					endSource( jsonWriter, prevSource );

					startSource( jsonWriter, source );
					startEvent( jsonWriter, event );
					startFilter( jsonWriter, filter );
					startTarget( jsonWriter, target );
				}
				else if ( !stringEquals( prevEvent, event ) )
				{
					endTarget( jsonWriter, prevTarget );
					endFilter( jsonWriter, prevFilter );
					endEvent( jsonWriter, prevEvent );

					startEvent( jsonWriter, event );
					startFilter( jsonWriter, filter );
					startTarget( jsonWriter, target );

				}
				else if ( !stringEquals( prevFilter, filter ) )
				{
					endTarget( jsonWriter, prevTarget );
					endFilter( jsonWriter, prevFilter );

					startFilter( jsonWriter, filter );
					startTarget( jsonWriter, target );

				}
				else if ( !stringEquals( prevTarget, target ) )
				{
					endTarget( jsonWriter, prevTarget );
					startTarget( jsonWriter, target );

				}
				else
				{
					// All four levels match the previous listener, so this handler is dropped: a
					// JSON object cannot hold the same target key twice. Collections.sort is
					// stable, so of duplicate listeners the one earliest in the original list is
					// kept.
					ignoreHandler = true;
				}

				if ( !ignoreHandler )
				{
					writeEventHandler( jsonWriter, listener.getEventHandler( ) );
				}
				prevSource = source;
				prevEvent = event;
				prevFilter = filter;
				prevTarget = target;

			}

			// Closes the scopes still open for the last listener so the caller's object stays
			// balanced.
			endTarget( jsonWriter, prevTarget );
			endFilter( jsonWriter, prevFilter );
			endEvent( jsonWriter, prevEvent );
			endSource( jsonWriter, prevSource );
		}

		private boolean stringEquals( String s1, String s2 )
		{
			return compareString( s1, s2 ) == 0;
		}

		private int compareEventListener( EventListener evt1,
				EventListener evt2 )
		{
			String source1 = evt1.getSource( );
			String source2 = evt2.getSource( );
			int result;
			result = compareString( source1, source2 );
			if ( result != 0 )
			{
				return result;
			}
			String event1 = evt1.getEvent( );
			String event2 = evt2.getEvent( );
			result = compareString( event1, event2 );
			if ( result != 0 )
			{
				return result;
			}
			String filter1 = evt1.getFilter( );
			String filter2 = evt2.getFilter( );
			result = compareString( filter1, filter2 );
			if ( result != 0 )
			{
				return result;
			}
			String target1 = evt1.getTarget( );
			String target2 = evt2.getTarget( );
			return compareString( target1, target2 );
		}

		/**
		 * Sorts null before any string and treats two nulls as equal, the same rule stringEquals
		 * uses, so sorting and grouping always agree on which listeners belong together.
		 */
		private int compareString( String str1, String str2 )
		{
			if ( str1 == str2 )
				return 0;
			if ( str1 == null )
				return -1;
			if ( str2 == null )
				return 1;
			return str1.compareTo( str2 );
		}

		/**
		 * A script handler is written as a bare string value; an action handler as
		 * {"object":...,"action":...,"parameters":{name:value,...}} with "parameters" omitted when
		 * there are none.
		 */
		protected void writeEventHandler( JSONWriter jsonWriter,
				EventHandler handler ) throws JSONException
		{
			if ( handler instanceof ScriptEventHandler )
			{
				jsonWriter.value( ( (ScriptEventHandler) handler ).getScript( ) );
			}
			if ( handler instanceof ActionEventHandler )
			{
				jsonWriter.object( );
				ActionEventHandler act = (ActionEventHandler) handler;
				jsonWriter.key( "object" ).value( act.getObjectName( ) );
				jsonWriter.key( "action" ).value( act.getActionName( ) );

				List<ParameterBinding> parameters = act.getParameters( );
				if ( parameters != null && !parameters.isEmpty( ) )
				{
					jsonWriter.key( "parameters" ).object( );
					for ( ParameterBinding binding : parameters )
					{
						jsonWriter.key( binding.getName( ) ).value(
								binding.getValue( ) );
					}
					jsonWriter.endObject( );
				}
				jsonWriter.endObject( );
			}
		}
	}

	/**
	 * Same grouping as EventTable without the filter level, and with each event written as an
	 * object keyed by target rather than an array.
	 */
	private class EventTableWithoutFilter
	{
		List<EventListener> listeners;

		EventTableWithoutFilter( List<EventListener> listeners )
		{
			this.listeners = new ArrayList<EventListener>( listeners.size( ) );
			this.listeners.addAll( listeners );
			Collections.sort( this.listeners, new Comparator<EventListener>( ) {

				public int compare( EventListener e1, EventListener e2 )
				{
					return compareEventListener( e1, e2 );
				}
			} );
		}

		protected String toKey( String str )
		{
			return str == null ? "<null>" : str;
		}

		protected void startSource( JSONWriter jsonWriter, String source )
				throws JSONException
		{
			jsonWriter.key( toKey( source ) ).object( );
		}

		protected void endSource( JSONWriter jsonWriter, String source )
				throws JSONException
		{
			jsonWriter.endObject( );
		}

		protected void startEvent( JSONWriter jsonWriter, String event )
				throws JSONException
		{
			jsonWriter.key( toKey( event ) ).object( );
		}

		protected void endEvent( JSONWriter jsonWriter, String event )
				throws JSONException
		{
			jsonWriter.endObject( );
		}

		protected void startTarget( JSONWriter jsonWriter, String target )
				throws JSONException
		{
			jsonWriter.key( toKey( target ) );
		}

		protected void endTarget( JSONWriter jsonWriter, String target )
				throws JSONException
		{

		}

		/**
		 * Needs a non-empty list. Example: (A,click,t1),(A,click,t2),(B,load,t1) gives
		 * "A":{"click":{"t1":h1,"t2":h2}},"B":{"load":{"t1":h3}}.
		 */
		void write( JSONWriter jsonWriter ) throws JSONException
		{
			// The listeners are sorted, so listeners sharing a source, event
			// and target follow each other and can be grouped.
			EventListener listener = listeners.get( 0 );
			String prevSource, prevEvent, prevTarget;
			String source, event, target;

			source = listener.getSource( );
			event = listener.getEvent( );
			target = listener.getTarget( );
			startSource( jsonWriter, source );
			startEvent( jsonWriter, event );
			startTarget( jsonWriter, target );
			writeEventHandler( jsonWriter, listener.getEventHandler( ) );
			prevSource = source;
			prevEvent = event;
			prevTarget = target;

			for ( int i = 1; i < listeners.size( ); i++ )
			{
				listener = listeners.get( i );
				source = listener.getSource( );
				event = listener.getEvent( );
				target = listener.getTarget( );
				boolean ignoreHandler = false;

				// close the scopes from the first level that changed and
				// reopen them for the current listener
				if ( !stringEquals( prevSource, source ) )
				{
					endTarget( jsonWriter, prevTarget );
					endEvent( jsonWriter, prevEvent );
					endSource( jsonWriter, prevSource );

					startSource( jsonWriter, source );
					startEvent( jsonWriter, event );
					startTarget( jsonWriter, target );
				}
				else if ( !stringEquals( prevEvent, event ) )
				{
					endTarget( jsonWriter, prevTarget );
					endEvent( jsonWriter, prevEvent );

					startEvent( jsonWriter, event );
					startTarget( jsonWriter, target );
				}
				else if ( !stringEquals( prevTarget, target ) )
				{
					endTarget( jsonWriter, prevTarget );
					startTarget( jsonWriter, target );
				}
				else
				{
					// Same source, event and target as the previous listener: the handler is
					// skipped to avoid writing the target key twice, so only the first handler in
					// original order survives.
					ignoreHandler = true;
				}

				if ( !ignoreHandler )
				{
					writeEventHandler( jsonWriter, listener.getEventHandler( ) );
				}
				prevSource = source;
				prevEvent = event;
				prevTarget = target;

			}

			endTarget( jsonWriter, prevTarget );
			endEvent( jsonWriter, prevEvent );
			endSource( jsonWriter, prevSource );
		}

		private boolean stringEquals( String s1, String s2 )
		{
			return compareString( s1, s2 ) == 0;
		}

		private int compareEventListener( EventListener evt1, EventListener evt2 )
		{
			String source1 = evt1.getSource( );
			String source2 = evt2.getSource( );
			int result;
			result = compareString( source1, source2 );
			if ( result != 0 )
			{
				return result;
			}
			String event1 = evt1.getEvent( );
			String event2 = evt2.getEvent( );
			result = compareString( event1, event2 );
			if ( result != 0 )
			{
				return result;
			}
			String target1 = evt1.getTarget( );
			String target2 = evt2.getTarget( );
			return compareString( target1, target2 );
		}

		private int compareString( String str1, String str2 )
		{
			if ( str1 == str2 )
				return 0;
			if ( str1 == null )
				return -1;
			if ( str2 == null )
				return 1;
			return str1.compareTo( str2 );
		}

		protected void writeEventHandler( JSONWriter jsonWriter,
				EventHandler handler ) throws JSONException
		{
			if ( handler instanceof ScriptEventHandler )
			{
				jsonWriter.value( ( (ScriptEventHandler) handler ).getScript( ) );
			}
			if ( handler instanceof ActionEventHandler )
			{
				jsonWriter.object( );
				ActionEventHandler act = (ActionEventHandler) handler;
				jsonWriter.key( "object" ).value( act.getObjectName( ) );
				jsonWriter.key( "action" ).value( act.getActionName( ) );

				List<ParameterBinding> parameters = act.getParameters( );
				if ( parameters != null && !parameters.isEmpty( ) )
				{
					jsonWriter.key( "parameters" ).object( );
					for ( ParameterBinding binding : parameters )
					{
						jsonWriter.key( binding.getName( ) ).value(
								binding.getValue( ) );
					}
					jsonWriter.endObject( );
				}
				jsonWriter.endObject( );
			}
		}
	}

	/**
	 * Writes "eventmapping" only when the screen has listeners, since the table's write needs at
	 * least one; listener filters are not written in this mapping.
	 */
	protected void writeEventListeners( JSONWriter jsonWriter, Screen screen )
			throws JSONException
	{
		List<EventListener> listeners = screen.getEventListeners( );
		if ( listeners == null || listeners.isEmpty( ) )
		{
			return;
		}

		jsonWriter.key( "eventmapping" ).object( );

		EventTableWithoutFilter table = new EventTableWithoutFilter( listeners );
		table.write( jsonWriter );

		jsonWriter.endObject( );
	}
}
