/*
 * Checks base64 output for three, two and one input bytes, with two, one and no padding
 * characters, and the wrapping encode, which ends each line with CRLF and adds one more CRLF at
 * the end.
 */
package org.dranovex.asaf.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64EncoderTest {

	@Test
	public void encodesWithPaddingAndLineBreaks() throws Exception {
		assertEquals("TWFu", Base64Encoder.base64Encode("Man"));
		assertEquals("TWE=", Base64Encoder.base64Encode("Ma"));
		assertEquals("TQ==", Base64Encoder.base64Encode("M"));
		// "ManMan" encodes to 8 characters, so a line length of 4 gives two lines.
		assertEquals("TWFu\r\nTWFu\r\n\r\n", Base64Encoder.encode("ManMan".getBytes(), 4));
		assertEquals("TWFuTWFu\r\nTQ==\r\n\r\n", Base64Encoder.encode("ManManM".getBytes(), 8));
	}

	@Test(expected = IllegalArgumentException.class)
	public void lineLengthMustBeAMultipleOfFour() throws Exception {
		// A line length of 6 is not a multiple of four, so it must be rejected.
		Base64Encoder.encode("Man".getBytes(), 6);
	}
}
