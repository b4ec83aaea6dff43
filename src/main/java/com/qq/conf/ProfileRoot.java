/*
 * Finds the autoconf directory that the other loaders read from and keeps it in AUTOCONF_PATH, or
 * sets nothing when it cannot be found. It first looks for /autoconf on the classpath. Failing
 * that, it builds the path next to /j4log.property and creates the directory.
 */
package com.qq.conf;

import java.io.File;

class ProfileRoot {

	private final static String AUTOCONF_DIR = "/autoconf";
	private final static String J4LOG_PROPERTY_FILE = "/j4log.property";
	static String AUTOCONF_PATH = null;
	static void reInit(){
		try{
			// getResource returns null when the directory is absent, and getPath then throws,
			// which sends control to the fallback.
			AUTOCONF_PATH = ProfileRoot.class.getResource(AUTOCONF_DIR).getPath();
		}catch(Throwable e){
			try{
				AUTOCONF_PATH = ProfileRoot.class.getResource(J4LOG_PROPERTY_FILE).getPath();
			}catch(Throwable ex){
				System.err.println("ConfigCenter client can't find the dir " 
						+ AUTOCONF_DIR + " , and the " 
						+ J4LOG_PROPERTY_FILE + " is not existed !");
				System.err.println("ConfigCenter client initialize failed !");
				return;
			}
			// Drops the trailing "/j4log.property" (15 characters) and appends "/autoconf";
			// /app/classes/j4log.property becomes /app/classes/autoconf.
			AUTOCONF_PATH 
			= AUTOCONF_PATH.substring(0, AUTOCONF_PATH.length() - J4LOG_PROPERTY_FILE.length());
			AUTOCONF_PATH = AUTOCONF_PATH + AUTOCONF_DIR;
			// mkdir also returns false if the directory already exists; either way the path is
			// reset to null.
			if(!new File(AUTOCONF_PATH).mkdir()){
				System.err.println("can't make the " + AUTOCONF_DIR + " dir : " + AUTOCONF_PATH);
				AUTOCONF_PATH = null;
				System.err.println("ConfigCenter client initialize failed !");
				return;
			}
		}
		System.out.println("ConfigCenter client reinitialize success ! AUTOCONF_PATH = " + AUTOCONF_PATH);
	}

	public static void main(String[] args) {
	    reInit();
	}
}
