// Stand-in for Tencent's jutil CongfigResource, which no registry serves: a file at the classpath root.
package com.qq.jutil.common;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class CongfigResource {
	public static InputStream loadConfigFile(String fileName, Class<?> cls) throws FileNotFoundException {
		InputStream in = cls.getResourceAsStream("/" + fileName);
		if (in == null) {
			throw new FileNotFoundException(fileName + " is not at the classpath root");
		}
		return in;
	}
}
