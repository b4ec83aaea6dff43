/*
 * Static form of ChangeKVTSafe: setLocalGroup stores nothing, and each of setKeyValue, addKeyValue
 * and rmKeyValue returns -1 (FileDir.EXCEPTION) without touching any file.
 */
package com.qq.conf;

public class ChangeKeyValue implements FileDir {
  public static void setLocalGroup(int lgroup){
  }

  public static int setKeyValue(String fname,String confJsonStr){
      return -1;
  }

  public static int addKeyValue(String fname, String confJsonStr){
      return -1;
  }

  public static int rmKeyValue(String fname, String keyJsonStr){
      return -1;
  }
}
