/*
 * Shares pool statistics between service instances through Redis. Each instance writes its own
 * list of models as JSON into one hash per monitor type, and any instance can read back every
 * list. Subclasses supply the type and the local models, and Spring injects the Redis template.
 */
package com.lc.ibps.base.datasource.ext;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * <pre>
 * 描述：连接池监控基类，各服务的监控数据以 JSON 存入 Redis 哈希 meter-registry:&lt;type&gt;，字段为 ip:port
 * </pre>
 */
public abstract class MeterRegistryMonitor {
	/**
	 * With type hikari the key becomes meter-registry:hikari.
	 */
	private static final String REDIS_KEY = "meter-registry:%s";
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	private static final TypeReference<List<MeterRegistryDatabasePoolModel>> MODELS_TYPE = new TypeReference<List<MeterRegistryDatabasePoolModel>>() {
	};

	@Resource
	protected StringRedisTemplate stringRedisTemplate;

	/**
	 * 监控类型，如 hikari
	 */
	protected abstract String getType();

	/**
	 * 本服务的监控数据
	 */
	public abstract List<MeterRegistryDatabasePoolModel> get();

	private String getRedisKey() {
		return String.format(REDIS_KEY, getType());
	}

	/**
	 * 本服务的监控数据写入 Redis
	 */
	public void writeToRedis() {
		// The field is the host address and port, e.g. a:8080 for a server on port 8080, so each
		// instance overwrites only its own earlier entry.
		String field = StringUtil.build(AppUtil.getApplicationClientIp(), ":", AppUtil.getServerPort());
		try {
			stringRedisTemplate.opsForHash().put(getRedisKey(), field, OBJECT_MAPPER.writeValueAsString(get()));
		} catch (JsonProcessingException e) {
			// JsonProcessingException is an IOException, so wrapping it keeps the method free of
			// checked exceptions.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 从 Redis 读取所有服务的监控数据
	 */
	public List<MeterRegistryDatabasePoolModel> getAll() {
		List<MeterRegistryDatabasePoolModel> all = new ArrayList<>();
		try {
			// Redis does not define the order of hash values, so the combined list has no fixed
			// order. A missing key gives an empty list.
			for (Object json : stringRedisTemplate.opsForHash().values(getRedisKey())) {
				all.addAll(OBJECT_MAPPER.readValue((String) json, MODELS_TYPE));
			}
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
		return all;
	}
}
