/*
 * Builds the messages view of the application, an OSGi component offered as an AppView, from five
 * tables of messages and files in nested tabs: an inbox with message and file tabs, a sent tab,
 * and a transferring tab with file and message tabs. processEvent keeps the tables in step with
 * the peer. It reads the old value of a property change as a command and the new value as the
 * message to insert at the top or remove. Double clicks on rows open the matching P2PDialog panel,
 * open a received file or cancel a transfer. cancelTransfer drops a transfer locally and then
 * notifies the other peer by a retried UDP packet and a TCP message.
 */
package org.dranovex.asaf.p2p.views;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.SystemInfo;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TablePanel;
import org.dranovex.asaf.p2p.FileMessage;
import org.dranovex.asaf.p2p.P2PDialog;
import org.dranovex.asaf.p2p.P2PPanelFactory;
import org.dranovex.asaf.p2p.Peer;
import org.dranovex.asaf.p2p.PeerAddress;
import org.dranovex.asaf.p2p.TextMessage;
import org.dranovex.asaf.p2p.panels.P2PTableGenerator;
import org.dranovex.asaf.p2p.tasks.TryTask;

@Component(provide = AppView.class)
public class MessagesView extends AppView {

	private Peer peer;

	private JTabbedPane messagesPanel;
	private JTabbedPane receivedPanel;

	private TablePanel receivedMessageTable;
	private TablePanel receivedFileTable;
	private TablePanel sentMessageTable;
	private TablePanel sendingMessageTable;
	private TablePanel transferringFileTable;

	public MessagesView() {
		super("messages");
	}

	/**
	 * Events without an old value are dropped. The old value's string picks the action and the new
	 * value's type picks the table, so a value that is neither a TextMessage nor a FileMessage
	 * changes nothing. Both directions of a pending transfer share the same tables: sending and
	 * receiving insert into them, and removeSending and removeReceiving remove from them.
	 */
	public void processEvent(PropertyChangeEvent event) {
		Object oldValue = event.getOldValue();
		if (oldValue == null)
			return;
		Object newValue = event.getNewValue();
		if("sending".equals(oldValue.toString())
				|| "receiving".equals(oldValue.toString())) {
			// Rows go in at index 0, so the newest entry is shown first.
			if(newValue instanceof TextMessage)
				sendingMessageTable.insertRow((TextMessage)newValue, 0);
			else if(newValue instanceof FileMessage)
				transferringFileTable.insertRow((FileMessage)newValue, 0);
		} else if ("removeSending".equals(oldValue.toString())
				|| "removeReceiving".equals(oldValue.toString())) {
			if(newValue instanceof TextMessage)
				sendingMessageTable.removeRow(newValue);
			else if(newValue instanceof FileMessage)
				transferringFileTable.removeRow(newValue);
		} else if ("removeSent".equals(oldValue.toString())) {
			if(newValue instanceof TextMessage)
				sentMessageTable.removeRow(newValue);
		} else if ("removeReceived".equals(oldValue.toString())) {
			if(newValue instanceof TextMessage)
				receivedMessageTable.removeRow(newValue);
		} else if ("sent".equals(oldValue.toString())) {
			if(newValue instanceof TextMessage)
				sentMessageTable.insertRow((TextMessage)newValue, 0);
		} else if ("received".equals(oldValue.toString())) {
			if(newValue instanceof TextMessage)
				receivedMessageTable.insertRow((TextMessage)newValue, 0);
			else if(newValue instanceof FileMessage)
				receivedFileTable.insertRow((FileMessage)newValue, 0);
		} else if ("openMessage".equals(oldValue.toString())) {
			// openMessage carries no message of its own; the newest one is fetched from the peer,
			// and nothing happens when there is none.
			TextMessage newMessage = peer.getNewMessage();
			if(newMessage != null) {
				// Index 0 of the outer tabs is the inbox and index 0 of its inner tabs is the
				// message table, following the order in which initView adds them.
				messagesPanel.setSelectedIndex(0);
				receivedPanel.setSelectedIndex(0);
				receivedMessageTable.setSelectedElement(newMessage);
				// A positive file size marks a file send request, opened with accept and reject; a
				// size of zero or less is a plain message, opened with reply and delete, the same
				// rule as a double click in the inbox.
				if(newMessage.getFileSize() > 0) {
					P2PDialog.getInstance(app).show(null, false, "accept.Button.text", "reject", newMessage, P2PPanelFactory.VIEW_SEND_REQUEST);
				} else {
					P2PDialog.getInstance(app).show(null, false, "reply.Button.text", "delete", newMessage, P2PPanelFactory.VIEW_MESSAGE);
				}
			}
		}
	}

