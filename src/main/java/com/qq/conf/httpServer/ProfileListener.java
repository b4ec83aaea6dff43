/*
 * Starts a TCP server on one local address and port, accepting connections on a background thread
 * and handing each socket, wrapped in a SocketAdapter, to a RequestHandler on its own thread. The
 * bind address comes from the localIP property in /etc/local.conf, or else from the first network
 * interface address that matches a regex. The port comes from the caller or from
 * config_center.properties. All settings live in static fields, so a listen method must set port
 * and local_Ip before listen0 reads them, and if either is missing the JVM exits.
 */
package com.qq.conf.httpServer;

import com.qq.jutil.common.CongfigResource;
import com.qq.jutil.j4log.Logger;
import com.qq.jutil.string.StringUtil;
import com.qq.jutil.util.Pair;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileListener
{
	private static Logger log = Logger.getLogger("CoreErrorLog");
	/**
	 * -1 means unset; listen0 exits the JVM while it stays negative.
	 */
	private static int port = -1;
	private static String local_Ip = null;
	private static String intranet_ip = null;
	private static ServerSocket serverSocket = null;

	private static final String IP_CONF_FILE = "/etc/local.conf";
	private static final String PORT_CONF_FILE = "config_center.properties";
	private static final String default_intranet_ip = "(172\\..*)|(10\\..*)";

	/**
	 * Uses the given port and always the default regex, never the properties file; the result of
	 * listen0 is dropped, so a bind failure here is only logged.
	 */
	public static void listen(int listeningPort){
		try{
			port = listeningPort;
			intranet_ip = default_intranet_ip;
			local_Ip = getLocalIp();
			if (null == local_Ip)
				local_Ip = getLocalIp(intranet_ip);
		}catch(Throwable e){
			log.fatal("ProfileListener init failed ! ",e);
			e.printStackTrace();
		}
		if (null == local_Ip || "".equals(local_Ip) || port < 0){
			System.err.println("fatal! ProfileListener can't init from /etc/local.conf and config_center.properties. Invoke System.exit(-1) now !");
			log.fatal("fatal! ProfileListener can't init from /etc/local.conf and config_center.properties. Invoke System.exit(-1) now !");
			System.exit(-1);
		}
		listen0();
	}

	/**
	 * An exception while reading config_center.properties is logged and leaves port at -1 on first
	 * use, which makes listen0 exit. Returns the bound port, or -2 if binding or starting the
	 * accept thread failed.
	 */
	public static int listen(){
		try{
			Pair<Integer,String> settingPair = getLocalSetting();
			port = settingPair.first;
			intranet_ip = settingPair.second;
			if (null == intranet_ip || "".equals(intranet_ip))
				intranet_ip = default_intranet_ip;
			local_Ip = getLocalIp();
			if (null == local_Ip)
				local_Ip = getLocalIp(intranet_ip);
		}catch(Throwable e){
			log.fatal("ProfileListener init failed ! ",e);
			e.printStackTrace();
		}
		return listen0();
	}
	
	private static int listen0(){
		if (null == local_Ip || "".equals(local_Ip) || port < 0){
			System.err.println("fatal! ProfileListener can't init from /etc/local.conf and config_center.properties. Invoke System.exit(-1) now !");
			log.fatal("fatal! ProfileListener can't init from /etc/local.conf and config_center.properties. Invoke System.exit(-1) now !");
			System.exit(-1);
		}
	
		// Listen...
		log.info("ProfileListener try to listen " + local_Ip + ":" + port);
		try {
			// Create a server socket
			serverSocket = new ServerSocket(port, 50, InetAddress.getByName(local_Ip));
			// The accept loop runs on its own thread so listen can return once the socket is
			// bound.
			new Thread("ProfileListener"){
				@Override
				public void run() {
					ProfileListener.start();
				}
			}.start();
			log.info("ProfileListener listening " + local_Ip + ":" + port);
			return port;
		} catch (Throwable e) {
			log.warn("ProfileListener init Exception",e);
			return -2;
		}
	}

	/**
	 * Never returns; a failed accept is logged and the loop continues.
	 */
	private static void start(){
		// Loop forever, listening for and accepting connections from clients.
		while (true) {
			try {
				// Listen for a TCP connection request.
				Socket socket = serverSocket.accept();

				// Construct an object to process the HTTP request message.
				RequestHandler request = new RequestHandler(new SocketAdapter(socket));

				// Create a new thread to process the request.
				Thread thread = new Thread(request);

				// Start the thread.
				thread.start();
			} catch (Throwable e) {
				log.warn("ProfileListener handle Exception",e);
			}
		}
	}
	
	@SuppressWarnings("resource")
	private static String getLocalIp(){
		String localIP = null;
		try {
			Properties prop = new Properties();
			InputStream in = new FileInputStream(IP_CONF_FILE);
			prop.load(in);
			in.close();
			localIP = prop.getProperty("localIP");
			log.info("localIP from " + IP_CONF_FILE + " = " + localIP);
		} catch (Throwable e) {
			e.printStackTrace();
			log.error("ProfileListener.getLocalIp() can't loal localIP from " + IP_CONF_FILE,e);
			localIP = null;
		}
		return localIP;
	}
	
	/**
	 * Uses matches(), so the regex must cover the whole address string; returns the first match in
	 * enumeration order, or null if none matches or the scan throws.
	 */
	private static String getLocalIp(String regex){
		try {
			Pattern pattern = Pattern.compile(regex);
	        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();  
	        while (interfaces.hasMoreElements()) {  
	            NetworkInterface ni = interfaces.nextElement();  
	            Enumeration<InetAddress> en = ni.getInetAddresses();  
	            while (en.hasMoreElements()) {  
	            	InetAddress addr = en.nextElement();  
	                String ip = addr.getHostAddress();  
	                Matcher matcher = pattern.matcher(ip);
	                if(matcher.matches()){
	                	log.info("localIP from NetworkInterface = " + ip);
	                	return ip;
	                }
	            }  
	         }  
		} catch (Throwable e) {
			e.printStackTrace();
			log.error("ProfileListener.getLocalIp(" + regex + ") can't loal localIP by NetworkInterface",e);
			return null;
		}
		return null;
	}
	
	@SuppressWarnings("resource")
	private static Pair<Integer,String> getLocalSetting()throws Throwable{
			Properties prop = new Properties();
			prop.load(CongfigResource.loadConfigFile(PORT_CONF_FILE,ProfileListener.class));
			int port = StringUtil.convertInt(prop.getProperty("port"),-1);
			String intranet_ip = prop.getProperty("intranet_ip");
			log.info("LocalSetting : port = " + port + " intranet_ip = " + intranet_ip);
			return Pair.makePair(port, intranet_ip);
	}
	
}
