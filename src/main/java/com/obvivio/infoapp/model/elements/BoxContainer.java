package com.obvivio.infoapp.model.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * A box container of layout contents, laid out by its box type.
 */
public class BoxContainer extends ScreenItem {

    /**
     * Stored as given; nothing here checks the value.
     */
    protected String boxType;

    /**
     * A live list in layout order; contents are added to it directly.
     */
    protected List<ScreenContent> layoutContents = new ArrayList<ScreenContent>();

    public String getElementName() {
        return "BoxContainer"; //$NON-NLS-1$
    }

    public String getBoxType() {
        return boxType;
    }

    public void setBoxType(String boxType) {
        this.boxType = boxType;
    }

    public List<ScreenContent> getLayoutContents() {
        return layoutContents;
    }
}
