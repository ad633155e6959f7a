package org.dranovex.asaf.p2p;

import java.io.IOException;
import java.net.Socket;

/**
 * Serves one connection accepted by the TCP server by closing it. It reads nothing, so a
 * connection that sends nothing (the wake-up connection of Peer.stopListening) never holds it up.
 */
public class ClientSocketThread implements Runnable {

	private Socket socket;

	public ClientSocketThread(Socket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
