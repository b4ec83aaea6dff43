/*
 * Constants shared by the classes that implement this interface: server-side directory paths, a
 * group limit, and integer return codes, where SUCCESS is 0, EXCEPTION is -1, FAIL is 5 and
 * FIRSTFALSE is -100.
 */
package com.qq.conf;

public interface FileDir {
  public static final String DIRECTORY = "/usr/local/resin/webapps/config_center/WEB-INF/configs/"; //FINAL CONF 配置文件目录
  public static final String RELEASE_DIR = "/confrelease/";                          //文件发布目录
  public static final String BAK_DIR = "/confbak/";                                  //用于进行备份的目录
  public static final String VM_URL = "/ips";
  public static final int MAX_GROUP = 99;
  public static final String GTITLE = "/gtitle";
  public static final int PARAORMD5ERROR=4;
  public static final int FAIL = 5;                  //失败的返回码
  public static final int SUCCESS = 0;               //成功的返回码
  public static final int EXCEPTION = -1;            //发生异常的返回码
  public static final int FIRSTFALSE = -100;
  public static final int UPIPNOTALLOW = 6;
}
