package com.belrozo.videobox.confapp;

/** A renderer's rectangle in its view, in pixels. */
public class RendererUnitInfo {
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public RendererUnitInfo(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
