/*
 * Holds one signing session: its token, chosen certificate entry, optional password, and a
 * last-access time that SessionStore compares against its idle timeout.
 */
package com.seldavel.signer.signing;

public class SignSession {
    public final String token;
    public final CertificateManager.Entry certEntry;
    /** Optional; may be null. */
    public final char[] password;
    /**
     * Volatile so a time written by touch() is seen by the separate sweeper thread.
     */
    public volatile long lastAccessMillis;

    public SignSession(String token, CertificateManager.Entry certEntry, char[] password) {
        this.token = token;
        this.certEntry = certEntry;
        this.password = password;
        this.lastAccessMillis = System.currentTimeMillis();
    }

    public void touch() {
        this.lastAccessMillis = System.currentTimeMillis();
    }
}
