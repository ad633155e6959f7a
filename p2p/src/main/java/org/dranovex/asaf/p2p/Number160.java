package org.dranovex.asaf.p2p;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Random;

/**
 * A 160-bit peer id. Its text is "0x" and 40 hex digits, leading zeros kept, so every id prints
 * as 42 characters.
 */
public class Number160 implements Serializable {

	private static final long serialVersionUID = -6386562272667272516L;

	private final BigInteger value;

	public Number160(Random random) {
		value = new BigInteger(160, random);
	}

	/**
	 * Parses "0x" followed by at most 40 hex digits.
	 */
	public Number160(String text) {
		value = new BigInteger(text.substring(2), 16);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Number160 && ((Number160) obj).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return String.format("0x%040x", value);
	}
}
