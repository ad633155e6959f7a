package org.dranovex.asaf.p2p.natpmp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Asks the gateway for its external IPv4 address (RFC 6886, section 3.2): opcode 0; the response
 * ends with the address.
 */
public class ExternalAddressRequestMessage extends Message {

	private InetAddress externalAddress;

	@Override
	int getOpcode() {
		return 0;
	}

	@Override
	byte[] encode() {
		return new byte[] { 0, 0 };
	}

	@Override
	void decodeBody(ByteBuffer buffer) {
		byte[] address = new byte[4];
		buffer.get(address);
		try {
			externalAddress = InetAddress.getByAddress(address);
		} catch (UnknownHostException e) {
		}
	}

	public InetAddress getExternalAddress() {
		return externalAddress;
	}
}
