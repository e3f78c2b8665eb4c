/*
 * Holds a request URL together with the cache key and the expiry pair passed to FileCache.cache.
 * KwHttpRequest reads all four and rewrites the URL when it appends a signature.
 */
package cn.zenrevik.offprint.simplenetwork;

public class KwUrl {

	private String _cacheKey;

	/**
	 * The default pair is 86400 and 1; FileCache decides how the two combine.
	 */
	private int _expireGranu = 86400;
	
	private int _expireValue = 1; 

	private String _url;

	public String getCacheKey() {
		return _cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		_cacheKey = cacheKey;
	}

	public int getExpireGranu() {
		return _expireGranu;
	}

	public void setExpireGranu(int expireGranu) {
		_expireGranu = expireGranu;
	}

	public int getExpireValue() {
		return _expireValue;
	}

	public void setExpireValue(int expireValue) {
		_expireValue = expireValue;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		_url = url;
	}

	@Override
	public String toString() {
		return "KwUrl [_cacheKey=" + _cacheKey + ", _expireGranu=" + _expireGranu + ", _expireValue=" + _expireValue + ", _url=" + _url + "]";
	}

}
