/*
 * A screen item holding an ordered list of layout contents.
 */
package com.obvivio.infoapp.model.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * A deck container of layout contents.
 */
public class DeckContainer extends ScreenItem {

    /**
     * Starts empty; callers add through getLayoutContents, which returns this list.
     */
    protected List<ScreenContent> layoutContents = new ArrayList<ScreenContent>();

    public String getElementName() {
        return "DeckContainer"; //$NON-NLS-1$
    }

    public List<ScreenContent> getLayoutContents() {
        return layoutContents;
    }
}
