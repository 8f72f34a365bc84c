/*
 * Stand-in for the host report engine's archive folder: an archive view of one folder of another
 * archive. Entry names are prefixed with the folder on the way in and stripped when listed;
 * closing the view leaves the viewed archive open.
 */
package com.obvivio.birt.report.engine.internal.archive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.archive.compound.ArchiveEntry;
import org.eclipse.birt.core.archive.compound.IArchiveFile;

public class ArchiveFolder implements IArchiveFile {

    private final IArchiveFile archive;
    private final String folder;

    public ArchiveFolder(IArchiveFile archive, String folder) {
        this.archive = archive;
        this.folder = folder;
    }

    public String getName() {
        return archive.getName() + folder;
    }

    public void close() throws IOException {
        archive.flush();
    }

    public void flush() throws IOException {
        archive.flush();
    }

    public void refresh() throws IOException {
        archive.refresh();
    }

    public boolean exists(String name) {
        return archive.exists(folder + name);
    }

    public void setCacheSize(long cacheSize) {
        archive.setCacheSize(cacheSize);
    }

    public long getUsedCache() {
        return archive.getUsedCache();
    }

    public ArchiveEntry openEntry(String name) throws IOException {
        return archive.openEntry(folder + name);
    }

    public List<String> listEntries(String namePattern) {
        List<String> names = new ArrayList<String>();
        for (String name : archive.listEntries(folder + namePattern)) {
            names.add(name.substring(folder.length()));
        }
        return names;
    }

    public ArchiveEntry createEntry(String name) throws IOException {
        return archive.createEntry(folder + name);
    }

    public boolean removeEntry(String name) throws IOException {
        return archive.removeEntry(folder + name);
    }

    public Object lockEntry(String name) throws IOException {
        return archive.lockEntry(folder + name);
    }

    public void unlockEntry(Object locker) throws IOException {
        archive.unlockEntry(locker);
    }

    public String getSystemId() {
        return archive.getSystemId();
    }

    public String getDependId() {
        return archive.getDependId();
    }

    public void save() throws IOException {
        archive.flush();
    }
}
