/*
 * Presents one accepted Socket as a NetAdapter: it reads the request's first line as UTF-8, writes
 * and flushes raw bytes, reports the peer's address, and logs a failed close instead of throwing.
 */
package com.qq.conf.httpServer;

import com.qq.jutil.j4log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class SocketAdapter implements NetAdapter {
	private static Logger logger = Logger.getLogger("CoreErrorLog");
	private Socket socket = null;

	public SocketAdapter(Socket socket) {
		this.socket = socket;
	}

	public String getFirstLineInput() throws IOException {
		// Each call wraps a fresh BufferedReader, which may buffer bytes beyond the first line, so
		// call this once per connection.
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
	}

	public void write(byte[] out) throws IOException {
		OutputStream socketOut = socket.getOutputStream();
		socketOut.write(out);
		socketOut.flush();
	}

	public String getRemoteIp() {
		return socket.getInetAddress().getHostAddress();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			logger.warn("SocketAdapter.close()", e);
		}
	}
}
