/*
 * Defines the connection operations a request handler needs to read, reply, identify and close.
 */
package com.qq.conf.httpServer;

import java.io.IOException;

public interface NetAdapter  {
	public String getFirstLineInput()throws IOException;
	public void write(byte[] out)throws IOException;
	public String getRemoteIp();
	public void close();
}
