/*
 * Dedicated-client session that meets Etn with fixed answers: getId and setContexte return 0. main
 * only opens a MySQL connection through connect.
 */
package com.elneza.beans;

import com.elneza.Client.Impl.ClientDedie;

public class ServSession extends ClientDedie implements Etn {
	public int getId() {return 0;}
	public int getUpdateCount() {
		return UpdateCount;
	}
	public int setContexte(String l,String p) {return 0;}
	
	public static void main(String[] args) throws Exception {
		ServSession s = new ServSession();
		s.connect("MySql","com.mysql.jdbc.Driver","jdbc:mysql://127.0.0.1/its?user=its&password=its");
	}
}
