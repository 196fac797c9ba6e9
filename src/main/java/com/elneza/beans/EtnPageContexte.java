/*
 * Holds one query (cols, from, where) and its cached Xdr result, and turns HTTP request parameters
 * into update, insert and delete commands on it. select or refresh must run before update1,
 * because update1 compares the submitted values with the cached first row. insert1 and delete1
 * reload the cache when rows change, and insert1 first re-points where to the new row. Dates are
 * converted between a day-first display form and a compact year-first SQL form.
 */
package com.elneza.beans;

import com.elneza.lang.ResultSet.ItsResult;
import com.elneza.lang.ResultSet.Set;
import com.elneza.lang.Xdr;
import com.elneza.lang.XdrTypes;
import com.elneza.sql.escape;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class EtnPageContexte extends Contexte {
	public static final int INCONSISTANT = -2;
	public static final int SYNCHRO = -3;

	String cols;
	String from;
	String where;
	Xdr xs;

	/**
	 * The comparison is case-insensitive only because the names in cl were already lower-cased by
	 * getCles.
	 */
	boolean isCle(String []cl,String col) {
		col=col.toLowerCase();
		for(int i=0;i<cl.length;i++) {
			if(col.equals(cl[i])) return true;
		}
		return false;
	}

	/**
	 * Keeps the words of the where clause that start with a letter or underscore and are not
	 * or/and/like/in/between. For example, "id = 5 and name like 'x'" gives id and name.
	 */
	String[] getCles() {
	    if(where==null)	return null;
		StringTokenizer st = new StringTokenizer(where.toLowerCase()," \t\r\n");
		String []toks = new String[32];
		int nmax=0;
		while(st.hasMoreTokens()) {
			String s=st.nextToken();
			char c=s.charAt(0);
			if(!( ( c>='a' && c<='z' ) || c=='_' )) continue;
			if("/or/and/like/in/between/".indexOf("/"+s+"/")!=-1) continue;
			toks[nmax++]=s;
		}
		String []ret = new String[nmax];
		System.arraycopy(toks,0,ret,0,nmax);
		return ret;
	}

	/**
	 * Splits on space, slash, dot, colon or dash; at least three parts are needed and at most the
	 * first six are used. Each part must be one, two or four characters long, and single
	 * characters get a leading 0. For example, "5/3/2021 8:07" gives "202103050807" in SQL form,
	 * and "2021-03-05 08:07:09" displays as "05/03/2021 08:07:09".
	 */
	public String fmtDate(String val,boolean inSQL) {
		if(val==null) return null;
		String []s=val.split("[ /.:-]");
		if(s.length < 3) return null;
		int i=(s.length>=7)?6:s.length;
		int y=-1;
		for(int k=0; k<i; k++) {
			switch(s[k].length()) {
			case 0: return null;
			case 1: s[k]='0'+s[k]; break;
			case 2: break;
			case 3: return null;
			case 4: y=k; break;
			default:
				return null;
			}
		}
		// A four-character part must come first or third; if it is third it is swapped to the
		// front, so s always starts with the year.
		if(y==2) {
			val=s[0];
			s[0]=s[2];
			s[2]=val;
		} else if(y!=0)
			return null;
		if(inSQL) {
			val=s[0]+s[1]+s[2];
			for(int k=3; k<i; k++) {
				val+=s[k];
			}
		} else {
			val=s[2]+'/'+s[1]+'/'+s[0];
			for(int k=3; k<i; k++) {
				val=(k==3) ? val+' ' : val+':';
				val+=s[k];
			}
		}
		return val;
	}
	/**
	 * Returns an empty string instead of null when the value cannot be parsed.
	 */
	public String toEuDate(String val) {
		String t=fmtDate(val,false);
		return (t==null)?"":t;
	}
	
	public void setCols(String c) {
		cols=c;
	}
	public void setFrom(String f) {
		from=f;
	}
	public void setWhere(String w) {
		where=w;
	}
	public String getFrom() {
		return from;
	}
	public String getCols() {
		return cols;
	}
	public String getWhere() {
		return where;
	}

	public Set getResultSet() {
		if(xs==null) return null;
		return new ItsResult(xs);
	}
	
	/**
	 * Replaces the cached result with a fresh run of the stored query; getResultSet then builds a
	 * new Set over it on each call.
	 */
	public void refresh() {
		xs=getXdr("select "+cols+" from "+from+" where "+where);
	}
	
	public Set select(String c,String f,String w) {
		cols=c;
		from=f;
		where=w;
		refresh();
		return getResultSet();
	}
	
	/**
	 * Returns INCONSISTANT when nothing is cached or the cache has no row, SYNCHRO when a
	 * where-clause column would change, 0 when no parameter differs, and otherwise the count from
	 * executeCmd. Only parameters that name a cached column and differ from the first row's value
	 * enter the set list. Repository entries are appended without quoting.
	 */
	public int update1(HttpServletRequest req,Map repositories) {
		if(xs==null) return INCONSISTANT;
		Set s;
		if((s = new ItsResult(xs))!=null) {
			if(s.next()) {
				StringBuffer prev=new StringBuffer(2048);
				int mr=0;
				String []cles=getCles();
				for(Enumeration en = req.getParameterNames();en.hasMoreElements();) {
					String nom=(String)en.nextElement();
					String neu=req.getParameter(nom);
					if(neu==null) neu="";
					int id = s.indexOf(nom);
					if(id==-1) {
						continue;
					}
					String old=s.value(id);
					if(neu.equals(old)) continue;
					// Changing a column used in the where clause would move the row out of the
					// cached query.
					if(cles.length>0 && isCle(cles,nom)) return SYNCHRO;
					if(mr!=0) prev.append(',');
					mr=1;
					// date column: convert to the SQL form
					if(s.types[id]==XdrTypes.DATE) {
						neu=fmtDate(neu,true);
					}
					prev.append(nom+"="+escape.cote(neu));
				}
				if(mr==0) return 0;
				if(repositories!=null) for(Iterator i=repositories.keySet().iterator();i.hasNext();) {
					prev.append(",");
					String ky=(String)i.next();
					String nr=(String)repositories.get(ky);
					prev.append(ky+"="+nr);
				}
				System.out.println("update "+from+" set "+prev.toString() +" where "+where);
				int nmod = executeCmd("update "+from+" set "+prev.toString() +" where "+where);
				// The cache is reloaded only when exactly one row changed.
				if(nmod==1) refresh();
				return nmod;
			}
		}
		return INCONSISTANT;
	}

	/**
	 * Reads the table's columns from an always-empty select and inserts each parameter that names
	 * a non-autoincrement column. It returns 0 without inserting when every such value is empty.
	 */
	public int insert1(HttpServletRequest req,String table,Map repositories,String col) {
		if(table==null) table=getFrom();
		Xdr xs=getXdr("select * from "+table+" where 1 = 0 ");
		if(xs==null) return INCONSISTANT;
		Set s = new ItsResult(xs);
		StringBuffer valB = new StringBuffer(2048);
		StringBuffer colB = new StringBuffer(1024);
		int nmax=0;
		boolean comma=false;
		for(Enumeration en = req.getParameterNames();en.hasMoreElements();) {
			String nom=(String)en.nextElement();
			int id = s.indexOf(nom);
			if(id==-1) {
				continue;
			}
			// auto-generated key column: left to the database
			if(s.types[id]==XdrTypes.AUTOINCREMENT) {
				continue;
			}
			if(comma) {
				colB.append(",");
				valB.append(",");
			}
			comma=true;
			colB.append(nom);
			String neu=req.getParameter(nom);
			// Empty or missing values are still listed as columns, but only non-empty ones are
			// counted in nmax.
			if(neu!=null && neu.length()!=0) {
				++nmax;
				if(s.types[id]==XdrTypes.DATE) {
					neu=fmtDate(neu,true);
				}
			}
			valB.append(escape.cote(neu));
		}
		if(nmax==0) return 0;
		if(repositories!=null) for(Iterator i=repositories.keySet().iterator();i.hasNext();) {
			String ky=(String)i.next();
			String nr=(String)repositories.get(ky);
			colB.append(","+ky);
			valB.append(","+nr);
		}
		int nmod=executeCmd("insert into "+table+" ("+colB.toString()+") values ("+valB.toString()+")");
		// The count from executeCmd is used as the autoincrement key in the new where; when col is
		// given, the cle parameter is used instead. The cache is then reloaded on that row.
		if(nmod>0) {
			if(col==null) {
				for(int i=0;i<s.types.length;i++) {
					if(s.types[i]==XdrTypes.AUTOINCREMENT) {
						where=s.ColName[i]+"="+nmod;
						break;
					}
				}
			} else {
				where=col+"="+escape.cote(req.getParameter("cle"));
			}
			refresh();
		}
		return nmod;
	}
	
	/**
	 * Deletes from the stored table using w, or the current where when w is null, and reloads the
	 * cache only if rows were removed.
	 */
	public int delete1(String w) {
		if(w==null) w=where;
		int nmod=executeCmd(" delete from "+from+" where "+w);
		if(nmod>0) refresh();
		return nmod;
	}
}
