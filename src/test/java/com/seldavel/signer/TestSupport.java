/*
 * Gives tests throwaway RSA keys with self-signed certificates stored as PKCS12 files, and a
 * two-page sample PDF to sign. It reads signed PDFs back with PDFBox and Bouncy Castle to verify
 * each CMS signature, report widget rectangles and extract page text. It also builds a TLS context
 * that trusts only the bundled service certificate. The Swing helpers poll showing windows from
 * the test thread and hand clicks to the event thread, so the dialog under test must already be
 * opening on its own.
 */
package com.seldavel.signer;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;
import com.seldavel.signer.config.Config;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Certificates, PDFs, signature checks and dialog driving shared by the tests. */
public final class TestSupport {

    /**
     * Milliseconds in one day, for validity windows.
     */
    public static final long DAY = 24L * 3600 * 1000;

    /** A key with a self-signed certificate; keyUsage 0 leaves the extension out. */
    public static KeyStore.PrivateKeyEntry certificate(String cn, long fromMs, long toMs, int keyUsage) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        X500Name name = new X500Name("CN=" + cn + ", O=SeldaVel Test");
        // Subject and issuer are the same name and the certificate is signed with its own key, so
        // it is self-signed; nanoTime gives certificates made in one run different serials.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                new Date(fromMs), new Date(toMs), name, kp.getPublic());
        // keyUsage is a bitmask of KeyUsage constants, marked critical, for example
        // digitalSignature | nonRepudiation.
        if (keyUsage != 0) builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        // The chain holds just the one self-signed certificate.
        return new KeyStore.PrivateKeyEntry(kp.getPrivate(), new Certificate[] {cert});
    }

    public static KeyStore.PrivateKeyEntry validCertificate(String cn) throws Exception {
        long now = System.currentTimeMillis();
        // Valid from one day ago to 365 days ahead, so the current time lies well inside the
        // window.
        return certificate(cn, now - DAY, now + 365 * DAY, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
    }

    /** Writes the entries, under their aliases, into a PKCS12 file. */
    public static File writePkcs12(File file, char[] password, String[] aliases,
                                   KeyStore.PrivateKeyEntry... entries) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // aliases[i] names entries[i], so aliases needs at least as many elements as entries.
        for (int i = 0; i < entries.length; i++) {
            // The same password protects each key and the store itself.
            ks.setKeyEntry(aliases[i], entries[i].getPrivateKey(), password, entries[i].getCertificateChain());
        }
        // The file must have a parent directory, which is created if absent.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, password);
        }
        return file;
    }

    /** A two-page Letter PDF: "Signature:" at (200, 400) on page 1, "Approved by:" at (72, 300) on page 2. */
    public static byte[] twoPagePdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Letter is 612x792 points, and the text coordinates below count from the bottom-left.
        Document doc = new Document(PageSize.LETTER);
        PdfWriter writer = PdfWriter.getInstance(doc, out);
        doc.open();
        BaseFont font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
        String[][] texts = {{"Signature:", "200", "400"}, {"Approved by:", "72", "300"}};
        for (String[] t : texts) {
            // newPage comes before every entry but the first, so each text lands on its own page.
            if (t != texts[0]) doc.newPage();
            PdfContentByte cb = writer.getDirectContent();
            cb.beginText();
            cb.setFontAndSize(font, 12);
            cb.setTextMatrix(Float.parseFloat(t[1]), Float.parseFloat(t[2]));
            cb.showText(t[0]);
            cb.endText();
        }
        doc.close();
        return out.toByteArray();
    }

    public static File twoPagePdfFile() throws Exception {
        // The temp file is left for the caller to delete.
        File f = File.createTempFile("two-page", ".pdf");
        Files.write(f.toPath(), twoPagePdf());
        return f;
    }

    /** Checks each signature's CMS over its signed byte range; returns the signers' CNs in order. */
    public static List<String> verifiedSigners(byte[] pdf) throws Exception {
        List<String> signers = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(pdf)) {
            for (PDSignature sig : doc.getSignatureDictionaries()) {
                // getSignedContent cuts the signed byte range out of the raw PDF and getContents
                // takes the CMS blob, so each revision is checked over the exact bytes it signed.
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(pdf)),
                        sig.getContents(pdf));
                // Only the first signer is read, which matches the one signer per CMS that
                // SignBridgeSigner produces.
                SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
                X509CertificateHolder cert = (X509CertificateHolder)
                        cms.getCertificates().getMatches(signer.getSID()).iterator().next();
                assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)), "signature verifies");
                // Reports the first CN of the subject of the certificate that verified.
                signers.add(cert.getSubject().getRDNs(BCStyle.CN)[0]
                        .getFirst().getValue().toString());
            }
        }
        return signers;
    }

    /** Per signature field: "page:llx,lly,w,h" of each widget (page 1-based, rounded). */
    public static List<List<String>> widgets(byte[] pdf) throws Exception {
        List<List<String>> out = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(pdf)) {
            for (PDSignatureField field : doc.getSignatureFields()) {
                List<String> boxes = new ArrayList<>();
                for (PDAnnotationWidget w : field.getWidgets()) {
                    // Page numbers come from the widget's page object; for example, a box of
                    // 150x50 at (72, 346) on page 2 reads "2:72,346,150,50".
                    boxes.add((doc.getPages().indexOf(w.getPage()) + 1) + ":" + Math.round(w.getRectangle().getLowerLeftX())
                            + "," + Math.round(w.getRectangle().getLowerLeftY()) + "," + Math.round(w.getRectangle().getWidth())
                            + "," + Math.round(w.getRectangle().getHeight()));
                }
                out.add(boxes);
            }
        }
        return out;
    }

    /** The text of each page with the widgets' appearances flattened into it. */
    public static List<String> pageTexts(byte[] pdf) throws Exception {
        List<String> texts = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(pdf)) {
            // Flattening draws widget appearances into page content so the stripper sees their
            // text; the loaded copy is never saved, so the input bytes stay unchanged.
            if (doc.getDocumentCatalog().getAcroForm() != null) doc.getDocumentCatalog().getAcroForm().flatten();
            PDFTextStripper stripper = new PDFTextStripper();
            for (int p = 1; p <= doc.getNumberOfPages(); p++) {
                stripper.setStartPage(p);
                stripper.setEndPage(p);
                // Whitespace runs collapse to single spaces so tests can match phrases regardless
                // of layout.
                texts.add(stripper.getText(doc).replaceAll("\\s+", " "));
            }
        }
        return texts;
    }

    /** TLS that trusts only the service's bundled certificate. */
    public static SSLContext trustingBundledCertificate() throws Exception {
        KeyStore ks = KeyStore.getInstance(Config.KEYSTORE_TYPE);
        try (InputStream is = TestSupport.class.getResourceAsStream(Config.KEYSTORE_RESOURCE)) {
            ks.load(is, Config.KEYSTORE_PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        // Only the certificate under the first alias is trusted, as the service's own.
        trust.setCertificateEntry("service", ks.getCertificate(ks.aliases().nextElement()));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No key managers means no client certificate is offered, and null selects the default
        // SecureRandom.
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /** Waits up to 20 s for a showing component of the type that matches. */
    public static <T extends Component> T find(Class<T> type, Predicate<T> match) throws Exception {
        // 200 tries at 100 ms each gives the 20 s limit.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() ? search(w, type, match) : null;
                if (found != null) return found;
            }
            Thread.sleep(100);
        }
        // fail throws, so the return below is never reached but satisfies the compiler.
        fail("No showing " + type.getSimpleName());
        return null;
    }

    private static <T extends Component> T search(Component c, Class<T> type, Predicate<T> match) {
        // Depth-first, so the first match in component order wins.
        if (type.isInstance(c) && c.isShowing() && match.test(type.cast(c))) return type.cast(c);
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = search(child, type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the showing button with that text, without waiting for what it opens. */
    public static void click(String text) throws Exception {
        // Only an enabled button with exactly this text qualifies.
        AbstractButton b = find(AbstractButton.class, x -> text.equals(x.getText()) && x.isEnabled());
        // invokeLater keeps a modal dialog opened by the click from blocking the test thread; the
        // sleep lets that dialog start appearing.
        SwingUtilities.invokeLater(b::doClick);
        Thread.sleep(300);
    }

    /** Picks the certificate card that shows this name in the select dialog. */
    public static void choose(String cn) throws Exception {
        JRadioButton radio = find(JRadioButton.class,
                r -> search(r.getParent(), JLabel.class, l -> cn.equals(l.getText())) != null);
        // invokeAndWait ensures the selection has been applied before the test goes on.
        SwingUtilities.invokeAndWait(radio::doClick);
    }

    private TestSupport() {}
}
