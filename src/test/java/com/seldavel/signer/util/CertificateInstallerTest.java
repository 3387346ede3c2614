/*
 * Calls CertificateInstaller.ensureTrusted twice against an empty root store in a new temporary
 * folder. It then checks that the root store holds exactly one certificate: the one under the
 * first alias of the keystore bundled as Config.KEYSTORE_RESOURCE. Starting from an empty folder
 * is what lets a count of one show that the second call added nothing.
 */
package com.seldavel.signer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.seldavel.signer.config.Config;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import winstub.MscapiStubProvider;
import winstub.WindowsStubLauncher;

class CertificateInstallerTest {

    @Test
    void serviceCertificateIsTrustedOnceOverRepeatedStarts() throws Exception {
        File dir = Files.createTempDirectory("mscapi-root").toFile();
        System.setProperty(MscapiStubProvider.DIR_PROPERTY, dir.getPath());
        WindowsStubLauncher.prepare();

        CertificateInstaller.ensureTrusted();
        CertificateInstaller.ensureTrusted();

        KeyStore root = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
        root.load(null, null);
        assertEquals(1, Collections.list(root.aliases()).size());
        KeyStore own = KeyStore.getInstance(Config.KEYSTORE_TYPE);
        own.load(getClass().getResourceAsStream(Config.KEYSTORE_RESOURCE), Config.KEYSTORE_PASSWORD.toCharArray());
        assertNotNull(root.getCertificateAlias(own.getCertificate(own.aliases().nextElement())));
    }
}
