/*
 * Turns service configuration into Famille entries in the shared ServiceInfos registry. The input
 * can be a byte buffer, read as a PK-prefixed multi-entry archive or as one properties file, an
 * Xdr result set, or the default Config/Services.jar. Every source passes each entry to addService
 * and then compacts sv.Familles. addService fills a Famille from the entry's keys, stores it at
 * its id, and may start instances at once.
 */
package com.elneza.Serveur;

import com.elneza.lang.ResultSet.ItsResult;
import com.elneza.lang.ResultSet.SetToHash;
import com.elneza.lang.Xdr;
import com.elneza.util.GetParm;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

public class ConfService {
	ServiceInfos sv;
	private int getInt(String str) {
		// A missing key gives 0, and text that is not a number throws NumberFormatException, which
		// aborts the rest of the load.
		return (str==null ? 0 :Integer.parseInt(str.trim()));
	}
	private byte[] getBytes(String str) {
		return (str==null ? null : str.trim().getBytes());
	}
	private String get(String wt,Hashtable h) { return (String)h.get(wt); }
	private void addService(Hashtable p1) throws Exception {
		Famille aF;
		String	str;
		// Entries without a ServiceId are skipped.
		if ((str=(get("ServiceId",p1)))==null) return;
		aF= new Famille();
		// The id is narrowed to a byte, so 200 becomes -56.
		aF.id= (byte)getInt(str);
		System.out.print("Famille:Id"+str+",");
		if ((str = get("Famille" ,p1))==null) str="F"+aF.id;
		System.out.print("Nom:"+str+",");
		aF.nom		= getBytes(str);
		str = (get("Protocol"  ,p1));
		System.out.print("Protocol:"+str+",");
		aF.type	= (byte)getInt(str);
		if ((aF.cmd = getBytes(get("Command"   ,p1)))!=null)
				System.out.print("Cmd:"+get("Command"   ,p1));
		System.out.print(",");
		if ((aF.parm= getBytes(get("Parametre" ,p1)))!=null)
				System.out.print("Parm:"+get("Parametre" ,p1));
		System.out.print(",");
		if ((aF.classe = getBytes(get("Classe",p1)))!=null)
				System.out.print("Classe:"+get("Classe",p1));
		System.out.print(",");
		aF.max 		= (byte)getInt(get("Max"       ,p1));

		// A missing or zero Max means 100.
		if (aF.max == 0) aF.max=100;
		System.out.print("Max"+aF.max+",");
		if ((str = (get("Residant" ,p1)))==null) str="NON";
		System.out.print("Residant:"+str+",");
		int mini=getInt((get("Min"       ,p1)));
		System.out.println("Min:"+mini);System.out.println("-----------");

		// The family goes in the slot equal to its id, which is how requests find it through
		// Transport.Service.
		sv.Familles.set(aF, aF.id);
		// Residant defaults to NON; only a value starting with 'O' starts Min instances now, and
		// reaching Max throws and stops the load.
		if (str.charAt(0) == 'O')  
			for (int i=0;i < mini;i++)
				sv.StartInstance(aF);
	}
	private void ConfZipStream(InputStream m) throws Exception {
		GetParm p;
		Properties p1;
		int i;
		p = new GetParm(m);
		i=0;
		// Entries are read by index from 0 until getProperties returns null.
		while ((p1=(p.getProperties(i)))!=null) {
			i++;
			addService(p1);
		}
		sv.Familles.compact();
	}
	private void ConfStream(InputStream m) throws Exception {
		Properties p1;
		p1=new Properties();
		p1.load(m);
		addService(p1);
		p1=null;
		sv.Familles.compact();
	}
	
	private void ConfXdr(Xdr xdr) throws Exception {
		SetToHash set;
		set = new SetToHash(new ItsResult(xdr));
		while	(set.rs.next()) {
			addService(set);
		}
		set.rs.close();
		set=null;
		sv.Familles.compact();
	}
	public ConfService(ServiceInfos sv,Object conf) throws Exception {
		this.sv=sv;
		if (conf instanceof byte[]) {
			byte buf[]=(byte[])conf;
			ByteArrayInputStream m;
			m = new ByteArrayInputStream(buf);
			// The buffer must hold at least two bytes for this check.
			if (buf[0] =='P' && buf[1] =='K' ) ConfZipStream(m);
			else ConfStream(m);
			m.close();
		}
		else if (conf instanceof Xdr)		ConfXdr((Xdr)conf);
	}
		public ConfService(ServiceInfos sv) throws Exception {
		this.sv=sv;
		FileInputStream m;
		m = new FileInputStream("Config/Services.jar");
		ConfZipStream(m);
		m.close();
	}

	protected void finalize () throws Exception {
		System.out.println("Unload ConfServ");
	}
}
