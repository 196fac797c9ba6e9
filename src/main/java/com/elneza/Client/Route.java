package com.elneza.Client;

import com.elneza.com.ComSpool;
import com.elneza.com.ItsRemote;
import com.elneza.rmi.rmiRemote;

import java.net.InetAddress;
import java.util.Hashtable;

public class Route
{


	static Hashtable srv = null;


	public synchronized static ItsRemote get(String sauriServNominal) throws Exception
	{
		if (!sauriServNominal.startsWith("its:")) return new rmiRemote(sauriServNominal);

		if (srv == null) srv = new Hashtable();

		ComSpool sp = (ComSpool) srv.get(sauriServNominal);
		if (sp != null) return sp;


		sp = new ComSpool(sauriServNominal);
		srv.put(sauriServNominal,sp);
		return(sp);
	}
	
	

	public static String itsUrl(String envoye){
	
		String host,type,url;
		int pos,posport,port;
		
		port = 0;
		envoye = envoye.toLowerCase();
		if(envoye.startsWith("rmi:"))
			type = "rmi";
		else
			type = "its";
		pos = envoye.indexOf("//");
		if(pos==-1)
			pos=0;
		else
			pos+=2;
		posport = envoye.indexOf(":",pos);
		if (posport>0){
			host = envoye.substring(pos,posport);
			port = Integer.parseInt(envoye.substring(posport+1));
		}
		else{
			host = envoye.substring(pos);
		}

		if(port==0){
			if(type.startsWith("rmi"))
				port = 1099;
			else
				port = 6543;
		}
		
		// Returns null when the host cannot be resolved.
		try{
			host = InetAddress.getByName(host).getHostAddress();
			url = type + "://" + host + ":" + port;
			return url;
		}catch(Exception e){}
		return null;
	}

}
