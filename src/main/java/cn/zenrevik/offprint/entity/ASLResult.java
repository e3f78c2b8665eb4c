/*
 * Holds a resolved download: its URL, format, bitrate and file signature, all printed together by
 * toString for logging.
 */
package cn.zenrevik.offprint.entity;

public class ASLResult {
	public String mUrl; //下载地址
	public String mFormat;
	public int mBitrate;
	public String mSig; //文件签名
	
	@Override
	public String toString()
	{
		return "mUrl= " + mUrl + " ; mFormat= " + mFormat +" ;mBitrate= " + mBitrate + " ;mSig= " + mSig + " ;";
	}
}
