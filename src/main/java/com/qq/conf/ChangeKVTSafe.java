/*
 * Instance form of the key-value change calls; the constructor keeps nothing and every method
 * returns -1 (FileDir.EXCEPTION) without acting.
 */
package com.qq.conf;

public class ChangeKVTSafe implements FileDir {
  public ChangeKVTSafe(int lgroup){
  }

  public  int setKeyValue(String fname,String confJsonStr){
      return -1;
  }
  public int addKeyValue(String fname, String confJsonStr){
      return -1;
  }
  public int rmKeyValue(String fname, String keyJsonStr){
      return -1;
  }
}
