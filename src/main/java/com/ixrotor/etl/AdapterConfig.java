/*
 * Offers a static init entry that receives the adapter configuration map.
 */
package com.ixrotor.etl;

import java.util.Map;

/**
 * 适配器配置：适配器名称到其配置(JSON)的映射，由引擎登记；本模块的插件不读取
 */
public class AdapterConfig {

	public static void init(Map config) {
	}
}
