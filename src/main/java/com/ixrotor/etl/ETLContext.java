package com.ixrotor.etl;

/**
 * ETL执行上下文，由引擎在执行插件时传入
 */
public class ETLContext {
}
