package org.dranovex.asaf.p2p.natpmp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A NAT-PMP gateway (RFC 6886). Messages are sent one after another to port 5351 of the gateway;
 * each is sent up to 9 times, waiting 250 ms for the answer and doubling the wait each time
 * (section 3.1). A gateway that never answers does not speak NAT-PMP, so the messages after that
 * one are dropped. Shutting down removes the port mappings made.
 */
public class NatPmpDevice {

	static final int PORT = 5351;

	private final InetAddress gateway;

	private final DatagramSocket socket;

	private final ExecutorService queue = Executors.newSingleThreadExecutor();

	private final List<MapRequestMessage> mappings = new ArrayList<MapRequestMessage>();

	private Future<?> last;

	private boolean unanswered;

	public NatPmpDevice(InetAddress gateway) throws SocketException {
		this.gateway = gateway;
		this.socket = new DatagramSocket();
	}

	public synchronized void enqueueMessage(final Message message) {
		last = queue.submit(new Runnable() {
			public void run() {
				send(message);
			}
		});
	}

	public void waitUntilQueueEmpty() {
		Future<?> future;
		synchronized (this) {
			future = last;
		}
		try {
			if (future != null)
				future.get();
		} catch (Exception e) {
		}
	}

	public void shutdown() {
		waitUntilQueueEmpty();
		for (MapRequestMessage mapping : new ArrayList<MapRequestMessage>(mappings))
			enqueueMessage(new MapRequestMessage(mapping.tcp, mapping.internalPort, 0, 0));
		waitUntilQueueEmpty();
		queue.shutdown();
		socket.close();
	}

	private void send(Message message) {
		if (unanswered)
			return;
		byte[] request = message.encode();
		byte[] data = new byte[16];
		DatagramPacket response = new DatagramPacket(data, data.length);
		int wait = 250;
		try {
			for (int i = 0; i < 9; i++, wait *= 2) {
				socket.send(new DatagramPacket(request, request.length, gateway, PORT));
				long end = System.currentTimeMillis() + wait;
				for (long left = wait; left > 0; left = end - System.currentTimeMillis()) {
					socket.setSoTimeout((int) left);
					try {
						socket.receive(response);
					} catch (SocketTimeoutException e) {
						break;
					}
					if (gateway.equals(response.getAddress()) && message.decode(data, response.getLength())) {
						if (message instanceof MapRequestMessage && ((MapRequestMessage) message).lifetime > 0
								&& message.getResultCode() == ResultCode.Success)
							mappings.add((MapRequestMessage) message);
						return;
					}
					response.setLength(data.length);
				}
			}
		} catch (IOException e) {
		}
		unanswered = true;
	}
}
