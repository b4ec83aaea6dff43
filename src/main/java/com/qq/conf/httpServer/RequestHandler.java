/*
 * Serves one request that asks this host to sync a config file. It reads only the request line,
 * takes the query parameters g, f, md5 and ccs from a GET or POST, and writes back a one-word
 * status. handle accepts only callers from 172.16–172.31 whose ccs address names the caller
 * itself. It compares the MD5 of the local file in ProfileManager's directory and, if that
 * differs, downloads the file from the caller over a new socket. The file is written only when the
 * downloaded MD5 equals the requested one, after which ProfileManager is reloaded and listeners
 * are notified. Each handler closes its adapter when run ends.
 */
package com.qq.conf.httpServer;

import com.qq.conf.ConfigModifier;
import com.qq.conf.NotifyFileUpdate;
import com.qq.conf.ProfileManager;
import com.qq.jutil.crypto.MD5Coding;
import com.qq.jutil.j4log.Logger;
import com.qq.jutil.string.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class RequestHandler implements Runnable {
	/**
	 * Matches only 172.16.x.x through 172.31.x.x; any other caller, including 10.x, gets IP_ERROR.
	 */
	private static final String innerIpPattern = "172\\.(1[6-9]|2[0-9]|3[01])\\..*";
	/**
	 * Caps the local file read into memory at about 10 MB.
	 */
	private static final int MAX_FILESIZE = 10240000;
	private static Logger logger = Logger.getLogger("CoreErrorLog");
	private NetAdapter adapter = null;

	public RequestHandler(NetAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void run() {
		String method = null;
		String totalString = null;
		String protocolVersionString = null;
		int groupId = 0;
		String filename = null;
		String md5 = null;
		String ccs = null;
		String remoteIp = null;
		String result = null;
		try {
			// get first line
			String firstLine = adapter.getFirstLineInput();
			// A request line with fewer than three space-separated parts throws on the index
			// below; that is caught, nothing is written, and the connection is closed.
			String firstLineArray[] = StringUtil.split(firstLine, " ");
			remoteIp = adapter.getRemoteIp();

			method = firstLineArray[0].trim();
			totalString = firstLineArray[1].trim();
			protocolVersionString = firstLineArray[2].trim();

			String requestURI = null;
			String queryString = null;

			// Other methods get no response; the connection is just closed in finally.
			if ((method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST"))) {
				Map<String, String> parameterMap = new HashMap<String, String>();

				// get URI
				int qmIndex = totalString.indexOf("?");
				if (qmIndex >= 0) {
					requestURI = totalString.substring(0, qmIndex);
					// Everything after the first '?' is the query, e.g. "/x?g=3&f=a.conf" gives
					// "g=3&f=a.conf".
					queryString = totalString.substring(qmIndex + 1);
				} else {
					requestURI = totalString;
					queryString = "";
				}

				if (!queryString.equals("")) {
					// parse the queryString
					String[] queryStringArray = StringUtil.split(queryString, "&");
					for (String keyValue : queryStringArray) {
						int eqIndex = keyValue.indexOf("=");
						// Skips pairs with no '=' or an empty key; values are not URL-decoded
						// here, and a repeated key keeps its last value.
						if (eqIndex > 0) {
							String key = keyValue.substring(0, eqIndex);
							String value = keyValue.substring(eqIndex + 1);
							parameterMap.put(key, value);
						}
					}
				}

				ccs = parameterMap.get("ccs");
				md5 = parameterMap.get("md5");
				filename = parameterMap.get("f");
				// A missing g makes parseInt throw, so the request is logged as bad and gets no
				// reply.
				groupId = Integer.parseInt(parameterMap.get("g"));

				result = handle(remoteIp, ccs, groupId, filename, md5);
				// There is no Content-Length; the end of the body is marked by closing the
				// connection.
				String data = "HTTP/1.x 200 OK\r\nContent-Type: text/html\r\n\r\n" + result;

				adapter.write(data.getBytes("UTF-8"));
			}
		} catch (Throwable e) {
			logger.error("[PROFILE_CHECK] bad request from " + remoteIp, e);
			return;
		} finally {
			adapter.close();
		}
	}

	private String handle(String remoteIp, String ccs, int groupId, String filename, String md5) {
		// The guard below catches empty strings only; a missing f, md5 or ccs is null, and the
		// resulting exception is logged in run as a bad request.
		if (!remoteIp.matches(innerIpPattern))
			return "IP_ERROR";

		if (groupId == 0 || filename.equals("") || md5.equals("") || ccs.equals("")) {
			logger.error("[PROFILE_CHECK] paremeter error : ccsAddress = " + ccs + " groupid = " + groupId
							+ " filename = " + filename + " md5 = " + md5);
			return "PARA_ERROR";
		}

		String serverIp = "";
		int port = 0;
		try {
			String temp = URLDecoder.decode(ccs, "UTF-8");
			String[] tempArray = StringUtil.split(temp, ":");
			String tempServerIp = tempArray[0];
			int tempPort = Integer.parseInt(tempArray[1]);
			if (remoteIp.equals(tempServerIp)) {
				serverIp = tempServerIp;
				port = tempPort;
			}
		} catch (Exception e) {
			logger.error("[PROFILE_CHECK] new protocol error ccsAddress = " + ccs, e);
			serverIp = "";
			port = 0;
		}

		if (serverIp.equals("") || (port == 0)) {
			logger.fatal("[PROFILE_CHECK] unknow request from " + remoteIp);
			return "PROTOCOL ERROR";
		}

		Socket socket = null;
		FileInputStream fileIn = null;
		FileOutputStream fileOut = null;
		try {
			// INIT
			ConfigModifier.initModifier(serverIp, port, groupId);

			// GET THE CONF FILE DIR
			String pathname = ProfileManager.getpath();
			// Reloads ProfileManager once and retries before giving up with CONFDIR_ERROR.
			if (pathname == null) {
				reInit();
				pathname = ProfileManager.getpath();
				if (pathname == null) {
					logger.fatal("[PROFILE_CHECK] can't get the conf dir!");
					return "CONFDIR_ERROR";
				}
			}

			// COMPARE THE FILE
			String localMd5 = "";
			File fdir = new File(pathname);
			if (!fdir.exists()) {
				fdir.mkdirs();
			}
			File file = new File(pathname + "/" + filename);
			// Compares normalized paths, so a name such as "../x" that resolves outside the conf
			// dir is rejected.
			if (!file.toPath().normalize().startsWith(fdir.toPath().normalize())) {
				logger.error("[PROFILE_CHECK] " + filename + " is out of the conf dir, ip = " + remoteIp);
				return "PARA_ERROR";
			}
			try {
				// If the file does not exist, opening the stream throws, localMd5 stays "" and the
				// code goes on to download.
				int size = (int)file.length();
				if (size > MAX_FILESIZE) {
					logger.fatal(filename + " size = " + size + " is too large.");
					return "SIZE_TOOLARGE";
				}
				byte buffer[] = new byte[size];
				fileIn = new FileInputStream(file);
				fileIn.read(buffer);
				localMd5 = MD5Coding.encode2HexStr(buffer);

				if (md5.equals(localMd5)) {
					logger.info("[PROFILE_CHECK] " + filename + " EQUALS : remoteMd5 = " + md5 + ",localMd5 = " + localMd5 + ",ip = " + remoteIp);
					return "EQUALS";
				}
			} catch (Throwable e) {
				// don't throw exp:can't find the local conf file, go on
				logger.error("[PROFILE_CHECK] " + filename + " can't find local conf file " + filename + " because " + e.getMessage());
			}

			// GET THE REMOTE FILE
			InetAddress addr = InetAddress.getByName(serverIp);
			socket = new Socket(addr, port);
			// Reads time out after 5 seconds; the timeout is caught below and its message
			// returned.
			socket.setSoTimeout(5000);
			OutputStream socketOut = socket.getOutputStream();
			// ISO-8859-1 maps each byte to one char, so read() below yields the original byte
			// values 0–255 and the body is copied byte for byte.
			BufferedReader socketIn = new BufferedReader(new InputStreamReader(socket.getInputStream(), "iso-8859-1"));

			String data = "GET /configcenter/config_center?g=" + groupId + "&f=" + filename + " HTTP/1.0\r\n";
			data += "Accept: */*\r\n";
			data += "User-Agent: sample_conf_client\r\n";
			data += "Host: conf-center.example\r\n";
			data += "Connection: Closed\r\n";
			data += "\r\n";

			socketOut.write(data.getBytes("GBK"));
			// skip the response headers
			String line = socketIn.readLine();
			while (line != null && (!line.equals(""))) {
				line = socketIn.readLine();
				continue;
			}

			ByteArrayOutputStream bout = new ByteArrayOutputStream(20480000);
			while (true) {
				int i = socketIn.read();
				if (i < 0) {
					break;
				}
				bout.write(i);
			}

			byte recvBytes[] = bout.toByteArray();
			String remoteMd5 = MD5Coding.encode2HexStr(recvBytes);
			// Writes only when the downloaded body's MD5 equals the requested md5; otherwise the
			// local file is untouched and NOT EQUALS is returned.
			if (md5.equals(remoteMd5)) {
				// OUTPUT THE FILE
				fileOut = new FileOutputStream(file, false);
				fileOut.write(recvBytes);
				fileOut.close();
				// Cleared so that finally does not close the stream again.
				fileOut = null;
				// ProfileManager is reloaded before the notification is sent.
				reInit();
				// TRIGER ACTION INTERFACE
				new NotifyFileUpdate().notifyAllInterface(file.getName()); // interface notification
				logger.info("[PROFILE_CHECK] " + filename + " UPDATED : remoteMd5 = " + remoteMd5 + ",localMd5 = " + localMd5 + ",ip = " + remoteIp);
				return "UPDATED";
			}
			logger.error("[PROFILE_CHECK] " + filename + " NOT EQUALS : remoteMd5 = " + remoteMd5 + ",paraMd5 = " + md5 + ",ip = " + remoteIp);
			return "NOT EQUALS";
		} catch (Throwable e) {
			logger.error("[PROFILE_CHECK]", e);
			// Any failure returns the exception message as the response body, which may be "null".
			return "" + e.getMessage();
		} finally {
			// CLOSE RESOURCE
			if (null != fileOut) {
				try {
					fileOut.close();
				} catch (Throwable e) {
				}
			}

			if (null != fileIn) {
				try {
					fileIn.close();
				} catch (Throwable e) {
				}
			}

			if (null != socket) {
				try {
					socket.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	private static void reInit() {
		ProfileManager.reInit();
	}
}
