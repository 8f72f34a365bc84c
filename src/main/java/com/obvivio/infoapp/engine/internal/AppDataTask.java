/*
 * Extracts the rows of one data view to an output stream, reusing query results cached in the
 * document. extract checks its settings and wraps doExtract, which finds the data view through the
 * runnable's application and derives two keys: one naming the data view by design, device, screen
 * and name, one encoding parameters, filters, sorts and groups. If the document has no folder
 * under those keys, the query is built from the data view and run by a generation engine writing
 * into a new folder, and its results ID is recorded; otherwise a presentation engine reads the
 * stored results back by ID. JsonResultSetWriter then streams the selected rows.
 */
package com.obvivio.infoapp.engine.internal;

import com.obvivio.birt.report.engine.internal.ActuateEngineTask;
import com.obvivio.birt.report.engine.internal.archive.ArchiveFolder;
import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.engine.api.IAppDataTask;
import com.obvivio.infoapp.engine.api.IAppDocument;
import com.obvivio.infoapp.engine.api.IAppRunnable;
import com.obvivio.infoapp.model.api.Application;
import com.obvivio.infoapp.model.api.DataViewHandle;
import com.obvivio.infoapp.model.api.ScreenDesignHandle;
import com.obvivio.infoapp.model.api.ScreenHandle;
import com.obvivio.infoapp.model.api.ScreenSetHandle;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.ICollectionConditionalExpression;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IInputParameterBinding;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.InputParameterBinding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpressionUtil;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.engine.data.DataEngineFactory;
import org.eclipse.birt.report.engine.data.IDataEngine;
import org.eclipse.birt.report.engine.data.dte.DataGenerationEngine;
import org.eclipse.birt.report.engine.data.dte.DataPresentationEngine;
import org.eclipse.birt.report.engine.extension.IQueryResultSet;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ParamBindingHandle;
import org.json.JSONException;

/**
 * Settings live in fields filled by the setters before extract; inputParameters, dataEngineFolder
 * and dataEngineMode are filled during the extract and shared with createDataEngine and the query
 * helpers.
 */
public class AppDataTask extends ActuateEngineTask implements IAppDataTask {

	protected static Logger logger = Logger.getLogger(AppDataTask.class
			.getName());

	/**
	 * Set by a cast in setDocument, so an IAppDocument of another class fails there with
	 * ClassCastException; it supplies the archive and the cached data view folders.
	 */
	protected AppDocument document;

	protected AppRunnable runnable;

	/**
	 * deviceName, designName and screenName both select the data view in getDataView and form part
	 * of its key in getDataViewKey.
	 */
	protected String deviceName;

	protected String designName;

	protected String screenSetName;

	protected String screenName;

	protected String dataViewName;

	/**
	 * startRow and maxRow are handed unchanged to JsonResultSetWriter.write.
	 */
	protected int startRow;

	protected int maxRow;

	protected String[] columns;

	/**
	 * Non-null entries are appended to the query's own filters, and every entry feeds the query
	 * key.
	 */
	protected IFilterDefinition[] filters;

	/**
	 * Non-null entries replace the query's sorts entirely, unlike filters.
	 */
	protected ISortDefinition[] sorts;

	/**
	 * Settable only through setGroups, which IAppDataTask does not declare.
	 */
	protected IGroupDefinition[] groups;

	/**
	 * Looked up per output column first by its 1-based position as an Integer, then by its name.
	 */
	protected Map<Object, String> formats;

	protected boolean exportMetaData;

	protected OutputStream outputStream;

	/**
	 * Parameter name to constant binding, filled by retrieveParameters during getQueryKey and read
	 * by bindParameters and the query key.
	 */
	protected HashMap<String, IInputParameterBinding> inputParameters = new HashMap<String, IInputParameterBinding>();

	/**
	 * Name of the document folder for this data view and query key, set in doExtract before the
	 * query runs and passed back to releaseDataView.
	 */
	private String dataEngineFolder;
	
	/**
	 * Null until doExtract picks a mode; createDataEngine logs and returns null while it is still
	 * null.
	 */
	protected DATA_ENGINE_MODE dataEngineMode;

