/*
 * Builds and posts the app's notifications: a brief ticker for a download start or finish, and an
 * ongoing playback notification. The playback notification's buttons send broadcasts that a
 * receiver, registered on first use, turns into player calls. It uses custom layouts with cover
 * art read from an image cache file on external storage, and falls back to a text-only
 * notification on older systems or on any exception. showNotification posts it under a fixed id,
 * so each call replaces the previous one, and clear removes all of the app's notifications.
 */
package cn.zenrevik.offprint.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.view.MainActivity;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

@SuppressLint("NewApi")
public class NotificationUtils {
	/**
	 * Assigned only on the custom-layout path of createNotification; the text-only fallbacks leave
	 * it as it was.
	 */
	public static Notification noti;

	public static final int NOTIFICATION_ID = 67329;
	private static final int NOTIFICATION_ID_DOWNLOAD_FINISH = 67331;
	private static final int NOTIFICATION_ID_DOWNLOAD_START = 67330;
	private static String PLAY_PAUSE_BTN = "PlayPauseBtn_Broadcast";// 播放暂停
	private static String PRE_BTN = "PreBtn_Broadcast";// 上一首
	private static String NEXT_BTN = "NextBtn_Broadcast";// 下一首

	/**
	 * Any exception while building or posting is printed and swallowed, so callers get no sign of
	 * failure.
	 */
	public static void notifyDownloadTicker(Context context,
			String infoDescription, boolean start) {
		try {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent messageIntent = new Intent();
			PendingIntent messagePendingIntent = null;

			messagePendingIntent = PendingIntent.getActivity(context, 0,
					messageIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context)
					.setSmallIcon(R.drawable.app_load_small)
					.setContentTitle(CommonUtil.getString(R.string.app_name));
			mBuilder.setAutoCancel(true); // 点击后让通知将消失
			mBuilder.setTicker(infoDescription);
			mBuilder.setContentIntent(messagePendingIntent);

			NotificationManager notiManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Start and finish use separate ids, and each notification is cancelled right after it
			// is posted, so it does not stay in the notification list.
			if (start) {
				notiManager.notify(NOTIFICATION_ID_DOWNLOAD_START,
						mBuilder.getNotification());
				notiManager.cancel(NOTIFICATION_ID_DOWNLOAD_START);
			} else {
				notiManager.notify(NOTIFICATION_ID_DOWNLOAD_FINISH,
						mBuilder.getNotification());
				notiManager.cancel(NOTIFICATION_ID_DOWNLOAD_FINISH);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 创建Notification，系统版本14及以上创建显示音乐播放信息的Notification，
	 * 否则创建只显示文字的Notification
	 * 
	 * @return
	 */
	public static Notification createNotification(String pic, String title,
			String artist) {
		Context context = App.getContext();
		try {

			// Custom layouts with control buttons need API 14 or higher; below that, and on any
			// exception in this block, the text-only notification from getSmallNotification is
			// returned.
			if (Build.VERSION.SDK_INT >= 14) {
				/** 注册广播接收者 */
				registerNotifyBtnReceiver(context);
				Intent playOrPauseIntent = new Intent(PLAY_PAUSE_BTN);
				Intent nextIntent = new Intent(NEXT_BTN);
				Intent preIntent = new Intent(PRE_BTN);

				// All three use request code 0 but stay distinct PendingIntents because their
				// intent actions differ.
				PendingIntent playOrPausePI = PendingIntent.getBroadcast(
						context, 0, playOrPauseIntent, 0);
				PendingIntent nextPI = PendingIntent.getBroadcast(context, 0,
						nextIntent, 0);
				PendingIntent prePI = PendingIntent.getBroadcast(context, 0,
						preIntent, 0);

				Intent notificationIntent = new Intent(context,
						MainActivity.class);

				RemoteViews remoteViews = new RemoteViews(
						context.getPackageName(), R.layout.notification_content);

				Bitmap bitmap = getBitmap(context, pic);
				// Above API 15 an expanded view is attached too, and only it gets the
				// previous-track button; the collapsed view set below has play/pause and next
				// only.
				if (Build.VERSION.SDK_INT > 15) {
					noti = new Notification.BigTextStyle(
							new Notification.Builder(context).setSmallIcon(
									R.drawable.app_logo)).build();
					RemoteViews remoteBigViews = new RemoteViews(
							context.getPackageName(),
							R.layout.notification_big_content);
					noti.bigContentView = remoteBigViews;
					noti.bigContentView.setOnClickPendingIntent(
							R.id.paly_pause_music, playOrPausePI);
					noti.bigContentView.setOnClickPendingIntent(
							R.id.next_music, nextPI);
					noti.bigContentView
							.setOnClickPendingIntent(R.id.pre_music, prePI);
					// The expanded view needs only a title to fill its text, whereas the collapsed
					// view below fills both fields only when title and artist are both non-empty.
					if (!StringUtil.isNullOrEmpty(title)) {

						noti.bigContentView.setTextViewText(
								R.id.notify_chapter_name, title);
						noti.bigContentView.setTextViewText(R.id.notify_artist,
								artist);
					}
					if (bitmap != null) {
						noti.bigContentView.setImageViewBitmap(R.id.notify_pic,
								bitmap);
					}

				} else {
					noti = new Notification();
				}
				// FLAG_NO_CLEAR keeps clear-all from dismissing it.
				noti.flags = Notification.FLAG_NO_CLEAR;
				noti.tickerText = CommonUtil.getString(R.string.app_name);
				noti.icon = R.drawable.app_logo_small;
				noti.contentView = remoteViews;

				noti.contentView.setOnClickPendingIntent(R.id.paly_pause_music,
						playOrPausePI);
				noti.contentView.setOnClickPendingIntent(R.id.next_music,
						nextPI);

				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, notificationIntent, 0);
				noti.contentIntent = pendingIntent;

				if (!StringUtil.isNullOrEmpty(title)
						&& !StringUtil.isNullOrEmpty(artist)) {
					noti.contentView
							.setTextViewText(R.id.notify_chapter_name, title);
					noti.contentView
							.setTextViewText(R.id.notify_artist, artist);
				}
				if (bitmap != null) {
					noti.contentView.setImageViewBitmap(R.id.notify_pic, bitmap);
				}
				return noti;
			} else {
				return getSmallNotification(context, title);
			}
		} catch (Exception e) {
			return getSmallNotification(context, title);
		}
	}

	/**
	 * 创建显示文字的Notification
	 * 
	 * @return
	 */
	public static Notification getSmallNotification(Context context, String title) {
		// Ongoing keeps it in place like the custom version; the ticker and content text appear
		// only for a non-empty title.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.app_logo_small);
		builder.setContentTitle(CommonUtil.getString(R.string.app_name));
		builder.setOngoing(true);

		if (!StringUtil.isNullOrEmpty(title)) {
			builder.setContentText(title);
			builder.setTicker("正在播放: " + title);
		}
		// The large icon is set only when this decode of the logo returns a bitmap; the icon
		// itself comes from a second decode.
		Bitmap bitmap = getBitmap(context.getResources(), R.drawable.app_logo);
		if (bitmap != null) {
			builder.setLargeIcon(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.app_logo));
		}

		Intent notificationIntent = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		builder.setContentIntent(pendingIntent);
		return builder.getNotification();
	}

	/**
	 * Returns the app logo when pic is null or empty, null when no cache file exists for pic, and
	 * otherwise the decoded cached image, with the logo as fallback if decoding fails.
	 */
	public static Bitmap getBitmap(Context context, String pic) {
		Bitmap bitmap = null;
		if (!StringUtil.isNullOrEmpty(pic)) {
			// 图片缓存文件名为地址的MD5
			String pictureName = new Md5FileNameGenerator().generate(pic);
			// The path is the external storage root plus a fixed cache directory; with no file
			// there, the method returns null, not the logo.
			String imagePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Android/data/cn.zenrevik.tingshugb/cache/" + pictureName;
			if (FileUtils.isExist(imagePath)) {
				try {
					BitmapFactory.Options option = new BitmapFactory.Options();
					option.inSampleSize = BitmapUtil.getImageScale(imagePath);

					Bitmap tempbitmap = BitmapFactory.decodeFile(imagePath,
							option);
					// If decodeFile returned null, createBitmap throws, and the catch below
					// substitutes the logo.
					bitmap = Bitmap.createBitmap(tempbitmap);
				} catch (Exception e) {
					e.printStackTrace();
					bitmap = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.app_logo);
				} catch (OutOfMemoryError e) {
					System.gc();
					try {
						bitmap = BitmapFactory.decodeResource(
								context.getResources(), R.drawable.app_logo);
					} catch (OutOfMemoryError el) {
					}
				}

			}
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.app_logo);
		}
		return bitmap;
	}

	/**
	 * 注册通知栏播放暂停、上一首、下一首按钮的广播接收者
	 */
	private static void registerNotifyBtnReceiver(Context context) {
		// Every notification built comes here: registering again would run each tap once more.
		if (btnReceiverRegistered) {
			return;
		}
		btnReceiverRegistered = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(PLAY_PAUSE_BTN);
		filter.addAction(NEXT_BTN);
		filter.addAction(PRE_BTN);
		context.registerReceiver(onClickReceiver, filter);
	}

	private static boolean btnReceiverRegistered = false;

	private static BroadcastReceiver onClickReceiver = new BroadcastReceiver() {

		// Dispatches on the action string; any other action is ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			// 操作
			if (intent.getAction().equals(PLAY_PAUSE_BTN)) {
				// 播放或暂停
				KwPlayer.getIns().pauseOrResume();
			} else if (intent.getAction().equals(NEXT_BTN)) {
				// 下一首
				KwPlayer.getIns().next();
			} else if (intent.getAction().equals(PRE_BTN)) {
				// 上一首
				KwPlayer.getIns().previous();
			}
		}
	};

	/**
	 * Posting under NOTIFICATION_ID replaces any playback notification already shown; a failure to
	 * post is printed and ignored.
	 */
	public static void showNotification(String pic, String title, String artist) {
		NotificationManager notiMgr = (NotificationManager) App
				.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notifi = createNotification(pic, title, artist);
		try {
			notiMgr.notify(NOTIFICATION_ID, notifi);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Retries once after an out-of-memory error and a garbage-collection request; returns null if
	 * both attempts fail.
	 */
	public static Bitmap getBitmap(Resources pResources, int pId) {
		Bitmap bitmap = null;
		try {
			bitmap = loadBitmap(pResources, pId);
		} catch (OutOfMemoryError e) {
			System.gc();
			bitmap = null;
			try {
				bitmap = loadBitmap(pResources, pId);
			} catch (OutOfMemoryError el) {
			}
		}
		return bitmap;
	}

	private static Bitmap loadBitmap(Resources pResources, int pId) {
		return BitmapFactory.decodeResource(pResources, pId);
	}

	/**
	 * cancelAll removes all of this app's notifications, the playback one included; errors are
	 * printed and swallowed.
	 */
	public static void clear(Context context) {
		try {
			NotificationManager notiManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notiManager.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
