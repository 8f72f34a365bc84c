/*
 * Keeps a cache of data view result folders inside one archive, grouped by data view id, where
 * each record holds the query text, the folder name, a result set id, a reference count and
 * locked/invalid flags. The constructor reads any saved list from a stream in the archive, and
 * close writes the list back. In between, createDataView hands out a new locked folder,
 * releaseDataView unlocks it and marks it invalid if the run failed, and getDataView reuses an
 * unlocked, valid folder with the same query. The folder counter is saved with the list, so folder
 * names are not reused when the archive is opened again, and every public cache method is
 * synchronized on the document.
 */
package com.obvivio.infoapp.engine.internal;

import com.obvivio.infoapp.engine.api.IAppDocument;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.RAOutputStream;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;

public class AppDocument implements IAppDocument {
    protected static Logger logger = Logger.getLogger(AppDocument.class.getName());

    /**
     * Result folder names are this prefix plus the counter, e.g. counter 3 gives
     * "/DataViewCache/dataview_3".
     */
    private static final String DATAVIEW_RESULT_FOLDER = "/DataViewCache/dataview_"; //$NON-NLS-1$
    private static final String DATAVIEW_LIST_STREAM = "/DataViewCache/dataviews.txt"; //$NON-NLS-1$

    /**
     * Written as the first int of the list stream; loadDataViews rejects any other value with an
     * IOException.
     */
    private static final int DATAVIEW_LIST_STREAM_VERSION_1 = 0;

    /**
     * Each list is newest first because createDataView adds at the head, so the scans below return
     * the most recent matching entry.
     */
    private HashMap<String, LinkedList<DataViewResult>> dataViewResults = new HashMap<String, LinkedList<DataViewResult>>();

    protected String name;
    protected IArchiveFile af;
    /**
     * Last folder number handed out, restored by loadDataViews and written by saveDataViews.
     */
    protected long uniqueFolderId;

    public AppDocument(IArchiveFile af) throws IOException {
        this(af.getName(), af);
    }

    public AppDocument(String name, IArchiveFile af) throws IOException {
        this.name = name;
        this.af = af;

        // Loading in the constructor means a bad or unsupported list stream makes construction
        // throw, and AppEngine turns that into an AppException.
        loadDataViews();
    }

    public String getName() {
        return name;
    }

    public IArchiveFile getArchive() {
        return af;
    }

    @Override
    public void close() {
        try {
            // Any IOException from saving is dropped here, so close itself never throws.
            saveDataViews();
        } catch (IOException ex) {
        }
    }

    /**
     * One cached result: refCount counts callers holding the folder, locked marks a folder whose
     * creation has not been released yet, and invalid marks one whose release reported an
     * exception.
     */
    private static class DataViewResult {

        String query;
        String quRsId;
        /**
         *   folder name.
         */
        String folder;

        int refCount;
        boolean invalid;
        boolean locked;

    }

    // the folder as the result key
    public synchronized String getDataView(String dataView, String query) throws IOException {
        // Returns the folder of the first entry that matches the query and is neither invalid nor
        // locked, and adds one to its refCount, so each hit must be paired with releaseDataView;
        // null when nothing matches.
        LinkedList<DataViewResult> results = dataViewResults.get(dataView);
        if (results != null && results.size() > 0) {
            for (DataViewResult result : results) {
                // the folder is used as the _resultId
                if (!result.invalid && !result.locked && result.query.equals(query)) {
                    result.refCount++;
                    return result.folder;
                }
            }
        }

        return null;
    }

    protected String createUniqueDataViewResultFolder() {
        // Increment comes first, so on an archive with no saved list the first folder is
        // dataview_1.
        uniqueFolderId++;
        return DATAVIEW_RESULT_FOLDER + uniqueFolderId;
    }

    public synchronized String createDataView(String dataViewId, String queryDefn) throws IOException {
        // Before adding, every entry of this data view with refCount 0 is dropped along with its
        // archive entries, including entries loaded from disk, which start at 0.
        removeUnusedResults(dataViewId);

        DataViewResult result = new DataViewResult();
        result.folder = createUniqueDataViewResultFolder();
        result.query = queryDefn;
        // A new result starts with refCount 1 and locked, so getDataView cannot return it until
        // releaseDataView unlocks it.
        result.refCount++;
        result.locked = true;

        LinkedList<DataViewResult> results = dataViewResults.get(dataViewId);
        if (results == null) {
            results = new LinkedList<DataViewResult>();
            dataViewResults.put(dataViewId, results);
        }

        results.addFirst(result);
        return result.folder;
    }

    public synchronized void updateDataViewQuRsId(String dataViewId, String queryDefn, String quRsId) throws IOException {
        LinkedList<DataViewResult> results = dataViewResults.get(dataViewId);
        if (results == null || results.isEmpty()) {
            return;
        }
        for (DataViewResult result : results) {
            // Every entry with this query gets the id, not only the newest one.
            if (result.query.equals(queryDefn)) {
                result.quRsId = quRsId;
            }
        }
    }

