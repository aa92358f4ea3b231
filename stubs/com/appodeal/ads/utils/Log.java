// Stand-in for Appodeal's log settings: the log levels.
package com.appodeal.ads.utils;

public class Log {
	public enum LogLevel {
		none,
		debug,
		verbose
	}
}
