/*
 * Parses a text graph of "box=" and "ligne=" lines into Box objects indexed by box number, each
 * recording predecessors and OK/KO successors as box indexes. insert stores this in wf_def: it
 * creates the process row when pid is 0, inserts new boxes to get ids, updates each row's links
 * translated to database ids, and deletes group rows (and their parameters) no longer present.
 * insertGraph then rewrites the text with the ids in sqlId fields and saves it in graphics under
 * pid and op. Parsing runs in the constructor; any failure sets erreur, and insert then returns
 * -1.
 */
package com.elneza.beans.Wf;

import com.elneza.beans.Contexte;
import com.elneza.lang.ResultSet.Set;
import com.elneza.sql.escape;

import java.net.URLDecoder;
import java.util.StringTokenizer;

public class WfFlow

{	class Box
	{	String titre, prev, nextOk, nextKo;
		/**
		 * First non-blank character of the type field, or '?' when it is empty.
		 */
		char type;
		/**
		 * wf_def id of the box; 0 until sqlInsert creates the row.
		 */
		int id;
	}

	/**
	 * Starts with 16 slots and doubles in addBox; indexes never declared stay null.
	 */
	Box box[];
	/**
	 * Highest box index seen; every loop over boxes stops here.
	 */
	int indexMax = -1;
	public String buf;
	Contexte ctx;
	int pid;
	int op;
	boolean erreur;
	
	void addBox(int i,String titre,String sqlId,String type)
	{	Box nBox[];

		// on a construit trop de boites, fait un array plus grand
		if ( i >= box.length )
		{	nBox = new Box[box.length+box.length];
			// A single doubling, so an index of twice the old length or more still falls outside
			// the array.
			System.arraycopy(box,0,nBox,0,box.length);
			box = null;
			box = nBox;
		}
		
		// create a new box in the array	
		if ( indexMax < i ) indexMax=i;
		box[i] = new Box();
		box[i].titre = titre;
		box[i].id = Integer.parseInt(sqlId);
		try {	box[i].type = type.trim().charAt(0); }
		catch(Exception e)
		{	box[i].type='?'; }
	}
	
	public WfFlow(Contexte ctx,String buf,String pid,int op )
	{	this.buf = buf;
		this.ctx = ctx;
		this.op = op;
		
		// A missing or non-numeric pid becomes 0, which makes insert create a new process.
		try { this.pid = Integer.parseInt(pid); }
		catch(Exception ee) { this.pid = 0; }
		
		box = new Box[16];
		
		try { parse(); }
		catch(Exception e) { e.printStackTrace(); erreur = true; }
	}
	
	/**
	 * Drops the first three characters, so "box7" gives 7.
	 */
	int indexOf(String i) { return Integer.parseInt(i.substring(3));	}
	
	// get the value inside a tag
	String get(String s,String tagName)
	{	int i1 = s.indexOf('=',s.indexOf(tagName))+1;
	  // Takes the text between the '=' after the first occurrence of tagName and the next ';',
	  // minus surrounding quotes: for "b1='box2';" it returns "box2".
	  String rval = s.substring(i1,s.indexOf(';',i1)).trim();
		if ( rval.startsWith("'") ) return rval.substring(1,rval.length()-1);
		else return rval;
	}
	
	int curline=0;
	
	String nextLine()
	{ int i;
	
		// Returns null once at most one character is left. A last line without a newline is
		// returned whole; trim also removes a trailing '\r'.
		if ( curline >= buf.length()-1 ) return null;
	
		i=buf.indexOf("\n",curline);
	
		if ( i == -1 )
		{ i = curline;
			curline = buf.length();
			return buf.substring(i).trim();
		}
		
		i= curline;
		curline=buf.indexOf("\n",curline)+1;
		return buf.substring(i,curline-1).trim();
	}
	
