package org.dranovex.asaf.p2p.natpmp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * Finds the default gateway: from /proc/net/route where it exists, else from the default route
 * that "netstat -rn" lists.
 */
public class Gateway {

	private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

	/**
	 * The address of the default gateway, or null when there is none.
	 */
	public static InetAddress getIP() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/net/route"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Iface Destination Gateway ...: hex numbers in host (little-endian) order
					String[] fields = line.trim().split("\\s+");
					if (fields.length > 2 && fields[1].equals("00000000") && !fields[2].equals("00000000")) {
						long g = Long.parseLong(fields[2], 16);
						return InetAddress.getByAddress(new byte[] { (byte) g, (byte) (g >> 8), (byte) (g >> 16),
								(byte) (g >> 24) });
					}
				}
				return null;
			} finally {
				reader.close();
			}
		} catch (IOException e) {
		}
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "netstat", "-rn" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// "default 10.0.0.1 ..." (BSD), "0.0.0.0 10.0.0.1 ..." (Linux) or
					// "0.0.0.0 0.0.0.0 10.0.0.1 ..." (Windows): the gateway is the first address
					// after the destination that is not 0.0.0.0
					String[] fields = line.trim().split("\\s+");
					if (fields[0].equals("default") || fields[0].equals("0.0.0.0")) {
						for (int i = 1; i < fields.length; i++)
							if (IPV4.matcher(fields[i]).matches() && !fields[i].equals("0.0.0.0"))
								return InetAddress.getByName(fields[i]);
					}
				}
			} finally {
				reader.close();
				process.destroy();
			}
		} catch (IOException e) {
		}
		return null;
	}
}
