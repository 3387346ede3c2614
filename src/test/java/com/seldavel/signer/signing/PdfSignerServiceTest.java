/*
 * Calls PdfSignerService.sign directly, with no server or dialog. setUp writes a one-certificate
 * PFX and loads its entry through CertificateManager.loadFromPfx, and each test signs the same
 * two-page PDF file with that entry, then reads the signed file back as bytes. Results are checked
 * through TestSupport's signer, widget and page-text helpers. Appearance is checked through a
 * render of page 1 at the default scale, where one pixel is one point.
 */
package com.seldavel.signer.signing;

import static com.seldavel.signer.TestSupport.pageTexts;
import static com.seldavel.signer.TestSupport.verifiedSigners;
import static com.seldavel.signer.TestSupport.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldavel.signer.TestSupport;
import com.seldavel.signer.model.Position;
import com.seldavel.signer.model.SignRequest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The placement and appearance rules of PdfSignerService, signing with a PFX certificate. */
class PdfSignerServiceTest {

    private static File pdf;
    private static CertificateManager.Entry entry;
    private final PdfSignerService service = new PdfSignerService();

    @BeforeAll
    static void setUp() throws Exception {
        pdf = TestSupport.twoPagePdfFile();
        File pfx = TestSupport.writePkcs12(File.createTempFile("asha", ".pfx"), "pfxpass".toCharArray(),
                new String[] {"asha"}, TestSupport.validCertificate("Asha Verma"));
        // The first entry of the PFX, opened with the same password it was written with.
        entry = CertificateManager.loadFromPfx(pfx, "pfxpass".toCharArray()).get(0);
    }

    private byte[] sign(SignRequest req) throws Exception {
        // The service returns a signed file rather than bytes, so it is read back whole.
        return Files.readAllBytes(service.sign(pdf, req, entry).toPath());
    }

    /** A request with one 150x50 box near the top-left of page 1, at (61, 663). */
    private static SignRequest boxOnPage1() {
        SignRequest req = new SignRequest();
        Position p = new Position();
        p.page = 1;
        p.x_percent = 0.1;
        // y_percent counts from the top. On a 792 pt high page, 792 − 0.1 × 792 − 50 ≈ 663 is the
        // box's lower edge in PDF coordinates, while the render puts its top at row 79.
        p.y_percent = 0.1;
        req.positions = List.of(p);
        return req;
    }

    /** Page 1 rendered, read inside the box of boxOnPage1: [badge green found, centre is blue]. */
    private static boolean[] lookInBox(byte[] signed) throws Exception {
        try (PDDocument doc = PDDocument.load(signed)) {
            BufferedImage page = new PDFRenderer(doc).renderImage(0);
            boolean green = false;
            // Rows 79 to 128 and columns 61 to 210 cover the 150 by 50 box in the rendered image,
            // whose y axis runs down from the top of the page.
            for (int y = 79; y < 129; y++) {
                for (int x = 61; x < 211; x++) {
                    Color c = new Color(page.getRGB(x, y));
                    // A single pixel with high green and low red and blue is enough to count as
                    // the badge.
                    green |= c.getGreen() > 150 && c.getRed() < 120 && c.getBlue() < 150;
                }
            }
            // The box centre: 61 + 75 and 79 + 25.
            Color centre = new Color(page.getRGB(136, 104));
            return new boolean[] {green, centre.getBlue() > 200 && centre.getRed() < 80};
        }
    }

    @Test
    void textPlacementPutsTheBoxOnTheAskedSideOfEveryMatch() throws Exception {
        List<String> boxes = new ArrayList<>();
        for (String direction : List.of("left", "right", "above", "below")) {
            SignRequest req = new SignRequest();
            req.placement_mode = "text";
            req.search_text = "SIGNATURE:";
            req.search_direction = direction;
            req.search_width = 100;
            req.search_height = 40;
            byte[] signed = sign(req);
            assertEquals(List.of("Asha Verma"), verifiedSigners(signed));
            // The first box of the first signature; the search text occurs once, so there is one
            // box.
            boxes.add(widgets(signed).get(0).get(0));
        }
        // "Signature:" stands at (200, 400) in 12 pt Helvetica, about 55 pt wide; the gap is 10.
        assertEquals(List.of("1:90,384,100,40", "1:265,384,100,40", "1:200,419,100,40", "1:200,350,100,40"), boxes);

        // Text that is only part of a drawn chunk: the box goes beside that part ("Signatur" ends at 245).
        SignRequest part = new SignRequest();
        part.placement_mode = "text";
        part.search_text = "natur";
        part.search_width = 100;
        part.search_height = 40;
        // With no direction set, the box goes to the right: 245 + 10 = 255.
        assertEquals(List.of(List.of("1:255,384,100,40")), widgets(sign(part)));

        SignRequest missing = new SignRequest();
        missing.placement_mode = "text";
        missing.search_text = "nowhere";
        // A search text that is absent throws IllegalStateException instead of signing without a
        // box.
        assertThrows(IllegalStateException.class, () -> sign(missing));
    }

    @Test
    void boxesStayWithinTheDocumentAndThePage() throws Exception {
        SignRequest req = boxOnPage1();
        Position p = req.positions.get(0);
        // Page 9 of two falls back to the last page. x 0.95 × 612 = 581.4 is pulled back to 612 −
        // 200 = 412. y 1.5 lies below the page and is held at 0. Height stays at the default 50.
        p.page = 9;
        p.x_percent = 0.95;
        p.y_percent = 1.5;
        p.width = 200;
        assertEquals(List.of(List.of("2:412,0,200,50")), widgets(sign(req)));
    }

    @Test
    void appearanceShowsLinesUnderBadgeOrTheImage() throws Exception {
        SignRequest plain = boxOnPage1();
        plain.reason = "Audit";
        // With the date hidden, the text runs straight from the signer line to the reason line.
        plain.show_date = false;
        byte[] signed = sign(plain);
        String text = pageTexts(signed).get(0);
        assertTrue(text.contains("Digitally signed by Asha Verma Reason: Audit"), text);
        assertFalse(text.contains("Date:"), text);
        assertTrue(lookInBox(signed)[0], "badge tick");

        SignRequest noBadge = boxOnPage1();
        noBadge.show_verified_badge = false;
        signed = sign(noBadge);
        // The date line appears by default.
        assertTrue(pageTexts(signed).get(0).contains("Date: "));
        assertFalse(lookInBox(signed)[0], "no badge tick");

        // 30 by 10 has the same 3:1 ratio as the 150 by 50 box, so a filled box has image pixels
        // at its centre.
        BufferedImage blue = new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = blue.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 30, 10);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(blue, "png", png);
        SignRequest image = boxOnPage1();
        // image_dsc still makes a verifiable signature, but the image replaces both the text lines
        // and the badge.
        image.mode = "image_dsc";
        image.image_base64 = Base64.getEncoder().encodeToString(png.toByteArray());
        signed = sign(image);
        assertEquals(List.of("Asha Verma"), verifiedSigners(signed));
        assertFalse(pageTexts(signed).get(0).contains("Digitally signed"));
        boolean[] seen = lookInBox(signed);
        assertTrue(seen[1], "image fills the box");
        assertFalse(seen[0], "no badge over the image");
    }
}
