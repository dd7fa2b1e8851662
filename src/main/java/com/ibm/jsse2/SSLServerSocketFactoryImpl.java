/*
 * Hands out server sockets tied to one SSLContextImpl: each createServerSocket overload builds an
 * SSLServerSocketImpl that starts from the context's settings. Cipher suite lists come from the
 * context's SSLConfig for the defaults, and from SSLConfig's static list for the supported suites.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Creates the server sockets of a context.
 */
final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {

    private final SSLContextImpl context;

    SSLServerSocketFactoryImpl(SSLContextImpl context) {
        this.context = context;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // Uses a backlog of 50 and a null address, which ServerSocket takes to mean all local
        // addresses.
        return new SSLServerSocketImpl(context, port, 50, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new SSLServerSocketImpl(context, port, backlog, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return new SSLServerSocketImpl(context, port, backlog, address);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return context.getSSLConfig().getEnabledCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return SSLConfig.getSupportedCipherSuites();
    }
}
