/*
 * State list drawable pinned to one state. setConstantState stores and applies that state, and
 * onStateChange passes a state set to the superclass only when it is exactly that single state,
 * otherwise re-applying it.
 */
package cn.zenrevik.tingshudxb.ui.tool;

import android.graphics.drawable.StateListDrawable;

public class KwStateListDrawable extends StateListDrawable
{
	private int mConstantState;
	
	
    /** 设置固定的状态 */
    public void setConstantState(int state)
    {
    	mConstantState = state;
    	setState(new int[]{mConstantState});
    }
    
	@Override
	protected boolean onStateChange(int[] stateSet)
	{
        StringBuilder	sb = new StringBuilder();
        for (int state : stateSet)
        {
        	sb.append(state);
        	sb.append("__");
		}
		
        if (stateSet != null && stateSet.length == 1 && stateSet[0] == mConstantState)
        {
			return super.onStateChange(stateSet);
        }
        else
        {
			return setState(new int[]{mConstantState});
        }
	}
}
