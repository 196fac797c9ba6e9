/*
 * Logs a user in against the login and person tables, then builds a set of group keys from the
 * person's profiles, responsibilities and relations whose validity dates include today.
 * setContexte is the entry point. It takes the service number from the REPOSITORY parameter and
 * calls init, then checks the credentials and fills pid, lang and the name fields. It then has
 * Createg combine four queries into keys and joins them into groupList as a comma-separated list
 * of quoted strings. close clears pid and groups.
 */
package com.elneza.beans;

import com.elneza.Client.Impl.ClientSpooled;
import com.elneza.beans.app.GlobalParm;
import com.elneza.lang.ResultSet.Set;
import com.elneza.sql.escape;

import java.util.Enumeration;
import java.util.Hashtable;

public class Contexte extends ClientSpooled implements Etn {

	protected int pid;
	protected Hashtable groups;
	public String groupList;
	public byte lang;
	public String last_name;
	public String first_name;
	public String login_name;
	public int getId() {
		return pid;
	}
	
	public void setDebug(boolean f) {
		debug=f;
	}
	
	public int getUpdateCount() {
		return UpdateCount;
	}
	
	public void close() {
		pid=0;
		groups=null;
	}
	
	/**
	 * Each query has a union row of zeros, so every set has at least one row. The loop walks their
	 * cartesian product like an odometer, with rl turning fastest and p slowest. Keys take the
	 * form person_profile_function_entity_relation. For example, pid 7 with profile 3,
	 * responsibility (5,9) and no relation gives p {7,0}, pr {3,0}, r {5 9, 0 0} and rl {0}, so
	 * one key is "7_3_5_9_0".
	 */
	public Hashtable Createg(String pid) {
		Hashtable gr=new Hashtable();
		Set p=execute("SELECT person_id FROM person where person_id="+pid+"  union select 0");
		p.next();
		Set pr=execute("SELECT profil_id FROM profilperson where person_id="+pid+" and curdate() between  date_debut_valid and date_fin_valid union select 0");
		pr.next();
		Set r=execute("SELECT etn_function_id, entity_id FROM responsibility where person_id="+pid+" and curdate() between  date_debut_valid and date_fin_valid union select 0,0");
		r.next();
		Set rl=execute("SELECT etn_function_id FROM relation where pid2="+pid+" and curdate() between  date_debut_valid and date_fin_valid union select 0");
		rl.next();
		// walk every combination of the four result sets, innermost first
		do {
			gr.put(p.value("person_id")+"_"+pr.value("profil_id")+'_'+r.value("etn_function_id")+'_'+r.value("entity_id")+"_"+rl.value("etn_function_id"),"0");
			// When both function and entity are non-zero, two broader keys are added with one of
			// them zeroed, for example 7_3_5_0_0 and 7_3_0_9_0.
			if(!r.value("etn_function_id").equals("0") && !r.value("entity_id").equals("0") ) {
				gr.put(p.value("person_id")+"_"+pr.value("profil_id")+'_'+r.value("etn_function_id")+"_"+0+"_"+rl.value("etn_function_id"),"0");
				gr.put(p.value("person_id")+"_"+pr.value("profil_id")+"_"+0+'_'+r.value("entity_id")+"_"+rl.value("etn_function_id"),"0");
			}
			if(rl.next())
				continue;
			rl.moveFirst();
			if(r.next())
				continue;
			r.moveFirst();
			if(pr.next())
				continue;
			pr.moveFirst();
			if(p.next())
				continue;
			return gr;
		} while(true);
	}
	
	public int setContexte(String login, String passwd) {
		String rep=GlobalParm.getParm("REPOSITORY");
		if(rep==null) return 0;
		Service=Integer.parseInt(rep);
		
		init();
		Set s=execute("select * from login where name="+escape.cote(login)+" and pass="+escape.cote(passwd));
		if(!s.next()) return 0;
		pid=Integer.parseInt(s.value("pid"));
		// The leading "0" makes an empty language value parse as 0 instead of throwing.
		lang=(byte)Integer.parseInt("0"+s.value("language"));
		login_name=s.value("name");
		s=execute("select last_name,first_name from person where person_id="+pid);
		if(!s.next()) return 0;
		last_name=s.value("last_name");
		first_name=s.value("first_name");
		groups=Createg(pid+"");
		groupList="";

		for(Enumeration e = groups.keys() ; e.hasMoreElements() ;) {
			if("".equals(groupList)) groupList="'"+e.nextElement()+"'";
			else groupList+=",'"+e.nextElement()+"'";
		}
		// Every failed step returns 0; success returns the person id.
		if("".equals(groupList)) return 0;
		return pid;
	}

}
