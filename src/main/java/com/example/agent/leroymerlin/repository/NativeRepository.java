/*
 * Base class with converters for the untyped column values that native queries return, which the
 * repositories call per row cell.
 */
package com.example.agent.leroymerlin.repository;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDateTime;

public abstract class NativeRepository {

	public BigDecimal getDecimal(Object cnt) {
		return (BigDecimal) cnt;
	}

	public Double getDouble(Object cnt) {
		return Double.valueOf(getString(cnt));
	}

	public BigDecimal getDecimal(Object cnt, BigDecimal def) {
		return cnt != null ? getDecimal(cnt) : def;
	}
	/**
	 * Goes through String.valueOf, so any numeric type works, but null turns into "null" and
	 * throws NumberFormatException, so nullable columns need the overload with a default.
	 */
	public  Long getLong(Object cnt) {
		return Long.valueOf(String.valueOf(cnt));
	}

	public Long getLong(Object cnt, Long def) {
		return cnt != null ? getLong(cnt) : def;
	}

	public String getString(Object obj) {
		return String.valueOf(obj);
	}

	/**
	 * BigInteger.intValue keeps only the low 32 bits of a larger value.
	 */
	public int getInteger(Object cnt) {
		if (cnt instanceof BigInteger) {
			return ((BigInteger) cnt).intValue();
		}
		return Integer.parseInt(getString(cnt));
	}

	/**
	 * Expects the driver to return a Timestamp and throws ClassCastException otherwise.
	 */
	public LocalDateTime getDateTime(Object obj) {
		return ((Timestamp) obj).toLocalDateTime();
	}

	public LocalDateTime getDateTime(Object obj, LocalDateTime def) {
		return obj != null ? getDateTime(obj) : def;
	}

}
