/*
 * Drives the running local HTTPS signing server from end to end. A static setup writes certificate
 * files into a new temporary folder, encodes a two-page PDF and a small PNG, starts
 * LocalHttpServer and builds a client with TestSupport's SSL context. Requests that open the
 * signing dialog are sent asynchronously with send, and the test thread then works that dialog
 * through TestSupport's choose and click before it awaits the answer. Requests that must not show
 * a dialog go through call, which blocks. The server, SessionStore and the tests run in one JVM
 * and share one server, client and set of certificate files, so one test creates and back-dates a
 * session directly in SessionStore.
 */
package com.seldavel.signer.server;

import static com.seldavel.signer.TestSupport.DAY;
import static com.seldavel.signer.TestSupport.certificate;
import static com.seldavel.signer.TestSupport.choose;
import static com.seldavel.signer.TestSupport.click;
import static com.seldavel.signer.TestSupport.find;
import static com.seldavel.signer.TestSupport.pageTexts;
import static com.seldavel.signer.TestSupport.validCertificate;
import static com.seldavel.signer.TestSupport.verifiedSigners;
import static com.seldavel.signer.TestSupport.widgets;
import static com.seldavel.signer.TestSupport.writePkcs12;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.seldavel.signer.TestSupport;
import com.seldavel.signer.config.Config;
import com.seldavel.signer.signing.CertificateManager;
import com.seldavel.signer.signing.SessionStore;
import com.seldavel.signer.signing.SignSession;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import winstub.MscapiStubProvider;
import winstub.WindowsStubLauncher;

/** The local signing API through LocalHttpServer, on the stand-in Windows store. */
class SignApiTest {
    /**
     * One Gson instance both serialises request bodies and parses the JSON answers.
     */
    private static final Gson GSON = new Gson();
    /**
     * Requests reach the server only if it listens on this same configured port.
     */
    private static final String BASE = "https://localhost:" + Config.SERVER_PORT;

    private static LocalHttpServer server;
    private static HttpClient client;
    /**
     * PFX file kept outside the store with its own password; browsePfx feeds it to the dialog's
     * file chooser.
     */
    private static File pfx;
    /**
     * Default document of every signBody, so each signing request works on the same two pages.
     */
    private static String pdfBase64;
    private static String pngBase64;

