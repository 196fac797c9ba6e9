/*
 * Session contract met by Contexte and ServSession. It covers identity and login through
 * setContexte, error and update-count reporting, and several ways to run commands that return Set
 * results, Xdr data or a count.
 */
package com.elneza.beans;

import com.elneza.lang.ResultSet.Set;
import com.elneza.lang.Xdr;

public interface Etn {
	public int getId();
	public void close();
	public int setContexte(String l,String p);
	public String getLastError();
	public int getUpdateCount();
	public void setSeparateur(int r,int c,int t);
	public Xdr xdrExec(Object obj, Xdr xs);
	public Set execute(String cmd, Xdr xs);
	public Set execute(String cmd);
	public Set execute(String[] cmd);
	public int executeCmd(String cmd);
	public Xdr getXdr(String cmd);
	public Set execute(String cmd,Object[] lib, byte[] pobj);
}
