/*
 * Serves the local signing API from one HttpHandler. handle echoes CORS headers for listed origins
 * and answers preflight OPTIONS. It then maps each known path to its single allowed method and
 * dispatches. Sign bodies are parsed as JSON, their PDF is decoded into the work folder,
 * PdfSignerService signs or stamps it, and the result is streamed back as application/pdf.
 * /session/start runs the certificate dialog once and returns a bearer token, which /session/sign
 * and /sign/multi must present; /sign without a session shows the dialog for that request.
 * Failures become JSON {"error": ...} replies, and the exchange is closed in finally whatever
 * happened.
 */
package com.seldavel.signer.server;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.seldavel.signer.config.Config;
import com.seldavel.signer.model.Position;
import com.seldavel.signer.model.SignRequest;
import com.seldavel.signer.signing.CertificateManager;
import com.seldavel.signer.signing.PdfSignerService;
import com.seldavel.signer.signing.SessionStore;
import com.seldavel.signer.signing.SignSession;
import com.seldavel.signer.ui.SignDialog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local signing API: one handler for every context of {@link LocalHttpServer},
 * dispatching on the request path. Bodies are JSON: a {@link SignRequest} plus
 * {@code pdf_base64}, the PDF to work on.
 */
public class SignRequestHandler implements HttpHandler {
    private static final Logger log = LoggerFactory.getLogger(SignRequestHandler.class);

    /**
     * Gson instances are thread-safe, so this one instance serves every request for both parsing
     * and writing.
     */
    private static final Gson GSON = new Gson();

    /**
     * Used only by the instance methods sign and signMulti; the other helpers are static and need
     * no signer.
     */
    private final PdfSignerService signer = new PdfSignerService();

    /** A sign request with the PDF it applies to. */
    static class SignBody extends SignRequest {
        /**
         * Gson binds fields by name, so this matches the JSON key pdf_base64 exactly; savePdf
         * checks and decodes it.
         */
        String pdf_base64;
    }

