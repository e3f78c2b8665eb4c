/*
 * Fetches a short text reply from the address UrlManager.getIpDomain gives and parses its
 * KEY=value lines into an IpDomain: an authorization flag, the client IP and a domain. dominate
 * runs synchronously on the calling thread. It returns null when a precondition fails or the reply
 * is unusable.
 */
package cn.zenrevik.offprint.simplenetwork;

import cn.zenrevik.offprint.entity.IpDomain;
import cn.zenrevik.offprint.http.HttpSession;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.NetworkStateUtil;

import java.io.UnsupportedEncodingException;

public class IpDomainService {

	private static final int KEY_LEN = 3;

	public final IpDomain dominate() {
		IpDomain ipDomain = null;
		// Needs mounted storage, free space above 10 and a connection; otherwise no request is
		// made.
		if (AppUtils.getSDstatus() && AppUtils.getAvailableSpace() > 10 && NetworkStateUtil.isAvaliable()) {
			String reqAddr = UrlManager.getIpDomain();
			HttpSession session = new HttpSession();
			byte[] data = session.getBytes(reqAddr);
			if (data != null) {
				ipDomain = analysis(data);
			}	
		}
		
		return ipDomain;
	}
	
	private IpDomain analysis(byte[] buf) {
		IpDomain ipDomain = null;
		if (buf == null || buf.length == 0) {
			return ipDomain;
		}
		String lines;
		try {
			// The body is decoded as GBK; if that charset is unsupported, null is returned.
			lines = new String(buf, "gbk");
		} catch (UnsupportedEncodingException e1) {
			return ipDomain;
		}
		String[] keys = lines.split("\\n|\\r\\n");
		// Fewer than three lines gives null. With three or more, an IpDomain is returned even if
		// no line matches, leaving its fields at their defaults.
		if (keys.length >= KEY_LEN) {
			ipDomain = new IpDomain();
			for (int i = 0; i < keys.length; ++i) {
				if (keys[i].startsWith("RESULT=")) {
					String result = keys[i].substring("RESULT=".length());
					try {
						// "RESULT=0" means not authorized, any other integer means authorized, and
						// a non-numeric value also counts as authorized.
						int value = Integer.parseInt(result);
						ipDomain.mHasAuthorized = (value != 0);
					} catch (NumberFormatException e) {
						ipDomain.mHasAuthorized = true;
					}
				} else if (keys[i].startsWith("IP=")) {
					ipDomain.mClientIP = keys[i].substring("IP=".length());
				}
				if (keys[i].startsWith("DOMAIN=")) {
					ipDomain.mDomain = keys[i].substring("DOMAIN=".length());
				}
				
			}
		}
		
		return ipDomain;
	}
	
}
