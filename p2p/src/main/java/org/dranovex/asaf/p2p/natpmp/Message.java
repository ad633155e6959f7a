package org.dranovex.asaf.p2p.natpmp;

import java.nio.ByteBuffer;

/**
 * A NAT-PMP request (RFC 6886) and, once the gateway has answered, the answer. Every request
 * starts with version 0 and the opcode; every response with version 0, 128 + the opcode, the
 * result code (16 bits) and the gateway's seconds since its start of epoch (32 bits).
 */
public abstract class Message {

	private ResultCode resultCode;

	abstract int getOpcode();

	/** The request as sent to the gateway. */
	abstract byte[] encode();

	/** Reads the fields that follow the common response header. */
	abstract void decodeBody(ByteBuffer buffer);

	/**
	 * Reads a response; false when it is not the response to this request.
	 */
	boolean decode(byte[] data, int length) {
		if (length < 8 || data[0] != 0 || (data[1] & 0xff) != 128 + getOpcode())
			return false;
		ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
		buffer.position(2);
		resultCode = ResultCode.fromCode(buffer.getShort() & 0xffff);
		buffer.getInt();
		if (resultCode == ResultCode.Success)
			decodeBody(buffer);
		return true;
	}

	/**
	 * The result the gateway gave, or null while it has not answered.
	 */
	public ResultCode getResultCode() {
		return resultCode;
	}
}
