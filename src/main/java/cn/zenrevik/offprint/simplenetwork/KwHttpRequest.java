/*
 * Runs one GET on a network thread-pool worker and reports on the main thread. It may first post
 * cached data, then fetch with up to four attempts and translate the bytes with the injected
 * IDataTranslater. It posts the result or an error, then refreshes the file cache and the stored
 * signature. asyncGet copies the URL, listeners and flags into fields before queueing this object,
 * so an instance holds one request at a time; a second asyncGet before call runs overwrites the
 * first. CancelRequest suppresses the remote callback and sends a finished fetch to the error
 * path.
 */
package cn.zenrevik.offprint.simplenetwork;

import android.os.Handler;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.cache.CacheCatNames;
import cn.zenrevik.offprint.cache.FileCache;
import cn.zenrevik.offprint.datatranslater.IDataTranslater;
import cn.zenrevik.offprint.datatranslater.TransResult;
import cn.zenrevik.offprint.http.HttpResult;
import cn.zenrevik.offprint.http.HttpSession;
import cn.zenrevik.offprint.messagemgr.MessageManager.Runner;
import cn.zenrevik.offprint.simplenetwork.HttpRequestListener.CacheListener;
import cn.zenrevik.offprint.simplenetwork.HttpRequestListener.ErrorListener;
import cn.zenrevik.offprint.simplenetwork.HttpRequestListener.RemoteListener;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.KwThreadPool;
import cn.zenrevik.offprint.util.KwThreadPool.JobType;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.offprint.util.StringUtil;

public class KwHttpRequest<T, V extends IDataTranslater<T>> extends Runner {

	private static final String DATA_PARSE_ERROR = "数据解析错误";
	private static String TAG = "KwHttpRequest";
	private KwUrl _url;

	private Object _parameter;

	private CacheListener<T> _cacheListener;

	private RemoteListener<T> _remoteListener;

	private ErrorListener _errorListener;

	private IDataTranslater<T> _translater;

	/**
	 * When true and unexpired cached data was delivered, call stops without touching the network.
	 */
	private boolean _cacheReturn;

	/**
	 * Set only by the overload with a skipCache argument; the other overloads leave the earlier
	 * value in place.
	 */
	private boolean _skipCache;

	/**
	 * Volatile because it is written on the caller's thread and read on both the worker and the
	 * main thread.
	 */
	private volatile boolean _cancelRequest = false;

	/**
	 * Every listener call is posted through this main-thread handler, never run on the worker.
	 */
	private Handler _handler = App.getMainHandler();

	/**
	 * Total attempts including the first, not extra retries.
	 */
	private static final int RETRY_TIMES_LIMITE = 4;

	public KwHttpRequest(V translater) {

		_translater = translater;
	}

	public void CancelRequest() {

		_cancelRequest = true;
	}

	public void asyncGet(KwUrl Url, RemoteListener<T> resultHandler, ErrorListener errorHandler) {

		asyncGet(Url, null, resultHandler, errorHandler);
	}

	public void asyncGet(KwUrl Url, Object param, RemoteListener<T> resultHandler, ErrorListener errorHandler) {

		asyncGet(Url, param, null, resultHandler, errorHandler);
	}

	public void asyncGet(KwUrl Url, Object param, CacheListener<T> cacheHandler, RemoteListener<T> resultHandler, ErrorListener errorHandler) {

		asyncGet(Url, param, cacheHandler, false, resultHandler, errorHandler);
	}

	public void asyncGet(KwUrl Url, CacheListener<T> cacheHandler, RemoteListener<T> resultHandler, ErrorListener errorHandler) {

		asyncGet(Url, null, cacheHandler, false, resultHandler, errorHandler);
	}

	public void asyncGet(KwUrl Url, CacheListener<T> cacheHandler, boolean cacheReturn, RemoteListener<T> resultHandler, ErrorListener errorHandler) {

		asyncGet(Url, null, cacheHandler, cacheReturn, resultHandler, errorHandler);
	}

	public void asyncGet(KwUrl Url, Object param, CacheListener<T> cacheHandler, boolean cacheReturn, RemoteListener<T> resultHandler, ErrorListener errorHandler) {

		_url = Url;
		_parameter = param;
		_cacheListener = cacheHandler;
		_remoteListener = resultHandler;
		_errorListener = errorHandler;
		_cacheReturn = cacheReturn;

		KwThreadPool.runThread(JobType.NET, this);

	}

	/**
	 * Unlike the other full overload, this one leaves _parameter unchanged.
	 */
	public void asyncGet(KwUrl Url, CacheListener<T> cacheHandler, boolean cacheReturn, RemoteListener<T> resultHandler, ErrorListener errorHandler, boolean skipCache) {

		_url = Url;
		_cacheListener = cacheHandler;
		_remoteListener = resultHandler;
		_errorListener = errorHandler;
		_cacheReturn = cacheReturn;
		_skipCache = skipCache;

		KwThreadPool.runThread(JobType.NET, this);

	}

