// Stand-in for the JDK's SunMSCAPI provider, for machines without Windows: the
// current user's certificate stores "Windows-MY" and "Windows-ROOT" are kept as
// PKCS12 files Windows-MY.p12 and Windows-ROOT.p12 in the folder that the system
// property mscapi.stub.dir names, and SHA256withRSA signs through the JDK's own.
// Not part of the program's jar; see the README.
package winstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.Callable;

public final class MscapiStubProvider extends Provider {

    /** System property naming the folder of the store files. */
    public static final String DIR_PROPERTY = "mscapi.stub.dir";

    /** Password of the store files and of their keys (keytool -deststorepass). */
    public static final char[] STORE_PASSWORD = "changeit".toCharArray();

    public MscapiStubProvider() {
        super("SunMSCAPI", "17", "Stand-in for the Windows certificate store, kept in PKCS12 files");
        for (String type : new String[] {"Windows-MY", "Windows-ROOT"}) {
            putService(new Service(this, "KeyStore", type, FileStore.class.getName(), null, null) {
                @Override public Object newInstance(Object param) throws NoSuchAlgorithmException {
                    return new FileStore(type);
                }
            });
        }
        // Only SHA256withRSA is registered here, beside the two KeyStore types. SunMSCAPI also
        // offers other signature algorithms and RSA Cipher and KeyPairGenerator services, so
        // requests for those fail with this provider.
        putService(new Service(this, "Signature", "SHA256withRSA", JdkSignature.class.getName(), null, null) {
            @Override public Object newInstance(Object param) throws NoSuchAlgorithmException {
                return new JdkSignature("SHA256withRSA");
            }
        });
    }

    /** A store kept in its PKCS12 file: read by load(null, null), written back when a certificate is added. */
    static final class FileStore extends KeyStoreSpi {
        private final String type;
        private final KeyStore store;

        FileStore(String type) throws NoSuchAlgorithmException {
            this.type = type;
            try {
                store = KeyStore.getInstance("PKCS12");
            } catch (KeyStoreException e) {
                throw new NoSuchAlgorithmException(e);
            }
        }

        private File file() {
            String dir = System.getProperty(DIR_PROPERTY, System.getProperty("user.home") + "/.mscapi-stub");
            return new File(dir, type + ".p12");
        }

        private static <T> T read(Callable<T> call) {
            try {
                return call.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public void engineLoad(InputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            File file = file();
            if (!file.exists()) {
                store.load(null, null);
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, STORE_PASSWORD);
            }
        }

        /** As the Windows store does, keys come without a password. */
        @Override public Key engineGetKey(String alias, char[] password)
                throws NoSuchAlgorithmException, UnrecoverableKeyException {
            return read(() -> store.getKey(alias, STORE_PASSWORD));
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            return read(() -> store.getCertificateChain(alias));
        }

        @Override public Certificate engineGetCertificate(String alias) {
            return read(() -> store.getCertificate(alias));
        }

        @Override public Enumeration<String> engineAliases() {
            return read(store::aliases);
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            return read(() -> store.isKeyEntry(alias));
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            return read(() -> store.getCertificateAlias(cert));
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            store.setCertificateEntry(alias, cert);
            File file = file();
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, STORE_PASSWORD);
            } catch (IOException | GeneralSecurityException e) {
                throw new KeyStoreException(e);
            }
        }

        // Not used by the program.
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        /**
         * KeyStore.containsAlias and size throw here, whereas SunMSCAPI answers them from its
         * loaded entries.
         */
        @Override public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        /**
         * KeyStore.store throws here; SunMSCAPI accepts a null stream and password and writes
         * nothing, since its entries already live in the Windows store.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    /** Signs through the JDK's own RSA signature. */
    static final class JdkSignature extends SignatureSpi {
        private final Signature jdk;

        JdkSignature(String algorithm) throws NoSuchAlgorithmException {
            try {
                jdk = Signature.getInstance(algorithm, "SunRsaSign");
            } catch (GeneralSecurityException e) {
                throw new NoSuchAlgorithmException(e);
            }
        }

        @Override protected void engineInitVerify(PublicKey key) throws InvalidKeyException { jdk.initVerify(key); }
        @Override protected void engineInitSign(PrivateKey key) throws InvalidKeyException { jdk.initSign(key); }
        @Override protected void engineUpdate(byte b) throws SignatureException { jdk.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { jdk.update(b, off, len); }
        @Override protected byte[] engineSign() throws SignatureException { return jdk.sign(); }
        @Override protected boolean engineVerify(byte[] sig) throws SignatureException { return jdk.verify(sig); }
        @Override @Deprecated protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }
        @Override @Deprecated protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }
}
