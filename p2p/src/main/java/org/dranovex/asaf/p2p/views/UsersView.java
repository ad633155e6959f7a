/*
 * Lists the peers known to the injected local peer in a dockable view: super peers first, then
 * ordinary peers, then relayed peers. getUserList builds that order in full, and processEvent
 * patches the model on the Swing thread for single changes and batches. Selecting a row enables
 * the send buttons, and releasing the mouse on a row records the selected peer. initView must run
 * before events arrive, because it creates the list.
 */
package org.dranovex.asaf.p2p.views;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.Collection;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.p2p.Number160;
import org.dranovex.asaf.p2p.P2PDialog;
import org.dranovex.asaf.p2p.P2PPanelFactory;
import org.dranovex.asaf.p2p.Peer;

@Component(provide = AppView.class)
public class UsersView extends AppView {

	private Peer peer;

	private JList userList = null;

	private SimpleButtonAction fileButton;

	private SimpleButtonAction messageButton;

	public UsersView() {
		super("users");
	}

	@Override
	public void processEvent(PropertyChangeEvent evt) {
		// The event name travels in the old value and the payload in the new value.
		Object eventName = evt.getOldValue();
		if (eventName != null) {
			final Object newValue = evt.getNewValue();
			if ("peersChange".equals(eventName.toString())) {
				// Edits are queued onto the event dispatch thread. The selection is saved first so
				// it can be restored after the model is replaced or changed.
				SwingUtilities.invokeLater(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						Object selectedObject = userList.getSelectedValue();
						// A null payload rebuilds the whole model from the local peer's
						// collections.
						if (newValue == null) {
							userList.setModel(getUserList());
						} else {
							DefaultListModel<Object> listModel = (DefaultListModel<Object>) userList
									.getModel();
							if (newValue instanceof Peer) {
								Peer peer = (Peer) newValue;
								UserListItem item = new UserListItem(peer);
								// The lookup relies on UserListItem equality. A row already in the
								// list is replaced in place and repainted instead of being added
								// twice.
								int index = listModel.indexOf(item);
								if (index == -1) {
									if (peer.isSuperPeer()) {
										// A new super peer goes at the super-peer count minus one.
										// For example, a third known super peer lands at index 2,
										// after the two already listed. An index past the end
										// falls back to 0.
										int superPeerPosition = UsersView.this.peer
												.getSuperPeers().size() - 1;
										if (superPeerPosition > listModel
												.size()) {
											superPeerPosition = 0;
										}
										listModel.add(superPeerPosition, item);
									} else if (peer.isRelayedPeer()
											|| peer.getClientVersion()
													.isEmpty()) {
										listModel.addElement(item);
									} else {
										// An ordinary peer goes at the peer count minus one,
										// clamped to the current list size.
										int peerPosition = UsersView.this.peer
												.getPeers().size() - 1;
										if (peerPosition > listModel.size()) {
											peerPosition = listModel.size();
										}
										listModel.add(peerPosition, item);
									}
								} else {
									listModel.set(index, item);
									userList.repaint();
								}
							} else if (newValue instanceof Number160) {
								// A bare id removes the row whose peer equals a peer built from
								// that id.
								listModel.removeElement(new UserListItem(new Peer(
										(Number160) newValue)));
							} else if (newValue instanceof String
									&& "relayedPeers".equals(newValue)) {
								// relayed peers are kept at the end of the list
								for (int i = listModel.size() - 1; i >= 0
										&& ((UserListItem) listModel.get(i))
												.getObject().isRelayedPeer(); i--) {
									// Walking backwards keeps lower indices valid while rows are
									// removed. The scan stops at the first row that is not
									// relayed.
									listModel.remove(i);
								}
							} else if (newValue instanceof Set<?>) {
								// Removal takes two events. The first flags a listed peer as
								// removed, which paints it red. A second event for a flagged peer
								// drops it from the local peer.
								for (Peer ep : (Set<Peer>) newValue) {
									int index = listModel.indexOf(new UserListItem(ep));
									if (index != -1) {
										UserListItem item = (UserListItem) listModel.get(index);
										if (item.getObject().isRemoved()) {
											UsersView.this.peer
													.removePeer(ep.getPeerId());
										} else {
											item.getObject().setRemoved(true);
										}
									}
								}
								userList.repaint();
							}
						}
						// Reselects the same item by value if it is still in the model, and
						// scrolls it into view.
						userList.setSelectedValue(selectedObject, true);
					}
				});
			}
		}
	}


	@Override
	public void initView(App app) {
		// Send buttons start disabled until the selection listener sees a usable peer.
		DefaultDockActionSource local = new DefaultDockActionSource(
				new LocationHint(LocationHint.DOCKABLE,
						LocationHint.LEFT), new DockAction[0]);

		messageButton = createMessageButtonAction();
		messageButton.setEnabled(false);
		local.add(messageButton);
		fileButton = createFileButtonAction();
		fileButton.setEnabled(false);
		local.add(fileButton);
		local.add(createRefreshButtonAction());
		local.addSeparator();

		intern().setActionOffers(local);

		userList = new JList<Object>(getUserList());
		userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		userList.setFixedCellHeight(18);
		userList.setCellRenderer(new UserListCellRenderer());
		userList.addListSelectionListener(selectionListener);
		userList.addMouseListener(new MouseHandler());

		JScrollPane scrollpane = new JScrollPane(userList);
		scrollpane
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollpane
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		add(scrollpane);
	}


	public ListModel<Object> getUserList() {
		DefaultListModel<Object> lmodel = new DefaultListModel<Object>();
		// Without a peer, an empty model is returned. Super peers are taken out of the ordinary
		// peer collection so none is listed twice.
		if (peer != null) {
			Collection<Peer> superPeers = peer.getSuperPeers().values();
			Collection<Peer> peers = peer.getPeers().values();
			peers.removeAll(superPeers);

			for (Peer ep : superPeers) {
				lmodel.addElement(new UserListItem(ep));
			}
			for (Peer ep : peers) {
					lmodel.addElement(new UserListItem(ep));
			}
			for (Peer ep: peer.getRelayedPeers().values()){
				lmodel.addElement(new UserListItem(ep));
			}
			return lmodel;
		}
		return lmodel;
	}


	private SimpleButtonAction createFileButtonAction() {
		SimpleButtonAction action = new SimpleButtonAction();
		action.setText(rb.getString("sendFile.Action.text"));
		action.setIcon(rb.getImageIcon("sendFile.Action.icon"));
		action.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				peer.setCurrentMessage(null);
				// Opens the send dialog on the file panel. The message action below differs only
				// in its panel.
				P2PDialog.getInstance(app).show(false, "send.Button.text", peer, P2PPanelFactory.SEND_FILE);
			}
		});
		return action;
	}

	private SimpleButtonAction createMessageButtonAction() {
		SimpleButtonAction action = new SimpleButtonAction();
		action.setText(rb.getString("sendMessage.Action.text"));
		action.setIcon(rb.getImageIcon("sendMessage.Action.icon"));
		action.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				peer.setCurrentMessage(null);
				P2PDialog.getInstance(app).show(false, "send.Button.text", peer, P2PPanelFactory.SEND_MESSAGE);
			}
		});
		return action;
	}

	private DockAction createRefreshButtonAction() {
		SimpleButtonAction action = new SimpleButtonAction();
		action.setText(rb.getString("refresh.Action.text"));
		action.setIcon(rb.getImageIcon("refresh.Action.icon"));
		action.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The list is not rebuilt here; it follows the peersChange events that arrive
				// later.
				peer.verifyPeers(true);
			}
		});
		return action;
	}

	private void showPopupMenu(MouseEvent me) {
		// The point is converted to list coordinates so the popup opens at the click. The popup
		// holds the app's "send" group actions, if any.
		Point menuPoint = SwingUtilities.convertPoint(
				me.getComponent(), me.getPoint(), userList);
		JPopupMenu messagePopupMenu = new JPopupMenu();
		
		Set<AppAction> sendGroup = app.getGroupActions("send");
		if (sendGroup != null)
		for (AppAction action : sendGroup)
			messagePopupMenu.add(action);
		
		messagePopupMenu.show(userList, menuPoint.x, menuPoint.y);
		me.consume();
	}


	private ListSelectionListener selectionListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
			Object obj = userList.getSelectedValue();
			// Both buttons are enabled only for a selected peer that is not flagged removed and
			// reports a client version.
			Boolean state = Boolean.valueOf(obj != null && obj instanceof UserListItem
					&& !((UserListItem) obj).getObject().isRemoved() && !((UserListItem) obj).getObject().getClientVersion().isEmpty());
			fileButton.setEnabled(state);
			messageButton.setEnabled(state);
		}
	};

	class MouseHandler extends MouseAdapter {
		// A click is handled once, when the button is released; an event consumed on the way
		// through is skipped.
		public void mouseReleased(MouseEvent me) {
			if (me.isConsumed())
				return;
			// locationToIndex returns the nearest row even below the last one, so the bounds check
			// decides whether a row was actually hit. On an empty list there are no bounds and the
			// click is ignored.
			int index = userList.locationToIndex(me.getPoint());
			Rectangle bounds = userList.getCellBounds(index, index);
			if (bounds != null) {
				if (bounds.contains(me.getPoint())) {
				  // The peer id is recorded before the popup or double-click handling runs.
				  peer.setSelectedPeer(((UserListItem) userList.getModel().getElementAt(index)).getObject().getPeerId());
					if (SwingUtilities.isRightMouseButton(me)) {
						// A right click also selects the row, so the buttons match the popup's
						// target.
						userList.setSelectedIndex(index);
						showPopupMenu(me);
					} else if (me.getClickCount() == 2) {
	          // A double click fires the message button, which opens the send-message dialog.
	          messageButton.trigger(intern());
	          me.consume();
					}
				} else {
					// click outside any cell clears the selection
					peer.setSelectedPeer(null);
					userList.clearSelection();
					me.consume();
				}
			}
		}
	}
	
	/**
	 * The component framework sets the local peer here. unsetPeer clears it, after which
	 * getUserList returns an empty model.
	 */
	@Reference
	void setPeer (Peer peer){ 
		this.peer = peer;
	}

	void unsetPeer (Peer peer){ 
		this.peer = null;
	}

}
