/*
 * Fakes the center's UpdateConf endpoint with a local JDK HttpServer that records the request
 * method and first body line and replies with the latest answer. The tests then check how
 * ConfigModifier form-encodes a change and how it maps each answer, or an unreachable center, to a
 * result code.
 */
package com.qq.conf;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ConfigModifierTest {
	private static HttpServer center;
	/**
	 * Volatile because the server's handler thread writes posted and reads answer, while the test
	 * thread does the reverse.
	 */
	private static volatile String posted;
	private static volatile String answer;

	@BeforeClass
	public static void startCenter() throws Exception {
		// Port 0 lets the system pick a free port, which each test reads back through getAddress.
		center = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		center.createContext("/configcenter/UpdateConf", exchange -> {
			posted = exchange.getRequestMethod() + " "
					+ new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
			byte[] body = (answer + "\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		center.start();
	}

	@AfterClass
	public static void stopCenter() {
		center.stop(0);
	}

	@Test
	public void postsTheChangeAndMapsTheAnswer() {
		int port = center.getAddress().getPort();
		answer = "UPDATE_SUCCESS";
		ConfigModifier.initModifier("127.0.0.1", port, 2);
		assertEquals(ConfigModifier.RESULT_SUC,
				ConfigModifier.modifyConfFile(ConfigModifier.APPEND_OP, "allow_ip", "comment", "测试 a&b"));
		// This pins the form: the fields in this order, and the value in UTF-8 with each Chinese
		// character as three %XX bytes, the space as '+', and '&' as %26 so it cannot split the
		// form.
		assertEquals("POST groupId=2&op=APPEND&confFileName=allow_ip&key=comment&value=%E6%B5%8B%E8%AF%95+a%26b",
				posted);
		answer = "MD5_EQUALS";
		// An answer saying the center's file is unchanged still counts as success.
		assertEquals(ConfigModifier.RESULT_SUC, modify(port));
		answer = "UPDATE_NOT_ALLOW";
		assertEquals(ConfigModifier.RESULT_NOTALLOW, modify(port));
		answer = "UPDATE_FAILED";
		assertEquals(ConfigModifier.RESULT_FAIL, modify(port));
	}

	@Test
	public void failsWhenNotInitialisedOrNothingListens() throws Exception {
		// port 0 is that of a modifier never initialised
		assertEquals(ConfigModifier.RESULT_UPDATEEXCEPTION, modify(0));
		// Binding and then closing a socket gives a port that very likely has no listener, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		assertEquals(ConfigModifier.RESULT_UPDATEEXCEPTION, modify(closed.getLocalPort()));
	}

	/**
	 * Uses the overload that takes address, port and group directly, so it works without
	 * initModifier.
	 */
	private static int modify(int port) {
		return ConfigModifier.modifyConfFile("127.0.0.1", port, 2, ConfigModifier.MODIFY_OP,
				"allow_ip", "ips", "172.31.0.1");
	}
}
