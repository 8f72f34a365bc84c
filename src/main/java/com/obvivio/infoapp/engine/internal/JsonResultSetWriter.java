package com.obvivio.infoapp.engine.internal;

import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.format.DateFormatter;
import org.eclipse.birt.core.format.NumberFormatter;
import org.eclipse.birt.core.format.StringFormatter;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.report.engine.extension.IQueryResultSet;
import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Writes one JSON object with an optional "fields" array and a "data" array holding one array per
 * row, in the order of the given columns.
 */
public class JsonResultSetWriter
{
	/**
	 * Time zone used in date time value formatting.
	 */
	protected TimeZone timeZone;
	
	/**
	 * Locale used in value formatting.
	 */
	protected ULocale locale;
	
	/**
	 * Map of (pattern, formatter). 
	 */
	protected HashMap<String, NumberFormatter> numberFormatters = new HashMap<String, NumberFormatter>( );
	
	protected HashMap<String, DateFormatter> dateFormatters = new HashMap<String, DateFormatter>( );
	
	protected HashMap<String, StringFormatter> stringFormatters = new HashMap<String, StringFormatter>( );
	
	/**
	 * Initialize the writer using default time zone and default locale. It 
	 * can be changed using <code>setXXX</code> methods.
	 */
	public JsonResultSetWriter()
	{
		timeZone = TimeZone.getDefault( );
		locale = ULocale.getDefault( );
	}
	
	/**
	 * Sets the time zone used in date time value formatting.
	 * @param timeZone time zone
	 */
	public void setTimeZone( TimeZone timeZone )
	{
		this.timeZone = timeZone;
	}
	
	/**
	 * Sets the locale used in value formatting.
	 * @param locale Locale information.
	 */
	public void setLocale( ULocale locale )
	{
		this.locale = locale;
	}
	
	/**
	 * Write a JSON document with specified result set as its data part.
	 * 
	 * @param rset
	 *            the query result set
	 * @param startRow
	 *            the zero-base row number of first row to export
	 * @param maxRow
	 *            number of rows to export, 0 or less means all
	 * @param exportMeta
	 *            whether export metadata (column names and types).
	 * @param columns
	 *            names of columns to be exported
	 * @param formats
	 *            formats of columns to be exported, one entry per column; a
	 *            null entry means the column is written without format
	 * @param out
	 *            output stream
	 */
	public void write( IQueryResultSet rset, int startRow, int maxRow,
			boolean exportMeta, String[] columns, String[] formats,
			OutputStream out ) throws IOException, JSONException,
			BirtException
	{
		Writer ow = new OutputStreamWriter( out, "utf-8" );
		JSONWriter writer = new JSONWriter( ow );

		writer.object( );
		
		//write metadata
		if ( exportMeta )
			writeMetaData( writer, rset, columns );
		
		//write data
		writer.key( "data" ).array( );
		IResultIterator iter = rset.getResultIterator( );
		try
		{
			iter.moveTo( startRow );
		}
		catch ( BirtException ex )
		{
			// A failed moveTo is treated as no data; the array and object are still closed so the
			// output stays a complete JSON document.
			writer.endArray( );
			writer.endObject( );
			// The caller's stream is flushed but never closed.
			ow.flush( );
			return; //no data
		}
		// Integer.MAX_VALUE as the limit means the loop ends only when next() returns false.
		if ( maxRow <= 0 )
			maxRow = Integer.MAX_VALUE;
		int rowCount = 0;

		// The row at startRow is written before next() is called, since moveTo already positions
		// the iterator on it. With startRow 10 and maxRow 3, rows 10, 11 and 12 are written.
		do
		{
			writeRow( writer, columns, formats, iter );
		}
		while ( ( ++rowCount < maxRow ) && iter.next( ) );
		writer.endArray( );
		
		writer.endObject( );
		
		ow.flush( );
	}
	
