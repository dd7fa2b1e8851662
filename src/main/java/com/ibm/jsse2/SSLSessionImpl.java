/*
 * Holds what one handshake settled for a connection: protocol version, cipher suite, session ID,
 * peer host and port, master secret, private key and certificate chains, plus application values
 * bound by name. The identity fields are final, while the handshake code fills in secrets and
 * certificates through the package-private setters. A session joins a SessionContextImpl through
 * setContext and leaves it on invalidate, after which it can no longer be resumed. nullSession
 * stands for a connection whose handshake has not completed.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

/**
 * An SSL session: the state a handshake negotiates and a later one may resume.
 */
final class SSLSessionImpl implements SSLSession {

    // the null session, before any handshake
    static final SSLSessionImpl nullSession = new SSLSessionImpl(ProtocolDefaults.UNKNOWN, CipherSuite.C_NULL,
            Collections.<SignatureAndHashAlgorithm>emptyList(), new SessionId(new byte[0]), null, -1);

    private final ProtocolDefaults version;
    private final CipherSuite suite;
    private final Collection<SignatureAndHashAlgorithm> localAlgorithms;
    private final SessionId id;
    private final String host;
    private final int port;
    /**
     * Set when the object is built; lastAccessedTime starts at the same instant and changes only
     * through setLastAccessedTime.
     */
    private final long creationTime = System.currentTimeMillis();
    private long lastAccessedTime = creationTime;
    private SecretKey masterSecret;
    private PrivateKey privateKey;
    private X509Certificate[] peerCertificates;
    private X509Certificate[] localCertificates;
    private boolean invalidated;
    private SessionContextImpl context;
    /**
     * Backs putValue, getValue, removeValue and getValueNames; every access locks the map itself.
     */
    private final Map<String, Object> values = new HashMap<>();

    SSLSessionImpl(ProtocolDefaults version, CipherSuite suite, Collection<SignatureAndHashAlgorithm> localAlgorithms,
            SessionId id, String host, int port) {
        this.version = version;
        this.suite = suite;
        this.localAlgorithms = localAlgorithms;
        this.id = id;
        this.host = host;
        this.port = port;
    }

    /**
     * Builds a fresh SessionId from the random source, for a newly negotiated session.
     */
    SSLSessionImpl(ProtocolDefaults version, CipherSuite suite, Collection<SignatureAndHashAlgorithm> localAlgorithms,
            SecureRandom random, String host, int port) {
        this(version, suite, localAlgorithms, new SessionId(random), host, port);
    }

    SecretKey getMasterSecret() {
        return masterSecret;
    }

    void setMasterSecret(SecretKey secret) {
        masterSecret = secret;
    }

    void setLastAccessedTime(long time) {
        lastAccessedTime = time;
    }

    void setLocalPrivateKey(PrivateKey key) {
        privateKey = key;
    }

    void setPeerCertificates(X509Certificate[] chain) {
        peerCertificates = chain;
    }

    void setLocalCertificates(X509Certificate[] chain) {
        localCertificates = chain;
    }

    // the session can be resumed
    boolean isRejoinable() {
        // A session with an empty ID, as nullSession has, cannot be resumed, and neither can an
        // invalidated one.
        return id.length() != 0 && !invalidated;
    }

    SessionId getSessionId() {
        return id;
    }

    CipherSuite getSuite() {
        return suite;
    }

    ProtocolDefaults getProtocolVersion() {
        return version;
    }

    // compression method: always null
    byte getCompression() {
        return 0;
    }

    void setContext(SessionContextImpl sessionContext) {
        context = sessionContext;
    }

    @Override
    public byte[] getId() {
        return id.getId();
    }

    @Override
    public SSLSessionContext getSessionContext() {
        return context;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public void invalidate() {
        // Sets the flag first, then removes the session from its context and detaches it, so
        // getSessionContext returns null afterwards and a second call only sets the flag again.
        invalidated = true;
        if (context != null) {
            context.remove(this);
            context = null;
        }
    }

    @Override
    public boolean isValid() {
        // nullSession is never valid, even though nothing ever invalidates it.
        return !invalidated && this != nullSession;
    }

    @Override
    public void putValue(String name, Object value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException("arguments can not be null");
        }
        // Only the map update is locked, and the binding listeners are called outside the lock, so
        // a listener can call back into this session. The new value hears that it is bound before
        // the replaced value hears that it is unbound; putting the same listener twice under one
        // name sends it both calls.
        Object old;
        synchronized (values) {
            old = values.put(name, value);
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
        }
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public Object getValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("argument can not be null");
        }
        synchronized (values) {
            return values.get(name);
        }
    }

    @Override
    public void removeValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("argument can not be null");
        }
        Object old;
        synchronized (values) {
            // valueUnbound fires only if a value was stored; removing a missing name does nothing.
            old = values.remove(name);
        }
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public String[] getValueNames() {
        synchronized (values) {
            // The names are copied while the lock is held, so the returned array does not change
            // with later puts or removals.
            return new ArrayList<>(values.keySet()).toArray(new String[0]);
        }
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        // A missing chain means the peer did not authenticate; callers get the exception, never
        // null.
        if (peerCertificates == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // The array is cloned, but the certificate objects in it are shared with the session.
        return peerCertificates.clone();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return localCertificates == null ? null : localCertificates.clone();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        if (peerCertificates == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // The principal is the subject of the first entry in the chain.
        return peerCertificates[0].getSubjectX500Principal();
    }

    @Override
    public Principal getLocalPrincipal() {
        // Returns null when no local chain was set, whereas the peer side throws.
        return localCertificates == null ? null : localCertificates[0].getSubjectX500Principal();
    }

    @Override
    public String getCipherSuite() {
        return suite.name;
    }

    @Override
    public String getProtocol() {
        return version.name;
    }

    @Override
    public String getPeerHost() {
        return host;
    }

    @Override
    public int getPeerPort() {
        return port;
    }

    @Override
    public int getPacketBufferSize() {
        // Both buffer sizes are fixed and do not depend on the negotiated suite or version.
        return 16921;
    }

    @Override
    public int getApplicationBufferSize() {
        return 16384;
    }

    @Override
    public String toString() {
        return "[Session-" + id + ", " + suite + "]";
    }
}
