/*
 * Sends one configuration change (an operation, a file name, a key and a value) to a config-center
 * server as an HTTP form POST and turns the server's one-line reply into an integer result code.
 * Callers either call initModifier once and then use the short modifyConfFile, which reads the
 * shared static ip, port and groupId, or pass those three values on each call. Both paths end in
 * the same private modify. Network and encoding errors do not reach the caller; they are logged
 * and returned as RESULT_UPDATEEXCEPTION. Every attempt is logged with its outcome.
 */
package com.qq.conf;

import com.qq.jutil.j4log.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ConfigModifier {
	private static Logger logger = Logger.getLogger("CoreErrorLog");

	/**
	 * 方式:表示修改的方式，包括"MODIFY","DELETE","APPEND","ADD"
	 */
	public static final String MODIFY_OP = "MODIFY";

	/**
	 * 方式:表示修改的方式，包括"MODIFY","DELETE","APPEND","ADD"
	 */
	public static final String DELETE_OP = "DELETE";

	/**
	 * 方式:表示修改的方式，包括"MODIFY","DELETE","APPEND","ADD"
	 */
	public static final String ADD_OP = "ADD";

	/**
	 * 方式:表示修改的方式，包括"MODIFY","DELETE","APPEND","ADD"
	 */
	public static final String APPEND_OP = "APPEND";

	/**
	 * 修改成功
	 */
	public static final int RESULT_SUC = 0;

	/**
	 * 修改被拒绝
	 */
	public static final int RESULT_NOTALLOW = -1;

	/**
	 * 更新配置过程中发生异常
	 */
	public static final int RESULT_UPDATEEXCEPTION = -2;

	/**
	 * 更新配置时发生错误
	 */
	public static final int RESULT_FAIL = -3;

	/**
	 * Shared target set by initModifier; until then port and groupId stay 0, so modify rejects
	 * every short-form call.
	 */
	private static String ip = "";

	private static int port = 0;

	private static int groupId = 0;

	/**
	 * Connection and read timeouts, in milliseconds, applied to every request.
	 */
	private static int connectTimeOut = 2000;

	private static int readTimeOut = 5000;

	private static final String UPDATE_NOT_ALLOW = "UPDATE_NOT_ALLOW";

	private static final String MD5_EQUALS = "MD5_EQUALS";

	private static final String UPDATE_SUCCESS = "UPDATE_SUCCESS";

	public static void initModifier(String ip, int port, int groupId) {
		ConfigModifier.ip = ip;
		ConfigModifier.port = port;
		ConfigModifier.groupId = groupId;
	}

	public static int modifyConfFile(String op, String confFileName,
			String key, String value) {
		return modify(op, confFileName, key, value);
	}

	public static int modifyConfFile(String ip, int port, int groupId,
			String op, String confFileName, String key, String value) {
		return modify(ip, port, groupId, op, confFileName, key, value);
	}

	private static int modify(String op, String confFileName, String key,
			String value) {
		return modify(ip, port, groupId, op, confFileName, key, value);
	}

	private static int modify(String ip, int port, int groupId, String op,
			String confFileName, String key, String value) {
		int result = 0;
		String resultMsg = null;
		HttpURLConnection urlConnection = null;

		try {
			// Port and group must be positive and op non-empty; ip is not checked here, so a bad
			// ip only shows up as a connection error. A null op throws here and is also reported
			// as RESULT_UPDATEEXCEPTION.
			if (op.equals("") || port <= 0 || groupId <= 0) {
				throw new Exception(
						"ConfigModifier has not to initialized!");
			}
			String postContent = getPostContent(groupId, op, confFileName, key,
					value);

			String urlAddress = "http://" + ip + ":" + port
					+ "/configcenter/UpdateConf";

			URL url = new URL(urlAddress);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(connectTimeOut);
			urlConnection.setReadTimeout(readTimeOut);

			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);

			urlConnection.connect();
			// The body is written as UTF-8 and closed before getInputStream, which sends the
			// request and waits for the reply.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					new BufferedOutputStream(urlConnection.getOutputStream()),
					"utf8");
			outputStreamWriter.write(postContent);
			outputStreamWriter.flush();
			outputStreamWriter.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));

			// Only the first reply line counts; if the server sends nothing, readLine returns
			// null, the equals call throws, and the result becomes RESULT_UPDATEEXCEPTION.
			resultMsg = reader.readLine();

			// MD5_EQUALS means the stored content already matched, so it is reported as success
			// just like UPDATE_SUCCESS.
			if (resultMsg.equals(ConfigModifier.UPDATE_SUCCESS)
					|| resultMsg.equals(ConfigModifier.MD5_EQUALS)) {
				result = ConfigModifier.RESULT_SUC;

			} else if (resultMsg.equals(ConfigModifier.UPDATE_NOT_ALLOW)) {
				result = ConfigModifier.RESULT_NOTALLOW;
			} else {
				// Any other reply text, including an empty line, maps to RESULT_FAIL.
				result = ConfigModifier.RESULT_FAIL;
			}

		} catch (Throwable e) {
			logger.warn("[UPDATER EXCEPTION]", e);
			resultMsg = "RESULT_UPDATEEXCEPTION";
			result = ConfigModifier.RESULT_UPDATEEXCEPTION;
		} finally {
			// Disconnect runs on success and on failure alike, so the connection is released
			// either way.
			if (null != urlConnection) {
				urlConnection.disconnect();
			}
		}

		logger.info("[UPDATER]\t" + ip + "\t" + port + "\t" + groupId + "\t"
				+ op + "\t" + confFileName + "\t" + key + "\t" + result + "\t"
				+ resultMsg);

		return result;
	}

	/**
	 * Builds an application/x-www-form-urlencoded body; for example main's call gives
	 * groupId=2&op=APPEND&confFileName=allow_ip&key=comment&value= followed by the UTF-8
	 * percent-encoded value. op is appended unencoded, and a null name, key or value makes
	 * URLEncoder throw.
	 */
	private static String getPostContent(int groupId, String op,
			String confFileName, String key, String value)
			throws UnsupportedEncodingException {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("groupId=").append(groupId);
		stringBuilder.append("&op=").append(op);
		stringBuilder.append("&confFileName=").append(
				URLEncoder.encode(confFileName, "UTF-8"));
		stringBuilder.append("&key=").append(URLEncoder.encode(key, "UTF-8"));
		stringBuilder.append("&value=").append(
				URLEncoder.encode(value, "UTF-8"));

		return stringBuilder.toString();
	}

	/**
	 * Sends one APPEND change to a local server on port 8080, then exits.
	 */
	public static void main(String[] args) throws Exception {
		modifyConfFile("127.0.0.1", 8080, 2, "APPEND", "allow_ip", "comment",
				"测试aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
		System.exit(0);
	}

}
