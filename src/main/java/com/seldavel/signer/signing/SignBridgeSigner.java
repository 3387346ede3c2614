/*
 * Applies visible PDF signatures with PDFBox, one group at a time, each as its own incremental
 * revision over the bytes the previous group produced. For a group, signGroup builds one signature
 * field with a widget per box. placeOnPage positions each box, and paint has PdfSignerService draw
 * it on a scratch iText page that is imported as a form. PDFBox then calls cms to sign the byte
 * range while saving. The document stays in memory between groups and is written to the output
 * file only after the last group succeeds.
 */
package com.seldavel.signer.signing;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs with PDFBox, whose signature fields may hold several widgets: each
 * signer adds one detached CMS signature (SHA-256) as an incremental update,
 * its field holding one widget per box. The widgets' appearances are painted
 * by {@link PdfSignerService} on iText templates and imported as forms.
 */
public class SignBridgeSigner {
    private static final Logger log = LoggerFactory.getLogger(SignBridgeSigner.class);

    /** One visible box: 1-based page, x/y as fractions of the page from its top-left, size in points. */
    public static final class Box {
        /**
         * 1-based page index; signGroup clamps it to the document's first and last pages.
         */
        final int page;
        /**
         * Fractions of the page's displayed width and height, measured from the top-left and
         * passed through PdfSignerService.clamp01 before use.
         */
        final double xPercent, yPercent;
        final float width, height;

        public Box(int page, double xPercent, double yPercent, float width, float height) {
            this.page = page;
            this.xPercent = xPercent;
            this.yPercent = yPercent;
            this.width = width;
            this.height = height;
        }
    }

    /** One signer: its boxes, what they show, and the key that signs. */
    public static final class SignerGroup {
        final List<Box> boxes;
        final List<String> lines;
        final boolean showBadge, adobeStyle;
        /**
         * May be null, in which case paint passes no image to the appearance painter.
         */
        final byte[] imageBytes;
        final PrivateKey key;
        /**
         * chain[0] is cast to X509Certificate as the signing certificate; the whole chain is
         * embedded in the CMS.
         */
        final Certificate[] chain;
        /**
         * The JCA provider that cms asks to sign with key.
         */
        final String providerName;

        public SignerGroup(List<Box> boxes, List<String> lines, boolean showBadge, boolean adobeStyle,
                           byte[] imageBytes, PrivateKey key, Certificate[] chain, String providerName) {
            this.boxes = boxes;
            this.lines = lines;
            this.showBadge = showBadge;
            this.adobeStyle = adobeStyle;
            this.imageBytes = imageBytes;
            this.key = key;
            this.chain = chain;
            this.providerName = providerName;
        }
    }

    /** One signature, one widget per box. */
    public static void sign(File in, File out, List<Box> boxes, List<String> lines, boolean showBadge,
                            boolean adobeStyle, byte[] imageBytes, PrivateKey key, Certificate[] chain,
                            String providerName) throws Exception {
        // A single signature is just a one-group signMulti, so both paths share signGroup.
        signMulti(in, out, List.of(new SignerGroup(boxes, lines, showBadge, adobeStyle, imageBytes,
                key, chain, providerName)));
    }

    /** One signature per group, in order, each its own incremental revision. */
    public static void signMulti(File in, File out, List<SignerGroup> groups) throws Exception {
        byte[] pdf = Files.readAllBytes(in.toPath());
        for (SignerGroup group : groups) {
            // Each group loads the previous group's output, so earlier signatures stay intact in
            // earlier revisions.
            pdf = signGroup(pdf, group);
        }
        // Nothing is written if any group throws, so a partial run leaves no output file.
        Files.write(out.toPath(), pdf);
    }

    private static byte[] signGroup(byte[] pdf, SignerGroup group) throws Exception {
        // try-with-resources closes the document and the SignatureOptions once the incremental
        // save has produced its bytes.
        try (PDDocument doc = PDDocument.load(pdf); SignatureOptions options = new SignatureOptions()) {
            PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
            // A document without a form gets a new AcroForm, so the signature field has somewhere
            // to live.
            if (acroForm == null) {
                acroForm = new PDAcroForm(doc);
                doc.getDocumentCatalog().setAcroForm(acroForm);
            }
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // The detached subfilter matches cms, which generates the CMS without encapsulating
            // the signed bytes.
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setName(CertificateManager.Entry.extractCN(
                    ((X509Certificate) group.chain[0]).getSubjectX500Principal().getName()));
            signature.setSignDate(Calendar.getInstance());

            PDSignatureField field = new PDSignatureField(acroForm);
            field.setValue(signature);
            // The field keeps only its widgets (kids), not widget entries of its own.
            field.getCOSObject().removeItem(COSName.TYPE);
            field.getCOSObject().removeItem(COSName.SUBTYPE);
            field.getCOSObject().removeItem(COSName.F);
            List<PDAnnotationWidget> widgets = new ArrayList<>();
            for (Box box : group.boxes) {
                // Out-of-range pages clamp to the ends: in a two-page PDF page 5 becomes index 1
                // and page 0 becomes index 0.
                int pageIndex = Math.max(1, Math.min(box.page, doc.getNumberOfPages())) - 1;
                PDPage page = doc.getPage(pageIndex);
                PDAnnotationWidget widget = new PDAnnotationWidget();
                widget.setRectangle(placeOnPage(page, box));
                widget.setPage(page);
                widget.setPrinted(true);
                // Each box is painted at its own size, so boxes of one signer may differ in width
                // and height.
                widget.setAppearance(paint(doc, box, group));
                // The value on each widget too: poppler before 23 reads a kid widget as a field of its own.
                widget.getCOSObject().setItem(COSName.V, signature);
                List<PDAnnotation> annotations = page.getAnnotations();
                annotations.add(widget);
                // The list is set back onto the page so that pages which had no annotations array
                // get one.
                page.setAnnotations(annotations);
                // Marks the page dictionary for saveIncremental, which writes only objects flagged
                // as changed.
                page.getCOSObject().setNeedToBeUpdated(true);
                widgets.add(widget);
                // SignatureOptions takes the page of the first widget, the one addSignature treats
                // as the signature's own.
                if (widgets.size() == 1) options.setPage(pageIndex);
                log.info("Widget {} on page {} at {}", widgets.size(), pageIndex + 1, widget.getRectangle());
            }
            field.setWidgets(widgets);
            // Existing fields, including earlier signatures, are kept and the new field is
            // appended.
            List<PDField> fields = new ArrayList<>(acroForm.getFields());
            fields.add(field);
            acroForm.setFields(fields);

            // The first widget's rectangle and appearance are captured here, before addSignature
            // overwrites them.
            PDAnnotationWidget first = widgets.get(0);
            PDRectangle firstRect = first.getRectangle();
            PDAppearanceDictionary firstAppearance = first.getAppearance();
            // The lambda is the SignatureInterface that PDFBox calls during the save with the
            // bytes outside the Contents gap; its result fills that gap.
            doc.addSignature(signature, content -> cms(content, group), options);
            // addSignature empties the first widget as for an invisible signature: restore it.
            first.setRectangle(firstRect);
            first.setAppearance(firstAppearance);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An incremental save appends after the original bytes, so byte ranges signed by
            // earlier groups stay valid.
            doc.saveIncremental(out);
            return out.toByteArray();
        }
    }