	@Override
	public void call() {

		byte[] json = null;

		// The cache is read only when a cache listener exists and skipping was not requested.
		if (!_skipCache && _cacheListener != null) { // read cache

			json = FileCache.getIns().readBytes(CacheCatNames.CATEGORY_HTTP, _url.getCacheKey());

			if (json != null) {

				T data = _translater.readCache(json);

				if (data != null && cacheHandler(data)) {

					// Returns early only when the caller asked for it and the entry has not
					// expired. Otherwise the network is also hit, so the caller may receive both a
					// cache and a remote result.
					if (_cacheReturn && !FileCache.getIns().isOutOfTime(CacheCatNames.CATEGORY_HTTP, _url.getCacheKey())) {
						AppLog.e("ADF", "CACHE_RETURN");
						return;
					}

				}

			}

		}

		if (!NetworkStateUtil.isAvaliable()) {

			HttpResult re = new HttpResult();
			re.errorDescribe = "Network is not avaliable";
			errorHandler(re);

		} else {

			// Must run before the loop, which reads the rewritten _url.getUrl().
			addSig(); // 给url增加签名

			AppLog.e(TAG, "get :" + _url.getUrl());
			HttpSession session;
			HttpResult re;
			int tryTimes = 0;
			// Each attempt uses a new session with a 20-second timeout. Example: fail, fail,
			// success stops with tryTimes 3; four failures stop with tryTimes 4.
			do {
				session = new HttpSession();
				session.setTimeout(20 * 1000);
				re = session.get(_url.getUrl());
				tryTimes++;
				AppLog.e(TAG, "No." + tryTimes + " return:" + _url.getUrl());
            } while ((re == null || !re.isOk()) && tryTimes < RETRY_TIMES_LIMITE); // 不成功就重新尝试，最多4次

            // Cancellation is checked only after fetching, so a cancelled request still reports
            // through the error listener.
            if (!re.isOk() || re.data == null || _cancelRequest) {

                AppLog.e(TAG, _url.getUrl() + "\r\n" + re.code
                        + "\r\r" + re.errorDescribe);

                errorHandler(re);

            } else {

                byte[] data = re.data;

                TransResult<T> tran = _translater.getData(data);

                // A null translation is reported as DATA_PARSE_ERROR, carrying the HTTP result.
                if (tran == null || tran.Data == null) {
                    AppLog.e(TAG, "失败：" + re.url);
                    re.errorDescribe = DATA_PARSE_ERROR;
                    errorHandler(re);
                } else {

                    // The remote result is posted before the cache is written.
                    remoteHandler(tran.Data);

                    // Data is cached only when a cache listener exists and the translator's
                    // RetCode is 200.
                    if (_cacheListener != null && tran.RetCode == 200) {

                        byte[] cacheData = _translater.writeCache(tran.Data);

                        if (cacheData != null) {

                            // 写到缓存
                            FileCache.getIns().cache(
                                    CacheCatNames.CATEGORY_HTTP, _url.getExpireGranu(),
                                    _url.getExpireValue(),
                                    _url.getCacheKey(), cacheData);

                            // The signature is stored under the same cache key, so addSig can send
                            // it on the next request while the entry is fresh.
                            if (!StringUtil.isNullOrEmpty(tran.Sig)) {
                                SignService.updateSig(_url.getCacheKey(), tran.Sig);
                            }
                        }
                    }

                }

            }

		}

	}

	/**
	 * If the cache entry is fresh and a signature is stored, appends it. For example, "...?a=1"
	 * with stored "abc" becomes "...?a=1&sig=abc", which assumes a query string is already
	 * present. If the entry has expired, the stored signature is deleted and none is sent.
	 */
	private void addSig() {

		String url = _url.getUrl();
		boolean outTime = FileCache.getIns().isOutOfTime(CacheCatNames.CATEGORY_HTTP, _url.getCacheKey());
		if (!outTime) {

			String sig = SignService.getSig(_url.getCacheKey());
			if (!StringUtil.isNullOrEmpty(sig)) {
				url += "&sig=" + sig;
			}
		} else {
			SignService.deleteSig(_url.getCacheKey());
		}

		_url.setUrl(url);
	}

	/**
	 * Returns whether a callback was posted, which in call means the cache listener was present.
	 */
	private boolean cacheHandler(final T data) {

		if (_cacheListener != null) {

			_handler.post(new Runnable() {

				@Override
				public void run() {

					_cacheListener.onCacheResult(data);
				}
			});

			return true;
		}

		return false;
	}

	private void remoteHandler(final T data) {

		// The cancel flag is read when the posted task runs, so cancelling after posting still
		// suppresses delivery.
		if (_remoteListener != null) {

			_handler.post(new Runnable() {

				@Override
				public void run() {

					// 取消后不再回调
					if (!_cancelRequest) {
						_remoteListener.onRemoteResult(data);
					}
				}
			});

		}
	}

	/**
	 * Not gated by cancellation, unlike remoteHandler.
	 */
	private void errorHandler(final HttpResult re) {

		if (_errorListener != null) {

			_handler.post(new Runnable() {

				@Override
				public void run() {

					_errorListener.onError(re);
				}
			});

		}

	}
}
