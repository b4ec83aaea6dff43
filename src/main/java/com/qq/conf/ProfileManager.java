/*
 * Loads every file in the autoconf directory as a properties file into one key-to-value map and
 * serves typed lookups that fall back to a caller's default. Each key is stored as "fileName.key",
 * and keys in the file named "total" are also stored bare and copied into the shared ProfileBean.
 * reInit builds a new map and swaps it in whole, so readers never see a half-loaded map. Class
 * initialization runs reInit and then creates a J4logLoader, which loads logging settings and
 * registers its reload callback.
 */
package com.qq.conf;

import com.qq.jutil.j4log.Logger;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class ProfileManager {
	private final static ProfileBean bean = new ProfileBean();

	/**
	 * The file name whose keys are also stored without a prefix and applied to the bean.
	 */
	private static String MATCH_OLD = "total";

	/**
	 * Replaced as a whole by reInit instead of being changed in place.
	 */
	private static Map<String, String> config_map = new ConcurrentHashMap<String, String>();

	private static Logger logger = Logger.getLogger("CoreErrorLog");

	static {
		reInit();
		new J4logLoader();
	}

	public static void reInit() {
		try {
			Properties prop = new Properties();
			// The root path is resolved again on each reload; if it stays null, the current map is
			// kept.
			ProfileRoot.reInit();
			if(null == ProfileRoot.AUTOCONF_PATH){
				return;
			}
			File confdir = new File(ProfileRoot.AUTOCONF_PATH);
			
			// list() returns null when the path is not a readable directory; the loop then throws
			// and the outer catch keeps the old map.
			String[] conffiles = confdir.list();
			Map<String, String> config_map_bak = new ConcurrentHashMap<String, String>();
			for (int i = 0; i < conffiles.length; i++) {
				FileInputStream in = null;
				String fileName = ProfileRoot.AUTOCONF_PATH + "/" + conffiles[i];
				try {
					in = new FileInputStream(fileName);
					prop.load(in);
					if (conffiles[i].equals(MATCH_OLD)) {
						setProps(bean, prop);
					}
					addconf(prop, conffiles[i], config_map_bak);
				} catch (Exception e) {
					logger.fatal("ProfileManager.reInit(), load "+fileName+" error ! ", e);
					prop.clear();
				}finally{
					if(in != null){
						in.close();
					}
				}
			}
			// An empty result, for example an empty directory, keeps the previous map instead of
			// wiping every value.
			if(config_map_bak.size()>0){
				config_map = config_map_bak;
			}else{
				logger.fatal("ProfileManager.reInit() error! config_map_bak size="+config_map_bak.size());
			}
		} catch (Exception e) {
			logger.fatal("ProfileManager.reInit()", e);
		}
	}

	/**
	 * Copies each property into the new map with the file name as a prefix: file db with host=x
	 * gives db.host=x, and for the file total it also gives bare host=x. It clears the Properties
	 * object afterwards for the next file.
	 */
	private static void addconf(Properties toadd, String prestr, Map<String, String> config_map_bak) {
		if (prestr == null || prestr.length() < 1) {
			logger.error("error prestr in confcenter");
			return;
		}
		if (prestr.equals(MATCH_OLD)) {
			for (Object key : toadd.keySet()) {
				config_map_bak.put(key.toString(), toadd.getProperty(key
						.toString()));
			}
		}
		prestr = prestr + ".";
		for (Object key : toadd.keySet()) {
			config_map_bak.put(prestr + key, toadd.getProperty(key.toString()));
		}
		toadd.clear();
	}

	public static String getByKey(String key) {
		// The null check is needed because ConcurrentHashMap.get throws on a null key.
		if(key == null){
			return null;
		}
		return config_map.get(key);
	}

	public static String getStringByKey(String key, String defaultStr) {
		String resultValue = getByKey(key);
		try{
			if(resultValue!=null){
				return resultValue;
			}else{
		        logger.error("ProfileManager.getStringByKey(" + key + ","
		                + defaultStr + ")=null, return default " + defaultStr);
				return defaultStr;
			}
		}catch(Throwable e){
	        logger.error("ProfileManager.getStringByKey(" + key + ","
	                + defaultStr + ")=" + resultValue, e);
			return defaultStr;	
		}
	}

	public static boolean getBoolByKey(String key, boolean defaultBool) {
		String resultValue = getByKey(key);
		try{
			// Only the exact lowercase words count, so "TRUE" or "yes" returns the default.
			if("true".equals(resultValue) || "false".equals(resultValue)){
				return Boolean.parseBoolean(resultValue);
			}
			else{
		        logger.error("ProfileManager.getBoolByKey(" + key + ","
		                + defaultBool + ")=" + resultValue
		                + ", return default " + defaultBool);
				return defaultBool;				
			}
		}catch(Throwable e){
	        logger.error("ProfileManager.getBoolByKey(" + key + ","
	                + defaultBool + ")=" + resultValue, e);
			return defaultBool;			
		}
	}

	public static int getIntByKey(String key, int defaultInt) {
		String resultValue = getByKey(key);
		try{
			// A missing key passes null, which parseInt rejects, so the default is returned and
			// the failure is logged.
			return Integer.parseInt(resultValue);
		}catch(Throwable e){
	        logger.error("ProfileManager.getIntByKey(" + key + ","
	                + defaultInt + ")=" + resultValue
	                + ", return default " + defaultInt, e);
			return defaultInt;
		}
	}

	public static long getLongByKey(String key, long defaultLong) {
		String resultValue = getByKey(key);
		try{
			return Long.parseLong(resultValue);
		}catch(Throwable e){
	        logger.error("ProfileManager.getLongByKey(" + key + ","
	                + defaultLong + ")=" + resultValue
	                + ", return default " + defaultLong, e);
			return defaultLong;
		}
	}

	public static ProfileBean getInstance() {
		return bean;
	}

	public static String getpath(){
		return ProfileRoot.AUTOCONF_PATH;
	}
	
	@SuppressWarnings("unchecked")
	private static int setProps(Object o, Properties propertyMap) {
		int effectNum = 0;
		try {
			BeanInfo bi = Introspector.getBeanInfo(o.getClass());

			PropertyDescriptor[] pds = bi.getPropertyDescriptors();

			for (int i = 0; i < pds.length; i++) {
				String propName = pds[i].getName();
				// Every object has the read-only property class from getClass, so it is skipped.
				if ("class".equals(propName))
					continue;
				String value = propertyMap.getProperty(propName);

				if (value != null) {
					Method method = pds[i].getWriteMethod();
					if (method != null) {
						try {
							Class propType = pds[i].getPropertyType();
							if (propType == int.class) {
								method.invoke(o, Integer.valueOf(value));
							} else if (propType == long.class) {
								method.invoke(o, Long.valueOf(value));
							} else if (propType == boolean.class) {
								method.invoke(o, Boolean.valueOf(value));
							} else {
								method.invoke(o, value);
							}
							effectNum++;
						} catch (Exception e) {
							logger.error("ProfileManager.setProps1", e);
						}
					}
				} else {
					logger.error("PorfileBean error: prop " + propName
							+ " is not in config file");
				}
			}
		} catch (Exception e) {
			logger.error("ProfileManager.setProps2", e);
		}
		return effectNum;
	}
}
