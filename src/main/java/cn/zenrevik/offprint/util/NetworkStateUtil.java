/*
 * Tracks device connectivity in static fields. init registers one shared receiver for connectivity
 * broadcasts and reads the current state at once. Each broadcast then rescans on a pool thread and
 * tells app observers when availability or WIFI use flips. getNetworkInfo is the only writer of
 * the state fields; the query methods read them without rescanning, except isRealAvalible outside
 * WIFI-only mode, and setIsWifiOnly changes how availability is answered.
 */
package cn.zenrevik.offprint.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.IAppObserver;

public class NetworkStateUtil extends BroadcastReceiver {

	public static final int TYPE_UNKNOWN = 0;

	public static final int TYPE_2G = 1;

	public static final int TYPE_3G = 2;

	public static final int OPERATOR_UNKNOWN = 0;

	public static final int OPERATOR_CMCC = 1;

	public static final int OPERATOR_CUCC = 2;

	public static final int OPERATOR_CT = 3;

	private static final String[] TYPE_NAME = { "UNKNOWN", "2G", "3G", "3G" };

	/**
	 * The row index is the mobile subtype reported by NetworkInfo, and each row holds {type,
	 * operator}; subtypes from 16 up fall outside the table and are handled separately in
	 * getNetworkInfo.
	 */
	private static final int[][] NETWORK_TYPES = {
			{ TYPE_UNKNOWN, OPERATOR_UNKNOWN }, { TYPE_2G, OPERATOR_CUCC },
			{ TYPE_2G, OPERATOR_CMCC }, { TYPE_3G, OPERATOR_CUCC },
			{ TYPE_2G, OPERATOR_CT }, { TYPE_3G, OPERATOR_CT },
			{ TYPE_3G, OPERATOR_CT }, { TYPE_UNKNOWN, OPERATOR_UNKNOWN },
			{ TYPE_3G, OPERATOR_CUCC }, { TYPE_UNKNOWN, OPERATOR_UNKNOWN },
			{ TYPE_UNKNOWN, OPERATOR_UNKNOWN },
			{ TYPE_UNKNOWN, OPERATOR_UNKNOWN },
			{ TYPE_3G, OPERATOR_CT },
			{ TYPE_3G, OPERATOR_UNKNOWN },
			{ TYPE_UNKNOWN, OPERATOR_UNKNOWN },
			{ TYPE_UNKNOWN, OPERATOR_UNKNOWN },
	};

	private static volatile boolean isNetworkAvaliable;

	private static volatile boolean isWifiAvaliable;

	private static volatile int networkTypeID;

	private static volatile int networkOperatorID;

	private static NetworkStateUtil instance = new NetworkStateUtil();

	/**
	 * Set only after registration succeeds, so release unregisters only a receiver that was
	 * registered.
	 */
	private static boolean attached;

	private static volatile String networkTypeName = "UNKNOWN";

	private static volatile String accessPointName = "None";

	private static String TAG = "NetworkStateUtil";
	private static Boolean _isWIFIOnly = false;
	
	public static void init(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		// A failed registration is swallowed and leaves attached false, but the state is still
		// read once below.
		try {
			App.getContext().getApplicationContext()
					.registerReceiver(instance, filter);
			attached = true;
		} catch (Exception e) {
		}
		getNetworkInfo(App.getContext().getApplicationContext());
	}

	public static void release() {
		if (attached) {
			try {
				App.getContext().getApplicationContext()
						.unregisterReceiver(instance);
			} catch (Exception e) {
			}
			attached = false;
		}
	}

	public static void setIsWifiOnly(boolean isWifiOnly) {
		_isWIFIOnly = isWifiOnly;
	}

	/**
	 * 返回网络的有效性
	 * 
	 * @return
	 */
	public static boolean isRealAvalible() {
		// In WIFI-only mode the cached WIFI flag is returned without a scan; otherwise the state
		// is rescanned on the calling thread before answering.
		if (_isWIFIOnly) {
			return isWifiAvaliable;
		} else {
			getNetworkInfo(App.getContext().getApplicationContext());
			return isNetworkAvaliable;
		}
	}

