/*
 * Identifies a user; islegal treats ID -1 as not legal, and BookList.make rejects such a user.
 */
package cn.zenrevik.offprint.entity;

public class User {
	public int Uid = -1;
	public String Name;
	
	public User(int uid, String name) {
		this.Uid = uid;
		this.Name = name;
	}
	
	public boolean islegal() {
		return Uid != -1;
	}
}
