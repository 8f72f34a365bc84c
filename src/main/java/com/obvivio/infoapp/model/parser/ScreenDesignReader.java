/*
 * Reads a screen design file by running BIRT's module reader with the screen-aware parser handler.
 */
package com.obvivio.infoapp.model.parser;

import com.obvivio.infoapp.model.elements.ScreenDesign;

import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.ModuleOption;
import org.eclipse.birt.report.model.core.DesignSessionImpl;
import org.eclipse.birt.report.model.parser.ModuleReader;

/**
 * Reads a screen design file with BIRT's design parser.
 */
public class ScreenDesignReader extends ModuleReader {

    public ScreenDesign read(DesignSessionImpl session, String fileName, ModuleOption options)
            throws DesignFileException {
        // The cast holds because that handler replaces its module with a ScreenDesign in its
        // constructor.
        return (ScreenDesign) readModule(new ScreenDesignParserHandler(session, fileName, options));
    }
}
