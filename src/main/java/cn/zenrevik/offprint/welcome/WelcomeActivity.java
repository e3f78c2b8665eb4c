/*
 * Launch screen that hands off to MainActivity straight away. onCreate inflates the welcome
 * layout, and showWelcome looks up the image view and calls navigate at once. navigate passes the
 * launching intent's data, action and extras on to MainActivity, starts it with a fade, and hands
 * finish() to MessageManager.asyncRun so this screen closes after the hand-off.
 */
package cn.zenrevik.offprint.welcome;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.ImageView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.view.MainActivity;

public class WelcomeActivity extends FragmentActivity {

	private ImageView mWelcomeView;
	private Runnable mJumpRunnable = new Runnable() {
		@Override
		public void run() {
			navigate(null);
		}
	};
	private Handler mHandler = new Handler();
	private Bitmap mImage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
		showWelcome();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap is released only if one was set. The view's reference is cleared before
		// recycling so the view is not left holding a recycled bitmap.
		if (mImage != null) {
			mWelcomeView.setImageBitmap(null);
			mWelcomeView = null;
			if (!mImage.isRecycled()) {
				mImage.recycle();
			}
			mImage = null;
		}
	}

	private void showWelcome() {
		mWelcomeView = (ImageView) findViewById(R.id.iv_welcome);
		navigate(null);
	}

	private void navigate(final Bundle bundle) {
		Intent newIntent = new Intent(this, MainActivity.class);
		transmitActivityParams(newIntent, bundle);
		startActivity(newIntent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
			@Override
			public void call() {
				finish();
			}
		});
	}

	private void transmitActivityParams(Intent newIntent, Bundle bundle) {
		newIntent.setData(getIntent().getData());
		newIntent.setAction(getIntent().getAction());

		// The caller's bundle is used only when the launching intent has no extras of its own.
		Bundle oldBundle = getIntent().getExtras();
		if (oldBundle != null) {
			newIntent.putExtras(oldBundle);
		} else if (bundle != null) {
			newIntent.putExtras(bundle);
		}
		newIntent.putExtras(getIntent());
	}
}
