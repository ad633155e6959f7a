/*
 * Runs one node of a peer-to-peer network and also serves as the record kept for each remote node.
 * The local instance, built with the no-argument constructor, loads or creates its id and port. On
 * activation it starts a background thread that opens TCP and UDP listeners on one port, maps that
 * port through UPnP or NAT-PMP, registers with the registry over HTTP, bootstraps to the super
 * peers, and schedules periodic bootstrap and ping jobs on a shared executor. Remote peers,
 * messages and file transfers live in concurrent maps keyed by peer id or string key; most
 * mutators notify the bound App with view events. Text, file and control traffic goes out through
 * udpServer as slash-delimited UDP payloads. Shutdown runs leave, then unregister, then
 * stopListening, so the leave notices are sent while the UDP server still exists.
 */
package org.dranovex.asaf.p2p;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.p2p.natpmp.ExternalAddressRequestMessage;
import org.dranovex.asaf.p2p.natpmp.Gateway;
import org.dranovex.asaf.p2p.natpmp.MapRequestMessage;
import org.dranovex.asaf.p2p.natpmp.NatPmpDevice;
import org.dranovex.asaf.p2p.natpmp.ResultCode;
import org.dranovex.asaf.p2p.tasks.TaskResult;
import org.dranovex.asaf.p2p.tasks.TryTask;

/**
 * Declared through bnd annotations as a component offering itself as the Peer service; the
 * container calls activate, deactivate and the set/unset reference methods below.
 */
@Component(provide={Peer.class})
public class Peer implements Serializable {

	private static final long serialVersionUID = 3084293542515247345L;

	// Bound and unbound by the container and may be null at any time, so every view event is
	// guarded by a null check.
	private App app;
	private LogService logger;
	private ScheduledExecutorService scheduledExecutor;
	// Shared shutdown sequence; the JVM shutdown hook from activate and stop() both run this same
	// Runnable.
	private Runnable stopper;

	private Number160 peerId;
	private PeerAddress peerAddress;

	private String os = "";
	private String clientVersion = "";

	// Super peers known to this node; relayed peers are routed through one of these by the id in
	// their relayPeer.
	private Map<Number160, Peer> superPeers = new ConcurrentHashMap<Number160, Peer>();
	// Peers reached directly at their own address; getSendAddress tries this map before any relay.
	private Map<Number160, Peer> peers = new ConcurrentHashMap<Number160, Peer>();
	private Map<Number160, Peer> relayedPeers = new ConcurrentHashMap<Number160, Peer>();
	// Copy of relayedPeers taken at the start of verifyPeers, so getSendAddress can still route to
	// relayed peers while they are being re-verified.
	private Map<Number160, Peer> cachedRelayedPeers = new ConcurrentHashMap<Number160, Peer>();
	// Candidates drained by verifyPeers, which sends a relay request for each one not already held
	// in peers.
	private Map<Number160, Peer> unverifiedPeers = new ConcurrentHashMap<Number160, Peer>();
	// Text messages keyed by "senderId/timestamp" as built in sendMessage.
	private Map<String, TextMessage> sendingMessages = new ConcurrentHashMap<String, TextMessage>();
	private Map<String, TextMessage> sentMessages = new ConcurrentHashMap<String, TextMessage>();
	private Map<String, TextMessage> receivedMessages = new ConcurrentHashMap<String, TextMessage>();
	private Map<String, File> pendingFileQueue = new ConcurrentHashMap<String, File>();
	private Map<String, FileMessage> sendingFiles = new ConcurrentHashMap<String, FileMessage>();
	private Map<String, FileMessage> sentFiles = new ConcurrentHashMap<String, FileMessage>();
	private Map<String, FileMessage> receivingFiles = new ConcurrentHashMap<String, FileMessage>();
	// Block bitmaps of incoming files, stored and read by key alone in this class.
	private Map<String, byte[]> receivingFileBlocksQueue = new ConcurrentHashMap<String, byte[]>();
	private Map<String, FileMessage> receivedFiles = new ConcurrentHashMap<String, FileMessage>();
	// Last message passed to addReceivedMessage, kept apart from the map so callers can fetch the
	// newest one.
	private TextMessage newMessage;
	private TCPServer tcpServer;
	private UDPServer udpServer;
	private GatewayDevice gatewayDevice;

	private NatPmpDevice pmpDevice;

	private boolean superPeer = false;
	private boolean relayedPeer = false;

	private boolean removed = false;

	private Number160 relayPeer;

	private Number160 selectedPeer;
	private TextMessage currentMessage;

	// File whose outgoing transfer should stop; sendFile checks it before each block and clears it
	// when it matches.
	private File cancelTransfering;

