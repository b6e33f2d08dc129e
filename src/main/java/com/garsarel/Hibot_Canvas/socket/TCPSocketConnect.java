package com.garsarel.Hibot_Canvas.socket;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One TCP connection, run on its own thread: connects, reports tcp_connected, hands every chunk
 * read to tcp_receive and reports tcp_disconnect when the peer closes; a failed connect reports
 * tcp_connecterror instead. All callbacks come on that thread. Once disconnect() has returned, no
 * callback comes any more.
 */
public class TCPSocketConnect implements Runnable {
	/**
	 * Connect timeout in ms. Reads have none and block until data comes, the peer closes or
	 * disconnect() closes the socket.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	/**
	 * A tcp_receive chunk holds 1 to 4096 bytes. One message may come split over several chunks,
	 * or several messages in one.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Writes asked for on the UI thread are done here, in the order asked (no network on the UI
	 * thread).
	 */
	private static final Executor mainThreadWriter = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "TCPSocketConnect-write");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final TCPSocketCallback callback;
	/** Held while a callback runs, so that disconnect() can wait for it to end. */
	private final Object callbackLock = new Object();
	private String host;
	private int port;
	private Socket socket;
	private volatile OutputStream outputStream;
	private volatile boolean closed = false;
	public volatile boolean isConnect = false;

	public TCPSocketConnect(TCPSocketCallback callback) {
		this.callback = callback;
	}

	public void setAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public void run() {
		Socket s = new Socket();
		// Shares the lock with closeSocket. A disconnect() before this makes run() return; one
		// after it closes s and ends a pending connect.
		synchronized (this) {
			if (closed) {
				return;
			}
			socket = s;
		}
		InputStream inputStream;
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			inputStream = s.getInputStream();
			// outputStream is set only after connect, so send() drops data until then.
			outputStream = s.getOutputStream();
		} catch (IOException e) {
			closeSocket();
			synchronized (callbackLock) {
				if (!closed) {
					callback.tcp_connecterror();
				}
			}
			return;
		}
		isConnect = true;
		synchronized (callbackLock) {
			if (!closed) {
				callback.tcp_connected();
			}
		}
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			int length;
			while (!closed && (length = inputStream.read(buffer)) != -1) {
				synchronized (callbackLock) {
					if (!closed) {
						// A copy, because buffer is reused by the next read.
						callback.tcp_receive(Arrays.copyOf(buffer, length));
					}
				}
			}
		} catch (IOException e) {
			// the peer or disconnect() closed the socket
		}
		isConnect = false;
		closeSocket();
		synchronized (callbackLock) {
			if (!closed) {
				callback.tcp_disconnect();
			}
		}
	}

	/**
	 * May be called from any thread; from the UI thread the bytes are sent by a worker thread.
	 * Bytes written before the connection is up or after it is closed are dropped.
	 */
	public void write(final byte[] data) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mainThreadWriter.execute(new Runnable() {
				@Override
				public void run() {
					send(data);
				}
			});
		} else {
			send(data);
		}
	}

	private void send(byte[] data) {
		OutputStream out = outputStream;
		if (out == null || closed) {
			return;
		}
		// Locked on the stream, so writes from different threads do not interleave.
		synchronized (out) {
			try {
				out.write(data);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes the connection, also one that is still connecting or was never started, and waits
	 * for a callback in progress on the socket thread; no callback comes afterwards.
	 */
	public void disconnect() {
		// closed is set before the socket closes, so the socket thread, woken by the close, makes
		// no callback.
		closed = true;
		closeSocket();
		// Waits for a callback under way. A callback that calls disconnect() itself gets through,
		// as the lock is reentrant.
		synchronized (callbackLock) {
			isConnect = false;
		}
	}

	private synchronized void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
