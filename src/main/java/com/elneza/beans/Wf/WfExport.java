/*
 * Writes workflow definitions read from the database as XML to an output stream. The constructor
 * writes an optional XML declaration and the opening Wf_Etn element. Each exportProcess call then
 * runs export for one group: rows become a linked list headed by tete, parameters are loaded for
 * that group, coded fields and id lists are turned into readable text and names, and each element
 * is written as a Step or Process element with nested Param elements. closeXml writes the closing
 * tag and must come last. After a failed write, cancel stays set and all later output is dropped.
 */
package com.elneza.beans.Wf;

import com.elneza.beans.Contexte;
import com.elneza.beans.Etn;
import com.elneza.lang.ResultSet.Set;
import com.elneza.sql.escape;
import com.elneza.util.ItsDate;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class WfExport
{ Etn etn;
  OutputStream out;
  /**
   * Set by the first failed write in pr; from then on every string is silently dropped.
   */
  boolean cancel = false;

	void pr(String s)
	{	if ( cancel ) return;
	
		// Bytes are written in ISO-8859-1 to match the encoding declared in entete.
		try { out.write(s.getBytes("ISO-8859-1")); }
		catch(Exception e) { e.printStackTrace(); cancel=true;}
	}

  /**
   * Head of the singly linked list built by setListe, in query row order; export resets it for
   * each group.
   */
  wfElm tete;
  WfParam param;

/** Entete du Xml */

	void entete()
	{ pr( "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"+
                "<!--\n" +
                "  Export d'un element de flow \n" +
                "-->\n");
  }
  
/** Charge la liste des attributs */
  	  
	void setListe(Set set)
	{ wfElm last, current;

		last = null;
		
		// Each row is appended at the tail, so list order is the query order. A non-numeric id or
		// groupe throws NumberFormatException.
		while ( set.next() )
		{ current = new wfElm();
			current.nom = set.value("nom");
			current.id  = Integer.parseInt(set.value("id"));
			current.next_ok = set.value("next_ok");
			current.next_ko = set.value("next_ko");
			current.prev = set.value("prev");
			current.groupe = Integer.parseInt(set.value("groupe"));
			current.description = set.value("description");
			current.timeout		= set.value("timeout");
			current.rdv			= set.value("rdv");
			current.events		= set.value("events");
			current.action_type = set.value("action_type");
			current.action      = set.value("action");
			current.type        = set.value("type");
			current.def_val     = set.value("def_val");
			
			if ( last==null )
			{ last = current;
				tete = current;
			}
			else
			{ last.next = current;
				last = current;
			}
		}
	}
	
/* Decomposition du timeout sous la forme nd, nH, nM ou nS */

	String setTimeout(long timeout)
	{ if ( timeout > 24*3600 && (timeout/86400)*86400 ==timeout ) 
			return ""+(timeout/86400) +"d";
			
		// Picks the largest unit that divides the value exactly, with strict thresholds: 172800
		// gives "2d", but 86400 is not above 86400 and so gives "24H"; 90 gives "90S" and 60 gives
		// "60S".
		if ( timeout > 3600 && (timeout/3600)*3600 ==timeout ) 
			return ""+(timeout/3600) +"H";

		if ( timeout > 60 && (timeout/60)*60 ==timeout ) 
			return ""+(timeout/60) +"M";

		return "" + timeout + "S";
	}

	/**
	 * The low byte maps bit n to EVENTS_NAME[n+1] and the second byte adds the prefix "async_".
	 * For k = 0x0105, low bits 0 and 2 give entries 1 and 3, and high bit 0 gives "async_" plus
	 * entry 1. Returns null when no bit maps to a name; bits past the array length are ignored.
	 */
	String setEvents(int k)
	{ int mask;
		int i;
		String s = null;

		mask =(k & 0x00ff); 
		i = 1;

		while ( i < WfTypes.EVENTS_NAME.length && mask != 0 )
		{ if ( (mask & 0x1 )!=0 )
			{ if ( s != null ) s += "," + WfTypes.EVENTS_NAME[i];
				else s = WfTypes.EVENTS_NAME[i];
			}
			i += 1;
			mask >>= 1;
		}

		mask =((k >> 8) & 0x00ff);

		i = 1;

		while ( i < WfTypes.EVENTS_NAME.length && mask != 0 )
		{ if ( (mask & 0x1 )!=0 )
			{ if ( s != null ) s += "," + "async_"+ WfTypes.EVENTS_NAME[i];
				else s = "async_" +  WfTypes.EVENTS_NAME[i];
			}
			i += 1;
			mask >>= 1;
		}

		return s;
	}
	
/* Transforme les valeurs codees en valeurs lisibles */

	void transCode()
	{ wfElm tp;

		// A timeout of "0" is kept as is, events of null or "0" become null (written as "null"),
		// and def_val "1" becomes OK while any other value becomes KO.
		tp = tete;

		while ( tp != null )
		{ if ( !tp.timeout.equals("0") ) tp.timeout = setTimeout(Long.parseLong(tp.timeout));
			if ( tp.events != null && !tp.events.equals("0") ) tp.events = setEvents(Integer.parseInt(tp.events));
										else tp.events = null;
			if ( tp.def_val.equals("1") ) tp.def_val ="OK";
			else tp.def_val ="KO";

			tp = tp.next;
		}
	}

	/**
	 * Linear search of the current list. Ids not present give null, which liste concatenates as
	 * the text "null".
	 */
	String getByName ( int id )

	{ wfElm tp;

		tp = tete;

		while ( tp != null )
		{ if ( id == tp.id ) return tp.nom;
			tp = tp.next;
		}

		return null;
	}
	
	/**
	 * Splits on spaces and commas, so "3, 5" becomes "nameOf3,nameOf5"; input with no tokens
	 * returns null.
	 */
	String liste(String ex)
	{ StringTokenizer st = new StringTokenizer(ex," ,");
		String s = null;
		int id;
		
		while ( st.hasMoreTokens() )
		{ id = Integer.parseInt(st.nextToken());
			if ( s == null ) s = getByName(id);
			else s += "," + getByName(id);
		}
		
		return s;
	}

	/**
	 * Runs only after setListe has built the whole list, since a link can name any element of the
	 * same group.
	 */
	void chain()
	{ wfElm tp;

		tp = tete;

		while ( tp != null )
		{ if ( tp.next_ok.length() > 0 ) tp.next_ok = liste(tp.next_ok);
			if ( tp.next_ko.length() > 0 ) tp.next_ko = liste(tp.next_ko);
			if ( tp.prev.length() > 0 ) tp.prev = liste(tp.prev);
		
			tp = tp.next;
		}
	}

	void setHuman()
	{ transCode();
		chain();
	}
	
	
/** chargement des parametres (table wf_param_def )*/

	void getParam()
	{ Set set;
	
		// Reads tete.groupe, so the list must be non-empty; the exportProcess methods return early
		// on zero rows. Names are lowercased, and xmlWrite searches them with the element name
		// plus ".".
		set = etn.execute("select lower(nom),valeur from wf_param_def where processid = " +tete.groupe + " order by 1");
		param = new WfParam(set);
		set.close();
	}
	
	/**
	 * The position found in "><&\"" selects the entity at the same index, so "a<b" becomes
	 * "a&lt;b"; when no such character is found, s is returned unchanged.
	 */
	String xmlEscape(String s)
	{ int begin,dep;
		String a = "";
		
		int bad;
		
		begin=0;
		for ( dep=0; dep < s.length(); dep++ )
		{	if ( (bad = "><&\"".indexOf(s.charAt(dep)))!= -1 )
			{	a += s.substring(begin,dep) + new String[] { "&gt;", "&lt;", "&amp;", "&quot;" }[bad];
				begin = dep+1;		
			}
		}
	
		if ( a.length() == 0 ) return s;
	
		if ( begin < s.length() ) return a + s.substring(begin);
		else	
		return a;
	}
	

	void xmlWrite()
	{ wfElm tp;
		String pm;
		boolean forced, process = false;
		
		tp = tete;
		
		while ( tp != null )
		{ 
			forced=false;
			// A "P" element stays open (forced) even without parameters, so the Step elements
			// after it nest inside it until the closing tag after the loop.
			if ( tp.type.equals("P") )
				{ pr("<Process ");
					forced = process = true;
				}
				else
				pr("<Step ");

			// The ""+ prefix turns a null field into the text "null" instead of throwing.
			pr("nom=\"" + xmlEscape(""+tp.nom)+ "\"\n\t"+
							"next_ok=\""+ xmlEscape(""+tp.next_ok)+"\"\n\t"+
							"next_ko=\""+ xmlEscape(""+tp.next_ko)+"\"\n\t"+
							"timeout=\""+ tp.timeout+"\"\n\t"+
							"rdv=\""+ tp.rdv+"\"\n\t"+
							"events=\""+ (tp.events ==null ?"null" : tp.events)+"\"\n\t"+
							"action_type=\""+ tp.action_type+"\"\n\t"+
							"action=\""+ xmlEscape(""+tp.action)+"\"\n\t"+
							"type=\""+ tp.type+"\"\n\t"+
							"def_val=\""+ tp.def_val+"\"");
			
			// A call with a prefix starts the enumeration, and later calls with null return the
			// next key until null.
			pm = param.enumKeys(tp.nom+".");
			
			// A Step without parameters is self-closed.
			if ( pm == null && forced == false ) pr("/>\n");
			else pr(">\n");
			
			
			if ( pm != null )
			{ while ( pm != null )
				{ pr("\t\t<Param nom=\""+xmlEscape(pm) + "\" valeur=\"" +xmlEscape(param.get(pm))+ "\"/>\n");
					pm = param.enumKeys(null);
				}
			
				// Only Steps are closed here; a Process is closed once, after all elements.
				if ( forced == false ) pr("</Step>\n");
			}
			
			tp = tp.next;
		}
		
	if ( process ) pr("</Process>\n\n");
	}


	/**
	 * Order matters: getParam needs tete from setListe, and xmlWrite needs the converted fields
	 * from setHuman. Always returns 0.
	 */
	int export(Set set)

	{ tete  = null;

		setListe(set);
	 	getParam();
		setHuman();
		xmlWrite();
		return 0;
	}

	/**
	 * With synt true the XML declaration is omitted. Throws IOException if the opening tag could
	 * not be written.
	 */
	public WfExport ( Etn etn , OutputStream out,boolean synt) throws Exception
	{ this.etn = etn;
		this.out = out;
		cancel = false;
		
		if ( !synt) entete();
		
		pr("<Wf_Etn date=\""+ItsDate.date(System.currentTimeMillis())+
				"\" pid=\""+etn.getId()+"\">\n\n");
		
		if ( cancel ) throw new IOException("Output invalide");
	}
	
	public void closeXml()
	{	pr("</Wf_Etn>\n\n");
	}
	
  public int exportProcess(int idGroupe)
	{ Set set = etn.execute("select * from wf_def where groupe =" + idGroupe + " order by id");
	
		// 1 signals that the group has no rows.
		if ( set.rs.Rows == 0 ) return 1;
	
		return export(set);
	}

	/**
	 * Selects the rows whose group is the id of the element named pname.
	 */
	public int exportProcess(String pname)
	{ Set set = etn.execute("select d.* from wf_def d "+
													"inner join wf_def d2 on d.groupe = d2.id where d2.nom ='"+
													(pname == null ? null : escape.sql(pname)) + "' order by d.id");
	
		if ( set.rs.Rows == 0 ) return 1;
	
		return export(set);
	}
	
	/**
	 * Stops at the first group whose export returns non-zero; returns -1 when there are no groups.
	 */
	public int exportAll( )
	{ Set set = etn.execute("select distinct groupe from wf_def order by 1");
		int rc = -1;

		while ( set.next() )
		{ rc = exportProcess(Integer.parseInt(set.value(0)));
			if ( rc != 0 ) break;
		}
		
		return rc;
  }
	

	
	public static	void main(String[] args) throws Exception
	{ Contexte ctx;
    WfExport ex ;
    
    ctx = new Contexte();
    ctx.setContexte("demo_user","demo_user");
    
    ex = new WfExport(ctx,System.out,false);
    ex.exportAll();
    ex.closeXml();
  }
}
