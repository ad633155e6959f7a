/*
 * Static helpers for the peer-to-peer module: finding a free port, storing this peer's identity in
 * a local file, checksumming files, Java object serialization, and querying the peer registry over
 * HTTP. The four registry calls build a GET URL from the configured registry address plus an
 * action and peer_id, read only the first line of an HTTP 200 reply, and return null on any other
 * status or error. readPeerInfo and updatePeerInfo share the file Constants.PEER_ID; the first
 * returns all its lines and the second writes two.
 */
package org.dranovex.asaf.p2p;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.dranovex.asaf.core.App;

public class P2PUtils {

	/**
	 * The address of the peer registry (peers.php), from the setting Constants.KEY_REGISTRY.
	 */
	public static String getRegistry()
	{
		return App.getSettings().getProperty(Constants.KEY_REGISTRY, Constants.DEFAULT_REGISTRY);
	}

	/**
	 * Returns the first port from the given one on that both TCP and UDP can
	 * be bound, or 60000 if none is found below it.
	 */
	public static int checkP2PPort(int port)
	{
		int p = port;
		ServerSocket serverSocket = null;
		DatagramSocket dataSocket = null;
		// Each candidate is bound for TCP first, then UDP on the same address; a failure on either
		// moves to the next port, so if 4000 is busy for TCP, 4001 is tried.
		while (p < 60000) {
			try {
				InetSocketAddress sa = new InetSocketAddress(p);
				serverSocket = new ServerSocket();
				serverSocket.setReuseAddress(true);
				serverSocket.bind(sa);
				dataSocket = new DatagramSocket(null);
				dataSocket.setReuseAddress(true);
				dataSocket.bind(sa);
				// The finally block closes both sockets even on success, so the port is only
				// probed and the caller must bind it again.
				break;
			} catch (IOException e) {
				p++;
			} finally {
				if (dataSocket != null)
					dataSocket.close();
				if (serverSocket != null) {
					try {
						serverSocket.close();
					} catch (IOException e) {
					}
				}
			}
		}
		// When the loop runs out, 60000 is returned without being probed, and a start at or above
		// 60000 comes back unchanged.
		return p;
	}

	/**
	 * Returns every line of Constants.PEER_ID in order; a missing or unreadable file gives only
	 * the lines read so far, often an empty array, never null.
	 */
	public static String[] readPeerInfo()
	{
		BufferedReader br = null;
		List<String> list = new ArrayList<String>();
		String line = null;
		try {
			br = new BufferedReader(new FileReader(Constants.PEER_ID));
			while ((line = br.readLine()) != null) {
				list.add(line);
			}
			br.close();
		} catch (IOException e) {
		}
		String[] array = new String[list.size()];
		return list.toArray(array);
	}

