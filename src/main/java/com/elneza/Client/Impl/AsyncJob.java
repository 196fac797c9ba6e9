/*
 * Queues a job by inserting one row into post_work through the given Etn connection and returns
 * the count its executeCmd reports; the shorter overloads pass null or 0 as defaults.
 */
package com.elneza.Client.Impl;

import com.elneza.beans.Etn;
import com.elneza.sql.escape;

public class AsyncJob  {
 
 
	
  public   int add(Etn Co,String Famille,int clef_client,String operation) {
	  return add(Co,Famille,clef_client,operation,null,null,0);
  }
  public int add(Etn Co,String Famille,int clef_client,String operation,String priorite) {
	  return add(Co,Famille,clef_client,operation,priorite,null,0);
  }
  public int add(Etn Co,String Famille,int clef_client,String operation,String priorite,String classe,int flag) {
		// A null priorite becomes the SQL expression now(). priorite is spliced in unquoted, while
		// Famille, operation and classe go through escape.cote.
		if (priorite == null) {
			priorite = "now()";
		}
		String sclasse;
		if (classe == null) {
			sclasse = "null";
		} else {
			sclasse = escape.cote(classe.trim());
		}
		// clef_client is not stored as given: the database computes semfree(Famille, clef_client)
		// for that column.
		return (Co.executeCmd("insert into post_work (Famille,clef_client,operation,date_insertion,priorite,flag,classe)" + " values("
				+ escape.cote(Famille) + ",semfree(" + escape.cote(Famille) + "," + clef_client + ")," + escape.cote(operation) + "," + "now()," + priorite + ","
				+ flag + "," + sclasse + ")"));
	}

}
