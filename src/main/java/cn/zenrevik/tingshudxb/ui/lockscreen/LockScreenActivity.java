package cn.zenrevik.tingshudxb.ui.lockscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.media.PlayState;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.PlayerObserver;
import cn.zenrevik.offprint.player.KwPlayer;

/**
 * 锁屏播放界面：LockScreenReceiver在播放中灭屏时启动，显示在系统锁屏之上。
 */
public class LockScreenActivity extends Activity implements View.OnClickListener {

	private TextView mBookName;
	private TextView mChapterName;
	private ImageView mPlayBtn;

	/**
	 * Any state or book change refreshes the titles and the play/pause icon. Observers hear of a
	 * state before the player takes it, so a state change refreshes once it has.
	 */
	private PlayerObserver onPlayerObserver = new PlayerObserver() {
		@Override
		public void onStateChanged(PlayState oldState, PlayState newState) {
			mPlayBtn.post(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}

		@Override
		public void onBookChanged(BookBean newBook) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shown over the keyguard; an insecure keyguard is dismissed with it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.activity_lock_screen);
		mBookName = (TextView) findViewById(R.id.lock_book_name);
		mChapterName = (TextView) findViewById(R.id.lock_chapter_name);
		mPlayBtn = (ImageView) findViewById(R.id.lock_play_btn);
		mPlayBtn.setOnClickListener(this);
		findViewById(R.id.lock_close_btn).setOnClickListener(this);
		MessageManager.getInstance().attachMessage(MessageID.OBSERVER_PLAYER, onPlayerObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The activity is reused on the next screen-off, so it is refreshed on every resume.
		refresh();
	}

	@Override
	protected void onUserLeaveHint() {
		// Home or another user-started activity closes the lock screen. The receiver starts it
		// with NO_USER_ACTION, so its own launch does not count as leaving.
		super.onUserLeaveHint();
		finish();
	}

	@Override
	protected void onDestroy() {
		MessageManager.getInstance().detachMessage(MessageID.OBSERVER_PLAYER, onPlayerObserver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lock_play_btn:
			// Same call as the mini-player's play/pause button; nothing happens without a chapter.
			if (KwPlayer.getIns().getCurrentChapter() != null) {
				KwPlayer.getIns().pauseOrResume();
			}
			break;
		case R.id.lock_close_btn:
			finish();
			break;
		default:
			break;
		}
	}

	private void refresh() {
		KwPlayer player = KwPlayer.getIns();
		mBookName.setText(player.getBookTitle());
		mChapterName.setText(player.getCurChapterTitle());
		mPlayBtn.setImageResource(player.isPlaying() ? R.drawable.player_pause_selector
				: R.drawable.player_start_selector);
	}
}
