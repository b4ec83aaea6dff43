// A plain stand-in for the configuration center server, which commands other machines and is not rebuilt here.
// It holds group G's files as <configs folder>/<G>/<file>, serves them, changes them as ConfigModifier asks,
// and pushes each change to the clients given on its command line. JDK only; run from the project's root:
//     java stubs/configcenter/ConfigCenter.java <configs folder> <port> <client host:port>...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class ConfigCenter {
	private static final List<String> OPS = Arrays.asList("MODIFY", "ADD", "APPEND", "DELETE");
	private static File configs;
	private static int port;
	private static String[] clients;

	public static void main(String[] args) throws IOException {
		configs = new File(args[0]);
		port = Integer.parseInt(args[1]);
		clients = Arrays.copyOfRange(args, 2, args.length);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/configcenter/config_center", ConfigCenter::serveFile);
		server.createContext("/configcenter/UpdateConf", ConfigCenter::updateConf);
		// a pushed client fetches the file back while its push is still open
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("ConfigCenter serving " + configs + " on port " + port);
	}

	private static void serveFile(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		File file = new File(new File(configs, query.get("g")), query.get("f"));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			// no length given: an HTTP/1.0 fetch, as the client sends, then ends at the connection's close
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
		}
		exchange.close();
	}

	private static void updateConf(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		String group = form.get("groupId");
		String fileName = form.get("confFileName");
		String op = form.get("op");
		String key = form.get("key");
		File file = new File(new File(configs, group), fileName);
		String result = "UPDATE_NOT_ALLOW";
		if (file.isFile() && OPS.contains(op)) {
			Properties before = load(file);
			Properties after = (Properties) before.clone();
			String value = form.get("value");
			if (op.equals("DELETE")) {
				after.remove(key);
			} else if (op.equals("APPEND")) {
				after.setProperty(key, after.getProperty(key, "") + value);
			} else {
				after.setProperty(key, value);
			}
			result = "MD5_EQUALS";
			if (!after.equals(before)) {
				try (OutputStream out = new FileOutputStream(file)) {
					after.store(out, null);
				}
				result = "UPDATE_SUCCESS";
			}
		}
		System.out.println(op + " " + group + "/" + fileName + " " + key + ": " + result);
		byte[] body = (result + "\n").getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
		if (result.equals("UPDATE_SUCCESS")) {
			push(group, fileName, md5(Files.readAllBytes(file.toPath())));
		}
	}

	private static void push(String group, String fileName, String md5) {
		for (String client : clients) {
			String[] hostPort = client.split(":");
			try (Socket socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
				String ccs = URLEncoder.encode(socket.getLocalAddress().getHostAddress() + ":" + port, "UTF-8");
				socket.getOutputStream().write(("GET /?ccs=" + ccs + "&g=" + group + "&f=" + fileName
						+ "&md5=" + md5 + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
				String answer = new String(socket.getInputStream().readAllBytes(), "UTF-8");
				System.out.println("pushed " + group + "/" + fileName + " to " + client + ": "
						+ answer.substring(answer.lastIndexOf('\n') + 1));
			} catch (IOException e) {
				System.out.println("push to " + client + " failed: " + e);
			}
		}
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String field : (query == null ? "" : query).split("&")) {
			int eqIndex = field.indexOf('=');
			if (eqIndex > 0) {
				fields.put(field.substring(0, eqIndex), URLDecoder.decode(field.substring(eqIndex + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static Properties load(File file) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	private static String md5(byte[] data) throws IOException {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
