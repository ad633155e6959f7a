/*
 * Runs a thread that accepts connections on the given ServerSocket and hands each one to a
 * ClientSocketThread on a cached thread pool, so clients are served at the same time. Another
 * thread stops it through setListening(false); the loop then ends and the server socket is closed.
 */
package org.dranovex.asaf.p2p;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TCPServer extends Thread {
	private Peer peer;

	private ServerSocket server;

	/**
	 * Volatile so a change made by another thread is seen by the accept loop.
	 */
	private volatile boolean listening = true;

	private Executor service;

	public TCPServer(Peer peer, ServerSocket server) {
		super("ASAF P2P TCP Server");
		this.peer = peer;
		this.server = server;
		this.service = Executors.newCachedThreadPool();
	}

	public boolean isListening()
	{
		return this.listening;
	}

	public void setListening(boolean listening)
	{
		this.listening = listening;
	}

	public ServerSocket getServer()
	{
		return this.server;
	}

	@Override
	public void run()
	{
		Socket socket = null;
		// accept blocks, so clearing listening takes effect only after the next connection arrives
		// or accept throws; accept errors are printed and the loop goes on.
		while (this.listening) {
			try {
				socket = server.accept();
				if (this.listening) {
					ClientSocketThread clientThread = new ClientSocketThread(socket);
					service.execute(clientThread);
				} else {
					// A connection accepted after listening was cleared is closed without being
					// served.
					socket.close();
					break;
				}
			} catch (Exception e) {
				// print the error and keep accepting connections
				e.printStackTrace();
			}
		}
		// shut down server
		if (this.server != null) {
			try {
				this.server.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
