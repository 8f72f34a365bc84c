package com.obvivio.infoapp.model.api;

import java.io.File;

/**
 * The folder that holds an application's files: one screen design file per design, named
 * <code>&lt;design name&gt;.scrdesign</code>, and the resources they include.
 */
public class Project {

    public static final String SCREEN_DESIGN_EXTENSION = ".scrdesign"; //$NON-NLS-1$

    protected File folder;

    public Project(File folder) {
        this.folder = folder;
    }

    public File getFolder() {
        return folder;
    }

    /**
     * The file of the named screen design in this project.
     */
    public File getScreenDesignFile(String designName) {
        // The name is used as given with the extension appended, e.g. "shop" gives
        // <folder>/shop.scrdesign. The file need not exist.
        return new File(folder, designName + SCREEN_DESIGN_EXTENSION);
    }
}