	@Override
	public void initView(App app) {
		// Without an App nothing is built and the view is marked as not initialised.
		if (app == null) {
			setInited(false);
			return;
		}
		this.app = app;

		// The left-hand tabs are inbox, sent and transferring, in that order; the inbox and
		// transferring tabs hold their own tabs along the bottom.
		this.messagesPanel = new JTabbedPane(JTabbedPane.LEFT);
		add(messagesPanel);
		
		//inbox panel
		this.receivedPanel = new JTabbedPane(JTabbedPane.BOTTOM);
		messagesPanel.add(this.rb.getString("inbox.Tab.title", new String[] {}), this.receivedPanel);
		
		//receive message panel
		List<String> receivedMessageColumns = new ArrayList<String>();
		receivedMessageColumns.add("time");
		receivedMessageColumns.add("from");
		receivedMessageColumns.add("content");

		// Each table is given the peer held at this moment, so the peer must already be bound when
		// initView runs.
		this.receivedMessageTable =
				new TablePanel(new PanelContainer(app, this.rb), peer,
						new P2PTableGenerator(), "message", null,
						receivedMessageColumns, Collections.<String> emptyList(), 350, 150, false, true);
		
		this.receivedMessageTable.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only double clicks act. stopBlinkMessage is called before the selection is
				// checked, so it runs even when no row is selected.
				if(e.getClickCount() > 1) {
					peer.stopBlinkMessage();
					TextMessage message = (TextMessage) receivedMessageTable.getSelectedObject();
					if(message == null)
						return;
					if(message.getFileSize() > 0) {
						P2PDialog.getInstance(app).show(null, false, "accept.Button.text", "reject", message, P2PPanelFactory.VIEW_SEND_REQUEST);
					} else {
						P2PDialog.getInstance(app).show(null, false, "reply.Button.text", "delete", message, P2PPanelFactory.VIEW_MESSAGE);
					}
				}
			}
		});
		
		JScrollPane receivedMessageTablePane = new JScrollPane(this.receivedMessageTable);
		receivedMessageTablePane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		receivedMessageTablePane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		this.receivedPanel.add(this.rb.getString("message.Tab.title", new String[] {}), receivedMessageTablePane);
		
		//receive file panel
		List<String> receivedFileColumns = new ArrayList<String>();
		receivedFileColumns.add("time");
		receivedFileColumns.add("from");
		receivedFileColumns.add("file");

		this.receivedFileTable =
				new TablePanel(new PanelContainer(app, this.rb), peer,
						new P2PTableGenerator(), "file", null,
						receivedFileColumns, Collections.<String> emptyList(), 350, 150, false, true);

		this.receivedFileTable.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() > 1) {
					FileMessage message = (FileMessage) receivedFileTable.getSelectedObject();
					if(message == null)
						return;
					// Passes the file of the selected FileMessage, together with the bundle
					// context, to Utils.openFile.
					Utils.openFile(bundleContext, message.getFile());
				}
			}
		});
		
		JScrollPane receivedFileTablePane = new JScrollPane(this.receivedFileTable);
		receivedFileTablePane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		receivedFileTablePane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.receivedPanel.add(this.rb.getString("file.Tab.title", new String[] {}), receivedFileTablePane);
		
		//outbox panel
		//sent message panel
		List<String> sentMessageColumns = new ArrayList<String>();
		sentMessageColumns.add("time");
		sentMessageColumns.add("to");
		sentMessageColumns.add("content");

		this.sentMessageTable =
				new TablePanel(new PanelContainer(app, this.rb), peer,
						new P2PTableGenerator(), "message", null,
						sentMessageColumns, Collections.<String> emptyList(), 350, 150, false, true);

		this.sentMessageTable.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() > 1) {
					TextMessage message = (TextMessage) sentMessageTable.getSelectedObject();
					if(message == null)
						return;
					// Sent items open with forward and delete, and the file-size test again
					// chooses between the request panel and the plain message panel.
					if(message.getFileSize() > 0) {
						P2PDialog.getInstance(app).show(null, false, "forward.Button.text", "delete", message, P2PPanelFactory.VIEW_SENT_REQUEST);
					} else {
						P2PDialog.getInstance(app).show(null, false, "forward.Button.text", "delete", message, P2PPanelFactory.VIEW_SENT_MESSAGE);
					}					
				}
			}
		});
		
		JScrollPane sentMessageTablePane = new JScrollPane(this.sentMessageTable);
		sentMessageTablePane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		sentMessageTablePane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		this.messagesPanel.add(this.rb.getString("sent.Tab.title", new String[] {}), sentMessageTablePane);
		
		JTabbedPane transferringPanel = new JTabbedPane(JTabbedPane.BOTTOM);
		messagesPanel.add(this.rb.getString("transferring.Tab.title", new String[] {}), transferringPanel);
		
		List<String> transferFileColumns = new ArrayList<String>();
		transferFileColumns.add("fromto");
		transferFileColumns.add("file");
		transferFileColumns.add("status");

		this.transferringFileTable =
				new TablePanel(new PanelContainer(app, this.rb), peer,
						new P2PTableGenerator(), "file", null,
						transferFileColumns, Collections.<String> emptyList(), 350, 150, false, true);
		// A double click and the delete key both go through cancelTransfer, which asks for
		// confirmation first.
		this.transferringFileTable.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() > 1) {
					FileMessage message = (FileMessage) transferringFileTable.getSelectedObject();
					if(message != null)
						cancelTransfer(message);
				}
			}
		});
		//delete key cancels the selected transfer
		this.transferringFileTable.getTable().getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke
		         .getKeyStroke(SystemInfo.isMacOS() ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_DELETE, 0, false),
		         "delete");
		 
		// The input map binds the key to the action name delete, and this action map entry
		// supplies the action for that name. On macOS the bound key is Backspace and elsewhere it
		// is Delete, and it fires only while the table has focus.
		this.transferringFileTable.getTable().getActionMap().put("delete", new AbstractAction("delete") {
			 
			private static final long serialVersionUID = 2618730205417677672L;

			public void actionPerformed(ActionEvent ev) {
				FileMessage message = (FileMessage) transferringFileTable.getSelectedObject();
				if(message != null)
					cancelTransfer(message);
		        
		    }
		});
		
		JScrollPane transferFileTablePane = new JScrollPane(this.transferringFileTable);
		transferFileTablePane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		transferFileTablePane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		transferringPanel.add(this.rb.getString("file.Tab.title", new String[] {}), transferFileTablePane);
		
		//sending message panel
		List<String> sendingMessageColumns = new ArrayList<String>();
		sendingMessageColumns.add("time");
		sendingMessageColumns.add("to");
		sendingMessageColumns.add("content");

		this.sendingMessageTable =
				new TablePanel(new PanelContainer(app, this.rb), peer,
						new P2PTableGenerator(), "message", null,
						sendingMessageColumns, Collections.<String> emptyList(), 350, 150, false, true);

		this.sendingMessageTable.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() > 1) {
					TextMessage message = (TextMessage) sendingMessageTable.getSelectedObject();
					if(message == null)
						return;
					// Waiting items open with resend and delete, and the file size again chooses
					// between the request panel and the plain message panel.
					if(message.getFileSize() > 0) {
						P2PDialog.getInstance(app).show(null, false, "resend.Button.text", "delete", message, P2PPanelFactory.VIEW_SENDING_REQUEST);
					} else {
						P2PDialog.getInstance(app).show(null, false, "resend.Button.text", "delete", message, P2PPanelFactory.VIEW_SENDING_MESSAGE);
					}					
				}
			}
		});
		
		JScrollPane sendingMessageTablePane = new JScrollPane(this.sendingMessageTable);
		sendingMessageTablePane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		sendingMessageTablePane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		transferringPanel.add(this.rb.getString("message.Tab.title", new String[] {}), sendingMessageTablePane);
		
		setInited(true);
	}
	
	/**
	 * Marks the file as cancelled on the peer. It then removes the file and its block bitmap from
	 * the receiving lists when the status is receiving, or from the sending list otherwise, and
	 * finally notifies the other peer.
	 */
	private void cancelTransfer(FileMessage message) {
		int answer = JOptionPane.showConfirmDialog(null,
				rb.getString("confirmDeleteTransfer.text", new String[] {message.getFile().getName()}),
				rb.getString("confirmDelete.Dialog.title", new String[] { }),
				JOptionPane.YES_NO_OPTION);
		if (answer == JOptionPane.YES_OPTION) {
			peer.setCancelTransfering(message.getFile());
			if(message.getStatus().equals("receiving")) {
				peer.removeReceivingFile(message.getId());
				peer.removeReceivingFileBlocks(message.getId());
			} else {
				peer.removeSendingFile(message.getId());
			}
			PeerAddress address = peer.getSendAddress(message.getOther());
			if(address != null) {
				// The UDP header is file/cancel/status/id/other peer, and the status tells whether
				// this side was receiving or sending. It is sent only when a send address is known
				// and is repeated by TryTask.
				final byte[] data =
						("file/cancel/" + message.getStatus() + "/" + message.getId() + "/" + message.getOther()).getBytes();
				final DatagramPacket packet = new DatagramPacket(data,  data.length, address.getIpAddress(), address.getPort());
				Thread t = new Thread("sendCancelFile") {
					
					@Override
					public void run() {					
						//udp
						peer.getUDPServer().send(packet);
					}
					
				};
				TryTask tryTask = new TryTask(peer.getScheduledExecutor(), logger, t);
				tryTask.start();
			}
			// The notice is localized with the peer's own id and the file name, and its key
			// depends on the direction of the transfer.
			String msgText = rb.getString(message.getStatus().equals("receiving")? "cancelReceivingFile.text" : "cancelSendingFile.text",
					new String[] {peer.getPeerId().toString(), message.getFile().getName()});
			// The TCP text starts with the same header as the UDP packet, followed by the
			// localized notice, which is the message TextMessage shows.
			msgText = "file/cancel/" + message.getStatus() + "/" + message.getId() + "/" + message.getOther() + "/" + msgText;
			long time = System.currentTimeMillis();
			peer.sendMessage(message.getOther(), time, msgText);
		}
	}

	@Reference
	void setPeer(Peer peer) {
		this.peer = peer;
	}

	void unsetPeer(Peer peer) {
		this.peer = null;
	}

}
