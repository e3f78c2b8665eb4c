// Stand-in for the xUtils library's RequestCallBack (not served by any registry): download result callbacks.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);

	public void onLoading(long total, long current, boolean isUploading) {
	}
}
