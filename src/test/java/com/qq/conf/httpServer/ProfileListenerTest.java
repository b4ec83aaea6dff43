/*
 * Starts ProfileListener on port 9000 and a fake center on the namespace's local address, then
 * pushes raw HTTP/1.0 GET lines from a chosen source address. A push names the center (ccs), the
 * group, the file and an MD5. The listener fetches the file, checks the hash, writes the file
 * under ProfileManager's path, reloads it and notifies the registered callbacks. The listener's
 * answer is the last line of its response.
 */
package com.qq.conf.httpServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.qq.conf.NotifyFileUpdate;
import com.qq.conf.ProfileManager;
import com.sun.net.httpserver.HttpServer;

// Runs inside the network namespace of the README's command, whose lo holds 172.31.0.1.
public class ProfileListenerTest {
	private static final String LOCAL_IP = "172.31.0.1";
	/**
	 * A thread-safe list, because callbacks may run on a thread other than the test's.
	 */
	private static final List<String> notified = new CopyOnWriteArrayList<String>();
	private static HttpServer center;
	private static volatile byte[] served;
	private static volatile String fetched;

	@BeforeClass
	public static void listenAndServe() throws Exception {
		assertEquals(9000, ProfileListener.listen());
		center = HttpServer.create(new InetSocketAddress(LOCAL_IP, 0), 0);
		center.createContext("/configcenter/config_center", exchange -> {
			fetched = exchange.getRequestURI().toString();
			// no length given: the client's HTTP/1.0 fetch reads until the connection closes
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(served);
			exchange.close();
		});
		center.start();
		NotifyFileUpdate.registInterface(notified::add);
	}

	@Test
	public void pushedFileIsFetchedWrittenReloadedAndNotified() throws Exception {
		// A value that is new on every run makes the file really change, so the first push answers
		// UPDATED rather than EQUALS.
		String value = "v" + System.nanoTime();
		served = ("key=" + value + "\n").getBytes("UTF-8");
		assertEquals("UPDATED", push(LOCAL_IP, LOCAL_IP, "pushed", md5(served)));
		// The listener fetched from the host:port given in ccs and passed g and f through as the
		// query.
		assertEquals("/configcenter/config_center?g=3&f=pushed", fetched);
		assertArrayEquals(served, Files.readAllBytes(Paths.get(ProfileManager.getpath(), "pushed")));
		assertEquals(value, ProfileManager.getByKey("pushed.key"));
		assertEquals("pushed", notified.get(notified.size() - 1));
		// The same MD5 again: the written file already matches, so the listener answers EQUALS.
		assertEquals("EQUALS", push(LOCAL_IP, LOCAL_IP, "pushed", md5(served)));
	}

	@Test
	public void badPushesAreRefused() throws Exception {
		served = "key=served\n".getBytes("UTF-8");
		assertEquals("NOT EQUALS", push(LOCAL_IP, LOCAL_IP, "pushed", md5("key=other\n".getBytes("UTF-8"))));
		assertEquals("PARA_ERROR", push(LOCAL_IP, LOCAL_IP, "pushed", ""));
		assertEquals("PROTOCOL ERROR", push(LOCAL_IP, "127.0.0.1", "pushed", md5(served)));
		assertEquals("IP_ERROR", push("127.0.0.1", LOCAL_IP, "pushed", md5(served)));
		// A file name that climbs out of the config path is refused, and nothing is created there.
		assertEquals("PARA_ERROR", push(LOCAL_IP, LOCAL_IP, "../escaped", md5(served)));
		assertFalse(new File(ProfileManager.getpath(), "../escaped").exists());
		// 172.32.0.0 is past 172.16.0.0/12, so no intranet address
		final StringBuilder answer = new StringBuilder();
		// Driven through a fake NetAdapter, because no real socket here can come from 172.32.0.1.
		new RequestHandler(new NetAdapter() {
			public String getFirstLineInput() {
				return "GET /?ccs=172.32.0.1%3A0&g=3&f=pushed&md5=0 HTTP/1.0";
			}
			public void write(byte[] out) {
				answer.append(new String(out));
			}
			public String getRemoteIp() {
				return "172.32.0.1";
			}
			public void close() {
			}
		}).run();
		// The response carries headers, a blank line, and then the answer as its body.
		assertTrue(answer.toString().endsWith("\r\n\r\nIP_ERROR"));
	}

	private static String push(String fromIp, String ccsIp, String file, String md5) throws Exception {
		// Binding the local end to fromIp makes that the remote address the listener checks.
		try (Socket socket = new Socket(InetAddress.getByName(LOCAL_IP), 9000, InetAddress.getByName(fromIp), 0)) {
			socket.getOutputStream().write(("GET /?ccs=" + ccsIp + "%3A" + center.getAddress().getPort()
					+ "&g=3&f=" + file + "&md5=" + md5 + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String answer = null;
			// Reads until the connection closes and keeps the last line, which is the answer body.
			for (String line; (line = in.readLine()) != null;) {
				answer = line;
			}
			return answer;
		}
	}

	private static String md5(byte[] data) throws Exception {
		// Signum 1 keeps the digest positive, and %032x restores leading zeros, giving 32
		// lower-case hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}
}
