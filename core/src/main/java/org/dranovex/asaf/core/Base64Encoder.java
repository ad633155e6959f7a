package org.dranovex.asaf.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64Encoder.
 * 
 * RFC2045【Base64 Alphabet】
 * [Table - the Base64 Alphabet]
 * Value Encoding  Value Encoding  Value Encoding  Value Encoding
 *     0 A            17 R            34 i            51 z
 *     1 B            18 S            35 j            52 0
 *     2 C            19 T            36 k            53 1
 *     3 D            20 U            37 l            54 2
 *     4 E            21 V            38 m            55 3
 *     5 F            22 W            39 n            56 4
 *     6 G            23 X            40 o            57 5
 *     7 H            24 Y            41 p            58 6
 *     8 I            25 Z            42 q            59 7
 *     9 J            26 a            43 r            60 8
 *    10 K            27 b            44 s            61 9
 *    11 L            28 c            45 t            62 +
 *    12 M            29 d            46 u            63 /
 *    13 N            30 e            47 v
 *    14 O            31 f            48 w         (pad) =
 *    15 P            32 g            49 x
 *    16 Q            33 h            50 y
 * 
 *
 */
public class Base64Encoder {

	/**
	 * The Base64 alphabet.
	 */             
	private final static byte[] encTab = {
		(byte)'A', (byte)'B', (byte)'C', (byte)'D',
		(byte)'E', (byte)'F', (byte)'G', (byte)'H',
		(byte)'I', (byte)'J', (byte)'K', (byte)'L',
		(byte)'M', (byte)'N', (byte)'O', (byte)'P',

		(byte)'Q', (byte)'R', (byte)'S', (byte)'T',
		(byte)'U', (byte)'V', (byte)'W', (byte)'X',
		(byte)'Y', (byte)'Z', 
		(byte)'a', (byte)'b', (byte)'c', (byte)'d',
		(byte)'e', (byte)'f', (byte)'g', (byte)'h',
		(byte)'i', (byte)'j', (byte)'k', (byte)'l',
		(byte)'m', (byte)'n', (byte)'o', (byte)'p',
		(byte)'q', (byte)'r', (byte)'s', (byte)'t',
		(byte)'u', (byte)'v', (byte)'w', (byte)'x',
		(byte)'y', (byte)'z',
		(byte)'0', (byte)'1', (byte)'2', (byte)'3',
		(byte)'4', (byte)'5', (byte)'6', (byte)'7',
		(byte)'8', (byte)'9',
		(byte)'+', (byte)'/'
	};

	/**
	 * Encodes the String passed in.
	 * 
	 * @param aData is the String that is to be encoded.
	 * @return the encoded base64 String
	 * @exception java.io.IOException if there is an IOException
	 */
	public static String base64Encode(String aData) throws IOException {

		// getBytes uses the platform default charset, so non-ASCII text can encode differently
		// between platforms.
		return encode(aData.getBytes(), 0);
		
	}

	/**
	 * Encodes the data into a String using the Base64 encoding scheme.
	 * The length of the lines can be limited to aLength characters if
	 * aLength is not 0, if aLength is 0 then the output will be one
	 * long line.
	 * 
	 * @param aData the bytes of data to be encoded.
	 * @param aLength a line length (multiple of 4) for multi-line output, or 0.
	 * @exception java.io.IOException if there is an IOException
	 */
	public static String encode(byte[] aData, int aLength) throws IOException {
		
		ByteArrayOutputStream outStr = null;

		ByteArrayInputStream inStr = null;
		
		try {
			outStr = new ByteArrayOutputStream(); 

			inStr = new ByteArrayInputStream(aData); 
			
			encode(inStr, outStr, aLength);

			// Every byte written is ASCII, so the default-charset decode gives the same characters
			// on any platform.
			return new String(outStr.toByteArray());
		}
		finally {
			if (outStr != null)
				outStr.close();
			
			if (inStr != null)
				inStr.close();
		}
		
	}
	
	/**
	 * Encode the input data producing base 64 encoded output.
	 * 
	 * @param aIn the InputStream bringing in the data.
	 * @param aOut the OutputStream to write the encoded data to.
	 * @param aLength a line length (multiple of 4) for multi-line output, or 0.
	 * @throws java.io.IOException if there is a IO error while encoding.
	 */
	public static void encode(InputStream aIn, OutputStream aOut, int aLength) throws IOException {
		// A length of 0 passes this check and means one unbroken line.
		if (aLength % 4 != 0) {
			throw new IllegalArgumentException("Length must be a multiple of 4");
		}
		// bit_ptr is the count of buffered bits not yet emitted. It is always 0, 2 or 4 after the
		// inner loop.
		int bit_ptr = 0;
		int bit_buf = 0;
		int out_buf = 0;

		int c;

		while ((c = aIn.read())!= -1){
			// read() returns 0..255 here, so the OR sets no sign bits. Older bits shift out of the
			// int, but only the low bits are ever masked out.
			bit_buf = (bit_buf << 8) | c;
			bit_ptr += 8;

			while (bit_ptr >= 6) {
				bit_ptr -= 6;
				// Takes the next 6 bits. "Man" (0x4D 0x61 0x6E) splits into 19, 22, 5, 46, which
				// gives "TWFu".
				aOut.write(encTab[(bit_buf >> bit_ptr) & 0x3f]);
				out_buf++;
				// A CRLF follows every aLength characters. Subtracting restarts the count for the
				// next line.
				if(aLength != 0 && out_buf >= aLength) {
					aOut.write('\r');
					aOut.write('\n');
					out_buf -= aLength;
				}
			}
		}

		//
		// at the end, pad the remaining bits with '='.
		//
		switch (bit_ptr) {
			// One leftover byte leaves 2 bits. Shifting by 4 fills a 6-bit group, followed by two
			// pads, so "M" gives "TQ==".
			case 2:
			aOut.write(encTab[(bit_buf << 4) & 0x3f]);
			aOut.write('=');
			aOut.write('=');
			break;
			// Two leftover bytes leave 4 bits. Shifting by 2 fills a group, followed by one pad,
			// so "Ma" gives "TWE=".
			case 4:
			aOut.write(encTab[(bit_buf << 2) & 0x3f]);
			aOut.write('=');

			default:
			break;
		}

		// In line mode a partial last line is ended first. The unconditional final CRLF means
		// output whose last line is full ends with an empty line.
		if (aLength != 0) {
			if (out_buf != 0) {
				aOut.write('\r');
				aOut.write('\n');
			}
			//
			// add a final line separator
			//
			aOut.write('\r');
			aOut.write('\n');
		}
		
	}

}
