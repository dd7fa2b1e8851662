/*
 * Makes client-mode SSLSocketImpl instances for one context, either unconnected or connected
 * through open. open binds a local address when one is given and then connects. No handshake is
 * started here; it waits for the first read, write or startHandshake.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Creates the client sockets of a context.
 */
final class SSLSocketFactoryImpl extends SSLSocketFactory {

    private final SSLContextImpl context;

    SSLSocketFactoryImpl(SSLContextImpl context) {
        this.context = context;
    }

    @Override
    public Socket createSocket() {
        return new SSLSocketImpl(context, false);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // InetSocketAddress resolves the name here; if the host cannot be resolved, connect fails.
        return open(new InetSocketAddress(host, port), null, 0);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return open(new InetSocketAddress(host, port), localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return open(new InetSocketAddress(address, port), null, 0);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return open(new InetSocketAddress(address, port), localAddress, localPort);
    }

    private Socket open(InetSocketAddress remote, InetAddress localAddress, int localPort) throws IOException {
        SSLSocketImpl socket = new SSLSocketImpl(context, false);
        // Binds only when a local address or port was given; a null address with a nonzero port
        // binds that port on the wildcard address.
        if (localAddress != null || localPort != 0)
            socket.bind(new InetSocketAddress(localAddress, localPort));
        // Socket.connect(SocketAddress) goes through the overridden connect(endpoint, timeout),
        // which records the host and the plain streams.
        socket.connect(remote);
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        throw new SocketException("Layered sockets are not supported");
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
