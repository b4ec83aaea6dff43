// Stand-in for Tencent's jutil j4log LoggerFactory, which no registry serves:
// applies the "<logger>.level=<java.util.logging level>" lines of the autoconf j4log file.
package com.qq.jutil.j4log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class LoggerFactory {
	private static final String LEVEL_SUFFIX = ".level";

	// java.util.logging holds its loggers weakly: keep the configured ones so their levels stay
	private static final Set<java.util.logging.Logger> configured = new HashSet<java.util.logging.Logger>();

	public static synchronized void reloadConfig(List<String> confList) {
		for (String line : confList) {
			int eqIndex = line.indexOf('=');
			String key = line.substring(0, eqIndex).trim();
			if (key.endsWith(LEVEL_SUFFIX)) {
				java.util.logging.Logger logger = java.util.logging.Logger.getLogger(
						key.substring(0, key.length() - LEVEL_SUFFIX.length()));
				try {
					logger.setLevel(Level.parse(line.substring(eqIndex + 1).trim()));
					configured.add(logger);
				} catch (IllegalArgumentException e) {
					System.err.println("j4log: no such level in " + line);
				}
			}
		}
	}
}
