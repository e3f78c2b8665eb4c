/*
 * Base for the app's fragments: it forwards visibility hints to an overridable hook, caches one
 * inflater and carries mSource and mCategory strings that child fragments read from their parent.
 */
package cn.zenrevik.offprint.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;

import cn.zenrevik.offprint.view.MainActivity;

public class BaseFragment extends Fragment {
	protected Bundle mBundle = new Bundle();
	public String mSource = "";
	public String mCategory = "";
	private LayoutInflater _inflater = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		onFragmentVisible(isVisibleToUser);
	}

	protected void onFragmentVisible(boolean visible) {

	}

	/**
	 * Built lazily from MainActivity.Instance, so that field must be set before the first call.
	 */
	protected LayoutInflater getInflater() {
		if (_inflater == null) {
			_inflater = LayoutInflater.from(MainActivity.Instance);
		}
		return _inflater;
	}
}
