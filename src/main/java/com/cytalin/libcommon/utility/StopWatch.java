/*
 * Times named intervals. A HashMap maps each tag to a two-element list holding the start time and
 * the latest stop time, both in wall-clock milliseconds. start seeds both slots with the same
 * value, stop overwrites the second slot, and getElapsedMillisec subtracts the first from the
 * second. Each tag can be started only once per instance, and there is no way to remove one. The
 * map has no synchronization.
 */
package com.cytalin.libcommon.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 事件记录。提供各个事件的起始时间和结束时间，并可以计算针对特定事件的历经时间。 用法：

 <pre>
 <code>
 // 事件开始
 StopWatch watch = new StopWatch();
 watch.start("execution1");

 do execution...

 // 事件结束
 watch.stop("execution1");
 // 获得execution1已经流逝的时间
 long timeSpentInMs = watch.getElapsedMillisec("execution1");
 </code>
 </pre>
 */
public class StopWatch {

	private Map<String, List<Long>> mTimeTicks;

	/**
	 * 创建事件记录类
	 *
	 */
	public StopWatch() {
		mTimeTicks = new HashMap<String, List<Long>>();
	}

	/**
	 * 记录期望的事件起始时间
	 *
	 * @param tag 事件名
	 * @return 当前函数的返回时间（距离1970年1月1日的毫秒数）
	 * @throws IllegalArgumentException 如果事件已经存在，函数会抛出异常
	 */
	public Long start(String tag) {
		List<Long> ticks = mTimeTicks.get(tag);
		if (ticks == null) {
			// Slot 0 is the start time and slot 1 is the latest stop. Seeding both with the same
			// value makes the elapsed time 0 until stop is called.
			ticks = new ArrayList<Long>(2);
			long currentTime = System.currentTimeMillis();
			ticks.add(currentTime);
			ticks.add(currentTime);
			mTimeTicks.put(tag, ticks);
			return currentTime;
		} else { // already exist
			throw new IllegalArgumentException("事件" + tag + "已经存在");
		}
	}

	/**
	 * 记录期望的事件结束时间。如果之前没有所需事件，抛出非法参数异常
	 *
	 * @param tag 事件名
	 * @return 当前函数记录的事件结束时间（距离1970年1月1日的毫秒数）
	 * @throws IllegalArgumentException 如果事件没有启动，函数会抛出异常
	 */
	public Long stop(String tag) {
		List<Long> ticks = mTimeTicks.get(tag);
		if (ticks == null) {
			throw new IllegalArgumentException("事件" + tag + "没有启动");
		} else {
			long currentTime = System.currentTimeMillis();
			// Calling stop again overwrites the previous stop time, so the elapsed time always
			// runs from the start to the latest stop. Because it uses System.currentTimeMillis,
			// changes to the system clock affect the result.
			ticks.set(1, currentTime);
			return currentTime;
		}
	}

	/**
	 * 某事件已流逝的时间（单位毫秒）。计算最近一次 stop 的时刻与事件开始时间的差异；
	 * 如果事件尚未执行过 stop，则返回 0。
	 *
	 * @param tag	事件名
	 * @return 已流逝的时间
	 * @throws IllegalArgumentException 如果事件没有启动，函数会抛出异常
	 */
	public Long getElapsedMillisec(String tag) {
		List<Long> ticks = mTimeTicks.get(tag);
		if (ticks == null) {
			throw new IllegalArgumentException("事件" + tag + "没有启动");
		} else {
			// For example, a start at 1000 and a stop at 1250 give 250 ms.
			return ticks.get(1) - ticks.get(0);
		}
	}

}
