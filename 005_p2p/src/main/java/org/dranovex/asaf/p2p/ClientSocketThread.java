package org.dranovex.asaf.p2p;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Serves one connection accepted by the TCP server: it answers, as the UDP ping does, with
 * "pong/" and the peer's info, then closes. It reads nothing, so a connection that sends nothing
 * (the wake-up connection of Peer.stopListening) never holds it up.
 */
public class ClientSocketThread implements Runnable {

	private Peer peer;

	private Socket socket;

	public ClientSocketThread(Peer peer, Socket socket) {
		this.peer = peer;
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			OutputStream out = socket.getOutputStream();
			out.write(("pong/" + peer.getPeerInfo()).getBytes("UTF8"));
			out.flush();
		} catch (IOException e) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
