/*
 * Holds one search hit. Its popularity is text, unlike BookBean's int hot index, and toString
 * prints tableid but not digest.
 */
package cn.zenrevik.offprint.entity;

public class SearchBean {
	public String name;
	public String artist;
	public int count;
	public String popularity;
	public int tableid;
	public String digest;
	
	@Override
	public final String toString()
	{
		return "name = " + name + "; artist = " + artist + "; count = " + count + "; popularity = " + popularity + "; tableid = " + tableid + " ;";
	}
}
