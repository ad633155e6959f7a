/*
 * Checks text parsing of peer ids and of file messages. A Number160 printed as text must parse
 * back to a key that a HashMap treats as the same. TextMessage must split a "file/..." body into
 * its file name, size and note.
 */
package org.dranovex.asaf.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class ParsingTest {

	@Test
	public void peerIdsPrintAs42CharactersAndParseBackToEqualKeys() {
		Number160 id = new Number160(new Random(7));
		String text = id.toString();
		// 42 is "0x" plus 40 hex digits: 160 bits at 4 bits a digit.
		assertEquals(42, text.length());
		assertTrue(text.startsWith("0x"));
		Map<Number160, String> map = new HashMap<Number160, String>();
		map.put(id, "peer");
		// The lookup finds "peer" only if the parsed id is equal to the original and has the same
		// hash code.
		assertEquals("peer", map.get(new Number160(text)));
		// leading zeros are kept, so a small id still has 40 digits
		assertEquals("0x00000000000000000000000000000000000000ff", new Number160("0xff").toString());
	}

	@Test
	public void fileRequestGivesNameSizeAndNote() {
		Number160 other = new Number160(new Random(1));
		// The note after the size keeps its own slash, and the name may hold a space.
		TextMessage request = new TextMessage("id", null, other, 0, "file/request/a b.txt/1536/see/this");
		assertEquals("a b.txt", request.getFileName());
		assertEquals(1536, request.getFileSize());
		assertEquals("see/this", request.getMessage());
		assertEquals("", request.getStatus());

		// The text after the fifth slash is the whole message, slashes and quotes included. No
		// name or size is read from an accept.
		TextMessage notice = new TextMessage("id", null, other, 0, "file/accept/x/y/1/The file \"a/b\" has been accepted.");
		assertEquals(0, notice.getFileSize());
		assertNull(notice.getFileName());
		assertEquals("The file \"a/b\" has been accepted.", notice.getMessage());
		assertEquals("cancelled", new TextMessage("id", null, other, 0, "file/cancel/receiving/y/1/x/cancelled").getMessage());
		// "big" is no number, so the size reads as 0 rather than throwing.
		assertEquals(0, new TextMessage("id", null, other, 0, "file/request/a/big/note").getFileSize());
	}
}
