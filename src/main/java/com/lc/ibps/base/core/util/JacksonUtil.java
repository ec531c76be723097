package com.lc.ibps.base.core.util;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jackson 工具类
 *
 */
public class JacksonUtil {

	/**
	 * One shared mapper is used; it is never reconfigured after creation.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Reads a JSON object into a map. Invalid JSON gives an IllegalArgumentException.
	 */
	public static Map<String, Object> toMap(String json) {
		try {
			// A JSON array or scalar cannot map to a Map and also ends as
			// IllegalArgumentException.
			return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
