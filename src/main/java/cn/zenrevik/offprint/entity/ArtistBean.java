/*
 * Holds an artist's name, count, hot index and digest; toString prints hotIndex under the label
 * popularity.
 */
package cn.zenrevik.offprint.entity;

public class ArtistBean {
	public String name;
	public int count;
	public int hotIndex;
	public String digest;
	
	@Override
	public String toString()
	{
		return "artist = " + name + "; count = " + count + "; popularity = " + hotIndex + "; digest = " + digest + " ;";
	}
}
