/*
 * Callbacks for application-wide events: activity kill by the system, moving to the foreground or
 * background, low memory, preparing to exit, the end of the welcome page and of initialisation,
 * database updates, changes in network and SD card state, and the now-playing view being shown or
 * hidden.
 */
package cn.zenrevik.offprint.observers;

import cn.zenrevik.offprint.messagemgr.IObserverBase;

public interface IAppObserver extends IObserverBase {
	public void IAppObserver_OnSysKillActivity();

	public void IAppObserver_OnForground();

	public void IAppObserver_OnBackground();
	
	public void IAppObserver_OnLowMemory();
	
	public void IAppObserver_PrepareExitApp();
	
	public void IAppObserver_WelcomePageDisappear();

	public void IAppObserver_OnUpdateDatabase();

	public void IAppObserver_NetworkStateChanged(boolean isConnect, boolean isWifi);

	public void IAppObserver_InitFinished();

	public void IAppObserver_OnNowplayingShow(boolean isShow);

	public void IAppObserver_SDCardStateChanged(boolean isMounted);

}
