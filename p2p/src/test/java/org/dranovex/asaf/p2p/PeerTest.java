/*
 * Runs two live peers over UDP on loopback and checks four things: a message and its reply, the
 * resending of a file block the receiver lacks, the forwarding of file messages to a peer known
 * directly, and which peers a super peer is asked to relay. Before each test, startPeers starts
 * fresh peers and waits until each lists the other. Both peers are stopped after each test. Every
 * wait polls with a 20-second limit, so an exchange that never finishes fails the test instead of
 * hanging it.
 */
package org.dranovex.asaf.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.log.LogService;

/**
 * Two peers on 127.0.0.1. Peer a is named as the super peer (asaf.p2p.super.*), so neither peer
 * asks the registry, the gateway or UPnP: Peer.register() returns at once.
 */
public class PeerTest {

	private Peer a;
	private Peer b;

	@Before
	public void startPeers() throws Exception {
		a = newPeer();
		// The properties need a's id and port, so they are set after a is built and before a or b
		// is started.
		System.setProperty("asaf.p2p.super.id", a.getPeerId().toString());
		System.setProperty("asaf.p2p.super.ip", "127.0.0.1");
		System.setProperty("asaf.p2p.super.port", Integer.toString(a.getPeerAddress().getPort()));
		start(a);
		b = newPeer();
		start(b);
		// The tests send between the peers by id, so each must already list the other.
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return a.getPeers().containsKey(b.getPeerId()) && b.getPeers().containsKey(a.getPeerId());
			}
		});
	}

	@After
	public void stopPeers() throws Exception {
		a.stop();
		b.stop();
		Thread.sleep(300);
	}

	@Test
	public void messageAndReply() throws Exception {
		long time = System.currentTimeMillis();
		// A message is filed as "<sender id>/<time>" in both the sender's sent map and the
		// receiver's received map.
		final String keyA = a.getPeerId() + "/" + time;
		a.sendMessage(b.getPeerId(), time, "hello");
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return a.getSentMessages().containsKey(keyA);
			}
		});
		// Once the message shows as sent, a has nothing left waiting in its sending map.
		assertTrue(a.getSendingMessages().isEmpty());
		assertEquals("hello", b.getReceivedMessages().get(keyA).getMessage());

		final String keyB = b.getPeerId() + "/" + (time + 1);
		b.sendMessage(a.getPeerId(), time + 1, "re: hello");
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return b.getSentMessages().containsKey(keyB);
			}
		});
		assertEquals("re: hello", a.getReceivedMessages().get(keyB).getMessage());
	}

	@Test
	public void lostBlockIsAskedForAgain() throws Exception {
		final File src = File.createTempFile("p2p", ".bin");
		final File dst = File.createTempFile("p2p", ".received");
		src.deleteOnExit();
		dst.deleteOnExit();
		// At 512 bytes a block, blocks 0 to 2 are full and block 3 holds 2000 - 1536 = 464 bytes.
		byte[] content = new byte[2000]; // 4 blocks of 512 bytes
		new Random(3).nextBytes(content);
		FileOutputStream out = new FileOutputStream(src);
		out.write(content);
		out.close();

		// what accepting a request sets up on both sides
		String key = a.getPeerId() + "/5";
		b.addReceivingFileBlocks(key, new byte[1]);
		b.addReceivingFile(key, new FileMessage(key, a.getPeerId(), 5, dst, "receiving"));
		// Each side gets its own FileMessage under the same key: b writes into dst and a reads
		// from src.
		a.addSendingFile(key, new FileMessage(key, b.getPeerId(), 5, src, "sending"));
		// block 1 is marked as delivered, so the first pass leaves it out as if it were lost
		a.sendFile(b.getPeerId(), "5", src, new byte[] { 0x40 });
		// 0x40 is 01000000 in binary. Counted from the high bit, its one set bit is block 1. The
		// checksums can match only after block 1 is asked for again and written to dst.
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				try {
					return P2PUtils.checksum(dst) == P2PUtils.checksum(src);
				} catch (Exception e) {
					return false;
				}
			}
		});
		// The lengths are checked as well, on top of the equal checksums.
		assertEquals(src.length(), dst.length());
	}

	@Test
	public void fileMessagesForAKnownPeerAreRelayed() throws Exception {
		DatagramSocket known = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		known.setSoTimeout(5000);
		Number160 knownId = new Number160(new Random());
		// "from" is a random id that neither peer knows. Each of the seven messages names knownId
		// in one of its fields, and a must pass each one on to that peer.
		String from = new Number160(new Random()).toString();
		a.addPeer(new Peer(knownId, InetAddress.getByName("127.0.0.1"), known.getLocalPort()));
		String[] messages = { "file/accept/" + from + "/" + knownId + "/1/a.txt",
				"file/miss/" + from + "/" + knownId + "/1/2/100/x",
				"file/end/" + from + "/" + knownId + "/1/100/5",
				"file/received/" + knownId + "/" + from + "/1",
				"file/reject/" + from + "/" + knownId + "/1/a.txt",
				"file/cancel/sending/" + from + "/1/" + knownId,
				"file/send/" + from + "/" + knownId + "/1/0/data" };
		DatagramSocket sender = new DatagramSocket();
		// message.length() equals the byte count here because the texts are all ASCII.
		for (String message : messages)
			sender.send(new DatagramPacket(message.getBytes(), message.length(), InetAddress.getByName("127.0.0.1"),
					a.getPeerAddress().getPort()));
		// A set, so order and repeats do not matter. The loop ends once all seven distinct texts
		// have arrived; a 5-second gap makes receive throw and fail the test.
		Set<String> relayed = new HashSet<String>();
		byte[] buffer = new byte[1024];
		while (relayed.size() < messages.length) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			known.receive(packet);
			relayed.add(new String(packet.getData(), 0, packet.getLength()));
		}
		for (String message : messages)
			assertTrue(message, relayed.contains(message));
		sender.close();
		known.close();
	}

	@Test
	public void relayIsAskedOnlyForPeersNotKnownDirectly() throws Exception {
		DatagramSocket superPeer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// b's super peer is a bare socket, so every relay request b sends to it can be read here.
		b.addSuperPeer(new Peer(new Number160(new Random()), InetAddress.getByName("127.0.0.1"), superPeer.getLocalPort()));
		// a second copy of peer a, as a "peer/" reply makes it, beside two peers b does not know
		Number160 unknown1 = new Number160(new Random());
		Number160 unknown2 = new Number160(new Random());
		// Peer a goes in as unverified even though b already lists it. No relay request may name
		// it.
		b.addUnverifiedPeer(new Peer(a.getPeerId(), InetAddress.getByName("127.0.0.1"), a.getPeerAddress().getPort()));
		b.addUnverifiedPeer(new Peer(unknown1, InetAddress.getByName("127.0.0.1"), 1));
		b.addUnverifiedPeer(new Peer(unknown2, InetAddress.getByName("127.0.0.1"), 2));
		b.verifyPeers(false);
		// relay/request/<b: id/ip/port/super/os/version>/<asked: id/ip/port>/<b id>
		Set<String> asked = new HashSet<String>();
		byte[] buffer = new byte[1024];
		superPeer.setSoTimeout(5000);
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				superPeer.receive(packet);
				// After a split on "/", fields 0 and 1 are "relay" and "request", and 2 to 7 are
				// b's id, ip, port, super, os and version. That makes field 8 the asked peer's id.
				asked.add(new String(packet.getData(), 0, packet.getLength()).split("/")[8]);
				// Once both unknown ids are seen, the timeout drops to 1 s. The loop ends only
				// through a SocketTimeoutException, so any later request for a is still caught.
				if (asked.contains(unknown1.toString()) && asked.contains(unknown2.toString()))
					superPeer.setSoTimeout(1000); // the requests go out together: wait a little for more
			}
		} catch (SocketTimeoutException e) {
		}
		superPeer.close();
		assertTrue(asked.contains(unknown1.toString()) && asked.contains(unknown2.toString()));
		// Peer a is known directly, so no relay may be asked for it.
		assertFalse(asked.contains(a.getPeerId().toString()));
	}

	private static Peer newPeer() throws Exception {
		// a fresh id for each peer: the peer file would give the second the first one's id
		new File(Constants.PEER_ID).delete();
		Peer peer = new Peer();
		// The proxy returns null for every LogService call, which drops all log output.
		peer.setLogger((LogService) Proxy.newProxyInstance(LogService.class.getClassLoader(),
				new Class<?>[] { LogService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				}));
		return peer;
	}

	private static void start(Peer peer) throws Exception {
		peer.start();
		// The peer counts as started only once its UDP server exists. Polls every 20 ms.
		while (peer.getUDPServer() == null)
			Thread.sleep(20);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is polled every 50 ms and fails with "timed out" after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
