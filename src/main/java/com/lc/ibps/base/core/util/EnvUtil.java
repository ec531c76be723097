package com.lc.ibps.base.core.util;

import org.springframework.core.env.Environment;

/**
 * 环境配置工具类
 *
 */
public class EnvUtil {

	/**
	 * The value of key in the environment converted to type, or defaultValue when key is absent.
	 */
	public static <T> T getProperty(Environment env, String key, Class<T> type, T defaultValue) {
		// The default applies only when key is absent, not when its value fails to convert.
		return env.getProperty(key, type, defaultValue);
	}
}
