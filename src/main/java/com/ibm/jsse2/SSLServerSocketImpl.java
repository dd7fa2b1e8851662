/*
 * Listens for TCP connections and turns each accepted one into an SSLSocketImpl that carries the
 * cipher suites, protocols, client-authentication and session-creation settings held here. The
 * setters change only this object, and each accept passes the current values to the new socket, so
 * a change affects later connections only. No handshake runs in accept; it starts when the socket
 * is first read or written, or when startHandshake or getSession is called.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * A server socket whose accepted sockets run TLS with the settings made here.
 */
final class SSLServerSocketImpl extends SSLServerSocket {

    private final SSLContextImpl context;
    private String[] enabledCipherSuites;
    private String[] enabledProtocols;
    private boolean needClientAuth;
    private boolean wantClientAuth;
    private boolean useClientMode;
    private boolean enableSessionCreation = true;

    SSLServerSocketImpl(SSLContextImpl context, int port, int backlog, InetAddress address) throws IOException {
        super(port, backlog, address);
        this.context = context;
        // Starts from the context's defaults, and the protocol array is cloned so this socket does
        // not share the context's own array.
        enabledCipherSuites = context.getSSLConfig().getEnabledCipherSuites();
        enabledProtocols = context.defaultProtocols.clone();
    }

    @Override
    public Socket accept() throws IOException {
        // The accepted socket runs as a server unless setUseClientMode(true) was called, in which
        // case it handshakes as a client.
        SSLSocketImpl socket = new SSLSocketImpl(context, !useClientMode);
        socket.setEnabledCipherSuites(enabledCipherSuites);
        socket.setEnabledProtocols(enabledProtocols);
        // Need wins; because the setters below keep at most one of the two flags true, the else
        // branch either sets want or leaves both off.
        if (needClientAuth)
            socket.setNeedClientAuth(true);
        else
            socket.setWantClientAuth(wantClientAuth);
        socket.setEnableSessionCreation(enableSessionCreation);
        // implAccept waits for a connection and attaches it to the socket, and only after that do
        // the plain streams exist, so connected must come next; its null host makes getPeerHost
        // fall back to the remote IP address.
        implAccept(socket);
        socket.connected(null);
        return socket;
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return enabledCipherSuites.clone();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        enabledCipherSuites = SSLConfig.checkCipherSuites(suites);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return SSLConfig.getSupportedCipherSuites();
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolDefaults.SUPPORTED_PROTOCOL_NAMES.clone();
    }

    @Override
    public String[] getEnabledProtocols() {
        return enabledProtocols.clone();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        enabledProtocols = SSLConfig.checkProtocols(protocols);
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        // Setting need clears want, and setWantClientAuth clears need, so at most one of the two
        // is ever true.
        needClientAuth = need;
        wantClientAuth = false;
    }

    @Override
    public boolean getNeedClientAuth() {
        return needClientAuth;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        wantClientAuth = want;
        needClientAuth = false;
    }

    @Override
    public boolean getWantClientAuth() {
        return wantClientAuth;
    }

    @Override
    public void setUseClientMode(boolean mode) {
        useClientMode = mode;
    }

    @Override
    public boolean getUseClientMode() {
        return useClientMode;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }
}
