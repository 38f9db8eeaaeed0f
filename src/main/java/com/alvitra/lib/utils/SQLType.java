package com.alvitra.lib.utils;

import java.sql.Types;

/**
 * Column types of a RowSet, each with its java.sql.Types code.
 */
public enum SQLType {
	STRING(Types.VARCHAR);

	private final int jdbcType;

	SQLType(int jdbcType) {
		this.jdbcType = jdbcType;
	}

	public int getJdbcType() {
		return jdbcType;
	}
}
