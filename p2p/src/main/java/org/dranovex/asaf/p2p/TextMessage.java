package org.dranovex.asaf.p2p;

import java.util.Date;

/**
 * A text message sent to or received from another peer. A text of the form
 * "file/request/&lt;name&gt;/&lt;size&gt;/&lt;note&gt;" is a request to send a file: it then has a
 * file name and a size above 0, and its message is the note. The notice that answers a request,
 * "file/accept/&lt;id&gt;/&lt;request id&gt;/&lt;notice&gt;" (or reject), or that cancels a transfer,
 * "file/cancel/&lt;status&gt;/&lt;transfer id&gt;/&lt;id&gt;/&lt;notice&gt;", has the notice as its
 * message; a request or transfer id is "&lt;id&gt;/&lt;time&gt;".
 */
public class TextMessage {
	private String id;

	private Peer owner;

	private Number160 other;

	private long time;

	private String text;

	private String status = "";

	private String fileName;

	private long fileSize;

	public TextMessage(String id, Peer owner, Number160 other, long time, String text) {
		this.id = id;
		this.owner = owner;
		this.other = other;
		this.time = time;
		this.text = text;
		String[] values = text.split("/", 5);
		if (values.length == 5 && values[0].equals("file") && values[1].equals("request")) {
			try {
				fileSize = Long.parseLong(values[3]);
				fileName = values[2];
				this.text = values[4];
			} catch (NumberFormatException e) {
				fileSize = 0;
			}
		} else if (values.length == 5 && values[0].equals("file") && values[1].matches("accept|reject|cancel")) {
			values = text.split("/", values[1].equals("cancel") ? 7 : 6);
			this.text = values[values.length - 1];
		}
	}

	public String getId() {
		return this.id;
	}

	public Peer getOwner() {
		return this.owner;
	}

	public Number160 getOther() {
		return this.other;
	}

	public String getTime() {
		return org.dranovex.asaf.core.Constants.DF.format(new Date(this.time));
	}

	public String getMessage() {
		return this.text;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFileName() {
		return this.fileName;
	}

	public long getFileSize() {
		return this.fileSize;
	}
}
