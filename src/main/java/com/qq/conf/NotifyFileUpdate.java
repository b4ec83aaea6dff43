/*
 * Keeps one static list of FileUpdate callbacks. Calling notifyAllInterface on any instance hands
 * the changed file name to each callback in registration order, and the copy-on-write list lets a
 * callback register during a notification.
 */
package com.qq.conf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotifyFileUpdate {
	private static List<FileUpdate> interfaces = new CopyOnWriteArrayList<FileUpdate>();

	public static void registInterface(FileUpdate fileUpdate) {
		interfaces.add(fileUpdate);
	}

	public void notifyAllInterface(String file) {
		for (FileUpdate fileUpdate : interfaces) {
			fileUpdate.updateFile(file);
		}
	}
}
