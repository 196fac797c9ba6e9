/*
 * A serializable record holding a row count plus byte arrays for Indicateur, colName, type and
 * data.
 */
package com.elneza.lang;

import java.io.Serializable;

public class Xdr implements Serializable {
	public int Rows;
	public byte[] Indicateur;
	public byte[] colName;
	public byte[] type;
	public byte[] data;
}
