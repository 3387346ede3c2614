/*
 * Shows one page of a PDF, rendered at 100 DPI and scaled to fit the panel, with a labelled
 * rectangle over each signature position on that page. The constructor loads the document and
 * renders page 1. setPage clamps the page number, re-renders and repaints, and paintComponent
 * draws the cached image. If loading or rendering fails, the image stays null and a placeholder
 * message is painted instead. close() releases the document, which stays open from construction
 * on.
 */
package com.seldavel.signer.ui;

import com.seldavel.signer.model.Position;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.JPanel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the selected PDF page and draws placeholder rectangles representing
 * the configured signature positions, for a visual check of the signature
 * placement.
 */
public class PdfPreviewPanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(PdfPreviewPanel.class);

    private final File pdfFile;
    private final List<Position> positions;

    private PDDocument document;
    private PDFRenderer renderer;
    private BufferedImage currentImage;
    /**
     * Page numbers are 1-based, matching Position.page.
     */
    private int currentPage = 1;
    private int pageCount = 1;

    public PdfPreviewPanel(File pdfFile, List<Position> positions) {
        this.pdfFile = pdfFile;
        this.positions = positions;
        setBackground(new Color(245, 245, 245));
        setPreferredSize(new Dimension(500, 650));
        open();
    }

    private void open() {
        try {
            // Kept open so later setPage calls can render other pages.
            document = PDDocument.load(pdfFile);
            pageCount = document.getNumberOfPages();
            renderer = new PDFRenderer(document);
            renderPage(currentPage);
        } catch (Exception e) {
            log.warn("Preview unavailable: {}", e.getMessage());
        }
    }

    public int getPageCount() { return pageCount; }
    public int getCurrentPage() { return currentPage; }

    /**
     * Out-of-range pages are clamped: on a 5-page document setPage(7) shows page 5 and setPage(0)
     * shows page 1.
     */
    public void setPage(int page) {
        if (page < 1) page = 1;
        if (page > pageCount) page = pageCount;
        currentPage = page;
        renderPage(page);
        repaint();
    }

    private void renderPage(int page1Based) {
        // Null when loading failed, so nothing is rendered and the placeholder is painted.
        if (renderer == null) return;
        try {
            // PDFBox page indexes are 0-based. The 100 DPI value must match the 72/100 point
            // conversion in paintComponent.
            currentImage = renderer.renderImageWithDPI(page1Based - 1, 100);
        } catch (Exception e) {
            log.warn("Failed to render page {}: {}", page1Based, e.getMessage());
            // Cleared so a failed page shows the placeholder rather than the previous page.
            currentImage = null;
        }
    }

    public void close() {
        try {
            if (document != null) document.close();
        } catch (Exception ignored) {}
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Works on a copy so hint, stroke and font changes don't leak into other painting; each
        // return path disposes it.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int panelW = getWidth();
        int panelH = getHeight();

        if (currentImage == null) {
            g2.setColor(Color.GRAY);
            String msg = "(preview unavailable)";
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(msg, (panelW - fm.stringWidth(msg)) / 2, panelH / 2);
            g2.dispose();
            return;
        }

        // Fit the page image to the panel while preserving aspect ratio
        int imgW = currentImage.getWidth();
        int imgH = currentImage.getHeight();
        // Example: a 500x650 panel and an 850x1100 image give scale min(0.588, 0.591) = 0.588, so
        // the page is drawn at 500x647 with a 1px top offset.
        double scale = Math.min((double) panelW / imgW, (double) panelH / imgH);
        int drawW = (int) (imgW * scale);
        int drawH = (int) (imgH * scale);
        int offsetX = (panelW - drawW) / 2;
        int offsetY = (panelH - drawH) / 2;

        // Drop shadow + page
        g2.setColor(new Color(0, 0, 0, 30));
        g2.fillRect(offsetX + 3, offsetY + 3, drawW, drawH);
        g2.drawImage(currentImage, offsetX, offsetY, drawW, drawH, null);

        // Overlay rectangles for configured signatures on this page.
        // We need the PDF page size in PDF units (points; 1/72 inch).
        // PDFRenderer rendered at 100 DPI → image pixels per point = 100/72.
        // So PDF points = imgW * 72 / 100.
        g2.setStroke(new BasicStroke(1.5f));
        for (Position pos : positions) {
            if (pos.page != currentPage) continue;

            // Percentages are clamped to 0..1 and measured from the top-left, because y grows
            // downward from offsetY.
            double xPct = clamp01(pos.x_percent);
            double yPct = clamp01(pos.y_percent);

            // Page size in PDF units
            double pdfPageWidthPt  = imgW * 72.0 / 100.0;
            double pdfPageHeightPt = imgH * 72.0 / 100.0;
            // Example: a 200pt-wide box on a 612pt page is 0.327 of drawW, about 163px at drawW
            // 500. Width and height are not clamped.
            double wFrac = pos.width  / pdfPageWidthPt;
            double hFrac = pos.height / pdfPageHeightPt;

            int rx = offsetX + (int) (xPct * drawW);
            int ry = offsetY + (int) (yPct * drawH);
            int rw = (int) (wFrac * drawW);
            int rh = (int) (hFrac * drawH);

            g2.setColor(new Color(182, 109, 255, 60));
            g2.fillRect(rx, ry, rw, rh);
            g2.setColor(new Color(120, 60, 200));
            g2.drawRect(rx, ry, rw, rh);

            g2.setFont(g2.getFont().deriveFont(Font.BOLD, 11f));
            g2.drawString("Signature", rx + 4, ry + 14);
        }
        g2.dispose();
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