	protected void writeMetaData( JSONWriter writer, IQueryResultSet rset, String[] columns ) 
		throws JSONException, BirtException
	{
		writer.key( "fields" ).array( );		
		IResultMetaData metaData = rset.getResultMetaData( );
		for(String column : columns)
		{
			String type = getColumnType( metaData, column );
			writer.object( );
			// Each field is a single-key object mapping the column name to its type name.
			writer.key( column ).value( type );
			writer.endObject( );
		}
		writer.endArray( );
	}
	
	protected String getColumnType( IResultMetaData metaData, String columnName ) throws BirtException
	{
		// Metadata columns are numbered from 1; the first matching name wins, and an unknown name
		// yields "any".
		for(int i = 1; i <= metaData.getColumnCount( ); ++i)
		{
			if(columnName.equals( metaData.getColumnName( i ) ))
			{
				return getDataTypeName( metaData.getColumnType( i ) );
			}
		}
		return "any";
	}
	
	protected String getDataTypeName(int dataType)
	{
		switch(dataType)
		{
		case DataType.INTEGER_TYPE:
			return "integer";
		case DataType.DOUBLE_TYPE:
			return "float";
		case DataType.DECIMAL_TYPE:
			return "decimal";
		case DataType.SQL_DATE_TYPE:
			return "date";
		case DataType.SQL_TIME_TYPE:
			return "time";
		case DataType.DATE_TYPE:
			return "date-time";
		case DataType.BOOLEAN_TYPE:
			return "boolean";
		case DataType.STRING_TYPE:
			return "string";
		case DataType.BLOB_TYPE:
			return "blob";
		case DataType.JAVA_OBJECT_TYPE:
			return "javaObject";
		default:
			return "any";
		}
	}
	
	protected void writeRow( JSONWriter writer, String[] columns, 
			String[] formats, IResultIterator iter )
		throws IOException, JSONException, BirtException
	{
		writer.array( );
		for ( int i = 0; i < columns.length; i++ )
		{
			Object value = iter.getValue( columns[i] );
			// formats must have at least as many entries as columns.
			writeValue( writer, value, formats[i] );
		}
		writer.endArray( );
	}
	
	protected void writeValue( JSONWriter writer, Object value, String format )
		throws JSONException, BirtException
	{
		if( value == null )
		{
			writer.value( null );
		}
		else if( format == null )
		{
			// Numbers and booleans stay native JSON values; everything else becomes a
			// locale-neutral string.
			if( value instanceof Number || value instanceof Boolean )
				writer.value( value );
			else 
			{
				writer.value( DataTypeUtil.toLocaleNeutralString( value ) );
			}
		}
		else
		{
			// With a format, every value, numbers included, is written as a string.
			writer.value( format( value, format ) );
		}
	}
	
	protected String format( Object value, String format )
	{
		// These checks run only when assertions are enabled.
		assert value != null;
		assert format != null;
		
		if( value instanceof Date )
		{
			return formatDate( (Date)value, format );
		}
		else if ( value instanceof Number )
		{
			return formatNumber( (Number)value, format );
		}
		else
		{
			return formatString( value.toString( ), format );
		}
	}
	
	protected String formatNumber( Number number, String format )
	{
		// Formatters are cached by pattern alone, so a locale or time zone set after a pattern was
		// first used does not apply to that pattern.
		NumberFormatter formatter = numberFormatters.get( format );
		if ( formatter == null )
		{
			formatter = new NumberFormatter( format, locale );
			numberFormatters.put( format, formatter );
		}
		
		return formatter.format( number );
	}
	
	protected String formatString( String string, String format )
	{
		StringFormatter formatter = stringFormatters.get( format );
		if ( formatter == null )
		{
			formatter = new StringFormatter( format, locale );
			stringFormatters.put( format, formatter );
		}
		
		return formatter.format( string );
	}
	
	protected String formatDate( Date date, String format )
	{
		DateFormatter formatter = dateFormatters.get( format );
		if ( formatter == null )
		{
			formatter = new DateFormatter( format, locale, timeZone );
			dateFormatters.put( format, formatter );
		}
		
		return formatter.format( date );
	}
	
}
