/*
 * A list of books that also carries a group ID and a group name.
 */
package cn.zenrevik.offprint.entity;

import java.util.ArrayList;

public class BookGroup extends ArrayList<BookBean>{
	
	private static final long serialVersionUID = -4570663724051599061L;
	public int Id;
	public String Name;
}
