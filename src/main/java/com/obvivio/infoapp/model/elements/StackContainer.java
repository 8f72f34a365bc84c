/*
 * A screen item holding an ordered list of layout contents.
 */
package com.obvivio.infoapp.model.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack container of layout contents.
 */
public class StackContainer extends ScreenItem {

    /**
     * Starts empty; callers add through getLayoutContents, which returns this list.
     */
    protected List<ScreenContent> layoutContents = new ArrayList<ScreenContent>();

    public String getElementName() {
        return "StackContainer"; //$NON-NLS-1$
    }

    public List<ScreenContent> getLayoutContents() {
        return layoutContents;
    }
}
