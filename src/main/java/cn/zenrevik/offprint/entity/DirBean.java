/*
 * A BookBean subtype that adds no fields or behaviour of its own.
 */
package cn.zenrevik.offprint.entity;

public class DirBean extends BookBean {

	private static final long serialVersionUID = 1L;
}
