/*
 * Holds one pool's limits and rolling series of connection counts with their time labels. Each
 * series is capped to the size given on every add by dropping its oldest values. The total and
 * pending series exist only when the constructor asks for them; otherwise their add methods do
 * nothing.
 */
package com.lc.ibps.base.datasource.ext;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 描述：连接池监控数据，每组数据只保留最近 maximumSize 条
 * </pre>
 */
public class MeterRegistryDatabasePoolModel {
	// 服务端标识 ip:port
	private String ip;
	// 数据源名称
	private String name;
	private Double max;
	private Double min;
	private List<Double> total;
	private List<Double> active = new ArrayList<>();
	private List<Double> idle = new ArrayList<>();
	private List<Double> pending;
	private List<String> timeline = new ArrayList<>();

	// 供 JSON 反序列化
	private MeterRegistryDatabasePoolModel() {
	}

	/**
	 * @param total   是否记录连接总数
	 * @param pending 是否记录等待数
	 */
	public MeterRegistryDatabasePoolModel(boolean total, boolean pending) {
		// A null list, not an empty one, marks a series as not recorded, and its getter then
		// returns null.
		this.total = total ? new ArrayList<>() : null;
		this.pending = pending ? new ArrayList<>() : null;
	}

	private static <T> void add(List<T> list, T value, long maximumSize) {
		// Null marks a series that is not recorded, so the value is dropped without error.
		if (list == null) {
			return;
		}
		list.add(value);
		// Trims from the front after adding: with maximumSize 3, [1, 2, 3] plus 4 becomes [2, 3,
		// 4]. A size of 0 or less leaves the list empty.
		while (list.size() > maximumSize) {
			list.remove(0);
		}
	}

	public void addTotal(Double value, long maximumSize) {
		add(total, value, maximumSize);
	}

	public void addActive(Double value, long maximumSize) {
		add(active, value, maximumSize);
	}

	public void addIdle(Double value, long maximumSize) {
		add(idle, value, maximumSize);
	}

	public void addPending(Double value, long maximumSize) {
		add(pending, value, maximumSize);
	}

	public void addTimeline(String value, long maximumSize) {
		add(timeline, value, maximumSize);
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getMax() {
		return max;
	}

	public void setMax(Double max) {
		this.max = max;
	}

	public Double getMin() {
		return min;
	}

	public void setMin(Double min) {
		this.min = min;
	}

	public List<Double> getTotal() {
		return total;
	}

	public List<Double> getActive() {
		// The getters return the live lists, so changes made through them bypass the size cap.
		return active;
	}

	public List<Double> getIdle() {
		return idle;
	}

	public List<Double> getPending() {
		return pending;
	}

	public List<String> getTimeline() {
		return timeline;
	}
}