	// Set only after running() has scheduled the periodic jobs; leave sends notices only while it
	// is set, and unregister clears it.
	private boolean running;

	// Loads the stored id and port, or creates new ones, and writes them back so the same id is
	// reused on the next start. A stored port that is not numeric makes Integer.parseInt throw out
	// of the constructor.
	public Peer() throws Exception {
		int port;
		if (new File(Constants.PEER_ID).isFile()) {
			String[] peerInfo = P2PUtils.readPeerInfo();
			// An id is accepted only when it is 42 characters long and starts with "0x"; otherwise
			// a random id is made, but the stored port is still used.
			if (peerInfo[0].length() == 42 && peerInfo[0].startsWith("0x"))
				peerId = new Number160(peerInfo[0]);
			else
				peerId = new Number160(new Random());
			// The port is checked through P2PUtils.checkP2PPort, starting from the stored port or
			// from 7000 when no peer file exists, so the final port may differ from the one on
			// disk.
			port = P2PUtils.checkP2PPort(Integer.parseInt(peerInfo[1]));
		} else {
			peerId = new Number160(new Random());
			port = P2PUtils.checkP2PPort(7000);
		}
		P2PUtils.updatePeerInfo(new String[] { peerId.toString(), Integer.toString(port) });
		// The order matters: leave needs running and udpServer, unregister clears running, and
		// stopListening sets both servers to null.
		stopper = new Runnable() {
			@Override
			public void run() {
				leave();
				unregister();
				stopListening();
			}
		};
		// Five threads shared by the periodic jobs, the delayed checks and every TryTask started
		// from this peer.
		scheduledExecutor = Executors.newScheduledThreadPool(5);
		// Starts with the local host address; register may replace it with the address the
		// registry reports.
		peerAddress = new PeerAddress(InetAddress.getLocalHost(), port);
		os = System.getProperty("os.name");
		clientVersion = "1.0.1";
	}

	// Record of a remote peer with no executor, servers or stopper; only the field initialisers
	// run.
	public Peer(Number160 peerId, InetAddress ipAddress, int port) {
		super();
		this.peerId = peerId;
		peerAddress = new PeerAddress(ipAddress, port);
		superPeer = false;
		relayedPeer = false;
	}

	public Peer(Number160 peerId, InetAddress ipAddress, int port, boolean superPeer, String os, String clientVersion) {
		super();
		this.peerId = peerId;
		peerAddress = new PeerAddress(ipAddress, port);
		this.os = os;
		this.clientVersion = clientVersion;
		this.superPeer = superPeer;
		relayedPeer = false;
	}

	// Holds only an id; because equals and hashCode use the id alone, it can stand for any peer
	// with that id in map or set lookups.
	public Peer(Number160 peerId) {
		this.peerId = peerId;
		superPeer = false;
		relayedPeer = false;
	}

	public Number160 getPeerId() {
		return peerId;
	}

	public PeerAddress getPeerAddress() {
		return peerAddress;
	}