    public synchronized String getDataViewQuRsId(String dataViewId, String queryDefn) throws IOException {
        LinkedList<DataViewResult> results = dataViewResults.get(dataViewId);
        if (results == null || results.isEmpty()) {
            return null;
        }
        for (DataViewResult result : results) {
            // Unlike getDataView, this ignores the locked and invalid flags and returns the newest
            // matching entry's id, which may be null.
            if (result.query.equals(queryDefn)) {
                return result.quRsId;
            }
        }
        return null;
    }

    public synchronized void releaseDataView(String dataView, String query, String folder, boolean hasException) throws IOException {
        LinkedList<DataViewResult> results = dataViewResults.get(dataView);
        if (results == null || !(results.size() > 0)) {
            return;
        }

        for (DataViewResult result : results) {
            // Both query and folder must match; only the first such entry is released.
            if (result.query.equals(query) && result.folder.equals(folder)) {
                result.refCount--;
                // Only the release that clears the lock sets invalid; e.g. create (refCount 1,
                // locked) then release with hasException false gives refCount 0, unlocked and
                // valid, and later releases leave invalid as it is.
                if (result.locked) {
                    result.locked = false;
                    result.invalid = hasException;
                }
                return;
            }
        }
    }

    private void removeFolder(String folder) throws IOException {
        // Deletes every archive entry the archive lists under the folder name.
        List<String> files = af.listEntries(folder);
        for (String file : files) {
            af.removeEntry(file);
        }
    }

    /**
     * should be called within an synchronized block
     * 
     * @param dataView
     * @throws IOException
     */
    private void removeUnusedResults(String dataView) throws IOException {
        List<DataViewResult> results = dataViewResults.get(dataView);
        if (results == null || results.isEmpty()) {
            return;
        }
        Iterator<DataViewResult> iter = results.iterator();
        while (iter.hasNext()) {
            DataViewResult result = iter.next();
            if (result.refCount == 0) {
                removeFolder(result.folder);
                iter.remove();
            }
        }
    }

    protected void loadDataViews() throws IOException {
        ArchiveReader reader = new ArchiveReader(af);

        try {
            // With no saved list the map stays empty and the counter stays 0.
            if (reader.exists(DATAVIEW_LIST_STREAM)) {
                RAInputStream in = reader.getInputStream(DATAVIEW_LIST_STREAM);
                try {
                    DataInputStream di = new DataInputStream(in);
                    int version = di.readInt();
                    if (version != DATAVIEW_LIST_STREAM_VERSION_1)
                    {
                        throw new IOException("Unsupported version number " + version); //$NON-NLS-1$
                    }

                    uniqueFolderId = di.readLong();

                    int dataViewCount = di.readInt();
                    for (int i = 0; i < dataViewCount; i++) {
                        // Record layout per data view: name, result count, then for each result
                        // folder, query, invalid flag and result set id, matching saveDataViews.
                        String dataView = di.readUTF();
                        LinkedList<DataViewResult> results = new LinkedList<DataViewResult>();
                        dataViewResults.put(dataView, results);

                        int resultCount = di.readInt();
                        for (int j = 0; j < resultCount; j++) {
                            String folder = di.readUTF();
                            String query = di.readUTF();
                            boolean invalid = di.readBoolean();
                            String quRsId = di.readUTF();

                            DataViewResult result = new DataViewResult();
                            result.folder = folder;
                            result.query = query;
                            result.invalid = invalid;
                            // Loaded entries are unlocked with refCount 0, so the next
                            // createDataView for the same view removes them unless getDataView
                            // claims them first.
                            result.locked = false;
                            result.refCount = 0;
                            result.quRsId = quRsId;

                            results.add(result);
                        }
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            reader.close();
        }

    }

    protected void saveDataViews() throws IOException {
        ArchiveWriter writer = new ArchiveWriter(af);

        try {
            // The whole list is rewritten each time, with the current counter and every data view.
            RAOutputStream out = writer.createOutputStream(DATAVIEW_LIST_STREAM);
            try {
                DataOutputStream dout = new DataOutputStream(out);

                // version
                dout.writeInt(DATAVIEW_LIST_STREAM_VERSION_1);

                dout.writeLong(uniqueFolderId);

                // count of data view
                dout.writeInt(dataViewResults.size());

                // Data views come out in HashMap order, so their order in the stream is not fixed;
                // results within a view keep list order.
                for (Map.Entry<String, LinkedList<DataViewResult>> entry : dataViewResults.entrySet()) {
                    String dataViewName = entry.getKey();
                    List<DataViewResult> results = entry.getValue();

                    dout.writeUTF(dataViewName);
                    dout.writeInt(results.size());
                    for (DataViewResult result : results) {
                        // same order as read in loadDataViews
                        dout.writeUTF(result.folder);
                        dout.writeUTF(result.query);
                        // A result whose query failed has no quRsId: it is saved as invalid with
                        // an empty id, since writeUTF needs a non-null string.
                        dout.writeBoolean(result.invalid || result.quRsId == null);
                        dout.writeUTF(result.quRsId == null ? "" : result.quRsId);
                    }
                }

                dout.flush();
            } finally {
                out.close();
            }
        } finally {
            // finish runs even when writing fails, closing the writer opened on the archive.
            writer.finish();
        }

    }

}
