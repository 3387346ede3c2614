/*
 * Opens SignDialog on the two-page test PDF with one box on each page, moves through its preview
 * and cancels. It checks that each page draws only its own box and that cancelling gives
 * Outcome.CANCEL. showAndWait runs on the event thread through invokeLater, while the test thread
 * finds components, paints the preview into an image and clicks.
 */
package com.seldavel.signer.ui;

import static com.seldavel.signer.TestSupport.click;
import static com.seldavel.signer.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldavel.signer.TestSupport;
import com.seldavel.signer.model.Position;
import com.seldavel.signer.model.SignRequest;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SignDialogTest {

    private static Position position(int page, double x, double y) {
        Position p = new Position();
        p.page = page;
        p.x_percent = x;
        p.y_percent = y;
        return p;
    }

    /** Rows of the panel, top half and bottom half, that show the outline colour of a signature box. */
    private static int[] boxRows(PdfPreviewPanel preview) throws Exception {
        // The image takes the panel's current size; a panel not yet laid out, with width or height
        // 0, makes BufferedImage throw.
        BufferedImage img = new BufferedImage(preview.getWidth(), preview.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> preview.paint(img.getGraphics()));
        int[] halves = new int[2];
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // The test takes this exact RGB value as the box outline; a row counts once, at
                // its first such pixel.
                if ((img.getRGB(x, y) & 0xFFFFFF) == 0x783CC8) {
                    // Integer halving: for a panel 601 rows high, rows 0 to 299 are the top half.
                    halves[y < img.getHeight() / 2 ? 0 : 1]++;
                    break;
                }
            }
        }
        return halves;
    }

    @Test
    void selectDialogPreviewsEachPageWithItsBoxes() throws Exception {
        SignRequest req = new SignRequest();
        // Page 1's box lies near the top, and page 2's at 0.8 down, in the lower half.
        req.positions = List.of(position(1, 0.1, 0.1), position(2, 0.5, 0.8));
        SignDialog dialog = new SignDialog(null, TestSupport.twoPagePdfFile(), req);
        CompletableFuture<SignDialog.Outcome> outcome = new CompletableFuture<>();
        // showAndWait blocks until the dialog closes, so it runs queued on the event thread and
        // hands its outcome to the future.
        SwingUtilities.invokeLater(() -> outcome.complete(dialog.showAndWait()));

        PdfPreviewPanel preview = find(PdfPreviewPanel.class, p -> true);
        // The caption lookup ties the next paint to page 1.
        find(JLabel.class, l -> "Page 1 of 2".equals(l.getText()));
        int[] page1 = boxRows(preview);
        click("Next");
        find(JLabel.class, l -> "Page 2 of 2".equals(l.getText()));
        assertEquals(2, preview.getCurrentPage());
        int[] page2 = boxRows(preview);
        click("Cancel");

        assertEquals(SignDialog.Outcome.CANCEL, outcome.get(20, TimeUnit.SECONDS));
        assertEquals(0, page1[1]);
        assertEquals(0, page2[0]);
        // Each page shows its box in its own half and none in the other half.
        assertTrue(page1[0] > 0 && page2[1] > 0);
    }
}
