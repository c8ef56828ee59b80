/*
 * Implemented by DatabaseAdapter and ServerFileAdapter, and ETLRunner casts each adapter it builds
 * to this type.
 */
package com.ixrotor.etl.iadapterInfo;

/**
 * 数据源适配器：按描述连接，用完关闭
 */
public interface ISourceAdapter {

	void connect(String description) throws Exception;

	void close();
}
