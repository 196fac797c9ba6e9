/*
 * Reads the attributes of one LDAP entry into a caller's map through JNDI. The directory
 * connection is opened on first use, with URL, principal and credentials taken from GlobalParm or
 * from built-in defaults, and is kept in ctx for later calls. Any failure closes it, so the next
 * lookup reconnects.
 */
package com.elneza.beans.sso;

import com.elneza.beans.app.GlobalParm;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

public class ldapUser {
	Map user;

	DirContext ctx = null;

	// parametre GlobalParm, la valeur par defaut sinon
	static String parm(String nom, String defaut) {
		String v = GlobalParm.getParm(nom);
		return v == null ? defaut : v;
	}

	/**
	 * Uses the JDK's LDAP context factory. Each setting falls back to its default when GlobalParm
	 * has no value.
	 */
	void ldapConnect() throws Exception {

		Hashtable env = new Hashtable(11);

		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

		env.put(Context.PROVIDER_URL, parm("LDAP_URL", "ldap://ldap.example:389/dc=example,dc=org"));

		env.put(Context.SECURITY_PRINCIPAL, parm("LDAP_USER", "cn=adm,dc=example,dc=org"));

		env.put(Context.SECURITY_CREDENTIALS, parm("LDAP_PASSWORD", "CHANGE_ME"));

		ctx = new InitialDirContext(env); 
	}
	/**
	 * Errors from close are ignored, and ctx is reset to null, which makes ldapGet open a new
	 * connection.
	 */
	void ldapClose() {
		if (ctx != null)
			try {
				ctx.close();
			} catch (Exception e) {
			}
			ctx = null;
	}

	/**
	 * objectClass, userPassword and valueless attributes are skipped. It returns true even when no
	 * attribute is copied, and false on any exception after printing the trace to out if one is
	 * given.
	 */
	public boolean ldapGet(Map map, String Dn, PrintWriter out) {
		try {
			if (ctx == null)  ldapConnect();

			Attributes answer = ctx.getAttributes(Dn);
			if (answer == null)
				return false;

			Attribute attr;
			for (NamingEnumeration ne = answer.getAll(); ne.hasMore();) {
				attr = (Attribute) ne.next();
				String name = attr.getID();
				if (name.equals("objectClass") || name.equals("userPassword"))
					continue;
				int mx = attr.size();

				if (mx == 0) 
					continue;

				else 
					if (mx > 1) {
						// A multi-valued attribute becomes an array typed by its first value. For
						// example, two string mail values give a String[2], and a single value is
						// stored as is.
						Object[] tb = attr.get(0) instanceof String ? new String[mx] : new Object[mx];
						for (int i = 0; i < mx; i++) tb[i] = attr.get(i);
						map.put(name, tb);
					} else
						map.put(name, attr.get());
			}
			return true;
		} catch (Exception e) {
			if (out != null) e.printStackTrace(out);
			ldapClose();
			return false;
		} 
	}
	
	public boolean getUser(String name, Map map, PrintWriter out) {
		// Escaping the name as an RDN value keeps characters such as commas from splitting the DN.
		String uid = name == null ? null : Rdn.escapeValue(name);
		return ldapGet(map,"uid="+uid+",cn=Personne",out);
	}
	
}
