package org.dranovex.asaf.p2p.natpmp;

/**
 * The result codes of NAT-PMP responses (RFC 6886, section 3.5).
 */
public enum ResultCode {
	Success, UnsupportedVersion, NotAuthorizedOrRefused, NetworkFailure, OutOfResources, UnsupportedOpcode;

	/**
	 * The result for a code in a response, or null for a code the RFC does not define.
	 */
	static ResultCode fromCode(int code) {
		return code < values().length ? values()[code] : null;
	}
}