	/**
	 * 判断是否可以进行设备联网操作，若在只使用WIFI的模式下，则只有WIFI可用才返回true
	 * 
	 * @return
	 */
	public static boolean isAvaliable() {
		if (_isWIFIOnly) {
			return isWifiAvaliable;
		} else {
			return isNetworkAvaliable;
		}
	}

	public static boolean isWifi() {
		return isAvaliable() && isWifiAvaliable;
	}

	public static boolean isMobile() {
		// In WIFI-only mode this is always false: isAvaliable then requires the WIFI flag, which
		// makes isWifi true.
		return isAvaliable() && !isWifi();
	}

	public static boolean is3G() {
		return isAvaliable() && getNetWorkType() == TYPE_3G;
	}

	public static boolean isWifiOr3G() {
		return isWifi() || is3G();
	}

	public static int getNetWorkType() {
		return networkTypeID;
	}

	public static String getNetworkTypeName() {
		return networkTypeName;
	}

	public static int getOperatorType() {
		return networkOperatorID;
	}

	public static String getAccessPoint() {
		return accessPointName;
	}

	@Override
	public final void onReceive(final Context context, Intent intent) {
		// The refresh runs on a pool thread. Observers are notified only when the availability or
		// WIFI flag differs from its value at receive time, not when only the type or operator
		// changes.
		final boolean laseIsNetworkAvaliable = isNetworkAvaliable;
		final boolean lastIsWifiAvaliable = isWifiAvaliable;
		KwThreadPool.runThread(KwThreadPool.JobType.NORMAL,new Runnable() {
			@Override
			public void run() {				
				getNetworkInfo(context);
				if (laseIsNetworkAvaliable != isNetworkAvaliable
						|| lastIsWifiAvaliable != isWifiAvaliable) {
					MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_APP,
							new MessageManager.Caller<IAppObserver>() {
								@Override
								public void call() {
									// The static fields are read when the asynchronous call runs,
									// so observers see the values current at that moment.
									ob.IAppObserver_NetworkStateChanged(
											isNetworkAvaliable,
											isWifiAvaliable);
								}
							});
				}
			}
		});
	}

	public static void getNetworkInfo(Context context) {

		// Results collect in locals, and the shared availability flags are assigned only after the
		// scan; if the connectivity service is null, both flags keep their earlier values.
		boolean isNetworkAva = false;
		boolean isWifiAva = false;

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {
			NetworkInfo[] info = null;
			try {
				info = connectivity.getAllNetworkInfo();
			} catch (Exception e) {
				AppLog.e(TAG, e);
			}
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Only the first connected entry counts, since every branch ends the loop. If
					// none is connected, both flags become false while the type, operator, type
					// name and access point keep earlier values.
					if (info[i].isConnected()) {
						// 有网
						isNetworkAva = true;
						accessPointName = info[i].getTypeName();
						if (info[i].getType() == ConnectivityManager.TYPE_WIFI) {
							// 使用Wi-Fi
							isWifiAva = true;
							networkTypeName = "WIFI";
							break;
						} else if (info[i].getType() == ConnectivityManager.TYPE_MOBILE) {
							// 使用手机数据
							int typeID = info[i].getSubtype();
							// Example: subtype 3 selects row {TYPE_3G, OPERATOR_CUCC}, so the type
							// id becomes 2 and the name TYPE_NAME[2], "3G". Subtype 20 takes the
							// else branch, which sets 3G but leaves the operator unchanged and the
							// access point as the type name.
							if (typeID < NETWORK_TYPES.length) {
								accessPointName = info[i].getExtraInfo();
								networkTypeID = NETWORK_TYPES[typeID][0];
								networkOperatorID = NETWORK_TYPES[typeID][1];
								networkTypeName = TYPE_NAME[networkTypeID];
							} else {
								networkTypeID = TYPE_3G;
								networkTypeName = "3G";
							}
							break;
						}
						// Reached for a connected network that is neither WIFI nor mobile; the
						// access point keeps that network's type name.
						networkTypeName = "UNKNOWN";
						break;
					}
				}
			}

			// 最后赋值
			isNetworkAvaliable = isNetworkAva;
			isWifiAvaliable = isWifiAva;
		}
	}
}
