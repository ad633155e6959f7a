package org.dranovex.asaf.p2p.natpmp;

/**
 * Told when the gateway has answered a message.
 */
public interface NatPmpListener {
	void responseReceived(Message message);
}