	public void parse() throws Exception
	{	String ligne;
	
		curline = 0;
		
		while ( (ligne = nextLine())!=null )
		{	// description d'une boite
			if ( ligne.startsWith("box=") )
			{	String titre,sqlId,type;
				int i;
				int j;
				// The index starts one character after "box=" and runs to the first ';', so
				// "box={3;" gives 3.
				i = Integer.parseInt(ligne.substring(5,ligne.indexOf(';')));
				
				j= ligne.indexOf("titre");
				// The title starts seven characters after "titre", ends at the next "';" and is
				// URL-decoded, so "titre='A%20B';" gives "A B".
				if ( j > 0 ) titre = URLDecoder.decode(ligne.substring(j+7,ligne.indexOf("';",j+7)),"ISO-8859-1");
				else titre = "";

				if ( titre.length() == 0) titre = "box" + i;
					  
				j = ligne.indexOf("sqlId=");
				if ( j > 0 ) sqlId = ligne.substring(j+6,ligne.indexOf(";",j+6));
				else sqlId = "0";

				j = ligne.indexOf("type=");
				if ( j > 0 ) type = ligne.substring(j+5,ligne.indexOf(";",j+5));
				else type = "0";
				
				addBox(i,titre,sqlId,type);
			}
			else
			if ( ligne.startsWith("ligne=") )
			{
				String b1,b2,ok;
				int i1,i2;
				b1= get(ligne,"b1");
				b2= get(ligne,"b2");
				ok= get(ligne,"ok");
				

				i1 = indexOf(b1);
				i2 = indexOf(b2);
				
				// A link from b1 to b2 goes into b1's OK or KO list and b1 into b2's prev list.
				// Both boxes must already be declared, or the null slot throws and the constructor
				// sets erreur.
				if ( ok.equals("true") )
				{	if ( box[i1].nextOk == null ) box[i1].nextOk = ""+i2;
					else box[i1].nextOk += ","+i2;
				}
				else
				{	if ( box[i1].nextKo == null ) box[i1].nextKo = ""+i2;
					else box[i1].nextKo += ","+i2;
				}
				
				if ( box[i2].prev == null ) box[i2].prev = ""+i1;
				else box[i2].prev += ","+i1; 
			}
		}
	}

	public void print()
	{	for ( int i=0; i < box.length; i++ )
			if ( box[i] != null )
			System.out.println("<phase nom=\"" + box[i].titre+
												"\" prev=\""+ box[i].prev+
												"\" nextok=\""+ box[i].nextOk+
												"\" nextko=\""+ box[i].nextKo+"\" />");
	}
	
	/**
	 * Turns a list of box indexes into a quoted list of ids for SQL, e.g. "2,5" with ids 40 and 41
	 * gives "'40,41'". When op is 1, boxes whose type is below '3' are skipped; an empty result
	 * gives unquoted null.
	 */
	String get(String s)
	{	String rval = null;
		int i;
	
		if ( s == null ) return "null";
		
		StringTokenizer st = new StringTokenizer(s,",");
		while ( st.hasMoreTokens() )
		{	i= Integer.parseInt(st.nextToken());

			if ( op == 1 && box[i].type < '3' ) continue;
		
			if ( rval == null) rval = ""+(box[i].id);
			else rval+= ","+(box[i].id);
		}
		if ( rval  == null ) return "null";
		else return "'"+ rval + "'";
	}

	// type de l'etape selon ses liens : S, F, D ou R
	int getType( Box box)
	{	boolean fin = false;
		boolean debut = false;
		
		if ( box.prev != null ) fin = true;
		if ( box.nextOk != null) debut = true;
		if ( box.nextKo != null) debut = true;
	
		if ( fin ) return debut ? 'S' : 'F';
		else return  debut ? 'D' : 'R' ;	
	}
	
	// insert a Box in sql
	int sqlInsert(int pid,Box box)
	{	int rc=0;
		// The result of executeCmd is kept as the row id, as insert does for the process row. Only
		// op 0 inserts.
		if ( op == 0 ) rc=box.id = ctx.executeCmd("insert into wf_def(nom,groupe,type) values('"+
								escape.sql(escape.html(box.titre))+"',"+pid+",'S')");
		return rc;						
	}
	
