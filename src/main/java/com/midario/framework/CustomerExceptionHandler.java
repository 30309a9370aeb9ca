/*
 * Logs any uncaught exception with its thread name through HPLog, then ends the process with exit
 * status 0.
 */
package com.midario.framework;

public class CustomerExceptionHandler implements Thread.UncaughtExceptionHandler{
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		HPLog.e("CustomerExceptionHandler", t.getName(),e);
		System.exit(0);
	}
}
