/*
 * Plain holder for a user's profile fields, all strings except the ID.
 */
package cn.zenrevik.offprint.entity;

public class UserInfo {
	public String Intro;
	public String Birth;
	public String Name;
	public String Mail;
	public int Id;
	public String RegTime;
	public String Region;
}
