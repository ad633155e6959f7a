/*
 * Drag and clipboard payload that carries copies of the selected project tree nodes. It offers a
 * custom flavor that returns the payload object itself, and a string flavor that returns the node
 * names as text.
 */
package org.dranovex.asaf.editor.panels.project;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProjectTreeNodesTransferable implements Transferable {

	public static DataFlavor dataFlavor;

	static {
		try {
			// A serialized-object MIME type naming this class, resolved with this class's loader.
			// On ClassNotFoundException the flavor stays null, which isDataFlavorSupported skips.
			dataFlavor = new DataFlavor(DataFlavor.javaSerializedObjectMimeType
			        + "; class=org.dranovex.asaf.editor.panels.project.ProjectTreeNodesTransferable", null,
			        ProjectTreeNodesTransferable.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaced by the list passed to the constructor, which is package-private, so only code in
	 * this package creates payloads.
	 */
	List<ProjectTreeNode> nodes = new ArrayList<ProjectTreeNode>();

	ProjectTreeNodesTransferable(List<ProjectTreeNode> nodes) {
		this.nodes = nodes;
	}

	public List<ProjectTreeNode> getNodes() {
		return nodes;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { dataFlavor, DataFlavor.stringFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		DataFlavor[] flavors = getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i] != null) {
				if (flavors[i].equals(flavor)) {
					return true;
				}
			}
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// Requests for a file-list flavor also receive this object rather than a List of File.
		if (flavor.equals(dataFlavor) || flavor.isFlavorJavaFileListType()) {
			return this;
		} else if (flavor.isFlavorSerializedObjectType()) {
			// stringFlavor is a serialized-object type and ends up here, yielding the List's text
			// of node names, e.g. "[a.txt, src]".
			return nodes.toString();
		} else
			throw new UnsupportedFlavorException(flavor);
	}
}
