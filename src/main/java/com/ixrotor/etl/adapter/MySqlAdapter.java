package com.ixrotor.etl.adapter;

/**
 * MySQL数据库适配器
 */
public class MySqlAdapter extends DatabaseAdapter {
}
