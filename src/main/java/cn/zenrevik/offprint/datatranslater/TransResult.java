/*
 * Holds one parsed response: return code, signature string and decoded payload.
 */
package cn.zenrevik.offprint.datatranslater;

public class TransResult<T> {
	public int RetCode;
	public String Sig;
	public T Data;
}
