/*
 * Holds one file transfer record: an id, the peer on the other side, a time kept as epoch
 * milliseconds, the file and a status text. The getters and setters read and replace each field
 * one by one. getTime formats the stored time with the core DF format, while toString uses this
 * package's MSG_DF, so the two can show different text for the same moment.
 */
package org.dranovex.asaf.p2p;

import java.io.File;
import java.util.Date;

public class FileMessage {
	private String id;

	private Number160 other;

	private long time;

	private File file;

	/**
	 * The constructor always assigns status, so this empty default is replaced, even by a null
	 * argument.
	 */
	private String status = "";

	public FileMessage( String id, Number160 other, long time,
	                   File file, String status)
	{
		this.id = id;
		this.other = other;
		this.time = time;
		this.file = file;
		this.status = status;
	}

	public String getId()
	{
		return this.id;
	}

	public Number160 getOther()
	{
		return this.other;
	}

	public String getTime()
	{
		return org.dranovex.asaf.core.Constants.DF.format(new Date(this.time));
	}

	public File getFile()
	{
		return this.file;
	}

	public String getStatus()
	{
		return this.status;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setOther(Number160 other)
	{
		this.other = other;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Date, peer and file are appended with a colon only between peer and file, so no
		// separator follows the date.
		sb.append(Constants.MSG_DF.format(new Date(this.time)));
		sb.append(this.other);
		sb.append(":");
		sb.append(this.file);
		return sb.toString();
	}

}