	// replace sqlId values inside the graph and save it
	int insertGraph()
	{	StringBuffer graphe;
		String txt;
		int i,j,rc;
		
		// Only box and ligne lines are kept, each ending in "\r\n".
		graphe = new StringBuffer(buf.length()+200);
		
		curline = 0;
		
		while (( txt=nextLine() ) != null )
		{	
			if ( txt.startsWith("box={") )
			{	i = Integer.parseInt(txt.substring(5,txt.indexOf(';')));
				j = txt.indexOf("sqlId=");
				
				// An existing sqlId value is replaced; otherwise sqlId is added after the first
				// ';', and that ';' is then repeated since the copy restarts at k.
				if ( j != -1 )
				{	int k;
					
					k = txt.indexOf(";",j);
					graphe.append(txt.substring(0,j+6));
					graphe.append(""+box[i].id);
					graphe.append(txt.substring(k));
				}
				else
				{	int k;
					
					k = txt.indexOf(";");	
								
					graphe.append(txt.substring(0,k+1));
					graphe.append("sqlId="+box[i].id);
					graphe.append(txt.substring(k));
				}
				
					
				graphe.append("\r\n");
			}
			else
			if ( txt.startsWith("ligne=") )
			{ graphe.append(txt+"\r\n");
			}
		}

		Object[] par = new Object[1];
		
		par[0] = graphe.toString().getBytes();
		
		// A non-positive result from the select means no graph row exists yet for this pid and op.
		if ( ctx.executeCmd("select id from graphics where id="+
				pid +" and type="+op) <= 0 )
		{ rc=ctx.executeCmd("insert into graphics( id,type,graph) values("+pid+","+op+",?)",par);
		}
		else rc=ctx.executeCmd("update graphics set graph=? where id="+pid+" and type="+op,par);
		
		
		// buf takes the rewritten text only when the write reported success.
		if ( rc > 0 ) buf = graphe.toString();
		return rc;
	}


	public int insert(String nom)
	{	Set set;
	  String commandes[],nextok,nextko,prev,ml;
		
		if ( erreur ) return -1;	// graphe illisible : rien n'est ecrit
		if ( pid == 0 )
		{	if ( op != 0 ) return 0;
			
			 if (nom==null || nom.length() == 0) nom="Inconnu";
			 
				pid = ctx.executeCmd("insert into wf_def (nom,type) values('"+escape.sql(escape.html(nom))+"','P')");
			
				if ( pid <= 0 ) return pid;
				// The process row becomes its own group.
				ctx.executeCmd("update wf_def set groupe=id where id="+pid);
		}
		
		for ( int i=0; i <= indexMax; i++ )
		{	if ( box[i] == null ) continue;
			
			// New boxes need their ids before the loop below, because get reads box ids.
			if ( box[i].id == 0 ) sqlInsert(pid, box[i]);
		}
		
		// One command per index plus the final delete; missing boxes get a placeholder command.
		commandes = new String[indexMax+2];
		ml = ""+pid;
		
		for ( int i=0; i <= indexMax; i++ )
		{	if ( box[i] == null ) { commandes[i]="\n"; continue; }
		
		 	prev = get(box[i].prev);
			nextok=get(box[i].nextOk);
			nextko=get(box[i].nextKo);
			int type=getType(box[i]);
			// ml collects pid and every kept id, so the delete removes only rows absent from the
			// graph.
			ml+= ","+box[i].id;
			
			commandes[i]="update wf_def set next_ok = "+nextok+", next_ko="+nextko+
					",prev="+prev+",nom='"+escape.sql(escape.html(box[i].titre))+"',type='"+((char)type)
				+"' where id="+ box[i].id;
		}
		
		commandes[indexMax+1]="delete wf_def,wf_param_def from wf_def left join wf_param_def on wf_def.id = wf_param_def.processid"+
								" where wf_def.groupe ="+pid+" and wf_def.id not in ("+ml+")";
								
		set = ctx.execute(commandes);
		// Any negative result returns -1 before the graph is saved; commands run before it are not
		// undone here.
		while (set.next())
		{	if ( Integer.parseInt(set.value(0))<0) return -1;
		}
		insertGraph();
		return pid;
	}	

	public static void main(String args[]) throws Exception
	{	Contexte ctx = new Contexte();
		int i;
		String nom=null,pid=null;
		byte b[] = new byte[4096];
		
		int j= 0;
		
		if ( args.length> 0) pid = args[j++];
		if (args.length > 1 ) nom = args[j++];	
		
		if ( nom == null ) nom = "inconnu";
				
		// A single read of at most 4096 bytes is parsed as the graph.
		i = System.in.read(b);
		
		WfFlow f = new WfFlow(ctx,new String(b,0,i),pid,0);
		
		f.print();
		
		System.out.println("insert retourne:"+f.insert(nom));
	}
}
