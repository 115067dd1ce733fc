package com.ixdelio.android.lib.entities;

/**
 * An image of a deal, with its size in pixels.
 */
public class Image {
    private String url;
    private int width;
    private int height;

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
