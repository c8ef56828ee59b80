package com.ixrotor.etl;

import java.util.HashMap;
import java.util.Map;

/**
 * 适配器配置：适配器名称到其配置(JSON)的映射
 */
public class AdapterConfig {

	private static Map adapters = new HashMap();

	public static void init(Map config) {
		adapters = config;
	}
}
