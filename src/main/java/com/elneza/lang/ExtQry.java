/*
 * A serializable holder that pairs an SQL text with an int of flags.
 */
package com.elneza.lang;

import java.io.Serializable;

public class ExtQry implements Serializable{
	public String sql;
	public int flags;
}
