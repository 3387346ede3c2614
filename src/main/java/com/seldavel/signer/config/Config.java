/*
 * Holds process-wide settings, most of them read once from system properties when the class
 * initialises, each with a built-in default. Initialisation also creates the work directory under
 * java.io.tmpdir.
 */
package com.seldavel.signer.config;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class Config {

    /**
     * A non-numeric signer.port makes class initialisation fail with a NumberFormatException, so
     * the first use of Config throws.
     */
    public static final int SERVER_PORT = Integer.parseInt(System.getProperty("signer.port", "18899"));
    public static final String SERVER_HOST = System.getProperty("signer.host", "127.0.0.1");
    /** Web page origins (comma-separated) allowed to call the local API from a browser. */
    public static final List<String> ALLOWED_ORIGINS =
            Arrays.asList(System.getProperty("signer.allowed.origins", "").split("\\s*,\\s*"));

    public static final String KEYSTORE_RESOURCE = "/signer-keystore.p12";
    public static final String KEYSTORE_PASSWORD = System.getProperty("signer.keystore.password", "RahoFree2026");
    public static final String KEYSTORE_TYPE = "PKCS12";

    public static final int HTTP_TIMEOUT_MS = 30000;
    public static final File WORK_DIR = new File(System.getProperty("java.io.tmpdir"), "seldavel-signer");

    public static final String APP_NAME = "SeldaVel PDF Signer";
    public static final String VERSION = "1.5.0";

    static {
        // Throwing here turns an uncreatable work folder into an initialisation error on first
        // access to Config, before any code tries to use a path under it.
        if (!WORK_DIR.exists() && !WORK_DIR.mkdirs()) {
            throw new IllegalStateException("Cannot create work dir: " + WORK_DIR);
        }
    }

    private Config() {}
}
