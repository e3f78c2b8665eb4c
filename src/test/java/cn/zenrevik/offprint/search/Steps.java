package cn.zenrevik.offprint.search;

import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.fragment.SearchFragment;
import cn.zenrevik.offprint.simplenetwork.KwHttpRequest;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.stubserver.Host;
import cn.zenrevik.tingshudxb.ui.utils.SttingWnd;

/** The user's steps on the search screens, as the app joins them. */
final class Steps {

	private Steps() {
	}

	static MainActivity start() {
		Host.server();
		return (MainActivity) Host.launch();
	}

	static Fragment at(MainActivity m, int container) {
		return m.getSupportFragmentManager().findFragmentById(container);
	}

	static void click(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		Host.idle();
	}

	/** Home title bar's left button → settings window's sleep item → sleep-timer screen's right button. */
	static SearchFragment openSearch(MainActivity m) {
		click(at(m, R.id.main_layout), R.id.iv_left_btn);
		SttingWnd.instance().getContentView().findViewById(R.id.menu_sleep_time_set).performClick();
		Host.idle();
		click(at(m, R.id.app_child_layout), R.id.iv_right_btn);
		return (SearchFragment) at(m, R.id.app_child_layout);
	}

	static EditText input(Fragment search) {
		return (EditText) search.getView().findViewById(R.id.search_input);
	}

	static ListView suggestions(Fragment search) {
		return (ListView) search.getView().findViewById(R.id.search_suggest_lv);
	}

	/** Types the keyword and presses the keyboard's search key. */
	static void search(Fragment search, String keyword) {
		EditText in = input(search);
		in.requestFocus();
		in.setText(keyword);
		in.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	/** Waits until the app's request threads are idle (suggestions, results), then runs their answers. */
	static void settle() {
		Host.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> {
			String stack = Arrays.toString(t.getValue());
			// a worker of the app's pools is idle only while it waits in getTask
			return stack.contains(KwHttpRequest.class.getName()) || t.getKey().getName().startsWith("pool-") && !stack.contains("getTask");
		}), 20000);
		Host.idle();
	}
}
