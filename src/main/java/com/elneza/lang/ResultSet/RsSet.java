package com.elneza.lang.ResultSet;

public interface RsSet 
{
	/**
	* Retourne la valeur a la position donne dans
	* la ligne courante
	*/
	String getStrAt(byte[] data, int pos);
	/**
	 * Row cursor: next() moves to a row, value() reads from it.
	 */
	String value(int Cl);
	String value(String ColName);
	int    indexOf(String ColName);
	boolean eof();
	boolean next();
	void close();
}
