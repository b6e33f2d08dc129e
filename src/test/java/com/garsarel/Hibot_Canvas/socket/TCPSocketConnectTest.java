package com.garsarel.Hibot_Canvas.socket;

import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TCPSocketConnectTest {

    /**
     * Filled from the socket's thread and drained by the test thread; JUnit 4 makes a fresh
     * instance per test, so events never carry over between tests.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    TCPSocketConnect connect(int port) {
        TCPSocketConnect socket = new TCPSocketConnect(new TCPSocketCallback() {
            public void tcp_receive(byte[] buffer) { events.add("receive " + new String(buffer)); }
            public void tcp_connected() { events.add("connected"); }
            public void tcp_disconnect() { events.add("disconnect"); }
            public void tcp_connecterror() { events.add("error"); }
        });
        socket.setAddress("127.0.0.1", port);
        new Thread(socket).start();
        return socket;
    }

    @Test
    public void connectsReceivesExactlyWhatIsSentWritesAndIsSilentAfterDisconnect() throws Exception {
        // Port 0 picks any free port, and binding to loopback keeps the server local.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            TCPSocketConnect socket = connect(server.getLocalPort());
            // Blocks until the socket's thread connects, which is why connect runs first.
            Socket peer = server.accept();
            assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
            assertTrue(socket.isConnect);
            OutputStream out = peer.getOutputStream();
            out.write("{\"statusCode\":200}".getBytes());
            out.flush();
            // Expects all 18 bytes in a single tcp_receive call.
            assertEquals("receive {\"statusCode\":200}", events.poll(5, TimeUnit.SECONDS));
            socket.write("{\"commandType\":5}".getBytes());
            InputStream in = peer.getInputStream();
            byte[] buffer = new byte[64];
            assertEquals("{\"commandType\":5}", new String(buffer, 0, in.read(buffer)));
            socket.disconnect();
            // Data sent after disconnect must raise no callback; the one-second poll returning
            // null shows none came.
            out.write("late".getBytes());
            assertNull(events.poll(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void aRefusedConnectionReportsAnError() throws Exception {
        int port;
        // Closing the server at once leaves a port with nothing listening, so the connect is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        connect(port);
        assertEquals("error", events.poll(10, TimeUnit.SECONDS));
    }
}
