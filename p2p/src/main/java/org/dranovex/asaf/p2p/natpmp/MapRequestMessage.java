package org.dranovex.asaf.p2p.natpmp;

import java.nio.ByteBuffer;

/**
 * Asks the gateway to map a port (RFC 6886, section 3.3): opcode 1 for UDP, 2 for TCP, 16 reserved
 * bits, the internal port, the suggested external port and the lifetime in seconds (0 removes
 * the mapping). Peer keeps its own port, so of the response only the result counts.
 */
public class MapRequestMessage extends Message {

	final boolean tcp;

	final int internalPort;

	private final int externalPort;

	final int lifetime;

	public MapRequestMessage(boolean tcp, int internalPort, int externalPort, int lifetime) {
		this.tcp = tcp;
		this.internalPort = internalPort;
		this.externalPort = externalPort;
		this.lifetime = lifetime;
	}

	@Override
	int getOpcode() {
		return tcp ? 2 : 1;
	}

	@Override
	byte[] encode() {
		ByteBuffer buffer = ByteBuffer.allocate(12);
		buffer.put((byte) 0).put((byte) getOpcode()).putShort((short) 0);
		buffer.putShort((short) internalPort).putShort((short) externalPort).putInt(lifetime);
		return buffer.array();
	}

	@Override
	void decodeBody(ByteBuffer buffer) {
	}
}
