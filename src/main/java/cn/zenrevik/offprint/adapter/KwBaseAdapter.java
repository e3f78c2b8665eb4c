/*
 * Base for list adapters: it supplies a lazily created LayoutInflater tied to the main activity
 * instance, and a load-callback protocol. initList stores the listener and calls initData;
 * subclasses then report the outcome through initSuccess or initFailed. IsLoaded becomes true only
 * through initSuccess. The BaseAdapter methods return empty defaults (zero items, a null item, id
 * 0) until a subclass overrides them.
 */
package cn.zenrevik.offprint.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import cn.zenrevik.offprint.delegate.ICallback;
import cn.zenrevik.offprint.view.MainActivity;

public abstract class KwBaseAdapter extends BaseAdapter
{
    
    public boolean IsLoaded = false;
    
    /**
     * Read from MainActivity.Instance when the adapter is constructed. It may still be null at
     * that point, which is why getInflater reads it again.
     */
    protected Activity mContext = MainActivity.Instance;
    
    /** 加载回调 */
    private ICallback _loadListener;
    
    private LayoutInflater _inflater;
    
    /**
     * Created on first use and cached. If mContext is null at that moment, MainActivity.Instance
     * is read again before building the inflater.
     */
    protected LayoutInflater getInflater()
    {
        if (null == _inflater)
        {
            if (null == mContext)
            {
                mContext = MainActivity.Instance;
            }
            _inflater = LayoutInflater.from(mContext);
        }
        return _inflater;
    }
    
    protected Resources getRes()
    {
        return mContext.getResources();
    }

    /**
     * The listener is stored before initData runs because initData may report at once through
     * initSuccess or initFailed.
     */
    public final void initList(ICallback listener)
    {
        _loadListener = listener;
        initData();
    }
    
    /**
     * Does nothing by default, so no callback fires unless a subclass loads data and reports.
     */
    protected void initData()
    {
        
    }
    
    protected void initSuccess()
    {
        if (null != _loadListener)
        {
            _loadListener.success();
        }
        // Set after the callback returns, so a listener that checks IsLoaded inside success()
        // still sees false.
        IsLoaded = true;
    }
    
    /**
     * Failure leaves IsLoaded unchanged and passes the error code straight through.
     */
    protected void initFailed(int errcode)
    {
        if (null != _loadListener)
        {
            _loadListener.failed(errcode);
        }
    }
    
    @Override
    public Object getItem(int position)
    {
        return null;
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    @Override
    public int getCount()
    {
        return 0;
    }
}
