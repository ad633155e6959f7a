/*
 * Runs one receive loop on a shared UDP socket. It answers one-byte probe commands and dispatches
 * slash-separated text commands for peer discovery, relaying, file transfer and chat messages.
 * Each datagram is copied out of the reused receive packet, split on '/', and handled by the
 * branch whose first field and field count match; unmatched text is only logged. Handlers update
 * the owning Peer's tables (peers, super peers, relayed peers, pending, sending and receiving
 * files, messages) and then either reply to the source or forward the raw bytes to a known peer
 * named in the message. Most outgoing datagrams are wrapped in a Thread started through a TryTask
 * on the peer's scheduled executor, and every send goes out on the same socket; the loop ends
 * after setListening(false) once the next datagram arrives, then closes the socket.
 */
package org.dranovex.asaf.p2p;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.osgi.service.log.LogService;
import org.dranovex.asaf.p2p.tasks.TaskResult;
import org.dranovex.asaf.p2p.tasks.TryTask;

public class UDPServer extends Thread {

	/**
	 * Receive buffer capacity; the receive packet's length is reset to this after every datagram,
	 * so a short datagram does not cap the size of the next one.
	 */
	private static final int PACKET_SIZE = 8192;
	private LogService logger;
	private Peer peer;
	private DatagramSocket server;
	/**
	 * A single receive packet is reused for every datagram, so its payload must be copied out
	 * before the next receive overwrites the buffer.
	 */
	private DatagramPacket packet;
	/**
	 * Scratch array for the current reply; handlers set it and reset it to null after use, so a
	 * non-null value at the end of an iteration means a reply to the source is still due.
	 */
	private byte[] sendData = null;
	/**
	 * Volatile so that a stop requested from another thread is seen by the loop; the loop rechecks
	 * it only after receive returns.
	 */
	private volatile boolean listening = true;

	/**
	 * Takes the logger from the peer and allocates the receive packet; the socket must already be
	 * bound, since run receives on it directly.
	 */
	public UDPServer(Peer peer, DatagramSocket server) {
		super("ASAF P2P UDP Server");
		this.logger = peer.getLogger();
		this.peer = peer;
		this.server = server;
		this.packet = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
	}

	public boolean isListening() {
		return listening;
	}

	public void setListening(boolean listening) {
		this.listening = listening;
	}

	public DatagramSocket getServer() {
		return server;
	}

