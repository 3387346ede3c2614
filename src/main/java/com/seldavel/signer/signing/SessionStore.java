package com.seldavel.signer.signing;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory store of signing sessions, keyed by opaque bearer token. Sessions
 * expire after {@link #IDLE_TIMEOUT_MS} of inactivity; lookups that resolve to
 * an expired or missing token return null.
 */
public class SessionStore {
    private static final Logger log = LoggerFactory.getLogger(SessionStore.class);

    /** 10 minutes idle timeout. */
    public static final long IDLE_TIMEOUT_MS = 10 * 60 * 1000L;

    /**
     * Static and shared by the whole JVM; sessions live only in memory.
     */
    private static final Map<String, SignSession> SESSIONS = new ConcurrentHashMap<>();

    private static final ScheduledExecutorService SWEEPER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "session-sweeper");
        t.setDaemon(true);
        return t;
    });

    static {
        // Runs every minute after a one-minute delay, so an expired session can stay in the map
        // about a minute past its timeout. touch() checks expiry itself, so a stale token is still
        // refused.
        SWEEPER.scheduleAtFixedRate(SessionStore::sweep, 1, 1, TimeUnit.MINUTES);
    }

    public static SignSession create(CertificateManager.Entry entry, char[] password) {
        // "sess_" plus 32 hex digits gives a 37-character token.
        String token = "sess_" + UUID.randomUUID().toString().replace("-", "");
        SignSession s = new SignSession(token, entry, password);
        SESSIONS.put(token, s);
        log.info("Session created: {} (active sessions: {})", mask(token), SESSIONS.size());
        return s;
    }

    /** Look up a session and refresh its last-access time. Returns null if missing/expired. */
    public static SignSession touch(String token) {
        if (token == null) return null;
        SignSession s = SESSIONS.get(token);
        if (s == null) return null;
        if (isExpired(s)) {
            SESSIONS.remove(token);
            log.info("Session expired on access: {}", mask(token));
            return null;
        }
        s.touch();
        return s;
    }

    /** Explicitly end a session. */
    public static void end(String token) {
        if (token == null) return;
        SignSession s = SESSIONS.remove(token);
        if (s != null) {
            log.info("Session ended: {} (active: {})", mask(token), SESSIONS.size());
        }
    }

    /** Shortened token for logging, so the full bearer token never reaches the log. */
    private static String mask(String token) {
        // Keeps "sess_" plus the first 4 hex digits; any token of 9 characters or fewer is fully
        // hidden as "***".
        return token.length() > 9 ? token.substring(0, 9) + "..." : "***";
    }

    private static boolean isExpired(SignSession s) {
        // Strictly greater: a session idle for exactly IDLE_TIMEOUT_MS is still valid.
        return System.currentTimeMillis() - s.lastAccessMillis > IDLE_TIMEOUT_MS;
    }

    private static void sweep() {
        int removed = 0;
        // ConcurrentHashMap iteration tolerates removal during the loop without
        // ConcurrentModificationException.
        for (Map.Entry<String, SignSession> e : SESSIONS.entrySet()) {
            if (isExpired(e.getValue())) {
                SESSIONS.remove(e.getKey());
                removed++;
            }
        }
        if (removed > 0) {
            log.info("Sweeper removed {} expired session(s); active: {}", removed, SESSIONS.size());
        }
    }
}