	public String getOS() {
		return os;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public ScheduledExecutorService getScheduledExecutor() {
		return scheduledExecutor;
	}

	public Number160 getRelayPeer() {
		return relayPeer;
	}

	// Marks this record as a relayed peer as well as naming the super peer that relays for it.
	public void setRelayPeer(Number160 relayPeer) {
		this.relayPeer = relayPeer;
		relayedPeer = true;
	}

	public Map<Number160, Peer> getSuperPeers() {
		return superPeers;
	}

	public Map<Number160, Peer> getPeers() {
		return peers;
	}

	public Map<Number160, Peer> getRelayedPeers() {
		return relayedPeers;
	}

	public Map<Number160, Peer> getCachedRelayedPeers() {
		return cachedRelayedPeers;
	}

	public Map<Number160, Peer> getUnverifiedPeers() {
		return unverifiedPeers;
	}

	// Removing first makes the new object replace the key as well as the value, but the id is
	// briefly missing to concurrent readers between the two calls.
	public void addSuperPeer(Peer superPeer) {
		superPeers.remove(superPeer.getPeerId()); //Remove if exist
		superPeers.put(superPeer.getPeerId(), superPeer);
	}

	public void addPeer(Peer peer) {
		peers.remove(peer.getPeerId()); //Remove if exist
		peers.put(peer.getPeerId(), peer);
		if (app != null)
			app.fireViewEvent("peersChange", peer);
	}

	public void addRelayedPeer(Peer relayedPeer) {
		relayedPeers.remove(relayedPeer.getPeerId()); //Remove if exist
		relayedPeers.put(relayedPeer.getPeerId(), relayedPeer);
		if (app != null)
			app.fireViewEvent("peersChange", relayedPeer);
	}

	public void addUnverifiedPeer(Peer unverifiedPeer) {
		unverifiedPeers.remove(unverifiedPeer.getPeerId()); //Remove if exist
		unverifiedPeers.put(unverifiedPeer.getPeerId(), unverifiedPeer);
	}

	public void addSendingMessage(String key, TextMessage message) {
		sendingMessages.put(key, message);
		if (app != null)
			app.fireViewEvent("sending", message);
	}

	public void addSentMessage(String key, TextMessage message) {
		sentMessages.put(key, message);
		if (app != null)
			app.fireViewEvent("sent", message);
	}

	// Also records the message as the newest one before storing it and firing the "received"
	// event.
	public void addReceivedMessage(String key, TextMessage message) {
		newMessage = message;
		receivedMessages.put(key, message);
		if (app != null)
			app.fireViewEvent("received", message);
	}

	public boolean hasReceivedMessage(String key) {
		return receivedMessages.containsKey(key);
	}

	public Map<String, TextMessage> getReceivedMessages() {
		return receivedMessages;
	}

	public Map<String, TextMessage> getSendingMessages() {
		return sendingMessages;
	}

	public Map<String, TextMessage> getSentMessages() {
		return sentMessages;
	}

	public void addPendingFile(String key, File file) {
		pendingFileQueue.put(key, file);
	}

	public File getPendingFile(String key) {
		return pendingFileQueue.get(key);
	}

	public void addSendingFile(String key, FileMessage file) {
		sendingFiles.put(key, file);
		if (app != null)
			app.fireViewEvent("sending", file);
	}

	// Returns the File inside the FileMessage, or null when nothing is stored under the key.
	public File getSendingFile(String key) {
		FileMessage fileMsg = sendingFiles.get(key);
		return fileMsg != null ? fileMsg.getFile() : null;
	}

	public void addSentFile(String key, FileMessage file) {
		sentFiles.put(key, file);
	}

	public File getSentFile(String key) {
		FileMessage fileMsg = sentFiles.get(key);
		return fileMsg != null ? fileMsg.getFile() : null;
	}

	public void addReceivingFile(String key, FileMessage file) {
		receivingFiles.put(key, file);
		if (app != null)
			app.fireViewEvent("receiving", file);
	}

	public void addReceivingFileBlocks(String key, byte[] blocks) {
		receivingFileBlocksQueue.put(key, blocks);
	}

	public File getReceivingFile(String key) {
		FileMessage fileMsg = receivingFiles.get(key);
		return fileMsg != null ? fileMsg.getFile() : null;
	}

	public byte[] getReceivingFileBlocks(String key) {
		return receivingFileBlocksQueue.get(key);
	}

	public void addReceivedFile(String key, FileMessage file) {
		receivedFiles.put(key, file);
		if (app != null)
			app.fireViewEvent("received", file);
	}

	public TextMessage getNewMessage() {
		return newMessage;
	}

	public void removeSuperPeer(Number160 peerId) {
		superPeers.remove(peerId);
	}

	// The change event is skipped while the peer is still in relayedPeers, because it is still
	// reachable and shown through the relay.
	public void removePeer(Number160 peerId) {
		peers.remove(peerId);
		if (app != null && !relayedPeers.containsKey(peerId))
			app.fireViewEvent("peersChange", peerId);
	}

	// Mirrors removePeer: no event while the peer is still directly reachable through peers.
	public void removeRelayedPeer(Number160 peerId) {
		relayedPeers.remove(peerId);
		if (app != null && !peers.containsKey(peerId))
			app.fireViewEvent("peersChange", peerId);
	}

	// Fires the remove event only when something was actually removed, and returns that message or
	// null.
	public TextMessage removeSendingMessage(String key) {
		TextMessage msg = sendingMessages.remove(key);
		if (app != null && msg != null)
			app.fireViewEvent("removeSending", msg);
		return msg;
	}

	public TextMessage removeSentMessage(String key) {
		TextMessage msg = sentMessages.remove(key);
		if (app != null && msg != null)
			app.fireViewEvent("removeSent", msg);
		return msg;
	}

	public TextMessage removeReceivedMessage(String key) {
		TextMessage msg = receivedMessages.remove(key);
		if (app != null && msg != null)
			app.fireViewEvent("removeReceived", msg);
		return msg;
	}

	public File removePendingFile(String key) {
		return pendingFileQueue.remove(key);
	}

	public FileMessage removeSendingFile(String key) {
		FileMessage file = sendingFiles.remove(key);
		if (app != null && file != null)
			app.fireViewEvent("removeSending", file);
		return file;
	}

	public FileMessage removeReceivingFile(String key) {
		FileMessage file = receivingFiles.remove(key);
		if (app != null && file != null)
			app.fireViewEvent("removeReceiving", file);
		return file;
	}

	public byte[] removeReceivingFileBlocks(String key) {
		return receivingFileBlocksQueue.remove(key);
	}

	public boolean isSuperPeer(Number160 peerId) {
		return superPeers.containsKey(peerId);
	}

	public boolean isSuperPeer() {
		return superPeer;
	}

	public boolean isRelayedPeer() {
		return relayedPeer;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public Number160 getSelectedPeer() {
		return selectedPeer;
	}

	public void setSelectedPeer(Number160 selectedPeer) {
		this.selectedPeer = selectedPeer;
	}

	public TextMessage getCurrentMessage() {
		return currentMessage;
	}

	public void setCurrentMessage(TextMessage currentMessage) {
		this.currentMessage = currentMessage;
	}

	public File getCancelTransfering() {
		return cancelTransfering;
	}

	public void setCancelTransfering(File cancelTransfering) {
		this.cancelTransfering = cancelTransfering;
	}

	@Reference
	void setApp(App app) {
		this.app = app;
	}

	void unsetApp(App app) {
		this.app = null;
	}

	public App getApp() {
		return app;
	}

	@Reference
	void setLogger(LogService logger) {
		this.logger = logger;
	}

	void unsetLogger(LogService logger) {
		this.logger = null;
	}

	public LogService getLogger() {
		return logger;
	}

	// Joins the network, then registers the stopper as a shutdown hook so the network is left when
	// the JVM exits.
	protected void activate(BundleContext context, Map<String, Object> properties) {
		start();
		Runtime runtime = Runtime.getRuntime();
		runtime.addShutdownHook(new Thread(stopper, "Exit ASAF Network"));
	}

	// Runs on its own thread because port mapping and the registry call block. Listening comes
	// first so the mapped port has a listener, bootstrap needs udpServer, and running schedules
	// the repeats last.
	public void start() {
		new Thread("Join ASAF Network") {
			public void run() {
				startListening();
				register();
				bootstrap();
				running();
			}
		}.start();
	}

	private void startListening() {
		try {
			// One wildcard-address socket address is used for both TCP and UDP, so both listen on
			// the same port number.
			InetSocketAddress tcpAddress = new InetSocketAddress(peerAddress.getPort());
			ServerSocket socket = new ServerSocket();
			// Address reuse has to be set before bind to take effect; DatagramSocket(null) is
			// created unbound for the same reason.
			socket.setReuseAddress(true);
			socket.bind(tcpAddress);
			tcpServer = new TCPServer(this, socket);
			tcpServer.start();
			DatagramSocket datagramSocket = new DatagramSocket(null);
			datagramSocket.setReuseAddress(true);
			datagramSocket.bind(tcpAddress);
			udpServer = new UDPServer(this, datagramSocket);
			udpServer.start();
		} catch (IOException e) {
			// On failure the stack trace is printed and any server not yet created stays null.
			e.printStackTrace();
		}
	}

	private void register() {
		try {
			// With a fixed super peer set through system properties, the node neither maps ports
			// nor registers with the registry.
			if (System.getProperty("asaf.p2p.super.id") != null) {
				return;
			}
			String localAddress = InetAddress.getLocalHost().getHostAddress();
			String gatewayAddress = "";
			InetAddress gateway = Gateway.getIP();
			if (gateway != null) {
				gatewayAddress = gateway.getHostAddress();
			}
			String publicAddress = "";
			int upnp = 0, pmp = 0;
			GatewayDiscover gatewayDiscover = new GatewayDiscover();
			gatewayDiscover.discover();
			gatewayDevice = gatewayDiscover.getValidGateway();
			// NAT-PMP is tried only when no UPnP gateway answered and a default gateway address is
			// known.
			if (gatewayDevice == null && gateway != null) {
				pmpDevice = new NatPmpDevice(gateway);
				ExternalAddressRequestMessage externalAddressMessage = new ExternalAddressRequestMessage();
				// Requests mapping of the same external and internal port for TCP, then UDP, with
				// a lifetime of Integer.MAX_VALUE.
				MapRequestMessage tcpPortMessage = new MapRequestMessage(true, peerAddress.getPort(), peerAddress.getPort(),
						Integer.MAX_VALUE);
				MapRequestMessage udpPortMessage = new MapRequestMessage(false, peerAddress.getPort(), peerAddress.getPort(),
						Integer.MAX_VALUE);
				pmpDevice.enqueueMessage(externalAddressMessage);
				pmpDevice.enqueueMessage(tcpPortMessage);
				pmpDevice.enqueueMessage(udpPortMessage);
				// Blocks until all three queued requests are handled; only the external address
				// result is checked, and pmp becomes 1 only on its success.
				pmpDevice.waitUntilQueueEmpty();
				if (externalAddressMessage.getResultCode() == ResultCode.Success) {
					publicAddress = externalAddressMessage.getExternalAddress().getHostAddress();
					pmp = 1;
				}
			} else if (gatewayDevice != null) {
				publicAddress = gatewayDevice.getExternalIPAddress();
				localAddress = gatewayDevice.getLocalAddress().getHostAddress();
				// Old mappings for the port are deleted before new ones are added, so mappings
				// left from an earlier run are replaced.
				gatewayDevice.deletePortMapping(peerAddress.getPort(), "TCP");
				gatewayDevice.deletePortMapping(peerAddress.getPort(), "UDP");
				gatewayDevice.addPortMapping(peerAddress.getPort(), peerAddress.getPort(),
						localAddress, "TCP", "ASAF P2P mapping TCP");
				gatewayDevice.addPortMapping(peerAddress.getPort(), peerAddress.getPort(),
						localAddress, "UDP", "ASAF P2P mapping UDP");
				upnp = 1;
			}
			// Spaces in the user and OS names are replaced by %20 so the values fit into the query
			// string; the other values are appended as they are.
			String name = System.getProperty("user.name").replaceAll(" ", "%20"); //Peer Name
			String osName = System.getProperty("os.name").replaceAll(" ", "%20");
			String javaVersion = System.getProperty("java.version");
			URL url = new URL(P2PUtils.getRegistry() + "?action=online&peer_id=" + peerId + "&external_ip=" + publicAddress
					+ "&gateway_ip=" + gatewayAddress + "&local_ip=" + localAddress + "&upnp=" + upnp + "&nat_pmp=" + pmp
					+ "&p2p_port=" + peerAddress.getPort() + "&os_name=" + osName + "&java_version=" + javaVersion
					+ "&client_version=" + clientVersion + "&online_time=" + Constants.URL_DF.format(new Date())
					+ "&name=" + name);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				System.out.println("Welcome!");
				String address = null;
				InputStream is = null;
				try {
					is = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					// The registry replies with one line holding the address it sees for this
					// node.
					address = reader.readLine();
					reader.close();
				} catch (IOException e) {
				} finally {
					if (is != null)
						try {
							is.close();
						} catch (IOException e) {
						}
				}
				if (address != null && !address.isEmpty()) {
					if (Constants.IP_PATTERN.matcher(address).matches()) {
						peerAddress.setIpAddress(InetAddress.getByName(address));
						// When the address seen by the registry equals this node's public or local
						// address, the node counts as reachable and becomes a super peer.
						if (address.equals(publicAddress) || address.equals(localAddress)) {
							superPeer = true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Bootstrap repeats every 60 s after a first 60 s delay; pinging starts after 300 s and then
	// waits 325 s after each run ends. The Thread objects only serve as Runnables whose run is
	// called by the executor.
	private void running() {
		scheduledExecutor.scheduleWithFixedDelay(new Thread("Bootstrapping") {
			public void run() {
				bootstrap();
			}
		}, 60L, 60L, TimeUnit.SECONDS);
		scheduledExecutor.scheduleWithFixedDelay(new Thread("Ping Peers") {
			public void run() {
				pingPeers();
			}
		}, 300L, 325L, TimeUnit.SECONDS);
		running = true;
	}

	/**
	 * Join ASAF network, then send the peer info directly to online Super Peers.
	 */
	private void bootstrap() {

		// Payload is "bootstrap/" plus getPeerInfo, i.e. "bootstrap/id/superFlag/os/version".
		byte[] bootstrapData = new StringBuilder("bootstrap/").append(getPeerInfo()).toString().getBytes();
		for (final Peer superPeer : getRemoteSuperPeers().values()) {
			DatagramPacket packet = new DatagramPacket(bootstrapData, bootstrapData.length, superPeer.getPeerAddress()
					.getIpAddress(), superPeer.getPeerAddress().getPort());
			Thread task = new Thread("bootstrap") {
				public void run() {
					udpServer.send(packet);
				}
			};
			new TryTask(scheduledExecutor, logger, task).start();
		}
		// Scheduled even when no super peer was found, so unverified peers gathered meanwhile are
		// still checked 30 s later.
		scheduledExecutor.schedule(new Thread("Check Unverified Peers") {
			public void run() {
				verifyPeers(false);
			}
		}, 30L, TimeUnit.SECONDS);

	}

	// Pings a snapshot of the direct peers; after 30 s every snapshot peer no longer in peers is
	// reported in one peersChange event. removeAll matches by id through equals.
	private void pingPeers() {
		final Set<Peer> inactivePeers = new HashSet<Peer>(peers.values());
		for (final Peer peer : inactivePeers) {
			udpServer.pingCheck(peer);
		}
		if (!inactivePeers.isEmpty()) {
			scheduledExecutor.schedule(new Thread("Check Peers") {
				public void run() {
					inactivePeers.removeAll(peers.values());
					if (app != null && !inactivePeers.isEmpty())
						app.fireViewEvent("peersChange", inactivePeers);
				}
			}, 30L, TimeUnit.SECONDS);
		}
	}

	/**
	 * Boot Super Peers.
	 * 
	 * @return Super Peers keyed by peer id
	 */
	private Map<Number160, Peer> getRemoteSuperPeers() {
		// Built fresh on every call, so each bootstrap asks the registry again.
		Map<Number160, Peer> superPeers = new HashMap<Number160, Peer>();
		String superId = System.getProperty("asaf.p2p.super.id");
		String superIpAddress = System.getProperty("asaf.p2p.super.ip");
		Integer superPort = Integer.getInteger("asaf.p2p.super.port", 7000);
		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			// A fixed super peer from system properties is returned at once; the port defaults to
			// 7000 and the own id is not removed in this case.
			if (superId != null) {
				Peer superPeer = new Peer(new Number160(superId), InetAddress.getByName(superIpAddress), superPort, true, "", "");
				superPeers.put(superPeer.getPeerId(), superPeer);
				return superPeers;
			}
			URL url = new URL(P2PUtils.getRegistry() + "?action=supers");
			connection = (HttpURLConnection) url.openConnection();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = reader.readLine()) != null) {
					// Each registry line is "ip,port,id"; lines with any other number of fields
					// are skipped, while a non-numeric port throws NumberFormatException, which
					// this catch does not handle.
					String[] peerInfo = line.split(",");
					if (peerInfo.length == 3) {
						Peer superPeer = new Peer(new Number160(peerInfo[2]), InetAddress.getByName(peerInfo[0]), Integer
								.valueOf(peerInfo[1]), true, "", "");
						superPeers.put(superPeer.getPeerId(), superPeer);
					}
				}
				reader.close();
			}
		} catch (IOException e) {
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
			if (connection != null)
				connection.disconnect();
		}
		// Removes this node's own id so a super peer does not bootstrap to itself.
		superPeers.remove(getPeerId());
		return superPeers;
	}

	// Rebuilds the relayed-peer list. Current relayed peers are copied to the cache and cleared,
	// and unverified peers not already direct get a relay request sent to every known super peer.
	// When not scheduled, those previously relayed and not re-added within 30 s are reported as
	// changed.
	public void verifyPeers(boolean isScheduled) {
		if (app != null && isScheduled)
			app.fireViewEvent("peersChange", "relayedPeers");
		cachedRelayedPeers.clear();
		cachedRelayedPeers.putAll(relayedPeers);
		final Set<Peer> removedPeers = new HashSet<Peer>(relayedPeers.values());
		relayedPeers.clear();
		Set<Peer> unverifiedPeersCopy = new HashSet<Peer>(unverifiedPeers.values());
		unverifiedPeers.clear();
		unverifiedPeersCopy.removeAll(peers.values());
		for (final Peer relayedPeer : unverifiedPeersCopy) {
			// Payload is "relay/request/" + toString of this node + "/" + candidate id and address
			// + "/" + own id; toString itself contains slashes.
			byte[] data = new StringBuilder("relay/request/").append(this).append("/").append(relayedPeer.getPeerAddressInfo()).append("/")
					.append(peerId).toString().getBytes();
			for (final Peer superPeer : superPeers.values()) {
				final DatagramPacket packet = new DatagramPacket(data, data.length, superPeer.getPeerAddress().getIpAddress(),
						superPeer.getPeerAddress().getPort());
				Thread task = new Thread("relayRequest") {
					public void run() {
						udpServer.send(packet);
					}
				};
				// The TaskResult gets the live relayedPeers key set and the candidate's id.
				new TryTask(getScheduledExecutor(), logger, task, new TaskResult(relayedPeers.keySet(), relayedPeer.getPeerId())).start();
			}
		}
		if (!removedPeers.isEmpty() && !isScheduled)
			scheduledExecutor.schedule(new Thread("Remove Relayed Peers") {
				public void run() {
					removedPeers.removeAll(relayedPeers.values());
					if (app != null && !removedPeers.isEmpty())
						app.fireViewEvent("peersChange", removedPeers);
				}
			}, 30L, TimeUnit.SECONDS);
	}

	// Drops the message without recording it when getSendAddress finds no route. Otherwise it
	// stores it in sendingMessages under "senderId/timestamp" before sending, and the TaskResult
	// watches that key set.
	public void sendMessage(final Number160 receiver, final long timestamp, final String message) {
		PeerAddress target = getSendAddress(receiver);
		if (target == null)
			return;
		String messageString = new StringBuilder("message/send/").append(peerId).append("/").append(receiver).append("/")
				.append(timestamp).append("/").append(message).toString();
		byte[] data = null;
		try {
			// UTF-8 is requested so non-ASCII text keeps its bytes; the platform default is used
			// only if that charset is unsupported.
			data = messageString.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			data = messageString.getBytes();
		}
		final String key = peerId + "/" + timestamp;
		addSendingMessage(key, new TextMessage(key, this, receiver, timestamp, message));
		final DatagramPacket packet = new DatagramPacket(data, data.length, target.getIpAddress(), target.getPort());
		Thread task = new Thread("sendMessage") {
			public void run() {
				udpServer.send(packet);
			}
		};
		new TryTask(getScheduledExecutor(), logger, task, new TaskResult(sendingMessages.keySet(), key, false)).start();
	}

	// Sends the file in 512-byte UDP blocks, then a "file/end" packet with length and CRC-32, and
	// returns that CRC. It returns 0 when there is no route, when the transfer is cancelled, or
	// when an exception occurs.
	public long sendFile(Number160 receiver, String unid, File file, byte[] blocks) throws IOException {
		PeerAddress target = getSendAddress(receiver);
		if (target == null)
			return 0;
		long crc32 = 0;
		InputStream fis = null;
		try {
			CRC32 crc = new CRC32();
			fis = new BufferedInputStream(new FileInputStream(file));
			byte[] start = new StringBuilder("file/send/").append(peerId).append("/").append(receiver).append("/").append(unid)
					.append("/").toString().getBytes();
			int length, blockNo = 0;
			byte[] buffer;
			buffer = new byte[512];
			while ((length = fis.read(buffer)) >= 0) {
				// Compared with File.equals before each block; clearing the field stops the cancel
				// from affecting a later transfer of the same file.
				if (file.equals(cancelTransfering)){
					cancelTransfering = null;
					return crc32;
				}
				// The CRC is updated before the skip check, so the final value covers the whole
				// file, including blocks the receiver already has.
				crc.update(buffer, 0, length);
				// skip blocks whose bit is already set in the receiver's bitmap
				if (blocks != null && blockNo / 8 < blocks.length) {
					// Bits are read most significant first: for block 10, byte 10 / 8 = 1 is
					// shifted right by 7 - 2 = 5. Blocks beyond the end of the bitmap, or with a
					// null bitmap, are always sent.
					int bit = blockNo % 8;
					int value = blocks[blockNo / 8] >> (7 - bit) & 1;
					if(value == 1){
						blockNo++;
						continue;
					}
				}
				// Each packet is "file/send/sender/receiver/unid/blockNo/" followed by the raw
				// block bytes.
				byte[] begin = new StringBuilder(String.valueOf(blockNo)).append("/").toString().getBytes();
				byte[] data = new byte[start.length + begin.length + length];
				System.arraycopy(start, 0, data, 0, start.length);
				System.arraycopy(begin, 0, data, start.length, begin.length);
				System.arraycopy(buffer, 0, data, start.length + begin.length, length);
				DatagramPacket packet = new DatagramPacket(data, data.length, target.getIpAddress(), target.getPort());
				// Data blocks are sent once, directly; only the end packet goes through TryTask.
				udpServer.send(packet);
				blockNo++;
			}
			crc32 = crc.getValue();
			byte[] fileInfo = new StringBuilder("file/end/").append(peerId).append("/").append(receiver).append("/").append(unid)
					.append("/").append(file.length()).append("/").append(crc32).toString().getBytes();
			DatagramPacket packet = new DatagramPacket(fileInfo, fileInfo.length, target.getIpAddress(), target.getPort());
			Thread task = new Thread("sendFileEnd") {
				public void run() {
					udpServer.send(packet);
				}
			};
			new TryTask(getScheduledExecutor(), logger, task, 1L).start();
		} catch (Exception e) {
			crc32 = 0;
		} finally {
			if (fis != null)
				fis.close();
		}
		return crc32;
	}

	// A direct peer's own address comes first; otherwise a relayed or cached relayed peer is
	// reached at the address of its relaying super peer. It returns null when the peer or its
	// super peer is unknown.
	public PeerAddress getSendAddress(Number160 receiver) {
		Peer peer = getPeers().get(receiver);
		if (peer != null) {
			return peer.getPeerAddress();
		} else {
			peer = getRelayedPeers().get(receiver);
			if (peer == null) {
				peer = getCachedRelayedPeers().get(receiver);
			}
			if (peer != null) {
				Peer superPeer = superPeers.get(peer.getRelayPeer());
				if (superPeer != null) {
					return superPeer.getPeerAddress();
				}
			}
		}
		return null;
	}

	// stop is skipped in the exit, restart and update shutdown modes; the shutdown hook added in
	// activate runs the same stopper when the JVM exits.
	protected void deactivate(BundleContext context, Map<String, Object> properties) {
		int mode = Integer.getInteger(org.dranovex.asaf.core.Constants.SHUTDOWN_MODE, -1);
		if (mode != org.dranovex.asaf.core.Constants.SHUTDOWN_MODE_EXIT
				&& mode != org.dranovex.asaf.core.Constants.SHUTDOWN_MODE_RESTART
				&& mode != org.dranovex.asaf.core.Constants.SHUTDOWN_MODE_UPDATE) {
			stop();
		}
	}

	public void stop() {
		// Runs on its own thread, so callers return before the shutdown network calls finish.
		new Thread(stopper, "Exit ASAF Network").start();
	}

	private void stopListening() {
		if (tcpServer != null) {
			tcpServer.setListening(false);
			try {
				// wake up the blocking accept so the TCP server can exit
				new Socket(InetAddress.getLocalHost(), peerAddress.getPort()).close();
			} catch (IOException e) {
			} finally {
				tcpServer = null;
			}
		}
		if (udpServer != null) {
			udpServer.setListening(false);
			DatagramSocket socket = null;
			try {
				socket = new DatagramSocket();
				socket.setSoTimeout(2000);
				// A one-byte packet to the own port plays the same role for the UDP server's
				// blocking receive.
				byte[] data = { -1 };
				socket.send(new DatagramPacket(data, data.length, InetAddress.getLocalHost(), peerAddress.getPort()));
			} catch (IOException e) {
			} finally {
				if (socket != null)
					socket.close();
				// Set to null even if the wake-up send failed.
				udpServer = null;
			}
		}
	}

	private void unregister() {
		// In fixed super peer mode nothing was registered or mapped, so only running is cleared.
		if (System.getProperty("asaf.p2p.super.id") != null) {
			if (running) {
				running = false;
				System.out.println("Bye.");
			}
			return;
		}
		if (gatewayDevice != null) {
			try {
				gatewayDevice.deletePortMapping(peerAddress.getPort(), "TCP");
				gatewayDevice.deletePortMapping(peerAddress.getPort(), "UDP");
			} catch (Exception e) {
			} finally {
				gatewayDevice = null;
			}
		}
		if (pmpDevice != null) {
			pmpDevice.shutdown();
			pmpDevice = null;
		}
		// running is cleared only when setOffline returns a message, so a failed call leaves it
		// set.
		if (running) {
			String message = P2PUtils.setOffline(peerId.toString());
			if (message != null) {
				running = false;
				System.out.println(message);
			}
		}
	}

	// Only directly connected peers get "leave/id"; relayed peers receive nothing. The maps are
	// cleared afterwards.
	private void leave() {
		if (running) {
			byte[] data = new StringBuilder("leave/").append(peerId).toString().getBytes();
			for (Peer peer : peers.values()) {
				udpServer.send(new DatagramPacket(data, data.length, peer.getPeerAddress().getIpAddress(), peer.getPeerAddress()
						.getPort()));
			}
			superPeers.clear();
			peers.clear();
		}
	}

	public UDPServer getUDPServer() {
		return udpServer;
	}

	public void blinkMessage() {
		if (app != null) {
			app.getMainView().getStatusBar().blinkMessage();
		}
	}

	public void stopBlinkMessage() {
		if (app != null) {
			app.getMainView().getStatusBar().stopBlinkMessage();
		}
	}

	// Format "id/superFlag/os/version", sent as the bootstrap payload; changing it changes what
	// super peers receive.
	public String getPeerInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append(peerId.toString()).append("/");
		sb.append(superPeer).append("/");
		sb.append(os).append("/");
		sb.append(clientVersion);
		return sb.toString();
	}

	public String getPeerAddressInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append(peerId.toString()).append("/");
		sb.append(peerAddress.toString());
		return sb.toString();
	}

	// Identity is the peer id alone, so records with different addresses or flags but the same id
	// are equal in maps and sets.
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Peer))
			return false;
		if (obj == this)
			return true;
		return ((Peer) obj).getPeerId().equals(this.getPeerId());
	}

	@Override
	public int hashCode() {
		return peerId.hashCode();
	}

	// Used as wire data in verifyPeers' relay requests, so its field order is part of that message
	// format.
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(peerId.toString()).append("/");
		sb.append(peerAddress.toString()).append("/");
		sb.append(superPeer).append("/");
		sb.append(os).append("/");
		sb.append(clientVersion);
		return sb.toString();
	}
}
