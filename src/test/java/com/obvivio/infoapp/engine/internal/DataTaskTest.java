/*
 * Drives AppDataTask against a private copy of the sample project and a compound archive, checking
 * extracted rows and how results are stored. Each test copies the project into a temporary folder
 * so the CSV can be changed or deleted, and creates a document on doc.arc. Each extraction uses a
 * fresh task because the extract helper closes it. Later extractions with the same query key read
 * stored results, which the tests detect by changing the CSV and still seeing the old rows, and by
 * listing the dataview_ folders under /DataViewCache.
 */
package com.obvivio.infoapp.engine.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.obvivio.infoapp.engine.api.AppException;
import com.obvivio.infoapp.engine.api.IAppDocument;
import com.obvivio.infoapp.engine.api.IAppRunnable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.archive.compound.ArchiveFile;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.datatools.connectivity.oda.util.ResourceIdentifiers;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataTaskTest extends AppEngineTestSupport {

    /**
     * The six region/amount rows of sales.csv in file order, as the design-level view all returns
     * them: index 0 is EU 10.5, index 3 is ASIA 13.
     */
    private static final String ALL_ROWS = "[[\"EU\",10.5],[\"US\",20.25],[\"EU\",7],[\"ASIA\",13],"
            + "[\"US\",5.75],[\"EU\",8]]";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File project;

    private IAppRunnable runnable;

    private IArchiveFile archive;

    @Before
    public void copyProject() throws Exception {
        // A copy per test keeps changeCsv and file deletion away from the shared sample project.
        project = temp.newFolder("project");
        for (File file : PROJECT.listFiles()) {
            Files.copy(file.toPath(), new File(project, file.getName()).toPath());
        }
        runnable = open(project);
    }

    private IAppDocument createDocument() throws Exception {
        // The archive is kept in a field so resultFolders and the reopen tests can reach it after
        // the document closes.
        archive = new ArchiveFile(new File(temp.getRoot(), "doc.arc").getPath(), "rw+");
        return engine.createDocument("doc", archive);
    }

    private AppDataTask task(IAppDocument document, String device, String screen,
            String dataView) {
        AppDataTask task = (AppDataTask) engine.createDataTask();
        task.setDocument(document);
        task.setRunnable(runnable);
        task.setScreenDesignName("shop");
        task.setDeviceName(device);
        task.setScreenName(screen);
        task.setDataViewName(dataView);
        // The caller resolves the relative CSV URI against the project folder.
        ResourceIdentifiers ids = new ResourceIdentifiers();
        ids.setApplResourceBaseURI(project.toURI());
        task.setAppContext(Collections.singletonMap(
                ResourceIdentifiers.ODA_APP_CONTEXT_KEY_CONSUMER_RESOURCE_IDS, ids));
        return task;
    }

    /** A task for the design level view "all": the device has no screen set. */
    private AppDataTask all(IAppDocument document) {
        return task(document, "watch", "home", "all");
    }

    private static JSONObject extract(AppDataTask task) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        task.setOutputStream(out);
        // The finally block closes the task even when extract throws; the output is parsed only on
        // success.
        try {
            task.extract();
        } finally {
            task.close();
        }
        return new JSONObject(out.toString("UTF-8"));
    }

    private static String rows(AppDataTask task) throws Exception {
        return extract(task).getJSONArray("data").toString();
    }

    private void changeCsv() throws IOException {
        FileWriter writer = new FileWriter(new File(project, "sales.csv"));
        // A header row, a type row and one data row; an extraction that still returns ALL_ROWS
        // after this must have read stored results.
        writer.write("REGION,PRODUCT,AMOUNT,QTY\nSTRING,STRING,DOUBLE,INT\nMARS,Rock,1,1\n");
        writer.close();
    }

    private TreeSet<String> resultFolders() {
        TreeSet<String> folders = new TreeSet<String>();
        for (String entry : archive.listEntries("/DataViewCache/dataview_")) {
            // An entry such as /DataViewCache/dataview_2/x splits into an empty string,
            // DataViewCache, dataview_2 and the rest, so index 2 is the result folder; the TreeSet
            // drops repeats and sorts the names.
            folders.add(entry.split("/")[2]);
        }
        return folders;
    }

    @Test
    public void extractsTheRowsOfADataView() throws Exception {
        assertEquals(ALL_ROWS, rows(all(createDocument())));
    }

    @Test
    public void theTaskSettingsShapeTheOutput() throws Exception {
        IAppDocument document = createDocument();
        AppDataTask task = all(document);
        task.setExportMetaData(true);
        // Metadata export adds a fields array giving each column's type.
        assertEquals("[{\"region\":\"string\"},{\"amount\":\"float\"}]", extract(task)
                .getJSONArray("fields").toString());
        // A new task on the same document has no fields, so the setting belongs to the task and
        // not to the document.
        assertFalse(extract(all(document)).has("fields"));

        task = all(document);
        task.setColumns(new String[] { "amount", "region" });
        // Columns come out in the order given, amount before region.
        assertEquals("[10.5,\"EU\"]", extract(task).getJSONArray("data").get(0).toString());

        Map<Object, String> formats = new HashMap<Object, String>();
        formats.put("amount", "0.0");
        task = all(document);
        task.setFomatter(formats);
        // With a pattern keyed by column name, amount is written as the formatted string 10.5
        // instead of a number.
        assertEquals("[\"EU\",\"10.5\"]", extract(task).getJSONArray("data").get(0).toString());
        // A position is tried before a name.
        formats.put(Integer.valueOf(2), "0.00");
        task = all(document);
        task.setFomatter(formats);
        // amount is column 2 counting from 1, so the positional 0.00 beats the name's 0.0 and
        // gives 10.50.
        assertEquals("[\"EU\",\"10.50\"]", extract(task).getJSONArray("data").get(0).toString());

        task = all(document);
        task.setStartRow(2);
        task.setMaxRow(2);
        // The start row counts from 0: rows 0 and 1 are skipped, and max row 2 keeps EU 7 and ASIA
        // 13.
        assertEquals("[[\"EU\",7],[\"ASIA\",13]]", rows(task));
    }

    @Test
    public void filtersSortsGroupsAndParametersChangeTheQuery() throws Exception {
        IAppDocument document = createDocument();
        AppDataTask task = all(document);
        task.setFilters(new IFilterDefinition[] { new FilterDefinition(new ConditionalExpression(
                "row[\"amount\"]", IConditionalExpression.OP_GT, "10")) });
        // amount > 10 keeps 10.5, 20.25 and 13, still in file order.
        assertEquals("[[\"EU\",10.5],[\"US\",20.25],[\"ASIA\",13]]", rows(task));

        SortDefinition sort = new SortDefinition();
        sort.setColumn("amount");
        sort.setSortDirection(ISortDefinition.SORT_DESC);
        task = all(document);
        task.setSorts(new ISortDefinition[] { sort });
        // Descending by amount puts US 20.25, the largest, first.
        assertEquals("[\"US\",20.25]", extract(task).getJSONArray("data").get(0).toString());

        GroupDefinition group = new GroupDefinition("byRegion");
        group.setKeyColumn("region");
        task = all(document);
        task.setGroups(new IGroupDefinition[] { group });
        // Grouping on region orders the groups ASIA, EU, US and keeps file order inside each
        // group, as EU 10.5, 7, 8 shows.
        assertEquals("[[\"ASIA\",13],[\"EU\",10.5],[\"EU\",7],[\"EU\",8],[\"US\",20.25],"
                + "[\"US\",5.75]]", rows(task));

        // The numbers view yields one row per value up to its count parameter, 2 by default and 4
        // once set.
        assertEquals("[[1],[2]]", rows(task(document, "watch", "home", "numbers")));
        task = task(document, "watch", "home", "numbers");
        task.setParameterValue("count", Integer.valueOf(4));
        assertEquals("[[1],[2],[3],[4]]", rows(task));
    }

    @Test
    public void theFiltersAndGroupsOfTheDataViewShapeItsRows() throws Exception {
        // byProduct is a screen-set view, reached through a missing screen on the phone; its own
        // filters and groups turn the data into three Apple and two Pear rows.
        assertEquals("[[\"Apple\"],[\"Apple\"],[\"Apple\"],[\"Pear\"],[\"Pear\"]]", rows(task(
                createDocument(), "phone", "missing", "byProduct")));
    }

    @Test
    public void aSecondExtractionReadsTheStoredResults() throws Exception {
        IAppDocument document = createDocument();
        assertEquals(ALL_ROWS, rows(all(document)));
        changeCsv();
        // The CSV has changed, yet the old rows come back from the archive and only one result
        // folder exists.
        assertEquals(ALL_ROWS, rows(all(document)));
        assertEquals(1, resultFolders().size());

        // Another query key runs the query again, and drops the unused results.
        AppDataTask task = all(document);
        task.setFilters(new IFilterDefinition[] { new FilterDefinition(new ConditionalExpression(
                "row[\"amount\"]", IConditionalExpression.OP_LT, "5")) });
        // Only the new CSV's MARS row has amount below 5, which shows the query ran again.
        assertEquals("[[\"MARS\",1]]", rows(task));
        // Only dataview_2 remains: the folder of the first result was removed.
        assertEquals("[dataview_2]", resultFolders().toString());
    }

    @Test
    public void theStoredResultsOutliveCloseAndReopen() throws Exception {
        IAppDocument document = createDocument();
        assertEquals(ALL_ROWS, rows(all(document)));
        // A failed query leaves a result with no id; the list is saved all the same.
        new File(project, "sales.csv").delete();
        try {
            extract(task(document, "phone", "missing", "byProduct"));
            fail();
        } catch (AppException expected) {
        }
        // Document and archive are both closed, and the CSV changes afterwards, so the old rows
        // after reopening can only come from the archive.
        document.close();
        archive.close();
        changeCsv();

        archive = new ArchiveFile(new File(temp.getRoot(), "doc.arc").getPath(), "rw+");
        assertEquals(ALL_ROWS, rows(all(engine.openDocument(archive))));
    }

    @Test
    public void eachScopeHasItsOwnDataViewKey() throws Exception {
        // Cast to reach getDataView, which takes the scope key.
        AppDocument document = (AppDocument) createDocument();
        extract(task(document, "phone", "home", "regionSales"));
        extract(task(document, "phone", "missing", "byProduct"));
        extract(all(document));
        // Keys join design, device, screen and view with colons; a screen-set view leaves out the
        // screen, and a design view leaves out device and screen.
        assertNotNull(document.getDataView("shop:phone:home:regionSales", ""));
        assertNotNull(document.getDataView("shop:phone:byProduct", ""));
        assertNotNull(document.getDataView("shop:all", ""));
        // Each scope key gets its own result folder.
        assertEquals(3, resultFolders().size());
    }

    @Test
    public void anUnknownDataViewGivesAnErrorAndNoOutput() throws Exception {
        AppDataTask task = all(createDocument());
        task.setDataViewName("none");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        task.setOutputStream(out);
        try {
            task.extract();
            fail();
        } catch (RuntimeException expected) {
        }
        // The failure comes as a RuntimeException before any output, so nothing reaches the
        // stream.
        assertEquals(0, out.size());
    }

    @Test(expected = AppException.class)
    public void aResultListOfAnotherVersionIsRefused() throws Exception {
        archive = new ArchiveFile(new File(temp.getRoot(), "doc.arc").getPath(), "rw+");
        ArchiveWriter writer = new ArchiveWriter(archive);
        RAOutputStream stream = writer.createOutputStream("/DataViewCache/dataviews.txt");
        // The result list written here starts with the int 1, which openDocument refuses.
        new DataOutputStream(stream).writeInt(1);
        stream.close();
        engine.openDocument(archive);
    }
}
