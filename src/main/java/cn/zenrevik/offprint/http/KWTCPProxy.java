package cn.zenrevik.offprint.http;

/**
 * No TCP proxy server exists, so every request reports failure and HttpSession keeps its direct result.
 */
public class KWTCPProxy {

	static class KWTCPProxyResult {
		boolean success;
		byte[] data;
	}

	private static final KWTCPProxy _ins = new KWTCPProxy();

	public static KWTCPProxy getInstance() {
		return _ins;
	}

	public KWTCPProxyResult syncHTTP(String url, byte[] postData) {
		return new KWTCPProxyResult();
	}
}
