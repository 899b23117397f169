/*
 * Builds a scheduled pool of named daemon threads and at once schedules one repeating task on it.
 * It returns the pool so the caller can shut it down.
 */
package com.lc.ibps.base.core.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * <pre>
 * 描述：定时任务工具类
 * </pre>
 */
public class ScheduledUtil {

	private ScheduledUtil() {
	}

	/**
	 * 创建定时线程池（守护线程）并按固定频率执行
	 */
	public static ScheduledThreadPoolExecutor createAndRunningScheduledThreadPoolExecutor(int corePoolSize, String threadName,
			long initialDelay, long period, TimeUnit unit, Function<Void, Void> execution) {
		AtomicInteger index = new AtomicInteger();
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize, r -> {
			// Threads are named threadName-1, threadName-2 and so on, counted per pool. As daemon
			// threads they do not keep the JVM alive.
			Thread thread = new Thread(r, threadName + "-" + index.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		// If execution throws, the executor suppresses all later runs, so the task should catch
		// its own errors.
		executor.scheduleAtFixedRate(() -> execution.apply(null), initialDelay, period, unit);
		return executor;
	}
}
