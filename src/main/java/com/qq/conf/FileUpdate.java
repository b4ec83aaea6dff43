/*
 * Callback that is passed the name of a configuration file that has changed.
 */
package com.qq.conf;

public interface FileUpdate {
    void updateFile(String file);
}
