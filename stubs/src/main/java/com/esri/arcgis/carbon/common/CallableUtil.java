// Stand-in for the platform's callable runner (not in this repo): runs all tasks within one time bound.
package com.esri.arcgis.carbon.common;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class CallableUtil {
	public static <T> List<Future<T>> execute(List<Callable<T>> callables, long timeout, TimeUnit unit) throws InterruptedException {
		ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, callables.size()));
		try {
			return pool.invokeAll(callables, timeout, unit);
		} finally {
			pool.shutdownNow();
		}
	}
}
