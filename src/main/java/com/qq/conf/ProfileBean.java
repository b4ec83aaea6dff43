/*
 * Plain bean holding connection, timeout and output settings. ProfileManager fills it by
 * reflection from the properties file named "total", matching each property key to the bean
 * property name taken from the setter, so setMsgHost is filled from the key msgHost. Only int,
 * long and boolean setters get converted values; every other setter here takes a String. One
 * shared instance is reachable through ProfileManager.getInstance.
 */
package com.qq.conf;

public class ProfileBean {

    /**
     * Fields are package-private, but the loader goes through the setters, so renaming a setter
     * changes the key it reads.
     */
    String msgHost;

    int msgPort;

    int msgTimeout;

    int msgBufferSize;

    int msgTimeoutNewCount;

    String qqServer;

    int qqTimeout;

    int qqBufferSize;

    int qqTimeoutLogin;

    int qqTimeoutAutoLogin;

    /**
     * Its getter is isSystemOut, which Introspector accepts for a boolean, so the key systemOut
     * fills it through Boolean.valueOf.
     */
    boolean systemOut;

    int userPoint;

    public int getMsgBufferSize() {
        return msgBufferSize;
    }

    public void setMsgBufferSize(int msgBufferSize) {
        this.msgBufferSize = msgBufferSize;
    }

    public String getMsgHost() {
        return msgHost;
    }

    public void setMsgHost(String msgHost) {
        this.msgHost = msgHost;
    }

    public int getMsgPort() {
        return msgPort;
    }

    public void setMsgPort(int msgPort) {
        this.msgPort = msgPort;
    }

    public int getMsgTimeout() {
        return msgTimeout;
    }

    public void setMsgTimeout(int msgTimeout) {
        this.msgTimeout = msgTimeout;
    }

    public int getMsgTimeoutNewCount() {
        return msgTimeoutNewCount;
    }

    public void setMsgTimeoutNewCount(int msgTimeoutNewCount) {
        this.msgTimeoutNewCount = msgTimeoutNewCount;
    }

    public int getQqBufferSize() {
        return qqBufferSize;
    }

    public void setQqBufferSize(int qqBufferSize) {
        this.qqBufferSize = qqBufferSize;
    }

    public String getQqServer() {
        return qqServer;
    }

    public void setQqServer(String qqServer) {
        this.qqServer = qqServer;
    }

    public int getQqTimeout() {
        return qqTimeout;
    }

    public void setQqTimeout(int qqTimeout) {
        this.qqTimeout = qqTimeout;
    }

    public int getQqTimeoutAutoLogin() {
        return qqTimeoutAutoLogin;
    }

    public void setQqTimeoutAutoLogin(int qqTimeoutAutoLogin) {
        this.qqTimeoutAutoLogin = qqTimeoutAutoLogin;
    }

    public int getQqTimeoutLogin() {
        return qqTimeoutLogin;
    }

    public void setQqTimeoutLogin(int qqTimeoutLogin) {
        this.qqTimeoutLogin = qqTimeoutLogin;
    }

    public boolean isSystemOut() {
        return systemOut;
    }

    public void setSystemOut(boolean systemOut) {
        this.systemOut = systemOut;
    }

    public int getUserPoint() {
        return userPoint;
    }

    /**
     * int setters such as this one get their value from Integer.valueOf; a non-numeric value in
     * the file is logged, and the field keeps its old value.
     */
    public void setUserPoint(int userPoint) {
        this.userPoint = userPoint;
    }
}
