package com.obvivio.infoapp.model.elements;

/**
 * A screen content placed at x, y with a width and a height, and an optional theme.
 */
public abstract class ScreenItem extends ScreenContent {

    protected int x;

    protected int y;

    protected int width;

    protected int height;

    /**
     * Null when the item sets no theme.
     */
    protected String theme;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getTheme() {
        return theme;
    }

    /**
     * Stored as given, with no range checks; zero or negative sizes are kept.
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }
}
