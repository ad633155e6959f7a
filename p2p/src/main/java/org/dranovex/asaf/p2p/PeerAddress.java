package org.dranovex.asaf.p2p;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * The address and port a peer is reached at. Its text, "address/port", is joined into the
 * '/'-separated messages peers exchange.
 */
public class PeerAddress implements Serializable {

	private static final long serialVersionUID = 7215403316452186937L;

	private InetAddress ipAddress;

	private int port;

	public PeerAddress(InetAddress ipAddress, int port) {
		this.ipAddress = ipAddress;
		this.port = port;
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String toString() {
		return ipAddress.getHostAddress() + "/" + port;
	}
}
