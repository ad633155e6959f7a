/*
 * Shows one file-transfer request, a TextMessage with a file name and size, and acts on it
 * according to the type passed in: a request received from another peer, a request already sent,
 * or one still waiting to be sent. The option button and saveObjects carry the two actions of each
 * type: reject or accept for a received request, delete or resend for a waiting one, and delete or
 * forward for a sent one. Accepting and rejecting set the message status, move the message out of
 * the peer's received list and tell the sender by a retried UDP packet, when an address is known,
 * and by a TCP text message.
 */
package org.dranovex.asaf.p2p.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TextPanel;
import org.dranovex.asaf.p2p.FileMessage;
import org.dranovex.asaf.p2p.P2PDialog;
import org.dranovex.asaf.p2p.P2PPanelFactory;
import org.dranovex.asaf.p2p.Peer;
import org.dranovex.asaf.p2p.PeerAddress;
import org.dranovex.asaf.p2p.TextMessage;
import org.dranovex.asaf.p2p.tasks.TryTask;

public class ViewSendRequestPanel extends Panel {
	private static final long serialVersionUID = -905702082228126634L;

	private Peer peer;

	private TextMessage message;

	private JTextArea msgPane;
	
	private String type;

	public ViewSendRequestPanel(PanelContainer container, Object data, String type) {
		super(container, data);

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		message = (TextMessage) data;
		peer = message.getOwner();
		this.type = type;
		
		// The first field names the other peer as the sender for a received request and as the
		// recipient for the other two types.
		add(new TextPanel(container, data, type.equals(P2PPanelFactory.VIEW_SEND_REQUEST)? "from" : "to", false, message.getOther().toString(), 300, 27, false));
		add(new TextPanel(container, data, "time", false, message.getTime(), 300, 27, false));
		add(new TextPanel(container, data, "fileName", false, message.getFileName(), 120, 250, 27, false));
		// The size is shown in kilobytes with grouping and two decimals: 1536000 bytes gives
		// 1536000 / 1024 = 1500, shown as 1,500.00 in an English locale.
		add(new TextPanel(container, data, "fileSize", false,
				String.format("%,.2f", (double) message.getFileSize() / 1024), 120, 250, 27, false));
		add(createMessagePane());

		validateInput();

		JButton optionButton = this.getDialog().getOptionButton();
		if (optionButton != null) {
			// An empty status means the request has not been accepted or rejected yet; once it
			// has, the button stays disabled.
			optionButton.setEnabled(message.getStatus().isEmpty());
			
			optionButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					if(type.equals(P2PPanelFactory.VIEW_SEND_REQUEST)) {
						// For a reject, the status is set before the message leaves the received
						// list. The UDP notice goes out only when the peer has an address for the
						// sender, but the TCP message below is sent either way.
						message.setStatus("reject");
						peer.removeReceivedMessage(message.getId());
						PeerAddress address =peer.getSendAddress(message.getOther());
						if(address != null) {
							final byte[] data =
									("file/reject/" + peer.getPeerId() + "/" +
									message.getId() + "/" + message.getFileName()).getBytes();
							final DatagramPacket packet = new DatagramPacket(data,  data.length, address.getIpAddress(), address.getPort());
							Thread t = new Thread("rejectFile") {
								
								@Override
								public void run() {					
									//udp
									peer.getUDPServer().send(packet);
								}
								
							};
							// Hands the send to TryTask, which repeats it on the peer's scheduler
							// five times, three seconds apart by its defaults, since a single UDP
							// datagram can be lost.
							TryTask tryTask = new TryTask(peer.getScheduledExecutor(), null, t);
							tryTask.start();
						}
						//tcp
						String msgText =
							"file/reject/" + peer.getPeerId() + "/" +
							message.getId() + "/" + rb.getString("rejectSendRequest.text",
							new String[] {message.getFileName()});
						
						long time = System.currentTimeMillis();
						
						peer
								.sendMessage(message.getOther(),
										time, msgText);
						getDialog().close();
					} else {
						// Sent and waiting requests have no reject, so the button asks for
						// confirmation and then deletes the message from the list that matches the
						// type.
						int answer = JOptionPane.showConfirmDialog(null,
								rb.getString("confirmDeleteSendRequest.text", new String[] { }),
								rb.getString("confirmDelete.Dialog.title", new String[] { }),
								JOptionPane.YES_NO_OPTION);

						if (answer == JOptionPane.YES_OPTION) {
							if(type.equals(P2PPanelFactory.VIEW_SENT_REQUEST)) {
								peer.removeSentMessage(message.getId());
							} else if(type.equals(P2PPanelFactory.VIEW_SENDING_REQUEST)) {
								peer.removeSendingMessage(message.getId());
							}
							getDialog().close();
						}
					}
				}
				
			});
		}
	}

	@Override
	public void validateInput() {
		// The status string doubles as a resource key prefix, so the status accept is shown
		// through the key accept.text inside the requestProcessed.text template.
		if (message.getStatus().isEmpty()) {
			getPanelContainer().clearMessage();
			getPanelContainer().getParentDialog().setHasValidationError(false);
		} else {
			getPanelContainer().setErrorMessage(rb.getString("requestProcessed.text", new String[] {rb.getString(message.getStatus() + ".text", new String[] {})}));
			getPanelContainer().getParentDialog().setHasValidationError(true);
		}
	}

	@Override
	public void saveObjects() {
		if(type.equals(P2PPanelFactory.VIEW_SEND_REQUEST)) {
			PeerAddress address = peer.getSendAddress(message.getOther());
			// Without a send address nothing is set up or sent, and the request stays unanswered in
			// the received list, to be accepted once the sender is reachable.
			if(address == null)
				return;
			message.setStatus("accept");
			peer.removeReceivedMessage(message.getId());
			// The block bitmap and the receiving FileMessage are both stored under the request id,
			// the same id carried by the accept notices below.
			peer.addReceivingFileBlocks(message.getId(), createFileBlocks(message.getFileSize()));
			
			//create and add the Received File
			FileMessage file = 
					new FileMessage(message.getId(), message.getOther(), System.currentTimeMillis(), createFile(message.getFileName()), "receiving");
			
			peer.addReceivingFile(message.getId(), file);
			
			//udp
			final byte[] data =
					("file/accept/" + peer.getPeerId() + "/" + 
						message.getId() + "/" + message.getFileName()).getBytes();
			final DatagramPacket packet = new DatagramPacket(data,  data.length, address.getIpAddress(), address.getPort());
			Thread t = new Thread("acceptFile") {
				
				@Override
				public void run() {					
					//udp
					peer.getUDPServer().send(packet);
				}
				
			};
			TryTask tryTask = new TryTask(peer.getScheduledExecutor(), null, t);
			tryTask.start();
			//tcp
			String msgText =
					"file/accept/" + peer.getPeerId() + "/" +
						message.getId() + "/" + rb.getString("acceptSendRequest.text",
							new String[] {message.getFileName()});
			
			long time = System.currentTimeMillis();
			
			peer.sendMessage(message.getOther(),time, msgText);
		} else if(type.equals(P2PPanelFactory.VIEW_SENDING_REQUEST)) {
			// For a resend, the pending file is taken from under the old message id and stored
			// again under the peer id and the same time value passed to sendMessage. A fresh
			// file/request text of name, size and note is sent with it.
			peer.removeSendingMessage(message.getId());
			File file = peer.removePendingFile(message.getId());
			//tcp
			long time = System.currentTimeMillis();
			String msgText =
					"file/request/" +
					message.getFileName() + "/" + 
					message.getFileSize() + "/" + message.getMessage();
			
			peer.addPendingFile(peer.getPeerId() + "/" + time, file);
			peer.sendMessage(message.getOther(), time, msgText);
		} else if(type.equals(P2PPanelFactory.VIEW_SENT_REQUEST)) {
			// For a forward, the message is handed to the peer as its current message before this
			// dialog closes and the send-file dialog opens.
			peer.setCurrentMessage(message);
			getDialog().close();
			P2PDialog.createDialog(getPanelContainer().getApp()).show(false, "send.Button.text", peer, P2PPanelFactory.SEND_FILE);
		}
	}

	/**
	 * A 5000-byte file has ceil(5000 / 512) = 10 blocks, and ceil(10 / 8) = 2 bytes hold their
	 * bits; a zero-byte file gets an empty array.
	 */
	private byte[] createFileBlocks(long size) {
		// one bit per 512-byte block of the file
		int bitmapLength = (int) Math.ceil((Math.ceil(size / 512.0) / 8.0)); 
		return new byte[bitmapLength];
	}

	private File createFile(String requestedName) {
		// picks a name not yet used in the received folder
		String fileName = new File(requestedName).getName();
		File file =
				new File(App.getReceivedFolder()
						+ File.separator + fileName);

		int dot = fileName.lastIndexOf('.');
		String name = fileName;

		String postfix = "";

		// A dot at index 0, as in .profile, does not start an extension, so the whole name is kept
		// and the number is added at the end.
		if (dot > 0) {
			postfix = fileName.substring(dot);
			name = fileName.substring(0, dot);
		}

		int i = 1;

		// If report.pdf exists, the loop tries report_1.pdf, then report_2.pdf and so on; for
		// archive.tar.gz only .gz is the postfix, giving archive.tar_1.gz.
		while (file.exists()) {
			file =
					new File(App.getReceivedFolder()
							+ File.separator + name + "_" + i++
							+ postfix);
		}

		try {
			// Creating the empty file takes the chosen name on disk before any data arrives.
			file.createNewFile();
		} catch (IOException e) {
		}

		return file;
	}

	private JTextArea createMessagePane() {
		msgPane = new JTextArea(5, 30);
		msgPane.setEditable(false);
		msgPane.setBorder(BorderFactory.createTitledBorder(rb.getString(
				"note.title", new String[] {})));
		msgPane.setLineWrap(true);
		msgPane.setText(message.getMessage());
		return msgPane;
	}

}
