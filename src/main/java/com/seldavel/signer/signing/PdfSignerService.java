package com.seldavel.signer.signing;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.CrlClientOnline;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.OcspClient;
import com.itextpdf.text.pdf.security.OcspClientBouncyCastle;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClient;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;
import com.seldavel.signer.config.Config;
import com.seldavel.signer.model.Position;
import com.seldavel.signer.model.SignRequest;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.naming.ldap.Rdn;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfSignerService {

    private static final Logger log = LoggerFactory.getLogger(PdfSignerService.class);

    private static final float TOP_SECTION = 0.30f;

    private static final String ADOBE_STYLE = "adobe";

    private static final int WATERMARK_RGB = 0x4BF000;

    private static final int WATERMARK_ALPHA = 56;

    /** Cached watermark image and transparent dummy signature graphic. */
    private static volatile Image CACHED_WATERMARK;
    private static volatile Image CACHED_DUMMY;

    /** Cached Helvetica font for the classic text appearance. */
    private static volatile BaseFont CACHED_FONT;

    private static BaseFont helvetica() throws Exception {
        BaseFont bf = CACHED_FONT;
        if (bf == null) {
            bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
            CACHED_FONT = bf;
        }
        return bf;
    }

    static {
        // Register the BouncyCastle provider once if it is not present yet.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Image-only stamp (no digital signature): draws the request image onto
     * the PDF at the resolved positions. No cryptographic signature is applied.
     */
    public File stampImageOnly(File inputPdf, SignRequest req) throws Exception {
        if (req.image_base64 == null || req.image_base64.isBlank()) {
            throw new IllegalStateException("image_base64 is required for image_only mode");
        }

        byte[] imgBytes = Base64.getDecoder().decode(req.image_base64);
        Image.getInstance(imgBytes); // validate format up front

        log.info("Loaded image for stamping: {} bytes", imgBytes.length);

        // Resolve target positions: text-search, explicit list, or apply-to-all.
        List<Position> positions;
        if ("text".equalsIgnoreCase(req.placement_mode)) {
            positions = findPositionsByText(inputPdf, req);
            if (positions.isEmpty()) {
                throw new IllegalStateException(
                        "Search text \"" + req.search_text + "\" not found in the PDF");
            }
        } else {
            positions = req.positions;
            if ("all".equalsIgnoreCase(req.placement_mode) && positions != null && !positions.isEmpty()) {
                positions = expandToAllPages(inputPdf, positions);
            }
        }
        if (positions == null || positions.isEmpty()) {
            throw new IllegalStateException("No image positions provided");
        }
        File out = File.createTempFile("stamped_", ".pdf", Config.WORK_DIR);
        try (FileInputStream fis = new FileInputStream(inputPdf);
             FileOutputStream fos = new FileOutputStream(out)) {
            PdfReader reader = new PdfReader(fis);
            int pageCount = reader.getNumberOfPages();
            PdfStamper stamper = new PdfStamper(reader, fos, '\0', true);
            for (Position pos : positions) {
                int page = Math.max(1, Math.min(pos.page, pageCount));
                Rectangle pageSize = reader.getPageSizeWithRotation(page);
                float pageW = pageSize.getWidth();
                float pageH = pageSize.getHeight();
                double xPct = clamp01(pos.x_percent);
                double yPct = clamp01(pos.y_percent);
                float w = pos.width > 0 ? pos.width : 150f;
                float h = pos.height > 0 ? pos.height : 50f;
                float llx = (float) (xPct * pageW);
                float topY = (float) (yPct * pageH);
                float lly = pageH - topY - h;
                llx = Math.max(0, Math.min(llx, pageW - w));
                lly = Math.max(0, Math.min(lly, pageH - h));
                PdfContentByte cb = stamper.getOverContent(page);
                Image img = Image.getInstance(imgBytes);
                img.setAbsolutePosition(llx, lly);
                img.scaleAbsolute(w, h);
                cb.addImage(img);
                log.info("Stamped image on page {} at ({},{}) size {}x{}", page, llx, lly, w, h);
            }
            stamper.close();
            reader.close();
        }
        log.info("Image-stamped PDF: {} ({} bytes)", out.getAbsolutePath(), out.length());
        return out;
    }

    /**
     * Signs all resolved positions in a single pass via
     * {@link SignBridgeSigner#sign}: one signature, one widget per position.
     */
    public File sign(File inputPdf, SignRequest req, CertificateManager.Entry entry) throws Exception {
        PrivateKey key = entry.getPrivateKey();
        Certificate[] chain = entry.getChain();
        if (key == null) throw new IllegalStateException("Private key unavailable");
        if (chain == null || chain.length == 0) throw new IllegalStateException("Certificate chain is empty");
        String providerName = entry.source == CertificateManager.Source.WINDOWS_MY ? "SunMSCAPI" : "BC";

        // Resolve target positions: text-search or explicit list.
        List<Position> positions;
        if ("text".equalsIgnoreCase(req.placement_mode)) {
            positions = findPositionsByText(inputPdf, req);
            if (positions.isEmpty()) {
                throw new IllegalStateException(
                        "Search text \"" + req.search_text + "\" not found in the PDF");
            }
            log.info("Text search found {} occurrence(s) of \"{}\"", positions.size(), req.search_text);
        } else {
            positions = req.positions;
        }
        if (positions == null || positions.isEmpty()) {
            throw new IllegalStateException("No signature positions provided");
        }

        // Load the user's chosen signature image once (image_dsc mode).
        byte[] imageBytes = null;
        if ("image_dsc".equalsIgnoreCase(req.mode) && req.image_base64 != null) {
            try {
                imageBytes = Base64.getDecoder().decode(req.image_base64);
                log.info("Loaded user signature image: {} bytes", imageBytes.length);
            } catch (Exception e) {
                throw new IllegalStateException("Invalid signature image: " + e.getMessage());
            }
        }

        // One pass for all widgets, producing a single signature.
        long signStart = System.currentTimeMillis();
        List<String> lines = buildAppearanceLines(chain[0], req);
        List<SignBridgeSigner.Box> boxes = new ArrayList<>();
        for (Position pos : positions) {
            boxes.add(new SignBridgeSigner.Box(pos.page, pos.x_percent, pos.y_percent,
                    pos.width > 0 ? pos.width : 150f, pos.height > 0 ? pos.height : 50f));
        }
        boolean showBadge = req.show_verified_badge && !"image_dsc".equalsIgnoreCase(req.mode);
        boolean adobeStyle = ADOBE_STYLE.equalsIgnoreCase(req.appearance_style);
        File finalOut = File.createTempFile("signed_", ".pdf", Config.WORK_DIR);
        SignBridgeSigner.sign(inputPdf, finalOut, boxes, lines, showBadge, adobeStyle,
                imageBytes, key, chain, providerName);
        log.info("Final signed PDF: {} ({} bytes) in {} ms for {} widget(s), 1 signature",
                finalOut.getAbsolutePath(), finalOut.length(), System.currentTimeMillis() - signStart,
                positions.size());
        return finalOut;
    }

    /**
     * One signer's share of a multi-certificate session: the certificate entry
     * to sign with and the positions it signs.
     */
    public static final class GroupSpec {
        public final CertificateManager.Entry entry;
        public final List<Position> positions;
        public GroupSpec(CertificateManager.Entry entry, List<Position> positions) {
            this.entry = entry;
            this.positions = positions;
        }
    }

    /**
     * Multi-certificate signing in one pass via {@link SignBridgeSigner#signMulti}.
     * Groups without positions are skipped; each certificate signs only its own
     * widget(s), and each appearance shows that certificate's signer name.
     */
    public File signMulti(File inputPdf, SignRequest req, List<GroupSpec> groups) throws Exception {
        if (groups == null || groups.isEmpty()) {
            throw new IllegalStateException("No signer groups provided");
        }
        boolean adobeStyle = ADOBE_STYLE.equalsIgnoreCase(req.appearance_style);
        boolean showBadge = req.show_verified_badge;
        List<SignBridgeSigner.SignerGroup> sbGroups = new ArrayList<>();
        for (GroupSpec gs : groups) {
            if (gs.positions == null || gs.positions.isEmpty()) continue;
            PrivateKey key = gs.entry.getPrivateKey();
            Certificate[] chain = gs.entry.getChain();
            if (key == null) throw new IllegalStateException("Private key unavailable for " + gs.entry.alias);
            if (chain == null || chain.length == 0) {
                throw new IllegalStateException("Certificate chain is empty for " + gs.entry.alias);
            }
            String providerName = gs.entry.source == CertificateManager.Source.WINDOWS_MY ? "SunMSCAPI" : "BC";
            List<String> lines = buildAppearanceLines(chain[0], req);
            List<SignBridgeSigner.Box> boxes = new ArrayList<>();
            for (Position pos : gs.positions) {
                boxes.add(new SignBridgeSigner.Box(pos.page, pos.x_percent, pos.y_percent,
                        pos.width > 0 ? pos.width : 150f, pos.height > 0 ? pos.height : 50f));
            }
            sbGroups.add(new SignBridgeSigner.SignerGroup(boxes, lines, showBadge, adobeStyle, null,
                    key, chain, providerName));
        }
        if (sbGroups.isEmpty()) {
            throw new IllegalStateException("No positions in any signer group");
        }
        File finalOut = File.createTempFile("signed_multi_", ".pdf", Config.WORK_DIR);
        long t0 = System.currentTimeMillis();
        SignBridgeSigner.signMulti(inputPdf, finalOut, sbGroups);
        log.info("Multi-signer done: {} group(s) in {} ms -> {}",
                sbGroups.size(), System.currentTimeMillis() - t0, finalOut.getName());
        return finalOut;
    }

    /** Locate every occurrence of req.search_text in the PDF and return one
     *  Position per match, placed according to direction/gap/width/height.
     *  Case-insensitive.
     */
    private List<Position> findPositionsByText(File pdfFile, SignRequest req) throws Exception {
        List<Position> out = new ArrayList<>();
        String needle = req.search_text;
        if (needle == null || needle.isBlank()) return out;
        String needleLower = needle.toLowerCase();

        try (FileInputStream fis = new FileInputStream(pdfFile)) {
            PdfReader reader = new PdfReader(fis);
            int pageCount = reader.getNumberOfPages();
            PdfReaderContentParser parser = new PdfReaderContentParser(reader);

            for (int page = 1; page <= pageCount; page++) {
                Rectangle pageSize = reader.getPageSizeWithRotation(page);
                float pageW = pageSize.getWidth();
                float pageH = pageSize.getHeight();

                // Walk the page's content stream, accumulating positions for
                // every TextRenderInfo chunk so we can find consecutive runs
                // that spell out the needle.
                TextLocator locator = new TextLocator(needleLower);
                parser.processContent(page, locator);

                for (TextLocator.Match m : locator.matches) {
                    // m.x, m.y are the bottom-left of the matched text in default
                    // PDF coordinate space (y-up, origin bottom-left).
                    float sigW = req.search_width > 0 ? req.search_width : 150f;
                    float sigH = req.search_height > 0 ? req.search_height : 50f;
                    float gap = Math.max(0, req.search_gap);

                    float llx = m.x;
                    float lly = m.y;
                    float textH = m.height > 0 ? m.height : 12f;

                    String dir = req.search_direction != null ? req.search_direction.toLowerCase() : "right";
                    switch (dir) {
                        case "left":
                            llx = m.x - gap - sigW;
                            lly = m.y - (sigH - textH) / 2f;
                            break;
                        case "above":
                            llx = m.x;
                            lly = m.y + textH + gap;
                            break;
                        case "below":
                            llx = m.x;
                            lly = m.y - gap - sigH;
                            break;
                        case "right":
                        default:
                            llx = m.x + m.width + gap;
                            lly = m.y - (sigH - textH) / 2f;
                            break;
                    }

                    // Clamp to page bounds — keep the box fully on the page.
                    llx = Math.max(0, Math.min(llx, pageW - sigW));
                    lly = Math.max(0, Math.min(lly, pageH - sigH));

                    // Position.y_percent is measured from the TOP of the page,
                    // so flip lly back to top-origin percentages.
                    float topY = pageH - lly - sigH;

                    Position p = new Position();
                    p.page = page;
                    p.x_percent = llx / pageW;
                    p.y_percent = topY / pageH;
                    p.width = sigW;
                    p.height = sigH;
                    out.add(p);
                    log.info("Text match on page {} at ({},{}) size {}x{} — sig at ({},{})",
                            page, m.x, m.y, m.width, m.height, llx, lly);
                }
            }
        }
        return out;
    }

    /** TextLocator scans every text-render event on a page, concatenates the
     *  visible characters, and records the bounding box whenever the
     *  concatenated string contains the needle (case-insensitive). */
    private static class TextLocator implements RenderListener {
        static class Match {
            float x, y, width, height;
            Match(float x, float y, float w, float h) { this.x = x; this.y = y; width = w; height = h; }
        }
        final String needleLower;
        final List<Match> matches = new ArrayList<>();
        final List<TextRenderInfo> buffer = new ArrayList<>();
        TextLocator(String needleLower) { this.needleLower = needleLower; }

        @Override public void beginTextBlock() { }
        @Override public void endTextBlock() { }
        @Override public void renderImage(ImageRenderInfo r) { }

        @Override
        public void renderText(TextRenderInfo renderInfo) {
            buffer.add(renderInfo);
            StringBuilder running = new StringBuilder();
            for (TextRenderInfo tri : buffer) running.append(tri.getText());
            String runningLower = running.toString().toLowerCase();
            int idx = runningLower.indexOf(needleLower);
            if (idx < 0) {
                // Drop the oldest chunk so the buffer doesn't grow unboundedly
                // when long runs of non-matching text accumulate.
                if (runningLower.length() > needleLower.length() * 4 && !buffer.isEmpty()) {
                    buffer.remove(0);
                }
                return;
            }
            // Determine which characters span [idx, idx + needle.length())
            int start = idx;
            int end = idx + needleLower.length();
            int cursor = 0;
            Float minX = null, maxX = null, minY = null, maxY = null;
            // Character by character, so that only the matched part of a chunk counts.
            List<TextRenderInfo> chars = new ArrayList<>();
            for (TextRenderInfo chunk : buffer) chars.addAll(chunk.getCharacterRenderInfos());
            for (TextRenderInfo tri : chars) {
                String t = tri.getText();
                int tLen = t.length();
                int tStart = cursor;
                int tEnd = cursor + tLen;
                cursor = tEnd;
                if (tEnd <= start || tStart >= end) continue;
                // This character is part of the match — fold its bbox in.
                Vector base = tri.getBaseline().getStartPoint();
                Vector top = tri.getAscentLine().getStartPoint();
                Vector endP = tri.getBaseline().getEndPoint();
                float x1 = base.get(0), x2 = endP.get(0);
                float y1 = base.get(1), y2 = top.get(1);
                float lo = Math.min(x1, x2), hi = Math.max(x1, x2);
                if (minX == null || lo < minX) minX = lo;
                if (maxX == null || hi > maxX) maxX = hi;
                if (minY == null || y1 < minY) minY = y1;
                if (maxY == null || y2 > maxY) maxY = y2;
            }
            if (minX != null) {
                matches.add(new Match(minX, minY, maxX - minX, maxY - minY));
            }
            // Reset buffer so the same chunks aren't matched twice.
            buffer.clear();
        }
    }

    private void signOnce(File in, File out, Position pos, SignRequest req,
                           Image userImage, PrivateKey key, Certificate[] chain,
                           String providerName, int sigIndex) throws Exception {
        try (FileOutputStream output = new FileOutputStream(out)) {
            PdfReader reader = new PdfReader(in.getAbsolutePath());
            int pageCount = reader.getNumberOfPages();
            int page = Math.max(1, Math.min(pos.page, pageCount));

            PdfStamper stamper = PdfStamper.createSignature(reader, output, '\0', null, true);
            PdfSignatureAppearance app = stamper.getSignatureAppearance();

            // Geometry
            Rectangle pageSize = reader.getPageSizeWithRotation(page);
            float pageW = pageSize.getWidth();
            float pageH = pageSize.getHeight();
            double xPct = clamp01(pos.x_percent);
            double yPct = clamp01(pos.y_percent);
            float w = pos.width > 0 ? pos.width : 150f;
            float h = pos.height > 0 ? pos.height : 50f;
            float llx = (float) (xPct * pageW);
            float topY = (float) (yPct * pageH);
            float lly = pageH - topY - h;
            llx = Math.max(0, Math.min(llx, pageW - w));
            lly = Math.max(0, Math.min(lly, pageH - h));
            Rectangle sigRect = new Rectangle(llx, lly, llx + w, lly + h);

            log.info("Sig #{} page {} rect=({},{},{},{}) on {}x{}", sigIndex, page, llx, lly, llx + w, lly + h, pageW, pageH);

            app.setReason(req.reason != null ? req.reason : "");
            app.setLocation(req.location != null ? req.location : "");
            app.setSignDate(Calendar.getInstance());
            app.setCertificate(chain[0]);

            // Nano-time suffix keeps the AcroForm field name unique.
            String fieldName = "SeldaVelSig_" + sigIndex + "_" + System.nanoTime();
            app.setVisibleSignature(sigRect, page, fieldName);

            // Status layers (verified badge) are used when show_verified_badge is
            // set, unless disabled via the signer.dynamicStatus system property;
            // otherwise a flat Acrobat 6 appearance is used.
            boolean dynamicStatus = req.show_verified_badge
                    && !"false".equalsIgnoreCase(System.getProperty("signer.dynamicStatus", "true"));
            float reservedTop = 0f;
            if (dynamicStatus) {
                app.setAcro6Layers(false);
                reservedTop = h * TOP_SECTION;
                log.info("Verified badge ON: status layers enabled, reserved top {} of {}", reservedTop, h);
            } else {
                app.setAcro6Layers(true);
                log.info("Verified badge OFF: flat appearance, no status layers");
            }

            if ("image_dsc".equalsIgnoreCase(req.mode) && userImage != null) {
                // Use the user's own signature image as the graphic.
                app.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
                app.setSignatureGraphic(userImage);
            } else {
                // Transparent 2×2 dummy graphic; the text block is drawn
                // ourselves on layer 2.
                app.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
                app.setSignatureGraphic(getTransparentDummyImage());
                PdfTemplate layer = app.getLayer(2);
                paintAppearance(layer, w, h, reservedTop, null, chain[0], buildAppearanceLines(chain[0], req),
                        ADOBE_STYLE.equalsIgnoreCase(req.appearance_style));
            }

            ExternalDigest digest = new BouncyCastleDigest();
            ExternalSignature signature = new PrivateKeySignature(key, "SHA-256", providerName);

            // CAdES vs. CMS, RFC 3161 timestamp and embedded CRL/OCSP are each
            // controlled via -Dsigner.* system properties.
            boolean pades = !"false".equalsIgnoreCase(System.getProperty("signer.pades", "true"));
            MakeSignature.CryptoStandard cryptoStandard =
                    pades ? MakeSignature.CryptoStandard.CADES : MakeSignature.CryptoStandard.CMS;

            TSAClient tsaClient = null;
            String tsaUrl = System.getProperty("signer.tsa.url", "").trim();
            if (!tsaUrl.isEmpty()) {
                String tsaUser = System.getProperty("signer.tsa.user", "").trim();
                String tsaPass = System.getProperty("signer.tsa.pass", "").trim();
                tsaClient = tsaUser.isEmpty()
                        ? new TSAClientBouncyCastle(tsaUrl)
                        : new TSAClientBouncyCastle(tsaUrl, tsaUser, tsaPass);
                log.info("Timestamp authority enabled: {}", tsaUrl);
            } else {
                log.warn("No TSA configured; signature time is local machine time only");
            }

            List<CrlClient> crlList = null;
            OcspClient ocspClient = null;
            if ("true".equalsIgnoreCase(System.getProperty("signer.revocation", "false"))) {
                try {
                    crlList = new ArrayList<>();
                    crlList.add(new CrlClientOnline(chain));
                    ocspClient = new OcspClientBouncyCastle(null);
                    log.info("Revocation info embedding enabled");
                } catch (Exception e) {
                    log.warn("Revocation info unavailable, signing without it: {}", e.getMessage());
                    crlList = null;
                    ocspClient = null;
                }
            }
            MakeSignature.signDetached(app, digest, signature, chain,
                    crlList, ocspClient, tsaClient, 0, cryptoStandard);
            log.info("Signed with {} (TSA: {}, revocation: {})",
                    cryptoStandard, tsaClient != null, crlList != null);
        }
    }


    /** Plain text block drawn below the reserved top region of the
     *  appearance box. */
    private void drawSignatureAppearance(PdfTemplate layer, float w, float h,
                                          float reservedTop,
                                          List<String> lines) throws Exception {
        if (lines.isEmpty()) return;

        float padding = 2f;
        float textLeft = padding;
        float textAreaWidth = w - 2 * padding;
        // Small gap (1.5pt or 4% of h, whichever is larger) below the
        // reserved top region.
        float gap = Math.max(1.5f, h * 0.04f);
        float regionTop = h - reservedTop - gap;
        float regionBottom = padding;
        float textAreaHeight = regionTop - regionBottom;
        if (textAreaWidth < 10 || textAreaHeight < 6) return;

        BaseFont bf = helvetica();
        float fontSize = fitSizeMemo(bf, lines, textAreaWidth, textAreaHeight);
        float lineHeight = fontSize * 1.15f;

        // First line baseline just under the top reserved area.
        float y = regionTop - fontSize;

        layer.saveState();
        layer.beginText();
        layer.setFontAndSize(bf, fontSize);
        layer.setColorFill(BaseColor.BLACK);

        for (String line : lines) {
            if (y < regionBottom) break;
            layer.setTextMatrix(textLeft, y);
            layer.showText(line);
            y -= lineHeight;
        }
        layer.endText();
        layer.restoreState();
    }

    /**
     * Adobe Acrobat-style signature appearance: a faint "R" watermark and two
     * side-by-side columns — the signer's name on the left, the appearance
     * lines on the right. The reserved top region is left empty.
     */
    private void drawAdobeStyleAppearance(PdfTemplate layer, float w, float h,
                                           float reservedTop,
                                           Certificate cert, List<String> lines) throws Exception {
        String signerName = extractCommonName(cert);

        float margin = 2f;
        float gap = Math.max(1.5f, h * 0.04f);
        float top = h - reservedTop - gap;
        float bottom = margin;
        float regionHeight = top - bottom;
        if (w < 40 || regionHeight < 10) return;

        // Watermark is drawn FIRST so the text columns paint on top of it.
        drawWatermark(layer, w, bottom, regionHeight, margin);

        // Inset each column from the appearance edge.
        float split = w / 2f;
        Rectangle nameRect = new Rectangle(margin, bottom, split - margin / 2f, top);
        Rectangle descRect = new Rectangle(split + margin / 2f, bottom, w - margin, top);

        drawFittedColumn(layer, signerName, nameRect);
        if (!lines.isEmpty()) {
            // All appearance lines join into one column with newlines so
            // iText wraps them together.
            String descText = String.join("\n", lines);
            drawFittedColumn(layer, descText, descRect);
        }
    }

    private void drawWatermark(PdfTemplate layer, float w, float bottom, float regionHeight, float margin) {
        try {
            Image wm = getWatermarkImage();
            float scale = Math.min(
                    (w - 2 * margin) * 0.85f / wm.getWidth(),
                    regionHeight * 0.95f / wm.getHeight());
            if (scale <= 0) return;
            float iw = wm.getWidth() * scale;
            float ih = wm.getHeight() * scale;
            layer.addImage(wm, iw, 0, 0, ih, (w - iw) / 2f, bottom + (regionHeight - ih) / 2f);
        } catch (Exception e) {
            log.warn("Watermark could not be drawn: {}", e.getMessage());
        }
    }

    private void drawFittedColumn(PdfTemplate layer, String text, Rectangle box) {
        Font font = new Font();
        // Frame the text inside the column so ColumnText handles word wrap +
        // font-size scaling for us.
        Rectangle probe = new Rectangle(box.getWidth(), box.getHeight());
        float size = ColumnText.fitText(font, text, probe, -1f, PdfWriter.RUN_DIRECTION_NO_BIDI);
        ColumnText ct = new ColumnText(layer);
        ct.setRunDirection(PdfWriter.RUN_DIRECTION_NO_BIDI);
        ct.setSimpleColumn(new Phrase(text, font),
                box.getLeft(), box.getBottom(), box.getRight(), box.getTop(),
                size, Element.ALIGN_LEFT);
        try {
            ct.go();
        } catch (Exception e) {
            log.warn("Could not lay out signature text: {}", e.getMessage());
        }
    }

    // ── Appearance font-size memoization ───────────────────────────────
    // Caches the best-fit font size keyed by box size and appearance lines.
    private float cachedFitSize = -1f;
    private String cachedFitKey = null;

    /** Returns the cached best-fit font size for the given lines + box,
     *  computing it via findBestFontSize on a cache miss. */
    private float fitSizeMemo(BaseFont bf, List<String> lines, float maxWidth, float maxHeight) {
        String key = Math.round(maxWidth) + "x" + Math.round(maxHeight) + "|"
                + String.join("\u0001", lines);
        if (key.equals(cachedFitKey) && cachedFitSize > 0) return cachedFitSize;
        float size = findBestFontSize(bf, lines, maxWidth, maxHeight);
        cachedFitKey = key;
        cachedFitSize = size;
        return size;
    }

    private float findBestFontSize(BaseFont bf, List<String> lines, float maxWidth, float maxHeight) {
        for (float size = 20f; size >= 4f; size -= 0.5f) {
            float lineHeight = size * 1.15f;
            float totalHeight = lineHeight * lines.size();
            if (totalHeight > maxHeight) continue;
            float longest = 0f;
            for (String line : lines) {
                float lw = bf.getWidthPoint(line, size);
                if (lw > longest) longest = lw;
            }
            if (longest <= maxWidth) return size;
        }
        return 4f;
    }

    private static List<String> buildAppearanceLines(Certificate cert, SignRequest req) {
        List<String> out = new ArrayList<>();
        out.add("Digitally signed by " + extractCommonName(cert));
        if (req.show_date) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            out.add("Date: " + sdf.format(new Date()) + " IST");
        }
        if (req.reason != null && !req.reason.isBlank()) {
            out.add("Reason: " + req.reason);
        }
        if (req.location != null && !req.location.isBlank()) {
            out.add("Location: " + req.location);
        }
        // Custom fields — "Label: Value", or just "Label" when value is blank.
        if (req.custom_fields != null && !req.custom_fields.isEmpty()) {
            for (Map.Entry<String, String> entry : req.custom_fields.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key == null || key.isBlank()) continue;
                if (value == null || value.isBlank()) {
                    out.add(key);
                } else {
                    out.add(key + ": " + value);
                }
            }
        }
        return out;
    }

    /** High-level paint: delegates to image-signature or text block. */
    private void paintAppearance(PdfTemplate layer, float w, float h,
                                  float reservedTop, Image userImage,
                                  Certificate cert, List<String> lines, boolean adobeStyle) throws Exception {
        if (userImage != null) {
            Image img = Image.getInstance(userImage);
            img.setAbsolutePosition(0, 0);
            img.scaleAbsolute(w, h);
            layer.addImage(img);
        } else if (adobeStyle) {
            drawAdobeStyleAppearance(layer, w, h, reservedTop, cert, lines);
        } else {
            drawSignatureAppearance(layer, w, h, reservedTop, lines);
        }
    }

    /** Paints a static (unsigned) appearance into the given template, with a
     *  green tick in the top region when the verified badge is shown. */
    void paintStampedAppearance(PdfTemplate layer, float w, float h,
                                 Image userImage, Certificate cert, List<String> lines,
                                 boolean badge, boolean adobeStyle) throws Exception {
        float reservedTop = badge ? h * TOP_SECTION : 0f;
        paintAppearance(layer, w, h, reservedTop, userImage, cert, lines, adobeStyle);
        if (badge) {
            float tickSize = Math.max(8f, Math.min(h * TOP_SECTION, 14f));
            drawGreenTick(layer, 1f, h - tickSize - 1f, tickSize);
        }
    }

    /** Draw a green check mark at (x, y) with the given size. */
    private void drawGreenTick(PdfTemplate layer, float x, float y, float size) {
        BaseColor green = new BaseColor(0x3F, 0xAE, 0x60);
        layer.saveState();
        layer.setColorStroke(green);
        layer.setLineWidth(size * 0.16f);
        layer.setLineCap(PdfContentByte.LINE_CAP_ROUND);
        layer.setLineJoin(PdfContentByte.LINE_JOIN_ROUND);
        // Two-segment check mark: short left leg down, longer right leg up.
        layer.moveTo(x + size * 0.15f, y + size * 0.50f);
        layer.lineTo(x + size * 0.42f, y + size * 0.22f);
        layer.lineTo(x + size * 0.85f, y + size * 0.80f);
        layer.stroke();
        layer.restoreState();
    }

    /** True when there are at least two positions, each on a distinct page,
     *  all carrying the same x/y/width/height as the first one. */
    private boolean isSameBoxEveryPage(List<Position> positions) {
        if (positions == null || positions.size() < 2) return false;
        Position first = positions.get(0);
        Set<Integer> pages = new HashSet<>();
        final double EPS = 1e-3;
        for (Position p : positions) {
            if (!pages.add(p.page)) return false; // duplicate page → not a full fan-out
            if (Math.abs(p.x_percent - first.x_percent) > EPS) return false;
            if (Math.abs(p.y_percent - first.y_percent) > EPS) return false;
            if (Math.abs(p.width - first.width) > 0.5f) return false;
            if (Math.abs(p.height - first.height) > 0.5f) return false;
        }
        log.info("Detected same-box-every-page ({} positions) -> fast path", positions.size());
        return true;
    }

    /** Stamp every page except the signing page as static paint, then sign
     *  the signing page with a real digital signature — one signature for
     *  the whole document. */
    private File signAllPages(File inputPdf, Position template, SignRequest req,
                                Image userImage, PrivateKey key, Certificate[] chain,
                                String providerName) throws Exception {
        long t0 = System.currentTimeMillis();
        // Pass 1: stamp every page EXCEPT the signing page as static paint.
        File stamped = new File(Config.WORK_DIR, "allstamp_" + System.currentTimeMillis() + ".pdf");
        int signPage;
        try (FileInputStream fis = new FileInputStream(inputPdf);
             FileOutputStream fos = new FileOutputStream(stamped)) {
            PdfReader reader = new PdfReader(fis);
            int pageCount = reader.getNumberOfPages();
            signPage = Math.max(1, Math.min(template.page, pageCount));
            PdfStamper stamper = new PdfStamper(reader, fos, '\0', true);
            for (int page = 1; page <= pageCount; page++) {
                if (page == signPage) continue;
                Geometry g = geometryFor(reader, page, template);
                PdfTemplate tpl = stamper.getOverContent(page).createTemplate(g.w, g.h);
                boolean imageDsc = "image_dsc".equalsIgnoreCase(req.mode);
                paintStampedAppearance(tpl, g.w, g.h, imageDsc ? userImage : null, chain[0],
                        buildAppearanceLines(chain[0], req), req.show_verified_badge && !imageDsc,
                        ADOBE_STYLE.equalsIgnoreCase(req.appearance_style));
                stamper.getOverContent(page).addTemplate(tpl, g.llx, g.lly);
            }
            stamper.close();
            reader.close();
        }
        // Pass 2: real digital signature on the chosen page (single CMS).
        File finalOut = new File(Config.WORK_DIR, "signed_" + System.currentTimeMillis() + ".pdf");
        Position onePos = new Position();
        onePos.page = signPage;
        onePos.x_percent = template.x_percent;
        onePos.y_percent = template.y_percent;
        onePos.width = template.width;
        onePos.height = template.height;
        signOnce(stamped, finalOut, onePos, req, userImage, key, chain, providerName, 1);
        try { stamped.delete(); } catch (Exception ignored) {}
        log.info("signAllPages done in {} ms (1 signature + stamped rest)",
                System.currentTimeMillis() - t0);
        return finalOut;
    }

    /** Page geometry for a single template position on the given page. */
    private Geometry geometryFor(PdfReader reader, int page, Position pos) {
        Rectangle pageSize = reader.getPageSizeWithRotation(page);
        float pageW = pageSize.getWidth();
        float pageH = pageSize.getHeight();
        double xPct = clamp01(pos.x_percent);
        double yPct = clamp01(pos.y_percent);
        float w = pos.width > 0 ? pos.width : 150f;
        float h = pos.height > 0 ? pos.height : 50f;
        float llx = (float) (xPct * pageW);
        float topY = (float) (yPct * pageH);
        float lly = pageH - topY - h;
        llx = Math.max(0, Math.min(llx, pageW - w));
        lly = Math.max(0, Math.min(lly, pageH - h));
        Geometry g = new Geometry();
        g.llx = llx; g.lly = lly; g.w = w; g.h = h;
        return g;
    }

    private static final class Geometry {
        float llx, lly, w, h;
    }

    /** Expand a single position template into one position per page. Used
     *  by the "apply to all pages" path. */
    private List<Position> expandToAllPages(File pdfFile, List<Position> provided) throws Exception {
        try (FileInputStream fis = new FileInputStream(pdfFile)) {
            PdfReader reader = new PdfReader(fis);
            int pageCount = reader.getNumberOfPages();
            // Use the first position as the template; any subsequent entries are ignored.
            Position template = provided.get(0);
            List<Position> expanded = new ArrayList<>(pageCount);
            for (int p = 1; p <= pageCount; p++) {
                Position copy = new Position();
                copy.page = p;
                copy.x_percent = template.x_percent;
                copy.y_percent = template.y_percent;
                copy.width = template.width;
                copy.height = template.height;
                expanded.add(copy);
            }
            log.info("Expanded 1 template position to {} positions for {}-page PDF", pageCount, pageCount);
            return expanded;
        }
    }

    /** Pulls a friendly display name out of an X509 certificate subject,
     *  using the CN (Common Name) component. Falls back to "Signer" if the
     *  cert isn't an X509Certificate or has no CN. */
    private static String extractCommonName(Certificate cert) {
        if (cert instanceof X509Certificate x509) {
            String dn = x509.getSubjectX500Principal().getName();
            for (String part : dn.split("(?<!\\\\),")) {
                part = part.trim();
                if (part.startsWith("CN=")) return Rdn.unescapeValue(part.substring(3)).toString();
            }
        }
        return "Signer";
    }

    private static Image getWatermarkImage() throws BadElementException, IOException {
        Image cached = CACHED_WATERMARK;
        if (cached != null) return cached;
        int size = 512;
        BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setColor(new Color(WATERMARK_RGB | (WATERMARK_ALPHA << 24), true));
        g.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, (int) (size * 0.86)));
        FontMetrics fm = g.getFontMetrics();
        String glyph = "R";
        int textWidth = fm.stringWidth(glyph);
        int x = (size - textWidth) / 2;
        int y = (size - (fm.getAscent() + fm.getDescent())) / 2 + fm.getAscent();
        g.drawString(glyph, x, y);
        g.dispose();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", baos);
        Image img = Image.getInstance(baos.toByteArray());
        CACHED_WATERMARK = img;
        return img;
    }

    private static Image getTransparentDummyImage() throws BadElementException, IOException {
        Image cached = CACHED_DUMMY;
        if (cached != null) return cached;
        BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB); // fully transparent
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", baos);
        Image img = Image.getInstance(baos.toByteArray());
        CACHED_DUMMY = img;
        return img;
    }

    static double clamp01(double v) {
        if (Double.isNaN(v)) return 0;
        return Math.max(0, Math.min(1, v));
    }
}
