/*
 * Places one signature box: a page, x/y given as percentages, a size defaulting to 150 by 50, and
 * a certificate alias that toString leaves out.
 */
package com.seldavel.signer.model;

public class Position {
    public int page;
    public double x_percent;
    public double y_percent;
    public float width = 150;
    public float height = 50;
    public String cert_alias;

    @Override
    public String toString() {
        return String.format("Position{page=%d, x=%.3f, y=%.3f, w=%.1f, h=%.1f}",
            page, x_percent, y_percent, width, height);
    }
}
