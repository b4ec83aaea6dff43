/*
 * Keeps the j4log logging setup in step with the autoconf directory. Class initialization loads
 * the file once and registers a callback, so a later change notice for the file named "j4log"
 * reloads it. ProfileManager triggers this initialization by creating an instance.
 */
package com.qq.conf;

import com.qq.jutil.j4log.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

class J4logLoader {
    private static final String J4LOG_CONFFILE = "j4log";
    static {
        reloadJ4logConf();
        NotifyFileUpdate.registInterface(new FileUpdate() {
            public void updateFile(String file) {
            	// File names are matched exactly, so changes to any other file are ignored.
            	if(file.equals(J4LOG_CONFFILE)){
					reloadJ4logConf();
            	}
            }
        });
    }
    
	private static void reloadJ4logConf(){
		ProfileRoot.reInit();
		List<String> confList = getJ4logConfFile();
		LoggerFactory.reloadConfig(confList);
	}
	
	/**
	 * Turns each property in AUTOCONF_PATH/j4log into a "key=value" string. The list comes back
	 * empty when the path is unset, the file is missing or reading fails.
	 */
	private static List<String> getJ4logConfFile(){
	    List<String> confList = new ArrayList<String>();
		try {
			if(null != ProfileRoot.AUTOCONF_PATH){
				String fileName = ProfileRoot.AUTOCONF_PATH 
					+ "/" + J4LOG_CONFFILE;
				File file = new File(fileName);
				if(file.exists()){
					FileInputStream in = new FileInputStream(file);
					Properties prop 
							= new Properties();
					prop.load(in);
					in.close();
					for(Object key : prop.keySet()){
						String keyStr = key.toString();
						String valueStr = prop.getProperty(keyStr);
						confList.add(keyStr + "=" +valueStr);
					}
				}else{
					System.err.println("ConfigCenter client can't find the " + fileName);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return confList;
	}
}