	/**
	 * Writes array[0] and array[1] separated by the platform line separator, the two-line layout
	 * readPeerInfo reads back; extra elements are ignored, and an array shorter than two throws an
	 * exception that is only printed, after opening the stream has already emptied the file.
	 */
	public static void updatePeerInfo(String[] array)
	{
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(Constants.PEER_ID);
			fos.write(array[0].getBytes());
			fos.write(System.getProperty("line.separator").getBytes());
			fos.write(array[1].getBytes());
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Computes the CRC32 checksum of file f.
	 */
	public static long checksum(File f) throws IOException
	{

		long checksum = 0;
		CheckedInputStream cis = null;

		try {
			// Compute CRC32 checksum.
			cis = new CheckedInputStream(new BufferedInputStream(new FileInputStream(f)), new CRC32());
			byte[] buf = new byte[1024];
			// The empty loop only drains the stream; CheckedInputStream updates the CRC on every
			// read, so the value is complete only at end of file.
			while (cis.read(buf) >= 0) {
			}
			checksum = cis.getChecksum().getValue();

		}
		// for any errors, just return 0 as the crc
		catch (Exception e) {
			return 0;
		} finally {
			if (cis != null)
				cis.close();
		}
		return checksum;
	}

	/**
	 * @param b
	 *            byte.
	 * @return 8 bit.
	 */
	public static String byteToBit(byte b)
	{

		// Each bit is shifted from position 7 down to 0 and masked, giving most significant first:
		// (byte)5 gives "00000101", and (byte)-1 gives "11111111" because sign extension sets
		// every masked bit.
		return "" + (byte) ((b >> 7) & 0x1) + (byte) ((b >> 6) & 0x1) + (byte) ((b >> 5) & 0x1)
		        + (byte) ((b >> 4) & 0x1) + (byte) ((b >> 3) & 0x1) + (byte) ((b >> 2) & 0x1)
		        + (byte) ((b >> 1) & 0x1) + (byte) ((b >> 0) & 0x1);
	}

	/**
	 * Serialize an object into a byte[]
	 */
	public static byte[] serialize(Object obj)
	{
		byte[] result = null;
		ByteArrayOutputStream bos = null;
		ObjectOutput out = null;
		try {
			bos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bos);
			// A failure such as NotSerializableException, which is an IOException, is printed and
			// leaves the result null.
			out.writeObject(obj);
			result = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
			try {
				if (bos != null)
					bos.close();
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * Deserializes an object from a byte[].
	 */
	public static Object deserialize(byte[] bytes)
	{
		Object o = null;

		// A null array throws NullPointerException here, outside the try, because
		// ByteArrayInputStream reads its length.
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInput in = null;
		try {
			in = new ObjectInputStream(bis);
			// Any failure, such as malformed bytes or an unknown class, is printed and returns
			// null, the same value as a stream holding a null object.
			o = in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ex) {
				// ignore close exception
			}
			try {
				if (bis != null)
					bis.close();
			} catch (IOException ex) {
				// ignore close exception
			}
		}
		return o;
	}

	/**
	 * Requests action=offline for peerId, appended to the URL as given, and returns the first
	 * reply line.
	 */
	public static String setOffline(String peerId) {
		String response = null;
		InputStream content = null;
		try {
			URL url = new URL(getRegistry() + "?action=offline" + "&peer_id="
			        + peerId);
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			// getResponseCode sends the request; the body is read only for status 200, otherwise
			// null is returned.
			if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					content = httpCon.getInputStream();
					BufferedReader in = new BufferedReader(new InputStreamReader(content));
					response = in.readLine();
					in.close();
				} catch (IOException e) {
				} finally {
					try {
						content.close();
					} catch (IOException e2) {
					}
				}
			}
		} catch (Exception e) {
		}
		return response;
	}

	/**
	 * Same request and reply handling as setOffline, with action=setonline.
	 */
	public static String setOnline(String peerId) {
		String response = null;
		InputStream content = null;
		try {
			URL url = new URL(getRegistry() + "?action=setonline" + "&peer_id="
			        + peerId);
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					content = httpCon.getInputStream();
					BufferedReader in = new BufferedReader(new InputStreamReader(content));
					response = in.readLine();
					in.close();
				} catch (IOException e) {
				} finally {
					try {
						content.close();
					} catch (IOException e2) {
					}
				}
			}
		} catch (Exception e) {
		}
		return response;
	}

	/**
	 * Same request and reply handling as setOffline, with action=status.
	 */
	public static String checkStatus(String peerId) {
		String response = null;
		InputStream content = null;
		try {
			URL url = new URL(getRegistry() + "?action=status" + "&peer_id=" + peerId);
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					content = httpCon.getInputStream();
					BufferedReader in = new BufferedReader(new InputStreamReader(content));
					response = in.readLine();
					in.close();
				} catch (IOException e) {
				} finally {
					try {
						content.close();
					} catch (IOException e2) {
					}
				}
			}
		} catch (Exception e) {
		}
		return response;
	}

	public static String[] getInfo(String peerId) {
		String info = null;
		InputStream content = null;
		try {
			URL url = new URL(getRegistry() + "?action=info" + "&peer_id=" + peerId);
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					content = httpCon.getInputStream();
					BufferedReader in = new BufferedReader(new InputStreamReader(content));
					info = in.readLine();
					in.close();
				} catch (IOException e) {
				} finally {
					try {
						content.close();
					} catch (IOException e2) {
					}
				}
			}
		} catch (Exception e) {
		}
		String[] r = null;
		if (info != null && !info.isEmpty()) {
			// For example "a,b,c" gives three elements, while "a,b," gives two because split drops
			// trailing empty strings; a null or empty reply returns null, not an empty array.
			r = info.split(",");
		}
		return r;
	}

}
