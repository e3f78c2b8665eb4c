/*
 * Holds a client IP and domain pair, marked as authorized unless set otherwise.
 */
package cn.zenrevik.offprint.entity;

public class IpDomain
{
	public String mClientIP; //客户端IP
	public String mDomain;   //域名
	public boolean mHasAuthorized = true; //是否已授权
}
