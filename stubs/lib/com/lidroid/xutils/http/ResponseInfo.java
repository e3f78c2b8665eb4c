// Stand-in for the xUtils library's ResponseInfo (not served by any registry): holds a request's result.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