	public void run() {

		while (listening) {
			try {
				// Blocks until a datagram arrives; any exception in the body, such as a malformed
				// number field or an unresolvable address, is printed and the loop moves on to the
				// next datagram.
				server.receive(packet);

				// A datagram that wakes the loop after a stop request is discarded unprocessed.
				if (!listening)
					break;

				// sender address
				InetAddress fromAddress = packet.getAddress();
				int fromPort = packet.getPort();

				// just get message
				byte[] data = new byte[packet.getLength()];
				// Copies only the valid slice, honouring offset and length, because the buffer may
				// still hold bytes from a longer earlier datagram.
				System.arraycopy(packet.getData(), packet.getOffset(), data, 0,
						packet.getLength());

				// set back length
				packet.setLength(PACKET_SIZE);

				// Single-byte datagrams are probes: 0 returns the id, 1 streams the peer table, 2
				// is a ping answered with pong, 99 echoes the sender's observed address and port,
				// and -1 gets no reply; any other byte leaves sendData null, so nothing is sent.
				if (data.length == 1) {
					// just one byte
					if (data[0] == -1) {
						// ignore
						sendData = null;
					} else if (data[0] == 0) {
						// get peer id
						sendData = peer.getPeerId().toString().getBytes();
					} else if (data[0] == 1) {
						// get peers info - one peer one reply
						for (Peer p : peer.getPeers().values()) {
							// Each known peer goes out in its own datagram prefixed 'peer/', so
							// the receiver handles them one by one in its peer branch, which
							// accepts exactly four fields; these sends run synchronously on this
							// thread.
							sendData = ("peer/" + p).getBytes();
							send(new DatagramPacket(sendData, sendData.length,
									fromAddress, fromPort));
						}
						// Cleared so the generic reply step at the end does not send the last peer
						// entry a second time.
						sendData = null;
					} else if (data[0] == 2) {
						// ping
						sendData = ("pong/" + peer.getPeerInfo()).getBytes();
					} else if (data[0] == 99) {
						// get peer address info
						sendData = ("address/" + fromAddress.getHostAddress()
								+ "/" + fromPort).getBytes();
					}
				} else {
					// decode the command as UTF-8
					String command = new String(data, "UTF8");

					// Branches match on the first field plus an exact or minimum field count; a
					// command whose count doesn't fit falls through to later branches and ends in
					// the unknown log.
					String[] values = command.split("/");
					if (values[0].equals("bootstrap") && values.length == 5) {
						// parse message
						// bootstrap/id/isSuperPeer/os/clientVersion

						// reply msg
						String superInfo = peer.getPeerInfo();
						// The reply carries the requester's address and port as seen here; the
						// super branch on the other side adopts these last two fields as its own
						// address and accepts only seven fields, so getPeerInfo must yield four
						// slash-separated fields.
						String msg = "super/" + superInfo + "/"
								+ fromAddress.getHostAddress() + "/" + fromPort;

						sendData = msg.getBytes();
						final DatagramPacket sendSuperReplyPacket = new DatagramPacket(
								sendData, sendData.length, fromAddress,
								fromPort);

						// Wrapped in a thread and handed to a TryTask on the peer's scheduled
						// executor, as are the other queued replies below.
						Thread t = new Thread("sendSuperReply") {
							public void run() {
								send(sendSuperReplyPacket);
							}
						};

						new TryTask(peer.getScheduledExecutor(), logger, t)
								.start();

						// reply peers(super or peer) info
						Number160 id = new Number160(values[1]);

						// Each known peer's id/address/port then goes back as a separate 'peer/'
						// datagram, which the requester checks with a ping.
						for (final Peer newPeer : peer.getPeers().values()) {
							// parse message
							// peer/id/address/port
							String peerInfo = newPeer.getPeerAddressInfo();
							msg = "peer/" + peerInfo;
							sendData = msg.getBytes();

							final DatagramPacket sendPeersOfSuperPacket = new DatagramPacket(
									sendData, sendData.length, fromAddress,
									fromPort);
							Thread peerThread = new Thread("sendPeersOfSuper") {
								public void run() {
									send(sendPeersOfSuperPacket);
								}
							};

							new TryTask(peer.getScheduledExecutor(), logger,
									peerThread).start();
						}

						// The newcomer is registered with the address and port it was seen from,
						// not one it claims; 'Online' is logged only when its id first enters the
						// table, and any relayed entry for it is dropped because it is now reached
						// directly.
						Peer p = new Peer(id, fromAddress, fromPort,
								Boolean.valueOf(values[2]).booleanValue(),
								values[3], values[4]);
						if (p.isSuperPeer())
							peer.addSuperPeer(p);
						if (!peer.getPeers().containsKey(id)) {
							logger.log(LogService.LOG_DEBUG, (p.isSuperPeer() ? "Super Peer "
									: "Peer ")
									+ values[1] + " Online.");
						}
						peer.removeRelayedPeer(id);
						peer.addPeer(p);
						// Replies were queued above, so nothing is left for the generic reply
						// step.
						sendData = null;
					} else if (values[0].equals("relay") && values.length > 11) {
						// parse message
						// relay/request/id/address/port/isSuperPeer/os/clientVersion/relayPeerId/relayPeerAddress/relayPeerPort/relayId

						Peer p = new Peer(new Number160(values[2]),
								InetAddress.getByName(values[3]),
								Integer.valueOf(values[4]).intValue(),
								Boolean.valueOf(values[5]).booleanValue(),
								values[6], values[7]);

						// Fields 8 to 10 name the peer the request is for; field 11 is the id of
						// the node that forwarded it.
						Peer relayPeer = new Peer(new Number160(values[8]),
								InetAddress.getByName(values[9]),
								Integer.valueOf(values[10]).intValue());

						String id = values[11];
						Number160 relayId = new Number160(id);

						// When this node is the target, a request is answered to the forwarding
						// node with this node's info, the requester's address info and the relay
						// id; a response turns the named peer into a relayed peer reached through
						// relayId, unless it is already known directly or already relayed.
						if (peer.equals(relayPeer)) {
							// the right peer
							if (values[1].equals("request")) {
								// relay response
								// can use this client connect to the peer to
								// add into table
								String msg = "relay/response/" + peer + "/"
										+ p.getPeerAddressInfo() + "/" + id;
								sendData = msg.getBytes();
								final DatagramPacket relayRequestReplyPacket = new DatagramPacket(
										sendData, sendData.length, fromAddress,
										fromPort);
								Thread t = new Thread("relayRequestReply") {
									public void run() {
										send(relayRequestReplyPacket);
									}
								};

								new TryTask(peer.getScheduledExecutor(),
										logger, t).start();
							} else if (values[1].equals("response")) {
								// relay response
								if (!peer.getPeers().containsKey(p.getPeerId())
										&& !peer.getRelayedPeers().containsValue(p)) {
									p.setRelayPeer(relayId);
									peer.addRelayedPeer(p);
								}
							}
						} else {
							// Otherwise the message is forwarded only if the target is in the peer
							// table, rebuilt with the target's stored address info and this node's
							// id as relay id so the next hop records this node as the relay;
							// unknown targets are dropped.
							if (peer.getPeers().containsKey(
									relayPeer.getPeerId())) {
								// relay it
								Peer rPeer = peer.getPeers().get(
										relayPeer.getPeerId());
								String msg = "relay/" + values[1] + "/"
										+ p + "/"
										+ rPeer.getPeerAddressInfo() + "/"
										+ peer.getPeerId();
								sendData = msg.getBytes();
								final DatagramPacket relayPacket = new DatagramPacket(
										sendData, sendData.length,
										rPeer.getPeerAddress().getIpAddress(),
										rPeer.getPeerAddress().getPort());
								Thread t = new Thread("relay") {
									public void run() {
										send(relayPacket);
									}
								};
								new TryTask(peer.getScheduledExecutor(),
										logger, t).start();
							}
						}
						sendData = null;
					} else if (values[0].equals("super") && values.length == 7) {
						// parse message
						// super/id/isSuperPeer/os/clientVersion/fromAddress/fromPort
						peer.getPeerAddress().setIpAddress(
								InetAddress.getByName(values[5]));
						peer.getPeerAddress().setPort(
								Integer.valueOf(values[6]).intValue());

						// The super peer is stored with the address the reply came from; fields 5
						// and 6, applied just before, are this node's own address as the super
						// peer observed it.
						Peer p = new Peer(new Number160(values[1]), fromAddress,
								fromPort, Boolean.valueOf(values[2])
										.booleanValue(), values[3], values[4]);

						peer.addSuperPeer(p);

						// Logged only the first time this id appears; any relayed entry is
						// replaced by a direct one either way.
						if (!peer.getPeers().containsKey(p.getPeerId())) {
							logger.log(LogService.LOG_DEBUG, "Super Peer Found: "
									+ values[1]);
						}
						peer.removeRelayedPeer(p.getPeerId());
						peer.addPeer(p);
					} else if (values[0].equals("peer") && values.length == 4) {
						// parse message
						// peer/id/address/port
						if (!peer.getPeerId().toString().equals(values[1])
								&& !peer.getPeers().containsKey(new Number160(values[1]))) {
							// A peer learnt second-hand is kept unverified, skipping this node's
							// own id and ids already known, and is pinged; its pong reply is what
							// adds it to the peer table.
							Peer p = new Peer(new Number160(values[1]),
									InetAddress.getByName(values[2]),
									Integer.valueOf(values[3]).intValue());

							peer.addUnverifiedPeer(p);
							pingFind(p);
						}
					} else if (values[0].equals("pong") && values.length == 5) {
						// parse message
						// pong/id/isSuperPeer/os/clientVersion
						Peer p = new Peer(new Number160(values[1]),
								fromAddress, fromPort, Boolean.valueOf(
										values[2]).booleanValue(), values[3],
								values[4]);

						// A pong shows the peer is reachable at the address it came from, so it is
						// recorded with that address and any relayed entry for it is dropped.
						if (p.isSuperPeer())
							peer.addSuperPeer(p);

						if (!peer.getPeers().containsKey(p.getPeerId())) {
							logger.log(
									LogService.LOG_DEBUG,
									(p.isSuperPeer() ? "Super Peer Found: "
											: "Peer Found: ") + values[1]);
						}
						peer.removeRelayedPeer(p.getPeerId());
						peer.addPeer(p);
					} else if (values[0].equals("leave") && values.length == 2) {
						// parse message
						// leave/id
						Number160 peerId = new Number160(values[1]);

						// A leave for an id not in the peer table is ignored.
						if (peer.getPeers().containsKey(peerId)) {
							logger.log(
									LogService.LOG_DEBUG,
									(peer.isSuperPeer(peerId) ? "Super Peer " : "Peer ")
											+ values[1] + " Offline.");
							peer.removePeer(peerId);

							if (peer.isSuperPeer(peerId))
								peer.removeSuperPeer(peerId);
						}
					} else if (values[0].equals("address") && values.length == 3) {
						// Adopts the address and port another node reported for this node in reply
						// to the one-byte 99 probe.
						peer.getPeerAddress().setIpAddress(
								InetAddress.getByName(values[1]));
						peer.getPeerAddress().setPort(
								Integer.valueOf(values[2]).intValue());
					} else if (values[0].equals("file")) {
						// parse message
						if (values[1].equals("accept") && values.length == 6) {
							// file/accept/fromId/toId/time/blockfile
							String toId = values[3];
							// send file to remote peer
							Number160 targetId = new Number160(values[2]);

							// The accept is for this node when the fourth field is its id; the
							// pending file is keyed by own id and time, and moving it to the
							// sending table under the same key lets later miss, received and
							// cancel messages find it.
							if (peer.getPeerId().toString().equals(toId)) {
								String key = values[3] + "/" + values[4];
								File file = peer.removePendingFile(key);
								if (file != null) {
									logger.log(LogService.LOG_DEBUG,
											"Sending file '" + file + "' to "
													+ values[2]);
									// key is peerid/time
									FileMessage fileMessage = new FileMessage(
											key, targetId,
											System.currentTimeMillis(), file,
											"sending");
									peer.addSendingFile(key, fileMessage);

									// Starts the transfer with no block map, unlike the resend in
									// the miss branch, which passes the receiver's bitmap.
									peer.sendFile(targetId, values[4], file,
											null);
								}
							} else {
								// resend
								if (peer.getPeers().containsKey(new Number160(toId))) {
									// For another node the raw datagram is forwarded unchanged if
									// that peer is known, otherwise dropped; each file branch
									// relays this way.
									Peer rPeer = peer.getPeers().get(new Number160(toId));
									sendData = data;
									final DatagramPacket relayFileAcceptPacket = new DatagramPacket(
											sendData, sendData.length,
											rPeer.getPeerAddress().getIpAddress(),
											rPeer.getPeerAddress().getPort());
									Thread t = new Thread("relayFileAccept") {
										public void run() {
											send(relayFileAcceptPacket);
										}
									};
									new TryTask(peer.getScheduledExecutor(),
											logger, t).start();
								}
							}
						} else if (values[1].equals("miss")
								&& values.length > 7) {
							// file/miss/fromId/toId/time/resendTime/fileSize/blocks
							String toId = values[3];
							if (peer.getPeerId().toString().equals(toId)) {
								// send file to remote peer
								String key = values[3] + "/" + values[4];

								Number160 targetId = new Number160(values[2]);
								// Removing the entry first means a miss for an unknown or finished
								// key does nothing.
								FileMessage fileMessage = peer
										.removeSendingFile(key);

								if (fileMessage != null
										&& fileMessage.getFile() != null) {
									File file = fileMessage.getFile();

									// if cancel by sender
									if (file.equals(peer.getCancelTransfering())) {
										// A transfer marked as cancelled is dropped: the mark is
										// cleared and the rest of the iteration, including the
										// reply step, is skipped.
										peer.setCancelTransfering(null);
										continue;
									}

									logger.log(LogService.LOG_DEBUG,
											"Resending file '" + file + "' to "
													+ values[2]);

									// resend key is peerid/time
									String resendKey = values[3] + "/"
											+ values[5]; 

									// The bitmap has one bit per 512-byte block, rounded up twice:
									// a 10000-byte file has ceil(19.53) = 20 blocks and needs
									// ceil(20 / 8) = 3 bytes. It is taken from the tail of the
									// datagram, where the receiver appended it raw after the
									// trailing '/'.
									byte[] receivingBlocks = new byte[(int) Math
											.ceil(Math
													.ceil(Long
															.parseLong(values[6])
															/ 512.0)
													/ 8.0)];
									System.arraycopy(data, data.length
											- receivingBlocks.length, receivingBlocks, 0,
											receivingBlocks.length);

									// reset
									fileMessage.setId(resendKey);
									fileMessage
											.setTime(Long.parseLong(values[5]));
									fileMessage.setStatus("resending");
									peer.addSendingFile(resendKey, fileMessage);

									peer.sendFile(targetId, values[5], file,
											receivingBlocks);
								}
							} else {
								// resend
								if (peer.getPeers().containsKey(new Number160(toId))) {
									Peer rPeer = peer.getPeers().get(new Number160(toId));
									sendData = data;
									final DatagramPacket relayFileMissPacket = new DatagramPacket(
											sendData, sendData.length,
											rPeer.getPeerAddress().getIpAddress(),
											rPeer.getPeerAddress().getPort());
									Thread t = new Thread("relayFileMiss") {
										public void run() {
											send(relayFileMissPacket);
										}
									};
									new TryTask(peer.getScheduledExecutor(),
											logger, t).start();
								}
							}
						} else if (values[1].equals("end") && values.length == 7) {
							// file/end/fromId/toId/time/fileSize/checksum
							String toId = values[3];
							if (peer.getPeerId().toString().equals(toId)) {
								// receive file from remote peer
								String key = values[2] + "/" + values[4];
								long size = Long.parseLong(values[5]);
								long checksum = Long.parseLong(values[6]);

								// Both the file entry and its block bitmap are removed up front;
								// on a mismatch they are stored again under a new key below.
								FileMessage fileMessage = peer
										.removeReceivingFile(key);

								byte[] receivingBlocks = peer
										.removeReceivingFileBlocks(key);

								if (fileMessage != null
										&& fileMessage.getFile() != null) {
									File file = fileMessage.getFile();

									// Success needs both the length and P2PUtils.checksum to match
									// the sender's values; a received entry is then stored and
									// 'file/received/senderId/ownId/time' is sent back.
									if (size == file.length()
											&& P2PUtils.checksum(file) == checksum) {
										logger.log(
												LogService.LOG_DEBUG,
												"You have successfully received '"
														+ file.getName()
														+ "' from "
														+ values[2]
														+ ". The file is located in "
														+ file.getParent()
														+ ".");
										FileMessage receivedFile = new FileMessage(
												key,
												new Number160(values[2]),
												System.currentTimeMillis(),
												file, "received");

										peer.addReceivedFile(key, receivedFile);

										String msg = "file/received/"
												+ values[2] + "/" + toId + "/"
												+ values[4];
										sendData = msg.getBytes();
									} else {
										// resend file
										long resendTime = System
												.currentTimeMillis();
										// Built as file/miss/ownId/senderId/time/resendTime/size/
										// followed by the raw bitmap, so the sender's miss branch
										// sees its own id in the fourth field and finds its
										// sending entry under that id and time.
										String resendMsg = "file/miss/"
												+ peer.getPeerId()
												+ "/"
												+ key
												+ "/"
												+ resendTime
												+ "/" + size + "/";
										// receivingBlocks
										byte[] resendMsgBytes = resendMsg
												.getBytes();
										// Text header and binary bitmap are joined byte for byte,
										// so the bitmap need not survive a string conversion.
										sendData = new byte[resendMsgBytes.length
												+ receivingBlocks.length];
										System.arraycopy(resendMsgBytes, 0,
												sendData, 0,
												resendMsgBytes.length);
										System.arraycopy(receivingBlocks, 0,
												sendData, resendMsgBytes.length,
												receivingBlocks.length);

										// reset
										peer.addReceivingFileBlocks(values[2]
												+ "/" + resendTime,
												receivingBlocks);
										// Receiving state moves to senderId/resendTime, matching
										// the time the sender passes to sendFile for the resend.
										fileMessage.setId(values[2] + "/"
												+ resendTime);
										fileMessage.setTime(resendTime);
										peer.addReceivingFile(values[2] + "/"
												+ resendTime, fileMessage);
									}

									// Either reply goes back to the datagram's source; if no
									// receiving entry existed, nothing is sent.
									final DatagramPacket sendFileReplyPacket = new DatagramPacket(
											sendData, sendData.length,
											fromAddress, fromPort);
									Thread t = new Thread("sendFileReply") {
										public void run() {
											send(sendFileReplyPacket);
										}
									};
									new TryTask(peer.getScheduledExecutor(),
											logger, t).start();
								}
							} else {
								// resend
								if (peer.getPeers().containsKey(new Number160(toId))) {
									Peer rPeer = peer.getPeers().get(new Number160(toId));
									sendData = data;
									final DatagramPacket relayFileEndPacket = new DatagramPacket(
											sendData, sendData.length,
											rPeer.getPeerAddress().getIpAddress(),
											rPeer.getPeerAddress().getPort());
									Thread t = new Thread("relayFileEnd") {
										public void run() {
											send(relayFileEndPacket);
										}
									};
									new TryTask(peer.getScheduledExecutor(),
											logger, t).start();
								}
							}
						} else if (values[1].equals("received")
								&& values.length == 5) {
							// file/received/fromId/toId/time
							String toId = values[2];
							// Here the third field is the file sender's id, as built in the end
							// branch; the sending entry under that id and time moves to the sent
							// table with status 'sent'.
							if (peer.getPeerId().toString().equals(toId)) {
								String key = values[2] + "/" + values[4];
								FileMessage fileMessage = peer
										.removeSendingFile(key);

								if (fileMessage != null) {
									// successful send and received
									logger.log(LogService.LOG_DEBUG, values[3]
											+ " has received file '"
											+ fileMessage.getFile() + "'.");
									fileMessage.setTime(System
											.currentTimeMillis());
									fileMessage.setStatus("sent");
									peer.addSentFile(key, fileMessage);
								}
							} else {
								// resend
								if (peer.getPeers().containsKey(new Number160(toId))) {
									Peer rPeer = peer.getPeers().get(new Number160(toId));
									sendData = data;
									final DatagramPacket relayFileReceivedPacket = new DatagramPacket(
											sendData, sendData.length,
											rPeer.getPeerAddress().getIpAddress(),
											rPeer.getPeerAddress().getPort());
									Thread t = new Thread("relayFileReceived") {
										public void run() {
											send(relayFileReceivedPacket);
										}
									};
									new TryTask(peer.getScheduledExecutor(),
											logger, t).start();
								}
							}
						} else if (values[1].equals("reject")
								&& values.length == 6) {
							// file/reject/fromId/toId/time/cancelBy
							String toId = values[3];
							// A reject addressed to this node drops the pending file offered under
							// own id and time, so a later accept for it finds nothing.
							if (peer.getPeerId().toString().equals(toId)) {
								String key = values[3] + "/" + values[4];
								peer.removePendingFile(key);
							} else {
								// resend
								if (peer.getPeers().containsKey(new Number160(toId))) {
									Peer rPeer = peer.getPeers().get(new Number160(toId));
									sendData = data;
									final DatagramPacket relayFileRejectPacket = new DatagramPacket(
											sendData, sendData.length,
											rPeer.getPeerAddress().getIpAddress(),
											rPeer.getPeerAddress().getPort());
									Thread t = new Thread("relayFileReject") {
										public void run() {
											send(relayFileRejectPacket);
										}
									};
									new TryTask(peer.getScheduledExecutor(),
											logger, t).start();
								}
							}
						} else if (values[1].equals("cancel")
								&& values.length == 6) {
							// file/cancel/cancelBy(senderOrReceiver)/fromId/time/toId
							String toId = values[5];
							
							// Key uses the fourth and fifth fields; 'receiving' in the third field
							// means the receiver cancelled, so this node drops its sending entry,
							// otherwise it drops its receiving entry and bitmap.
							String key = values[3] + "/" + values[4];
							
							if (peer.getPeerId().toString().equals(toId)) {
								if (values[2].equals("receiving")) {
									peer.removeSendingFile(key);
								} else {
									peer.removeReceivingFile(key);
									peer.removeReceivingFileBlocks(key); 
								}
							} else {
								// relay
								if (peer.getPeers().containsKey(new Number160(toId))) {
									Peer rPeer = peer.getPeers().get(new Number160(toId));
									sendData = data;
									final DatagramPacket relayFileCancelPacket = new DatagramPacket(
											sendData, sendData.length,
											rPeer.getPeerAddress().getIpAddress(),
											rPeer.getPeerAddress().getPort());
									Thread t = new Thread("relayFileCancel") {
										public void run() {
											send(relayFileCancelPacket);
										}
									};
									new TryTask(peer.getScheduledExecutor(),
											logger, t).start();
								}
							}

						} else if (values[1].equals("send")
								&& values.length > 6) {
							// file/send/fromId/toId/time/block/xxxxxx
							String key = values[2] + "/" + values[4];
							int block = Integer.parseInt(values[5]);
							
							// The header ends after '/block/': with block '3', the match of '/3/'
							// plus 1 + 2 characters includes the trailing slash. Its byte length
							// marks where the raw content starts, so content containing '/' is
							// kept whole.
							String firstLine = command
									.substring(0, command.indexOf(
											"/" + values[5] + "/")
											+ values[5].length() + 2);
							int lineLength = firstLine.getBytes().length;
							// get the file content
							byte[] content = new byte[data.length - lineLength];
							System.arraycopy(data, lineLength, content, 0,
									content.length);
							
							String toId = values[3];
							
							if (peer.getPeerId().toString().equals(toId)) {
								// Blocks for keys with no receiving entry are ignored.
								File file = peer.getReceivingFile(key);

								if (file != null) {
									// if cancel by sender
									if (file.equals(peer.getCancelTransfering())) {
										peer.setCancelTransfering(null);
										continue;
									}

									byte[] receivingBlocks = peer.getReceivingFileBlocks(key);

									// mark the block as received
									int bit = block % 8;
									receivingBlocks[(int) Math
											.floor(block / 8.0)] |= 0x80 >> bit;
									
									RandomAccessFile rf = null;
									try {
										 rf = new RandomAccessFile(file, "rw");
										 rf.seek(block * 512);
										 rf.write(content, 0, content.length);
									} catch (Exception e) {
										// not written: the block is asked for again
										receivingBlocks[(int) Math
												.floor(block / 8.0)] &= ~(0x80 >> bit);
									} finally {
										// The file is opened for each block and closed in finally,
										// even when the write fails.
										if (rf != null)
											rf.close();
									}
								}
							} else {
								// resend
								if (peer.getPeers().containsKey(new Number160(toId))) {
									Peer rPeer = peer.getPeers().get(new Number160(toId));
									sendData = data;
									final DatagramPacket relayFileSendPacket = new DatagramPacket(
											sendData, sendData.length,
											rPeer.getPeerAddress().getIpAddress(),
											rPeer.getPeerAddress().getPort());
									// Forwarded directly on this thread instead of through a
									// TryTask.
									send(relayFileSendPacket);
								}
							}
						}
						// File branches queue their own replies, so nothing is left for the
						// generic reply step.
						sendData = null;
					} else if (values[0].equals("message") && values.length > 5) {
						// parse message
						// message/send/fromId/toId/time/content
						Number160 fromId = new Number160(values[2]);
						Number160 toId = new Number160(values[3]);
						String fromIdStr = values[2];
						String toIdStr = values[3];
						String time = values[4];
						String key = fromIdStr + "/" + time;
						// start of the message content
						int contentStart = command.indexOf(time) + time.length() + 1;
						if (values[1].equals("send")) {
							if (peer.getPeerId().toString().equals(toIdStr)) {
								// A duplicate with the same sender id and time is not stored again
								// but is still acknowledged below, so the sender can settle its
								// state.
								if (!peer.hasReceivedMessage(key)) {
									TextMessage msg = new TextMessage(
											key,
											peer,
											fromId,
											System.currentTimeMillis(),
											command.substring(contentStart));

									peer.addReceivedMessage(key, msg);
									peer.blinkMessage();
								}

								// "message/reply/fromId/toId/time/status";
								sendData = ("message/reply"
										+ command.substring(12, contentStart) + "received")
										.getBytes();

								// 'message/send' is 12 characters, so substring(12, contentStart)
								// yields '/fromId/toId/time/', and the reply becomes
								// 'message/reply/fromId/toId/time/received'.
								final DatagramPacket sendReplyPacket = new DatagramPacket(
										sendData, sendData.length, fromAddress,
										fromPort);
								Thread t = new Thread("sendReply") {
									public void run() {
										send(sendReplyPacket);
									}
								};

								new TryTask(peer.getScheduledExecutor(),
										logger, t).start();
							} else {
								// get wrong address - resend
								if (peer.getPeers().containsKey(toId)) {
									// A send meant for another node is forwarded to the addressee
									// if it is known.
									Peer toPeer = peer.getPeers().get(toId);
									sendData = data;
									final DatagramPacket relayMessagePacket = new DatagramPacket(
											sendData, sendData.length,
											toPeer.getPeerAddress()
													.getIpAddress(), toPeer
													.getPeerAddress().getPort());
									Thread t = new Thread("relayMessage") {
										public void run() {
											send(relayMessagePacket);
										}
									};
									new TryTask(peer.getScheduledExecutor(),
											logger, t).start();
								}
							}
						} else if (values[1].equals("reply")) {
							// message/reply/fromId/toId/time/status
							// from me
							if (peer.getPeerId().toString().equals(fromIdStr)) {
								// A reply belongs to a message this node sent when fromId is its
								// own id; the entry moves from sending to sent, a reply for an
								// unknown key is ignored, and replies for others go back toward
								// fromId.
								TextMessage msg = peer.removeSendingMessage(key);
								if (msg != null)
									peer.addSentMessage(key, msg);
							} else {
								// resend
								if (peer.getPeers().containsKey(fromId)) {
									Peer fromPeer = peer.getPeers().get(fromId);
									sendData = data;
									final DatagramPacket relayMessageReplyPacket = new DatagramPacket(
											sendData, sendData.length,
											fromPeer.getPeerAddress()
													.getIpAddress(), fromPeer
													.getPeerAddress().getPort());
									Thread t = new Thread("relayMessageReply") {
										public void run() {
											send(relayMessageReplyPacket);
										}
									};
									new TryTask(peer.getScheduledExecutor(),
											logger, t).start();
								}
							}
						}

						sendData = null;
					} else {
						// Text that fits no branch is only logged; sendData stays null, so nothing
						// is returned.
						logger.log(LogService.LOG_DEBUG, "Unknown:" + command);
					}
				}

				// Sends whatever reply a branch left in sendData to the datagram's source, then
				// clears it for the next iteration.
				if (sendData != null) {
					final DatagramPacket sendCommandReplyPacket = new DatagramPacket(
							sendData, sendData.length, fromAddress, fromPort);
					Thread t = new Thread("sendCommandReply") {
						public void run() {
							send(sendCommandReplyPacket);
						}
					};

					new TryTask(peer.getScheduledExecutor(), logger, t).start();

					sendData = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Reached only after the loop exits; this closes the shared socket, and later send calls
		// on it fail without a report.
		if (server != null)
			server.close();
	}

	/**
	 * Sends the one-byte ping (2), whose pong reply adds the peer to the table; unlike pingCheck,
	 * it gives the TryTask a TaskResult built from the live key set of the peer table and the
	 * target id. The parameter hides the field, so this.peer is the local node.
	 */
	public void pingFind(final Peer peer) {
		Thread t = new Thread("pingFind") {
			public void run() {
				send(new DatagramPacket(new byte[] { 0x02 }, 1, peer
						.getPeerAddress().getIpAddress(), peer
						.getPeerAddress().getPort()));
			}
		};

		new TryTask(this.peer.getScheduledExecutor(), logger, t,
				new TaskResult(this.peer.getPeers().keySet(), peer.getPeerId()))
				.start();
	}

	/**
	 * Sends the same one-byte ping through a TryTask, but without a TaskResult.
	 */
	public void pingCheck(final Peer peer) {
		Thread t = new Thread("pingCheck") {
			public void run() {
				send(new DatagramPacket(new byte[] { 0x02 }, 1, peer
						.getPeerAddress().getIpAddress(), peer
						.getPeerAddress().getPort()));
			}
		};

		new TryTask(this.peer.getScheduledExecutor(), logger, t).start();
	}

	/**
	 * Every outgoing datagram passes through here on the shared socket; IOException is swallowed,
	 * so a failed send leaves no trace and callers get no result.
	 */
	public void send(DatagramPacket packet) {
		try {
			this.server.send(packet);
		} catch (IOException e) {
		}
	}
}
