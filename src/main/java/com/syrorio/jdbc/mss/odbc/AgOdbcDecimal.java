package com.syrorio.jdbc.mss.odbc;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Holds a numeric value as a little-endian magnitude with sign and scale,
 * and converts it to a BigDecimal.
 *
 */
class AgOdbcDecimal {
	byte precision;
	byte scale;
	byte sign;
	byte bytes[];
	
	AgOdbcDecimal(int size) {
		// The magnitude buffer defaults to 16 bytes.
		this.bytes = new byte[size];
	}

	AgOdbcDecimal() {
		this(16);
	}

	byte[] reverse(byte b[]) {
		byte rb[] = new byte[b.length];
		for(int i = 0; i < b.length; i++) {
			rb[i] = b[b.length - i - 1];
		}
		return rb;
	}
	
	/**
	 * Bytes are stored least significant first, so they are reversed for BigInteger. For example,
	 * {0x39,0x30,0,...} with scale 2 gives 12345 and then 123.45. A sign of 1 means positive; any
	 * value other than 0 or 1 makes BigInteger throw NumberFormatException.
	 */
	public BigDecimal getBigDecimal() {
		// A sign of 0 means negative
		return new BigDecimal(new BigInteger(sign != 0 ? sign : -1, reverse(bytes)), scale);
	}
}
