package cn.zenrevik.offprint.http;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves a host name to an IP address with the system resolver.
 */
public class DNSLookup {

	static class IPInfo {
		String ipAddr;
	}

	private static final DNSLookup _ins = new DNSLookup();

	public static DNSLookup getInstance() {
		return _ins;
	}

	public IPInfo ipFromDomain(String host) {
		try {
			IPInfo info = new IPInfo();
			info.ipAddr = InetAddress.getByName(host).getHostAddress();
			return info;
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
