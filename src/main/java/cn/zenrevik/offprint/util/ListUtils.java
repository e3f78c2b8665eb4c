/*
 * Static helpers for walking, searching and copying lists; each one treats a null list like an
 * empty one and returns early or gives a default.
 */
package cn.zenrevik.offprint.util;

import cn.zenrevik.offprint.delegate.IAction;
import cn.zenrevik.offprint.delegate.IPredicate;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

	public static <T> void enumerator(List<T> pList, IAction<T> pAction) {
		enumerator(pList,pAction,true);
	}

	/**
	 * A null action also makes the call a no-op; false walks from the last index down to 0, and
	 * both directions pass null as work's second argument.
	 */
	public static <T> void enumerator(List<T> pList, IAction<T> pAction,boolean isOrder) {
		if(pList == null || pList.size() == 0 || pAction == null)
			return;
		if(isOrder){
			for (T o : pList) {
				pAction.work(o, null);
			}			
		}else{
			for (int i = pList.size()-1; i>= 0 ; i--) {
				pAction.work(pList.get(i), null);
			}
			
		}
	}

	/**
	 * A null predicate matches anything, so the first element comes back; null is also returned
	 * when nothing matches.
	 */
	public static <T> T find(List<T> pList, IPredicate<T> pPredicater) {
		if(pList != null && pList.size() != 0) {
			for (T o : pList) {
				if (pPredicater == null || pPredicater.isOk(o))
					return o;
			}
		}
		return null;
	}
	
	/**
	 * Returns -1 when nothing matches; otherwise the position of the first match, e.g. a match on
	 * the third element gives 2.
	 */
	public static <T> int findIndex(List<T> pList, IPredicate<T> pPredicater) {
		if(pList == null || pList.size() == 0) 
			return -1;
		int index = 0;
		for (T o : pList) {
			if (pPredicater == null || pPredicater.isOk(o))
				return index;
			index++;
		}
		return -1;
	}

	/**
	 * Null input gives null, not an empty list.
	 */
	public static <T> List<T> copy(List<T> pList) {
		List<T> temp = null;
		if(pList != null){
			temp = new ArrayList<T>();
			temp.addAll(pList);
		}
		return temp;
	}

}
