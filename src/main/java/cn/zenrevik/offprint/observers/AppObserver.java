/*
 * Implements every IAppObserver callback with an empty body, so a subclass overrides just the
 * events it handles and inherits no-ops for the rest. None of the methods keeps state or calls
 * anything.
 */
package cn.zenrevik.offprint.observers;

/**
 * No-op adapter: subclasses override only needed app events.
 */
public class AppObserver implements IAppObserver {

	@Override
	public void IAppObserver_OnSysKillActivity() {

	}

	@Override
	public void IAppObserver_OnForground() {

	}

	@Override
	public void IAppObserver_OnBackground() {

	}

	@Override
	public void IAppObserver_OnLowMemory() {

	}

	@Override
	public void IAppObserver_PrepareExitApp() {

	}

	@Override
	public void IAppObserver_WelcomePageDisappear() {

	}

	@Override
	public void IAppObserver_OnUpdateDatabase() {

	}

	@Override
	public void IAppObserver_NetworkStateChanged(boolean isConnect, boolean isWifi) {

	}

	@Override
	public void IAppObserver_InitFinished() {

	}

	@Override
	public void IAppObserver_OnNowplayingShow(boolean isShow) {

	}

	@Override
	public void IAppObserver_SDCardStateChanged(boolean isMounted) {

	}
}