    /** A request that the caller got wrong: answered 400 with its message. */
    private static class BadRequest extends RuntimeException {
        /**
         * Caught in handle and turned into a 400 reply carrying this message, so callers see why
         * their input was refused.
         */
        BadRequest(String message) { super(message); }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // An origin outside Config.ALLOWED_ORIGINS, or no Origin header, gets no
        // Access-Control-Allow-Origin, so a browser keeps the reply from that page's script.
        String origin = ex.getRequestHeaders().getFirst("Origin");
        if (Config.ALLOWED_ORIGINS.contains(origin)) {
            ex.getResponseHeaders().set("Access-Control-Allow-Origin", origin);
            // Tells caches that the reply differs by Origin, since the allow header above depends
            // on it.
            ex.getResponseHeaders().set("Vary", "Origin");
        }
        try {
            // Preflight is answered before the route check, so any path gets 204 with no body
            // (length -1) plus the allowed methods and headers.
            if ("OPTIONS".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
                ex.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type, Authorization");
                ex.sendResponseHeaders(204, -1);
                return;
            }
            String path = ex.getRequestURI().getPath();
            // Each known path accepts exactly one method: an unknown path gives null and a 404,
            // and a known path with the wrong method gives a 405, for example GET /sign.
            String method = switch (path) {
                case "/ping", "/certificates" -> "GET";
                case "/sign", "/sign/multi", "/session/start", "/session/sign", "/session/end" -> "POST";
                default -> null;
            };
            if (method == null) {
                sendError(ex, 404, "Not found: " + path);
            } else if (!method.equals(ex.getRequestMethod())) {
                sendError(ex, 405, "Method not allowed: " + ex.getRequestMethod());
            } else {
                switch (path) {
                    case "/ping" -> sendJson(ex, 200,
                            Map.of("status", "ok", "app", Config.APP_NAME, "version", Config.VERSION));
                    case "/certificates" -> sendJson(ex, 200, listCertificates());
                    case "/sign" -> sign(ex, readSignBody(ex), null);
                    case "/sign/multi" -> {
                        // /sign/multi needs a live session token, but it signs with the
                        // certificates named in each position, not the session's certificate; a
                        // null from touch is answered 401 before the body is read.
                        if (SessionStore.touch(bearer(ex)) == null) sendError(ex, 401, "Invalid or expired session");
                        else signMulti(ex, readSignBody(ex));
                    }
                    case "/session/start" -> startSession(ex);
                    case "/session/sign" -> {
                        SignSession session = SessionStore.touch(bearer(ex));
                        if (session == null) sendError(ex, 401, "Invalid or expired session");
                        else sign(ex, readSignBody(ex), session);
                    }
                    // Only /session/end reaches here, because the route table admits no other
                    // path; the reply is "ended" whatever token was sent.
                    default -> {
                        SessionStore.end(bearer(ex));
                        sendJson(ex, 200, Map.of("status", "ended"));
                    }
                }
            }
        } catch (UnrecoverableKeyException e) {
            sendError(ex, 400, "Wrong password: " + e.getMessage());
        } catch (BadRequest | IllegalStateException | JsonParseException e) {
            sendError(ex, 400, e.getMessage());
        } catch (Exception e) {
            log.error("Request {} failed", ex.getRequestURI(), e);
            sendError(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    /**
     * Each certificate in the Windows MY store becomes a map of alias, display name, subject and
     * issuer CNs, and the expiry as an ISO-8601 UTC instant string.
     */
    private static List<Map<String, String>> listCertificates() {
        List<Map<String, String>> out = new ArrayList<>();
        for (CertificateManager.Entry e : CertificateManager.loadFromWindowsMY()) {
            out.add(Map.of("alias", e.alias,
                    "display_name", e.displayName(),
                    "subject", CertificateManager.Entry.extractCN(e.cert.getSubjectX500Principal().getName()),
                    "issuer", CertificateManager.Entry.extractCN(e.cert.getIssuerX500Principal().getName()),
                    "expires", e.cert.getNotAfter().toInstant().toString()));
        }
        return out;
    }

    /** /sign and /session/sign: stamp, or sign with the session's certificate or the one picked in the dialog. */
    private void sign(HttpExchange ex, SignBody body, SignSession session) throws Exception {
        // The PDF is checked and saved first, so a missing or malformed pdf_base64 fails with 400
        // before any dialog opens.
        File pdf = savePdf(body);
        File out;
        // The mode match ignores case, and image_only stamps without any key, even when a session
        // is present.
        if ("image_only".equalsIgnoreCase(body.mode)) {
            out = signer.stampImageOnly(pdf, body);
        } else if (session != null) {
            out = signer.sign(pdf, body, withPassword(session.certEntry, session.password));
        } else {
            // Blocks this request thread until the user answers; a cancel is answered 409
            // "cancelled".
            SignDialog dialog = showDialog(pdf, body);
            if (dialog == null) {
                sendError(ex, 409, "cancelled");
                return;
            }
            out = signer.sign(pdf, body, withPassword(dialog.getSelectedEntry(), dialog.getEnteredPassword()));
        }
        sendPdf(ex, out, body);
    }

    /** /sign/multi, in a session: positions grouped by cert_alias, each alias one of the store's certificates. */
    private void signMulti(HttpExchange ex, SignBody body) throws Exception {
        // A LinkedHashMap keeps aliases in first-seen order, and that order becomes the signing
        // order. For example, positions with aliases A, B, A give group A with two positions, then
        // group B with one.
        Map<String, List<Position>> byAlias = new LinkedHashMap<>();
        // A missing positions list is treated as empty; a blank or null cert_alias on any position
        // rejects the whole request with 400.
        for (Position p : Objects.requireNonNullElse(body.positions, List.<Position>of())) {
            if (p.cert_alias == null || p.cert_alias.isBlank()) {
                throw new BadRequest("Position without cert_alias: " + p);
            }
            byAlias.computeIfAbsent(p.cert_alias, a -> new ArrayList<>()).add(p);
        }
        // The store is read once per request; an alias it lacks is a 400, and when aliases repeat,
        // findFirst takes the first match.
        List<CertificateManager.Entry> available = CertificateManager.loadFromWindowsMY();
        List<PdfSignerService.GroupSpec> groups = new ArrayList<>();
        for (Map.Entry<String, List<Position>> group : byAlias.entrySet()) {
            CertificateManager.Entry entry = available.stream()
                    .filter(c -> c.alias.equals(group.getKey())).findFirst()
                    .orElseThrow(() -> new BadRequest("Certificate not found: " + group.getKey()));
            groups.add(new PdfSignerService.GroupSpec(entry, group.getValue()));
        }
        // The upload is written only after every alias has resolved, so an unknown alias fails
        // without touching the work folder.
        sendPdf(ex, signer.signMulti(savePdf(body), body, groups), body);
    }

    private static void startSession(HttpExchange ex) throws Exception {
        // An empty body makes Gson return null, which is replaced by a default SignRequest, so the
        // dialog still opens.
        String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        SignRequest req = Objects.requireNonNullElseGet(GSON.fromJson(json, SignRequest.class), SignRequest::new);
        SignDialog dialog = showDialog(null, req);
        if (dialog == null) {
            sendError(ex, 409, "cancelled");
            return;
        }
        // The session keeps the chosen entry and password; the reply carries only the token and
        // the idle timeout.
        SignSession session = SessionStore.create(dialog.getSelectedEntry(), dialog.getEnteredPassword());
        sendJson(ex, 200, Map.of("token", session.token, "idle_timeout_ms", SessionStore.IDLE_TIMEOUT_MS));
    }

    /** Runs the two-step dialog on the Swing event thread; null when the user cancels. */
    private static SignDialog showDialog(File pdf, SignRequest req) throws Exception {
        // Built on the request thread and shown on the event thread through invokeAndWait, which
        // waits for showAndWait to return; the one-slot array carries the outcome out of the
        // lambda.
        SignDialog dialog = new SignDialog(null, pdf, req);
        SignDialog.Outcome[] outcome = new SignDialog.Outcome[1];
        SwingUtilities.invokeAndWait(() -> outcome[0] = dialog.showAndWait());
        return outcome[0] == SignDialog.Outcome.SIGN ? dialog : null;
    }

    /** The entry, its key to be read with the password typed in the dialog when one was typed. */
    private static CertificateManager.Entry withPassword(CertificateManager.Entry entry, char[] password) {
        // With no typed password the entry is used as is; otherwise a copy carries the password
        // for reading its key.
        if (password == null || password.length == 0) return entry;
        return new CertificateManager.Entry(entry.alias, entry.cert, entry.source, entry.keyStore, password);
    }

    private static SignBody readSignBody(HttpExchange ex) throws IOException {
        String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        SignBody body = GSON.fromJson(json, SignBody.class);
        // An empty body parses to null, and it is rejected the same way as a body that fails
        // isValid.
        if (body == null || !body.isValid()) {
            throw new BadRequest("Invalid sign request: positions, search_text or image_base64 missing");
        }
        return body;
    }

    /** Writes the uploaded PDF into the work folder. */
    private static File savePdf(SignBody body) throws IOException {
        if (body.pdf_base64 == null || body.pdf_base64.isBlank()) throw new BadRequest("pdf_base64 is required");
        byte[] bytes;
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped Base64 is accepted.
            bytes = Base64.getMimeDecoder().decode(body.pdf_base64);
        } catch (IllegalArgumentException e) {
            throw new BadRequest("pdf_base64 is not valid Base64");
        }
        // ISO-8859-1 maps each byte to one char, so this compares the first five bytes with
        // "%PDF-"; an upload shorter than five bytes yields a shorter string and fails.
        if (!new String(bytes, 0, Math.min(5, bytes.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            throw new BadRequest("pdf_base64 is not a PDF");
        }
        // Files go into Config.WORK_DIR with an upload_ prefix and a unique name, so concurrent
        // requests do not collide.
        File pdf = File.createTempFile("upload_", ".pdf", Config.WORK_DIR);
        Files.write(pdf.toPath(), bytes);
        return pdf;
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the case-sensitive "Bearer " scheme counts: "Bearer abc " gives "abc", while a
        // missing header or any other scheme gives null.
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    private static void sendPdf(HttpExchange ex, File pdf, SignRequest req) throws IOException {
        // The whole result is read into memory so the exact Content-Length can be sent before the
        // body.
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/pdf");
        if (req.document_name != null && !req.document_name.isBlank()) {
            // A trailing .pdf is dropped case-insensitively, and quote, backslash, slash, CR and
            // LF become underscores so the header stays a single quoted filename. For example, Q1
            // "draft".PDF becomes Q1 _draft__signed.pdf.
            String name = req.document_name.replaceAll("(?i)\\.pdf$", "").replaceAll("[\"\\\\/\\r\\n]", "_");
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "_signed.pdf\"");
        }
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        // Encoded before the headers are sent, so Content-Length counts UTF-8 bytes rather than
        // chars.
        byte[] bytes = GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        // String.valueOf turns a null message into "null", because Map.of rejects null values.
        sendJson(ex, status, Map.of("error", String.valueOf(message)));
    }
}
