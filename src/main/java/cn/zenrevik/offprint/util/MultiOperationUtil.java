/*
 * Throttles repeated actions by name: a call is allowed when no allowed call under the same name's
 * hash code happened within the threshold, 500 ms by default.
 */
package cn.zenrevik.offprint.util;

import java.util.Dictionary;
import java.util.Hashtable;

public class MultiOperationUtil
{
	private static long Threshold = 500;//单位毫秒
	private static Dictionary<Integer,Long> _opDic = new Hashtable<Integer,Long>();
	
	public static Boolean CanExcute(String funcName)
	{
		return CanExcute(funcName, Threshold);
	}
	
	public static Boolean CanExcute(String funcName,long Threadhold)
	{
		int key = funcName.hashCode();
		long curMecs = System.currentTimeMillis();
		if(_opDic.get(key)!=null)
		{
			// A refused call leaves the stored time alone, so with 500 ms, calls at 0, 300 and 600
			// ms give true, false, true.
			if(curMecs-_opDic.get(key)<Threadhold)
			{
				return false;
			}else
			{
				_opDic.put(key, curMecs);
			}
		}else
		{
			_opDic.put(key, curMecs);
		}
		return true;
	}
}
