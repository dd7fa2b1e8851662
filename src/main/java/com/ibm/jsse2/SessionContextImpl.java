/*
 * Caches sessions under their id and, when a peer host is known, under "host:port", so a lookup by
 * either key finds the same session object. Each map access happens under the instance lock, so
 * the two maps change together. Lookups pass through live, which invalidates a session older than
 * the timeout and answers null. put records this context on the session and then trims the id map
 * down to the cache size, oldest insertion first.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * The session cache of a context: sessions by id and, for clients, by peer host and port.
 */
final class SessionContextImpl implements SSLSessionContext {

    /**
     * Insertion order here is what trim treats as age; putting an id that is already present keeps
     * its original place.
     */
    private final Map<SessionId, SSLSessionImpl> byId = new LinkedHashMap<>();
    /**
     * A later session for the same "host:port" replaces the earlier one here, while both stay in
     * byId.
     */
    private final Map<String, SSLSessionImpl> byPeer = new HashMap<>();
    /**
     * One day; 0 turns expiry off in live.
     */
    private int timeoutSeconds = 86400;
    /**
     * 0, the default, means no size limit, so trim removes nothing.
     */
    private int cacheSize;

    SessionContextImpl() {
    }

    synchronized SSLSessionImpl get(String host, int port) {
        return host == null ? null : live(byPeer.get(host + ':' + port));
    }

    synchronized SSLSessionImpl get(byte[] id) {
        return live(byId.get(new SessionId(id)));
    }

    synchronized void put(SSLSessionImpl session) {
        byId.put(session.getSessionId(), session);
        if (session.getPeerHost() != null) {
            byPeer.put(session.getPeerHost() + ':' + session.getPeerPort(), session);
        }
        session.setContext(this);
        trim();
    }

    synchronized void remove(SSLSessionImpl session) {
        byId.remove(session.getSessionId());
        // Removes by value, since the peer key is not passed in.
        byPeer.values().remove(session);
    }

    // null for an expired session, which leaves the cache
    private SSLSessionImpl live(SSLSessionImpl session) {
        if (session != null && timeoutSeconds > 0
                && System.currentTimeMillis() - session.getCreationTime() > timeoutSeconds * 1000L) {
            session.invalidate();
            return null;
        }
        return session;
    }

    private void trim() {
        // Walks a snapshot, so remove can change byId while the loop follows the oldest-first
        // order; each pass drops one session until the size fits.
        Iterator<SSLSessionImpl> oldest = new ArrayList<>(byId.values()).iterator();
        while (cacheSize > 0 && byId.size() > cacheSize) {
            remove(oldest.next());
        }
    }

    @Override
    public SSLSession getSession(byte[] sessionId) {
        if (sessionId == null) {
            throw new NullPointerException("session id cannot be null");
        }
        return get(sessionId);
    }

    @Override
    public synchronized Enumeration<byte[]> getIds() {
        List<byte[]> ids = new ArrayList<>();
        for (SessionId id : byId.keySet()) {
            ids.add(id.getId());
        }
        return Collections.enumeration(ids);
    }

    @Override
    public synchronized void setSessionTimeout(int seconds) {
        if (seconds < 0) {
            throw new IllegalArgumentException();
        }
        timeoutSeconds = seconds;
    }

    @Override
    public synchronized int getSessionTimeout() {
        return timeoutSeconds;
    }

    @Override
    public synchronized void setSessionCacheSize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        cacheSize = size;
        trim();
    }

    @Override
    public synchronized int getSessionCacheSize() {
        return cacheSize;
    }
}