    @BeforeAll
    static void start() throws Exception {
        // The folder is new on each run, so no store files left by earlier runs are read.
        File dir = Files.createTempDirectory("mscapi").toFile();
        // FileStore in the winstub provider reads this property each time it locates its file, so
        // it must be set before the server or any store is loaded.
        System.setProperty(MscapiStubProvider.DIR_PROPERTY, dir.getPath());
        WindowsStubLauncher.prepare();
        long now = System.currentTimeMillis();
        // Same file name and password that FileStore.file and engineLoad use. Two certificates are
        // valid for signing. The third expired a day ago, after 399 days of validity, and the
        // fourth is current but allows only key encipherment. Later tests expect /certificates to
        // leave out the last two and /sign/multi to reject the expired one.
        writePkcs12(new File(dir, "Windows-MY.p12"), MscapiStubProvider.STORE_PASSWORD,
                new String[] {"ravi", "meera", "old", "enc"},
                validCertificate("Ravi Kumar"), validCertificate("Meera Iyer"),
                certificate("Old Expired", now - 400 * DAY, now - DAY, KeyUsage.digitalSignature),
                certificate("Encrypt Only", now - DAY, now + 365 * DAY, KeyUsage.keyEncipherment));
        // Only the file chooser reaches this certificate, and its key opens with the password
        // browsePfx types.
        pfx = writePkcs12(new File(dir, "asha.pfx"), "pfxpass".toCharArray(), new String[] {"asha"},
                validCertificate("Asha Verma"));
        pdfBase64 = Base64.getEncoder().encodeToString(TestSupport.twoPagePdf());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image starts with all pixels zero; its content does not matter, only
        // that it is a valid PNG for the image modes.
        ImageIO.write(new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        pngBase64 = Base64.getEncoder().encodeToString(png.toByteArray());
        server = new LocalHttpServer();
        server.start();
        // The client trusts what this SSL context trusts, so a ping that succeeds shows the
        // server's TLS certificate passed that check.
        client = HttpClient.newBuilder().sslContext(TestSupport.trustingBundledCertificate()).build();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Starts from pdf_base64 and adds the arguments as key/value pairs. A later pair with the same
     * key replaces an earlier one, and the copy into a HashMap is needed because Map.of is
     * immutable. An odd number of arguments throws ArrayIndexOutOfBoundsException, and a
     * non-String key throws ClassCastException.
     */
    private static Map<String, Object> signBody(Object... keyValues) {
        Map<String, Object> body = new HashMap<>(Map.of("pdf_base64", pdfBase64));
        for (int i = 0; i < keyValues.length; i += 2) body.put((String) keyValues[i], keyValues[i + 1]);
        return body;
    }

    /**
     * x_percent and y_percent are fractions of the page such as 0.1, not percentages, as the
     * expected boxes below show. cert_alias is added only when given.
     */
    private static Map<String, Object> position(int page, double x, double y, String alias) {
        Map<String, Object> p = new HashMap<>(Map.of("page", page, "x_percent", x, "y_percent", y));
        if (alias != null) p.put("cert_alias", alias);
        return p;
    }

    /**
     * Returns at once so the test thread can drive the modal dialog while the server holds the
     * request open. A null body sends no body, and a null token sends no Authorization header.
     */
    private static CompletableFuture<HttpResponse<byte[]>> send(String method, String path, Object body, String token) {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(BASE + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        if (token != null) req.header("Authorization", "Bearer " + token);
        return client.sendAsync(req.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static HttpResponse<byte[]> call(String method, String path, Object body, String token) throws Exception {
        // Bounded at 60 seconds: if the server opens a dialog that no one drives, get throws
        // TimeoutException and the test fails instead of hanging.
        return send(method, path, body, token).get(60, TimeUnit.SECONDS);
    }

    private static HttpResponse<byte[]> await(CompletableFuture<HttpResponse<byte[]>> pending) throws Exception {
        return pending.get(60, TimeUnit.SECONDS);
    }

    private static JsonObject json(HttpResponse<byte[]> response) {
        // Decodes the body as UTF-8 and expects a JSON object; an array or non-JSON body makes
        // this throw.
        return GSON.fromJson(new String(response.body(), StandardCharsets.UTF_8), JsonObject.class);
    }

    /** Browse PFX... with the file and its password, in the select dialog. */
    private static void browsePfx() throws Exception {
        click("Browse PFX...");
        // Any chooser will do, since Browse PFX opens the only one.
        JFileChooser chooser = find(JFileChooser.class, c -> true);
        // Queued with invokeLater, not invokeAndWait. If approving goes straight on to the
        // password prompt on the event thread, waiting would hold this thread, which has to fill
        // that prompt.
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(pfx);
            chooser.approveSelection();
        });
        // The prompt's field is told apart from other text fields by having a JOptionPane among
        // its ancestors.
        JTextField password = find(JTextField.class, f -> SwingUtilities.getAncestorOfClass(JOptionPane.class, f) != null);
        SwingUtilities.invokeAndWait(() -> password.setText("pfxpass"));
        click("OK");
    }

    /** Types the password in the password step and applies. */
    private static void applyWithPassword(String text) throws Exception {
        JPasswordField password = find(JPasswordField.class, f -> true);
        // The text is set on the event thread and finished before Apply Signature is clicked.
        SwingUtilities.invokeAndWait(() -> password.setText(text));
        click("Apply Signature");
    }

    /** The answer's Access-Control-Allow-Origin to a request from that web page origin. */
    private static String allowedOrigin(String method, String path, String origin) throws Exception {
        // Sends only an Origin header and no body, and discards the body, because only the CORS
        // header is read.
        HttpRequest req = HttpRequest.newBuilder(URI.create(BASE + path)).header("Origin", origin)
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        // Null when the server sends no Access-Control-Allow-Origin, which the refused-origin
        // asserts rely on.
        return client.send(req, HttpResponse.BodyHandlers.discarding()).headers()
                .firstValue("Access-Control-Allow-Origin").orElse(null);
    }

    @Test
    void pingAndPreflightAnswerOverTlsTrustingOnlyTheBundledCertificate() throws Exception {
        HttpResponse<byte[]> ping = call("GET", "/ping", null, null);
        assertEquals(200, ping.statusCode());
        assertEquals("ok", json(ping).get("status").getAsString());
        assertEquals(Config.VERSION, json(ping).get("version").getAsString());

        // Preflight sent without Origin; 204 means an empty answer that still carries the allowed
        // methods and headers.
        HttpResponse<byte[]> preflight = call("OPTIONS", "/sign", null, null);
        assertEquals(204, preflight.statusCode());
        assertEquals("GET, POST, OPTIONS", preflight.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
        assertEquals("Content-Type, Authorization", preflight.headers().firstValue("Access-Control-Allow-Headers").orElse(null));

        // Only the configured web page (signer.allowed.origins) may read answers from a browser.
        assertEquals("https://app.seldavel.test", allowedOrigin("OPTIONS", "/sign", "https://app.seldavel.test"));
        assertEquals("https://app.seldavel.test", allowedOrigin("GET", "/certificates", "https://app.seldavel.test"));
        // With no allow-origin header, a browser will not expose the answer to a page from another
        // origin.
        assertNull(allowedOrigin("OPTIONS", "/sign", "https://elsewhere.test"));
        assertNull(allowedOrigin("GET", "/certificates", "https://elsewhere.test"));
    }

    @Test
    void certificatesListsOnlyValidSigningCertificates() throws Exception {
        HttpResponse<byte[]> response = call("GET", "/certificates", null, null);
        assertEquals(200, response.statusCode());
        // The JSON array is read as a list of string maps; its order is not fixed, hence the set
        // comparison and the alias lookup below.
        List<Map<String, String>> certs = GSON.fromJson(new String(response.body(), StandardCharsets.UTF_8), List.class);
        assertEquals(Set.of("ravi", "meera"), Set.of(certs.get(0).get("alias"), certs.get(1).get("alias")));
        // Two of the four store entries: the expired and encipherment-only certificates are
        // filtered out.
        assertEquals(2, certs.size());
        Map<String, String> ravi = certs.get(0).get("alias").equals("ravi") ? certs.get(0) : certs.get(1);
        assertEquals("Ravi Kumar", ravi.get("subject"));
        assertTrue(ravi.get("display_name").contains("WINDOWS_MY"));
    }

    @Test
    void signWithStoreCertificateSkipsPasswordStep() throws Exception {
        // No alias is given, so the server opens the select dialog. A store certificate needs no
        // password, so Select alone leads to the 200 answer.
        CompletableFuture<HttpResponse<byte[]>> pending = send("POST", "/sign", signBody(
                "document_name", "contract.pdf",
                "positions", List.of(position(1, 0.1, 0.55, null), position(2, 0.55, 0.75, null))), null);
        choose("Ravi Kumar");
        click("Select");
        HttpResponse<byte[]> response = await(pending);

        assertEquals(200, response.statusCode());
        assertEquals("application/pdf", response.headers().firstValue("Content-Type").orElse(null));
        assertEquals("attachment; filename=\"contract_signed.pdf\"",
                response.headers().firstValue("Content-Disposition").orElse(null));
        assertEquals(List.of("Ravi Kumar"), verifiedSigners(response.body()));
        // widgets gives one list per signature, so both boxes belong to one signature. The numbers
        // fit a 612 by 792 pt page with a default 150 by 50 box. Page 1: 0.1 × 612 ≈ 61 and 792 −
        // 0.55 × 792 − 50 = 306.4 → 306. Page 2: 0.55 × 612 ≈ 337 and 792 − 594 − 50 = 148.
        assertEquals(List.of(List.of("1:61,306,150,50", "2:337,148,150,50")), widgets(response.body()));
        for (String page : pageTexts(response.body())) assertTrue(page.contains("Digitally signed by Ravi Kumar"), page);
    }

    @Test
    void signWithPfxGoesThroughPasswordStepAndBack() throws Exception {
        // A LinkedHashMap keeps the custom fields in insertion order in the JSON; the empty value
        // checks that a field with no value still shows its name.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("Employee ID", "E-1024");
        fields.put("Verified", "");
        // No positions: the box is placed by searching the text, given here in mixed case.
        CompletableFuture<HttpResponse<byte[]>> pending = send("POST", "/sign", signBody(
                "placement_mode", "text", "search_text", "approved BY", "appearance_style", "adobe",
                "reason", "Audit", "location", "Pune", "custom_fields", fields), null);
        browsePfx();
        choose("Asha Verma");
        click("Select");
        // Back leaves the password step for the select step; choosing again and pressing Select
        // must reach the password step once more and still sign.
        click("Back");
        choose("Asha Verma");
        click("Select");
        applyWithPassword("pfxpass");
        HttpResponse<byte[]> response = await(pending);

        // The body is shown as the failure message if signing did not succeed.
        assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
        assertEquals(List.of("Asha Verma"), verifiedSigners(response.body()));
        // All appearance lines are looked for on the second page, where the box beside the
        // searched text must be drawn.
        String page2 = pageTexts(response.body()).get(1);
        for (String line : List.of("Asha Verma", "Reason: Audit", "Location: Pune", "Employee ID: E-1024", "Verified")) {
            assertTrue(page2.contains(line), page2);
        }
    }

    @Test
    void wrongPasswordInPasswordStepAnswers400() throws Exception {
        CompletableFuture<HttpResponse<byte[]>> pending = send("POST", "/sign",
                signBody("positions", List.of(position(1, 0.1, 0.1, null))), null);
        browsePfx();
        choose("Asha Verma");
        click("Select");
        // A wrong PFX password ends the request with 400 rather than leaving the dialog waiting.
        applyWithPassword("not-the-password");
        HttpResponse<byte[]> response = await(pending);
        assertEquals(400, response.statusCode());
        assertTrue(json(response).get("error").getAsString().startsWith("Wrong password"));
    }

    @Test
    void cancelInDialogAnswers409() throws Exception {
        CompletableFuture<HttpResponse<byte[]>> pending = send("POST", "/sign",
                signBody("positions", List.of(position(1, 0.1, 0.1, null))), null);
        // Cancel on the first, select step is enough for 409.
        click("Cancel");
        HttpResponse<byte[]> response = await(pending);
        assertEquals(409, response.statusCode());
        assertEquals("cancelled", json(response).get("error").getAsString());
    }

    /** A session started as a web page starts it: the dialog once, a certificate picked. */
    private static String startSession(String cn) throws Exception {
        // No body: the dialog only asks for a certificate. A non-200 answer has no token, and
        // get("token") then gives null, so getAsString throws.
        CompletableFuture<HttpResponse<byte[]>> pending = send("POST", "/session/start", null, null);
        choose(cn);
        click("Select");
        return json(await(pending)).get("token").getAsString();
    }

    @Test
    void signMultiSignsOncePerAliasInOrderOfAppearance() throws Exception {
        Map<String, Object> body = signBody("positions", List.of(
                position(1, 0.1, 0.1, "ravi"), position(2, 0.5, 0.1, "meera"), position(2, 0.1, 0.5, "ravi")));
        // Without a bearer token the request is refused before any signing.
        assertEquals(401, call("POST", "/sign/multi", body, null).statusCode());
        // The session was opened with the first certificate, but each position's alias decides
        // which certificate signs it.
        HttpResponse<byte[]> response = call("POST", "/sign/multi", body, startSession("Ravi Kumar"));

        assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
        // One signature per alias, in the order in which each alias first appears.
        assertEquals(List.of("Ravi Kumar", "Meera Iyer"), verifiedSigners(response.body()));
        // The first signature carries both boxes of the first alias. 0.5 × 612 = 306, 0.1 × 612 ≈
        // 61, and 792 − 0.5 × 792 − 50 = 346.
        assertEquals(List.of(List.of("1:61,663,150,50", "2:61,346,150,50"), List.of("2:306,663,150,50")),
                widgets(response.body()));
        List<String> pages = pageTexts(response.body());
        // The second alias has a box only on page 2, so page 1 must not show its name.
        assertFalse(pages.get(0).contains("Meera Iyer"), pages.get(0));
        assertTrue(pages.get(1).contains("Digitally signed by Meera Iyer") && pages.get(1).contains("Ravi Kumar"));
    }

    @Test
    void signMultiRejectsPositionsWithoutOrWithUnknownAlias() throws Exception {
        String token = startSession("Meera Iyer");
        // One position without an alias is enough to reject the whole request, even though the
        // first one is valid.
        HttpResponse<byte[]> noAlias = call("POST", "/sign/multi", signBody("positions",
                List.of(position(1, 0.1, 0.1, "ravi"), position(1, 0.5, 0.1, null))), token);
        assertEquals(400, noAlias.statusCode());
        assertTrue(json(noAlias).get("error").getAsString().contains("cert_alias"));

        // The expired alias is in the store file, yet signing treats it as not found, as the
        // listing does.
        HttpResponse<byte[]> expired = call("POST", "/sign/multi", signBody("positions",
                List.of(position(1, 0.1, 0.1, "old"))), token);
        assertEquals(400, expired.statusCode());
        assertEquals("Certificate not found: old", json(expired).get("error").getAsString());
    }

    @Test
    void sessionSignsWithoutDialogUntilEnded() throws Exception {
        CompletableFuture<HttpResponse<byte[]>> pending = send("POST", "/session/start", null, null);
        choose("Meera Iyer");
        click("Select");
        HttpResponse<byte[]> started = await(pending);
        assertEquals(200, started.statusCode());
        // The answer reports the same idle timeout that SessionStore applies.
        assertEquals(SessionStore.IDLE_TIMEOUT_MS, json(started).get("idle_timeout_ms").getAsLong());
        String token = json(started).get("token").getAsString();

        Map<String, Object> body = signBody("positions", List.of(position(2, 0.2, 0.2, null)));
        // Sent with call, which blocks, so this also shows that session signing opens no dialog.
        HttpResponse<byte[]> signed = call("POST", "/session/sign", body, token);
        assertEquals(200, signed.statusCode());
        assertEquals(List.of("Meera Iyer"), verifiedSigners(signed.body()));

        assertEquals(200, call("POST", "/session/end", null, token).statusCode());
        // After end, the same token is refused, as is a request with no token.
        assertEquals(401, call("POST", "/session/sign", body, token).statusCode());
        assertEquals(401, call("POST", "/session/sign", body, null).statusCode());
    }

    @Test
    void expiredSessionAnswers401() throws Exception {
        // Reads the same store files the server reads, because the folder property is shared
        // within the JVM.
        CertificateManager.Entry entry = CertificateManager.loadFromWindowsMY().get(0);
        SignSession session = SessionStore.create(entry, null);
        // Back-dating by the timeout plus one second puts the last access past the idle limit
        // without waiting.
        session.lastAccessMillis -= SessionStore.IDLE_TIMEOUT_MS + 1000;
        HttpResponse<byte[]> response = call("POST", "/session/sign",
                signBody("positions", List.of(position(1, 0.1, 0.1, null))), session.token);
        assertEquals(401, response.statusCode());
    }

    @Test
    void imageOnlyStampsEveryPageWithoutSignature() throws Exception {
        // Sent with call, so image-only stamping must not open a dialog.
        HttpResponse<byte[]> response = call("POST", "/sign", signBody("mode", "image_only",
                "image_base64", pngBase64, "positions", List.of(position(1, 0.1, 0.1, null))), null);

        assertEquals(200, response.statusCode());
        // Image-only mode adds no digital signature.
        assertEquals(List.of(), verifiedSigners(response.body()));
        try (PDDocument doc = PDDocument.load(response.body())) {
            for (PDPage page : doc.getPages()) {
                boolean hasImage = false;
                // A page passes if any of its XObjects is an image, so every page, not only page 1
                // of the position, must carry one.
                for (var name : page.getResources().getXObjectNames()) hasImage |= page.getResources().isImageXObject(name);
                assertTrue(hasImage);
            }
        }
    }

    @Test
    void badRequestsAreAnsweredWithoutDialog() throws Exception {
        // Only the PDF, with no positions and no placement mode, is rejected.
        assertEquals(400, call("POST", "/sign", signBody(), null).statusCode());
        // Map.of instead of signBody, so pdf_base64 holds a base64 string whose bytes are not a
        // PDF.
        HttpResponse<byte[]> notPdf = call("POST", "/sign", Map.of("pdf_base64", "aGVsbG8=",
                "positions", List.of(position(1, 0.1, 0.1, null))), null);
        assertEquals(400, notPdf.statusCode());
        assertEquals("pdf_base64 is not a PDF", json(notPdf).get("error").getAsString());
        // A search text that is absent is rejected before any dialog; call would otherwise time
        // out.
        HttpResponse<byte[]> notFound = call("POST", "/sign", signBody("mode", "image_only",
                "image_base64", pngBase64, "placement_mode", "text", "search_text", "nowhere"), null);
        assertEquals(400, notFound.statusCode());
        assertTrue(json(notFound).get("error").getAsString().contains("not found"));
        assertEquals(404, call("POST", "/sign/unknown", signBody(), null).statusCode());
        // Known paths called with the wrong method answer 405, while an unknown path answers 404.
        assertEquals(405, call("GET", "/sign", null, null).statusCode());
        assertEquals(405, call("POST", "/ping", null, null).statusCode());
    }
}
