package com.seldavel.signer.signing;

import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads signing certificates from two sources:
 *
 * <ol>
 *   <li><b>PFX file bundles</b> — opened with a caller-supplied password.</li>
 *   <li><b>Windows Certificate Store</b> ("Windows-MY") — certificates installed
 *       for the current user, accessed through the JDK's SunMSCAPI provider.</li>
 * </ol>
 *
 * For Windows-store certificates no password is passed to the key store. For PFX,
 * each {@link Entry} holds enough state to lazily resolve keys via the underlying
 * {@link KeyStore}.
 */
public class CertificateManager {
    private static final Logger log = LoggerFactory.getLogger(CertificateManager.class);

    public enum Source {
        PFX_FILE,   // certificate + key loaded from a .pfx file
        WINDOWS_MY  // certificate + key live in the Windows cert store
    }

    /**
     * A UI-friendly entry with a readable {@link #displayName()}.
     */
    public static class Entry {
        public final String alias;
        public final X509Certificate cert;
        public final Source source;

        /** Source KeyStore — used to {@link KeyStore#getKey(String, char[])} on demand. */
        public final KeyStore keyStore;
        /** Password for PFX source; null for Windows-MY. */
        public final char[] password;

        public Entry(String alias, X509Certificate cert, Source source, KeyStore keyStore, char[] password) {
            this.alias = alias;
            this.cert = cert;
            this.source = source;
            this.keyStore = keyStore;
            this.password = password;
        }

        /** Subject CN, issuer CN and source, for display. */
        public String displayName() {
            String cn = extractCN(cert.getSubjectX500Principal().getName());
            String issuer = extractCN(cert.getIssuerX500Principal().getName());
            return String.format("%s  —  issued by %s  [%s]", cn, issuer, source);
        }

        public static String extractCN(String dn) {
            // Split only on commas not preceded by a backslash, so an escaped comma inside a value
            // (as in "CN=Doe\, Jane") stays in one part.
            for (String part : dn.split("(?<!\\\\),")) {
                part = part.trim();
                // The first CN found wins; unescapeValue removes RFC 2253 escapes, so "Doe\, Jane"
                // displays as "Doe, Jane".
                if (part.startsWith("CN=")) return Rdn.unescapeValue(part.substring(3)).toString();
            }
            // With no CN, the whole DN is returned, so the display name is never empty.
            return dn;
        }

        /** Resolve the private key for this entry. */
        public PrivateKey getPrivateKey() throws Exception {
            // For Windows-MY entries the password is null.
            return (PrivateKey) keyStore.getKey(alias, password);
        }

        /** Resolve the full certificate chain. */
        public Certificate[] getChain() throws Exception {
            return keyStore.getCertificateChain(alias);
        }
    }

    /** Load all key entries with X.509 certificates from a PFX file. */
    public static List<Entry> loadFromPfx(File pfxFile, char[] password) throws Exception {
        log.info("Loading PFX: {}", pfxFile.getAbsolutePath());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream fis = new FileInputStream(pfxFile)) {
            // A wrong password makes load throw, and the exception goes to the caller. Each Entry
            // keeps this same array, not a copy, so clearing it later breaks getPrivateKey.
            ks.load(fis, password);
        }
        List<Entry> out = new ArrayList<>();
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!ks.isKeyEntry(alias)) continue;
            Certificate c = ks.getCertificate(alias);
            // Secret-key entries have no certificate; getCertificate returns null, which fails
            // instanceof, so they are dropped here.
            if (c instanceof X509Certificate x) {
                // All entries from one file share the same KeyStore instance.
                out.add(new Entry(alias, x, Source.PFX_FILE, ks, password));
            }
        }
        log.info("Found {} usable certificate(s) in PFX", out.size());
        return out;
    }

    /**
     * Enumerate certificates from the Windows certificate store, opened via the
     * JDK's {@code Windows-MY} KeyStore.
     *
     * <p>Only certificates that meet <em>all</em> signing requirements are returned:</p>
     * <ul>
     *   <li>Is a key entry whose private key can actually be obtained.</li>
     *   <li>Currently valid per {@link X509Certificate#checkValidity()}.</li>
     *   <li>Key usage includes {@code DIGITAL SIGNATURE} or {@code NON REPUDIATION}
     *       (or has no key-usage extension at all, which is permissive).</li>
     * </ul>
     */
    public static List<Entry> loadFromWindowsMY() {
        List<Entry> out = new ArrayList<>();
        String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("win")) {
            log.info("Skipping Windows-MY enumeration (OS: {})", os);
            return out;
        }
        try {
            Provider provider = Security.getProvider("SunMSCAPI");
            if (provider == null) {
                log.warn("SunMSCAPI provider not available; skipping Windows store");
                return out;
            }
            KeyStore ks = KeyStore.getInstance("Windows-MY", provider);
            // Windows-MY reads the current user's store itself, so there is no stream and no
            // password.
            ks.load(null, null);
            Enumeration<String> aliases = ks.aliases();
            int total = 0, usable = 0;
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // 1) Certs without a private key can't be used for signing.
                if (!ks.isKeyEntry(alias)) continue;
                // Counts every key entry before the remaining filters, so the logged total can
                // exceed the usable count.
                total++;
                Certificate c = ks.getCertificate(alias);
                if (!(c instanceof X509Certificate x)) continue;

                // 2) Key usage — must have DIGITAL SIGNATURE (bit 0) or NON REPUDIATION (bit 1).
                //    (No KeyUsage extension at all → treated as permissive.)
                boolean[] ku = x.getKeyUsage();
                if (ku != null && !ku[0] && !ku[1]) continue;

                // 3) Validity window — must be now within [notBefore, notAfter].
                try {
                    x.checkValidity();
                } catch (Exception expiredOrNotYet) {
                    log.debug("Skipping cert '{}' — expired / not yet valid", alias);
                    continue;
                }

                // 4) Private key actually obtainable (null or an exception means it isn't).
                try {
                    // The key is fetched only to test access and is not kept; Entry.getPrivateKey
                    // fetches it again at signing time.
                    Key key = ks.getKey(alias, null);
                    if (key == null) {
                        log.debug("Skipping cert '{}' — private key unavailable (token unplugged?)", alias);
                        continue;
                    }
                } catch (Exception keyEx) {
                    log.debug("Skipping cert '{}' — key access failed: {}", alias, keyEx.getMessage());
                    continue;
                }

                out.add(new Entry(alias, x, Source.WINDOWS_MY, ks, null));
                usable++;
            }
            log.info("Windows-MY store: {} cert(s) total, {} usable", total, usable);
        } catch (Exception e) {
            log.warn("Could not read Windows-MY store: {}", e.getMessage());
        }
        return out;
    }
}
