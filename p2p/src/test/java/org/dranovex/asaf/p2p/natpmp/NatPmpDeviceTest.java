package org.dranovex.asaf.p2p.natpmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * A NAT-PMP responder on 127.0.0.1:5351 that ignores the first request once (so it is sent
 * again), gives 203.0.113.7 as the external address, maps TCP ports and refuses UDP ones.
 */
public class NatPmpDeviceTest {

	@Test
	public void messagesAreEncodedAndAnswersDecoded() throws Exception {
		final InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// Binding fails if another process already holds port 5351 on loopback.
		final DatagramSocket responder = new DatagramSocket(NatPmpDevice.PORT, loopback);
		// The responder thread adds while the test thread reads, so the list is safe to use from
		// both.
		final List<byte[]> requests = new CopyOnWriteArrayList<byte[]>();
		Thread thread = new Thread() {
			public void run() {
				try {
					byte[] buffer = new byte[16];
					while (true) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						responder.receive(packet);
						byte[] request = Arrays.copyOf(buffer, packet.getLength());
						requests.add(request);
						// Drops the first request only. The device resends it after its 250 ms
						// wait.
						if (requests.size() == 1)
							continue;
						// The answer to opcode 0, the external address request, is 12 bytes long;
						// a map answer is 16.
						ByteBuffer answer = ByteBuffer.allocate(request[1] == 0 ? 12 : 16);
						// Opcode 1 (UDP) gets result code 2, which ResultCode.fromCode turns into
						// NotAuthorizedOrRefused. Opcode 2 and the address request get 0, Success.
						answer.put((byte) 0).put((byte) (128 + request[1])).putShort((short) (request[1] == 1 ? 2 : 0));
						// These are the seconds since epoch, which Message.decode reads and skips.
						answer.putInt(1000);
						// A map answer echoes request bytes 4 to 7 (internal and external port)
						// and 8 to 11 (lifetime).
						if (request[1] == 0)
							answer.put(new byte[] { (byte) 203, 0, 113, 7 });
						else
							answer.put(request, 4, 4).put(request, 8, 4);
						// The answer goes to the packet's source, the device's own socket. Closing
						// the responder ends the loop through the caught exception.
						responder.send(new DatagramPacket(answer.array(), answer.capacity(), packet.getSocketAddress()));
					}
				} catch (Exception e) {
				}
			}
		};
		thread.start();

		NatPmpDevice device = new NatPmpDevice(loopback);
		ExternalAddressRequestMessage address = new ExternalAddressRequestMessage();
		// A lifetime of Integer.MAX_VALUE encodes as 7f ff ff ff, seen below as 0x7f, -1, -1, -1.
		MapRequestMessage tcp = new MapRequestMessage(true, 7000, 7000, Integer.MAX_VALUE);
		MapRequestMessage udp = new MapRequestMessage(false, 7000, 7000, Integer.MAX_VALUE);
		device.enqueueMessage(address);
		device.enqueueMessage(tcp);
		device.enqueueMessage(udp);
		// Waits on the last future. The single-thread queue runs the messages in order, so all
		// three are done.
		device.waitUntilQueueEmpty();
		assertEquals(ResultCode.Success, address.getResultCode());
		assertEquals(InetAddress.getByName("203.0.113.7"), address.getExternalAddress());
		assertEquals(ResultCode.Success, tcp.getResultCode());
		// The UDP request is refused, so only tcp enters the device's mapping list.
		assertEquals(ResultCode.NotAuthorizedOrRefused, udp.getResultCode());

		// shutting down removes only the mapping the gateway made
		device.shutdown();
		responder.close();
		// Five requests: the address request twice (dropped, then resent), tcp, udp and one TCP
		// removal.
		assertEquals(5, requests.size());
		assertArrayEquals(new byte[] { 0, 0 }, requests.get(0));
		assertArrayEquals(requests.get(0), requests.get(1));
		// 7000 is 0x1b58, in both the internal and external port fields.
		assertArrayEquals(new byte[] { 0, 2, 0, 0, 0x1b, 0x58, 0x1b, 0x58, 0x7f, -1, -1, -1 }, requests.get(2));
		assertArrayEquals(new byte[] { 0, 1, 0, 0, 0x1b, 0x58, 0x1b, 0x58, 0x7f, -1, -1, -1 }, requests.get(3));
		// The removal keeps opcode 2 and internal port 7000, with external port 0 and lifetime 0.
		assertArrayEquals(new byte[] { 0, 2, 0, 0, 0x1b, 0x58, 0, 0, 0, 0, 0, 0 }, requests.get(4));
	}
}
