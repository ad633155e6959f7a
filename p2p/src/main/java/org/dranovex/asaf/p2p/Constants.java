package org.dranovex.asaf.p2p;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * Constants for the peer-to-peer network.
 */
public class Constants {

	/** The file holding this user's peer id (first line) and port (second line). */
	public static final String PEER_ID = org.dranovex.asaf.core.Constants.ASAF_USER_HOME + File.separator + ".peer";

	/** Time stamp that starts the text of a message. */
	public static final SimpleDateFormat MSG_DF = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss] ");

	/** Time stamp sent in a registry query, with no character that needs escaping in a URL. */
	public static final SimpleDateFormat URL_DF = new SimpleDateFormat("yyyyMMddHHmmss");

	/** A dotted IPv4 address. */
	public static final Pattern IP_PATTERN = Pattern
			.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	/** Setting (conf.properties) that holds the address of the peer registry. */
	public static final String KEY_REGISTRY = "p2pRegistry";

	public static final String DEFAULT_REGISTRY = "http://p2p-registry.example/p2p/peers.php";
}
