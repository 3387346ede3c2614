package com.seldavel.signer.util;

import com.seldavel.signer.config.Config;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the local HTTPS service's certificate (from the bundled keystore)
 * trusted by the user's browsers, so that a web page may call
 * https://localhost. On Windows it is added to the current user's trusted
 * root store ("Windows-ROOT" of the SunMSCAPI provider) unless it is there
 * already; elsewhere it is skipped.
 */
public class CertificateInstaller {
    private static final Logger log = LoggerFactory.getLogger(CertificateInstaller.class);

    public static void ensureTrusted() throws Exception {
        // Any os.name whose lower case contains "win" counts as Windows.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("win")) {
            log.info("Skipping certificate trust setup (OS: {})", os);
            return;
        }
        Provider provider = Security.getProvider("SunMSCAPI");
        if (provider == null) {
            throw new IllegalStateException("SunMSCAPI provider not available");
        }
        KeyStore own = KeyStore.getInstance(Config.KEYSTORE_TYPE);
        try (InputStream is = CertificateInstaller.class.getResourceAsStream(Config.KEYSTORE_RESOURCE)) {
            if (is == null) throw new IllegalStateException("Keystore not found on classpath: " + Config.KEYSTORE_RESOURCE);
            own.load(is, Config.KEYSTORE_PASSWORD.toCharArray());
        }
        // Only the first alias is used; an empty keystore throws here.
        String alias = own.aliases().nextElement();
        Certificate cert = own.getCertificate(alias);

        KeyStore root = KeyStore.getInstance("Windows-ROOT", provider);
        // Windows stores load from the system, with a null stream and password.
        root.load(null, null);
        // The lookup is by certificate, not alias, so later runs add no duplicate.
        if (root.getCertificateAlias(cert) != null) {
            log.info("Local service certificate already trusted");
            return;
        }
        // The entry is stored under the app name with the bundled alias in brackets.
        root.setCertificateEntry(Config.APP_NAME + " (" + alias + ")", cert);
        log.info("Local service certificate added to the trusted root store");
    }

    private CertificateInstaller() {}
}
