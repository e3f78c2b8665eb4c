/*
 * Marks a chapter range from Start to End, with a flag for whether it has been downloaded.
 */
package cn.zenrevik.offprint.entity;

public class ChapterBatch {
	public int Start;
	public int End;
	
	public boolean IsDLoaded;
}
