/*
 * Holds the result of fetching a chapter list: the URL, the XML file, the HTTP result and the
 * signature.
 */
package cn.zenrevik.offprint.entity;

import java.io.File;

/** 获取听读书目录结果 */
public class StoryListResult {
	public String mUrl;
	public File mXmlFile;
	public int mHttpResult;
	public String mSig; // 文件签名

	@Override
	public final String toString() {
		return "mXmlFile: " + mXmlFile + "; connRet: " + mHttpResult;
	}
}