	private static enum DATA_ENGINE_MODE {
		RUN_ENGINE, RENDER_ENGINE
	}
	
	private static final String DATAVIEW_KEY_SEPARATOR = ":";

	protected AppDataTask(ReportEngine engine) {
		super(engine, TASK_UNKNOWN);
	}

	public IArchiveFile getArchive() {
		return document.getArchive();
	}

	/**
	 * Returns the screen design named designName, or null when the runnable is unset or any lookup
	 * throws, since every exception is swallowed.
	 */
	public ModuleHandle getModule() {
		try {
			Application app = runnable.getApplication();
			return app.getScreenDesign(designName);
		} catch (Exception ex) {

		}
		return null;
	}

	/**
	 * RUN_ENGINE builds a DataGenerationEngine writing into dataEngineFolder of the document
	 * archive, RENDER_ENGINE a DataPresentationEngine reading from it, so both fields must be set
	 * first, which doExtract does before running any query. An unset mode or any construction
	 * failure is logged and yields null.
	 */
	public IDataEngine createDataEngine(DataEngineFactory factory,
			boolean needCache) {
		try {
			if (dataEngineMode == DATA_ENGINE_MODE.RUN_ENGINE) {
				return new DataGenerationEngine(factory, executionContext,
						new ArchiveWriter(new ArchiveFolder(
								document.getArchive(), dataEngineFolder)));
			} else if (dataEngineMode == DATA_ENGINE_MODE.RENDER_ENGINE) {
				return new DataPresentationEngine(factory, executionContext,
						new ArchiveReader(new ArchiveFolder(
								document.getArchive(), dataEngineFolder)),
						false);
			} else {
				logger.log(Level.SEVERE,
						"initalize data engine before initilize data mode");
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Failed to create data engine", ex);
		}
		return null;
	}

	@Override
	public void close() {
		super.close();
	}

	public void setDocument(IAppDocument document) {
		this.document = (AppDocument) document;
	}

	public void setRunnable(IAppRunnable runnable) {
		this.runnable = (AppRunnable) runnable;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setScreenDesignName(String designName) {
		this.designName = designName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void setDataViewName(String dvName) {
		this.dataViewName = dvName;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public void setMaxRow(int maxRow) {
		this.maxRow = maxRow;
	}

	public void setFomatter(Map<Object, String> formats) {
		this.formats = formats;
	}

	public void setExportMetaData(boolean withMetaData) {
		this.exportMetaData = withMetaData;
	}

	public void setOutputStream(OutputStream output) {
		this.outputStream = output;
	}

	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	public void setFilters(IFilterDefinition[] filterExpressions) {
		this.filters = filterExpressions;
	}

	public void setSorts(ISortDefinition[] sortExpressions) {
		this.sorts = sortExpressions;
	}
	
	public void setGroups(IGroupDefinition[] groups) {
		this.groups = groups;
	}

	/**
	 * The three required settings are checked before the class loader or status is touched, so a
	 * failed check changes neither. BirtException, IOException and JSONException become
	 * AppException with the same message; unchecked exceptions pass through unwrapped, while the
	 * finally block still restores status and class loader.
	 */
	public void extract() throws AppException {
		if (runnable == null)
			throw new NullPointerException("runnable is null"); //$NON-NLS-1$
		if (dataViewName == null)
			throw new NullPointerException("dataView name is null"); //$NON-NLS-1$
		if (outputStream == null)
			throw new NullPointerException("output stream is null"); //$NON-NLS-1$
		this.switchToOsgiClassLoader();
		changeStatusToRunning();

		try {
			doExtract();
		} catch (BirtException ex) {
			throw new AppException(ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new AppException(ex.getMessage(), ex);
		} catch (JSONException ex) {
			throw new AppException(ex.getMessage(), ex);
		} finally {
			changeStatusToStopped();
			this.switchClassLoaderBack();
		}
	}

	protected void doExtract() throws BirtException, IOException, JSONException {
		DataViewHandle dataView = getDataView();
		if (dataView == null)
			throw new NullPointerException();

		DataSetHandle dataSet = dataView.getDataSet();
		if (dataSet == null)
			throw new NullPointerException();

		// getQueryKey must run before executeQuery: through retrieveParameters it fills
		// inputParameters, which bindParameters later substitutes into the query.
		String dataViewKey = getDataViewKey(dataView);
		String queryKey = getQueryKey(dataView);
		
		IQueryResultSet results = null;
		// Stays true unless exportResults completes and is passed to releaseDataView; it also
		// stays true when a stored folder has no results ID, in which case nothing is written.
		boolean hasException = true;
		try {
			// A null folder leads to a new folder filled by the generation engine; a non-null one
			// switches to reading stored results.
			dataEngineFolder = document.getDataView(dataViewKey, queryKey);
			if (dataEngineFolder == null) {
				dataEngineFolder = document.createDataView(dataViewKey,
						queryKey);
				// Mode and folder are both set before any query code runs, because
				// createDataEngine needs them.
				dataEngineMode = DATA_ENGINE_MODE.RUN_ENGINE;
				results = executeQuery(dataView, dataSet);
				try {
					// Records the ID of the new results under the same keys; the RENDER_ENGINE
					// branch passes it to executeQuery(String) on a later extract.
					document.updateDataViewQuRsId(dataViewKey, queryKey, results
							.getResultIterator().getQueryResults().getID());
				} catch (Exception ex) {
					// the close below is not reached from here
					results.close();
					throw ex;
				}
			} else {
				dataEngineMode = DATA_ENGINE_MODE.RENDER_ENGINE;
				String quRsId = document.getDataViewQuRsId(dataViewKey,
						queryKey);
				if (quRsId != null) {
					results = executeQuery(quRsId);
				}
			}

			if (results != null) {
				try {
					exportResults(results, dataView);
					hasException = false;
				} finally {
					results.close();
				}
			}
		} finally {
			// Runs on every path, including null results and exceptions, so the folder looked up
			// or created here is always released with the outcome flag.
			document.releaseDataView(dataViewKey, queryKey, dataEngineFolder,
					hasException);
		}

	}

	/**
	 * Appends designName, then deviceName for a data view in a screen set, or deviceName and
	 * screenName for one in a screen, then dataViewName, joined by colons. With design sales,
	 * device phone, screen home and data view orders, a screen container gives
	 * sales:phone:home:orders, a screen set sales:phone:orders and any other container
	 * sales:orders. The container of the data view found decides the shape, not the level
	 * getDataView searched.
	 */
	private String getDataViewKey(DataViewHandle dataView) {
		StringBuilder sb = new StringBuilder();
		DesignElementHandle container = dataView.getContainer();
		sb.append(designName);

		if (container instanceof ScreenSetHandle) {
			sb.append(DATAVIEW_KEY_SEPARATOR);
			sb.append(deviceName);

		} else if (container instanceof ScreenHandle) {
			sb.append(DATAVIEW_KEY_SEPARATOR);
			sb.append(deviceName);
			sb.append(DATAVIEW_KEY_SEPARATOR);
			sb.append(screenName);
		}
		sb.append(DATAVIEW_KEY_SEPARATOR);
		sb.append(dataViewName);

		return sb.toString();
	}

	/**
	 * Order matters: the query is built from the data view, the data set is registered with the
	 * data engine, parameter bindings are substituted, extra filters and sorts applied and groups
	 * replaced, all before prepare and execute.
	 */
	protected IQueryResultSet executeQuery(DataViewHandle dataView,
			DataSetHandle dataSet) throws DataException, EngineException,
			AdapterException, BirtException, IOException {
		QueryDefinition query = createQuery(dataView);
		defineDataSet(dataSet);
		bindParameters(query);
		addFiltersAndSorts(query);
		addGroups(query);
		return executeQuery(query);
	}

	/**
	 * Used when the document already holds results: the query carries only the stored results ID,
	 * with no data set, bindings, filters or sorts.
	 */
	protected IQueryResultSet executeQuery(String resultsId)
			throws DataException, EngineException, BirtException,
			AdapterException {
		QueryDefinition query = new QueryDefinition();
		query.setQueryResultsID(resultsId);
		return executeQuery(query);
	}

	protected void defineDataSet(DataSetHandle dataSet) throws BirtException {
		IDataEngine dataEngine = executionContext.getDataEngine();
		dataEngine.defineDataSet(dataSet);
	}

	private IQueryResultSet executeQuery(IQueryDefinition query)
			throws BirtException {
		IDataEngine dataEngine = executionContext.getDataEngine();
		dataEngine.prepare(query);
		return (IQueryResultSet) dataEngine.execute(query);
	}

	/**
	 * Takes the data request session of the context's data engine and lets DataViewQueryBuilder
	 * turn the data view into a query definition.
	 */
	protected QueryDefinition createQuery(DataViewHandle dataView)
			throws DataException, EngineException, AdapterException {
		DataRequestSession dteSession = executionContext.getDataEngine()
				.getDTESession();
		return new DataViewQueryBuilder(dteSession).buildQuery(dataView);
	}

	/**
	 * Only names the query already binds are kept: with defaults p1 and p2 and retrieved p2 and
	 * p3, the result is default p1 and retrieved p2, while p3 is dropped; order follows the
	 * query's defaults.
	 */
	private void bindParameters(IQueryDefinition query) {
		// rebuild the parameter bindings, preferring the retrieved input parameters
		@SuppressWarnings("unchecked")
		ArrayList<IInputParameterBinding> params = new ArrayList<IInputParameterBinding>();
		Collection<InputParameterBinding> defaultParams = query
				.getInputParamBindings();
		// The new list is built first and swapped in after the loop, so the bindings collection is
		// not modified while it is iterated.
		for (InputParameterBinding param : defaultParams) {
			String name = param.getName();
			if (inputParameters.containsKey(name))
				params.add(inputParameters.get(name));
			else
				params.add(param);
		}
		query.getInputParamBindings().clear();
		query.getInputParamBindings().addAll(params);
	}

	private void addFiltersAndSorts(IQueryDefinition query) {
		if (filters != null) {
			List<IFilterDefinition> queryFilters = query.getFilters();
			for (IFilterDefinition filter : filters) {
				if (filter != null)
					queryFilters.add(filter);
			}
		}

		if (sorts != null) {
			List<ISortDefinition> querySorts = query.getSorts();
			querySorts.clear();
			for (ISortDefinition sort : sorts) {
				if (sort != null)
					querySorts.add(sort);
			}
		}
	}
	
	/**
	 * When groups are given, every binding aggregated on at least one group is removed before the
	 * query's groups are replaced by the non-null entries; other bindings stay.
	 */
	private void addGroups(IQueryDefinition query) throws DataException {
		if (groups != null) {
			List<IGroupDefinition> queryGroups = query.getGroups();
			Map<String, IBinding> bindings = query.getBindings();
			// Keys are copied first so bindings can be removed without modifying the map while
			// iterating its key set.
			ArrayList<String> names = new ArrayList<String>(bindings.keySet());
			for (String name : names) {
				IBinding binding = bindings.get(name);
				if (binding != null) {
					List<String> aggrOns = binding.getAggregatOns();
					if (aggrOns != null && !aggrOns.isEmpty()) {
						bindings.remove(name);
					}
				}
			}
			queryGroups.clear();
			for (IGroupDefinition group : groups) {
				if (group != null)
					queryGroups.add(group);
			}
		}
	}

	/**
	 * Collects the parameter names bound by the data view and, for each with an entry in
	 * inputValues, stores a binding to a constant expression holding getParameterValue's result as
	 * a locale-neutral string. Names without an input value are left out, so bindParameters keeps
	 * the query's default for them.
	 */
	protected void retrieveParameters(DataViewHandle dataView)
			throws BirtException {
		
		List<String> paramNames = new ArrayList<String>();
		List<ParamBindingHandle> paramHandles = dataView.getParamBindings();
		if (paramHandles != null) {
			for (ParamBindingHandle handle : paramHandles) {
				paramNames.add(handle.getParamName());
			}
		}
		for (String name : paramNames) {
			if (inputValues.containsKey(name)) {
				Object value = getParameterValue(name);
				int valueType = value == null ? DataType.STRING_TYPE
						: DataTypeUtil.toApiDataType(value.getClass());
				String valueExpr = DataTypeUtil.toLocaleNeutralString(value);
				IScriptExpression expr = ScriptExpressionUtil
						.createConstantExpression(valueExpr);
				expr.setScriptId("constant");

				inputParameters.put(name, new InputParameterBinding(name, expr));
			}
		}
	}

	/**
	 * Returns null when the design is missing. Otherwise it looks in the screen set for deviceName
	 * and, if that holds a screen named screenName, in that screen; with no such screen it uses
	 * the screen set, and with no screen set the design itself.
	 */
	protected DataViewHandle getDataView() throws DesignFileException,
			IOException {

		Application app = runnable.getApplication();
		ScreenDesignHandle screenDesign = app.getScreenDesign(designName);
		if (screenDesign == null) {
			return null;
		}
		// The context's runnable becomes a ScreenRunnable for this design here, before any query
		// is built.
		executionContext.setRunnable(new ScreenRunnable(engine, screenDesign));
		ScreenSetHandle screenSet = app.getScreenSet(screenDesign, deviceName);
		if (screenSet != null) {
			ScreenHandle screen = app.getScreen(screenSet, screenName);
			if (screen != null) {
				return app.getDataView(screen, dataViewName);
			} else {
				return app.getDataView(screenSet, dataViewName);
			}
		} else {
			return app.getDataView(screenDesign, dataViewName);
		}
	}

	protected void exportResults(IQueryResultSet results,
			DataViewHandle dataView) throws IOException, JSONException,
			BirtException {
		String[] outputColumns = columns;
		// With no columns set, all column bindings of the data view are exported in binding
		// order. The metadata of results read back from the document names the data set
		// columns, not the bindings.
		if (outputColumns == null) {
			List<ComputedColumnHandle> bindings = dataView.getColumnBindings();
			outputColumns = new String[bindings.size()];
			for (int i = 0; i < outputColumns.length; i++) {
				outputColumns[i] = bindings.get(i).getName();
			}
		}

		// Each column's format is looked up first by its 1-based position, autoboxed to Integer,
		// then by name. With columns id and amount and a map of 2 to #,##0.00 and id to 0000, the
		// formats become 0000 and #,##0.00. With no map every entry stays null.
		String[] outputFormats = new String[outputColumns.length];
		if (formats != null) {
			for (int i = 0; i < outputColumns.length; i++) {
				String format = formats.get(i + 1);
				if (format == null) {
					format = formats.get(outputColumns[i]);
				}
				if (format != null) {
					outputFormats[i] = format;
				}
			}
		}

		JsonResultSetWriter writer = new JsonResultSetWriter();
		writer.setTimeZone(getTimeZone());
		writer.setLocale(getULocale());
		writer.write(results, startRow, maxRow, exportMetaData, outputColumns,
				outputFormats, outputStream);
	}

	/**
	 * Calls retrieveParameters first, then appends each input parameter's name and serialized
	 * expression in sorted name order, so the key does not depend on HashMap order, followed by
	 * filters, sorts and groups, all without separators. A parameter region bound to a script
	 * expression with text EU gives regionSCRIPT_EXPRESSIONEU followed by that expression's data
	 * type.
	 */
	private String getQueryKey(DataViewHandle dataView) throws BirtException {
		StringBuilder sb = new StringBuilder();
		retrieveParameters(dataView);
		if (inputParameters != null && !inputParameters.isEmpty()) {
			ArrayList<String> names = new ArrayList<String>(inputParameters
					.keySet());
			Collections.sort(names);
			for (String name : names) {
				IInputParameterBinding param = inputParameters.get(name);
				sb.append(name);
				saveBaseExpr(sb, param.getExpr());
			}
		}
		if (filters != null) {
			appendFilters(sb, filters);
		}
		if (sorts != null) {
			appendSorts(sb, sorts);
		}
		if (groups != null) {
			for (IGroupDefinition group : groups) {
				appendGroup(sb, group);
			}
		}
		return sb.toString();
	}

	/**
	 * A group contributes its key expression, then its own filters and sorts in list order.
	 */
	private void appendGroup(StringBuilder sb, IGroupDefinition group) {
		sb.append(group.getKeyExpression());
		appendFilters(sb, (IFilterDefinition[]) group.getFilters().toArray(new IFilterDefinition[0]));
		appendSorts(sb, (ISortDefinition[]) group.getSorts().toArray(new ISortDefinition[0]));
	}

	private void appendFilters(StringBuilder sb, IFilterDefinition[] filters) {
		for (IFilterDefinition filter : filters) {
			appendFilter(sb, filter);
		}
	}

	private void appendFilter(StringBuilder sb, IFilterDefinition filter) {
		saveBaseExpr(sb, filter.getExpression());
	}

	private void appendSorts(StringBuilder sb, ISortDefinition[] sorts) {
		for (ISortDefinition sort : sorts) {
			appendSort(sb, sort);
		}
	}

	/**
	 * A sort contributes its column, script expression text and type, direction, strength and the
	 * locale's base name, or null when no locale is set.
	 */
	private void appendSort(StringBuilder sb, ISortDefinition sort) {
		sb.append(sort.getColumn());
		saveScriptExpr(sb, sort.getExpression());
		sb.append(sort.getSortDirection());
		sb.append(sort.getSortStrength());
		sb.append(sort.getSortLocale() == null ? null : sort.getSortLocale()
				.getBaseName());
	}

	/**
	 * Serializes an expression tree depth-first, prefixing each node with its kind: a conditional
	 * writes its main expression, operator and both operands; a combined expression its data type,
	 * member count and members; a collection expression its count and expressions, its operator,
	 * then the number of operand groups and each group's size and members.
	 */
	private void saveBaseExpr(StringBuilder sb, IBaseExpression baseExpr) {
		if (baseExpr == null) {
			sb.append("null");
		} else if (baseExpr instanceof IScriptExpression) {
			sb.append("SCRIPT_EXPRESSION");
			saveScriptExpr(sb, (IScriptExpression) baseExpr);
		} else if (baseExpr instanceof IConditionalExpression) {
			sb.append("CONDITIONAL_EXPRESSION");
			IConditionalExpression condExpr = (IConditionalExpression) baseExpr;
			saveBaseExpr(sb, condExpr.getExpression());

			sb.append(condExpr.getOperator());
			saveBaseExpr(sb, condExpr.getOperand1());
			saveBaseExpr(sb, condExpr.getOperand2());
		} else if (baseExpr instanceof IExpressionCollection) {
			sb.append("COMBINED_EXPRESSION");
			IExpressionCollection combinedExpr = (IExpressionCollection) baseExpr;
			sb.append(combinedExpr.getDataType());

			Object[] exprs = combinedExpr.getExpressions().toArray();
			sb.append(exprs.length);
			for (int i = 0; i < exprs.length; i++) {
				saveBaseExpr(sb, (IBaseExpression) exprs[i]);
			}
		} else if (baseExpr instanceof ICollectionConditionalExpression) {
			sb.append("COLLECTION_EXPRESSION");
			ICollectionConditionalExpression collectionExpr = (ICollectionConditionalExpression) baseExpr;

			Object[] expr = collectionExpr.getExpr().toArray();
			sb.append(expr.length);
			for (int i = 0; i < expr.length; i++) {
				saveBaseExpr(sb, (IBaseExpression) expr[i]);
			}
			sb.append(collectionExpr.getOperator());

			Object[] values = collectionExpr.getOperand().toArray();
			sb.append(values.length);
			for (int i = 0; i < values.length; i++) {
				Object[] operands = ((Collection) values[i]).toArray();
				sb.append(operands.length);
				for (int k = 0; k < operands.length; k++) {
					saveBaseExpr(sb, (IBaseExpression) operands[k]);
				}
			}
		} else {
			// Any other expression type ends the extract with this unchecked exception, which
			// extract does not wrap in AppException.
			throw new IllegalArgumentException("unsupported expression type:"
					+ baseExpr.getClass().getCanonicalName());
		}
	}

	/**
	 * A null script expression appends nothing here, whereas saveBaseExpr writes null for a null
	 * expression.
	 */
	private void saveScriptExpr(StringBuilder sb, IScriptExpression scriptExpr) {
		if (scriptExpr != null) {
			sb.append(scriptExpr.getText());
			sb.append(scriptExpr.getDataType());
		}
	}
}