    /** The box's rectangle on the page, kept on the page, as PdfSignerService places boxes. */
    private static PDRectangle placeOnPage(PDPage page, Box box) {
        PDRectangle media = page.getMediaBox();
        // A rotation of 90 or 270 swaps width and height, so fractions apply to the page as
        // displayed: Letter 612x792 turned 90 gives pageW 792 and pageH 612.
        boolean turned = page.getRotation() % 180 != 0;
        float pageW = turned ? media.getHeight() : media.getWidth();
        float pageH = turned ? media.getWidth() : media.getHeight();
        float llx = (float) (PdfSignerService.clamp01(box.xPercent) * pageW);
        // Converts the top-left fraction to PDF's bottom-left origin, with the box hanging below
        // the point: Letter, yPercent 0.5, height 50 gives 792 - 396 - 50 = 346.
        float lly = pageH - (float) (PdfSignerService.clamp01(box.yPercent) * pageH) - box.height;
        // Keeps the box on the page: xPercent 0.95 and width 100 on a 612-wide page gives 581.4,
        // which is pulled back to 512; a box wider than the page sits at 0.
        llx = Math.max(0, Math.min(llx, pageW - box.width));
        lly = Math.max(0, Math.min(lly, pageH - box.height));
        return new PDRectangle(llx, lly, box.width, box.height);
    }

    /** Paints the box with PdfSignerService on an iText page of the box's size and imports it as the appearance. */
    private static PDAppearanceDictionary paint(PDDocument doc, Box box, SignerGroup group) throws Exception {
        ByteArrayOutputStream painted = new ByteArrayOutputStream();
        // Zero margins make the scratch page exactly the box's size, so the imported form lines up
        // with the widget rectangle.
        Document boxDoc = new Document(new Rectangle(box.width, box.height), 0, 0, 0, 0);
        PdfWriter writer = PdfWriter.getInstance(boxDoc, painted);
        boxDoc.open();
        PdfContentByte cb = writer.getDirectContent();
        PdfTemplate layer = cb.createTemplate(box.width, box.height);
        Image image = group.imageBytes != null ? Image.getInstance(group.imageBytes) : null;
        // A fresh PdfSignerService paints each box, with chain[0] as the certificate shown.
        new PdfSignerService().paintStampedAppearance(layer, box.width, box.height, image, group.chain[0],
                group.lines, group.showBadge, group.adobeStyle);
        cb.addTemplate(layer, 0, 0);
        boxDoc.close();
        try (PDDocument source = PDDocument.load(painted.toByteArray())) {
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.setNormalAppearance(new PDAppearanceStream(
                    new LayerUtility(doc).importPageAsForm(source, 0).getCOSObject()));
            return appearance;
        }
    }

    /** Detached CMS over the signed byte range, made with the key through its provider. */
    private static byte[] cms(InputStream content, SignerGroup group) throws IOException {
        try {
            // The key's algorithm picks the JCA name: "EC" gives SHA256withECDSA and "RSA" gives
            // SHA256withRSA.
            String algorithm = "SHA256with" + ("EC".equals(group.key.getAlgorithm()) ? "ECDSA" : group.key.getAlgorithm());
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build()).build(
                    new JcaContentSignerBuilder(algorithm).setProvider(group.providerName).build(group.key),
                    (X509Certificate) group.chain[0]));
            // Adds the chain so a verifier can find the signer's certificate inside the CMS
            // itself.
            generator.addCertificates(new JcaCertStore(Arrays.asList(group.chain)));
            // false leaves the content out of the CMS, giving the detached form that the subfilter
            // declares.
            return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
        } catch (GeneralSecurityException | OperatorCreationException | CMSException e) {
            // SignatureInterface may only throw IOException, so crypto failures are wrapped,
            // keeping their cause.
            throw new IOException("Signing failed: " + e.getMessage(), e);
        }
    }
}
