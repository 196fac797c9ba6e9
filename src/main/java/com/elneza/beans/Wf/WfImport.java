/*
 * Loads workflow definitions from a SAX stream of Process, Step and Param elements into the wf_def
 * and wf_param_def tables. startElement builds a singly linked list of wfElm records headed by
 * tete: the Process first, then each Step in document order. Attribute names are lowercased and
 * copied by reflection into the fields of the same name, while Param pairs collect in Parm. When a
 * Process closes and no error has been recorded, insert() turns each record into SQL literals,
 * inserts the rows, then chain() converts step names into id lists. Errors collect in erreur and
 * are thrown as a SAXException at endDocument.
 */
package com.elneza.beans.Wf;

import com.elneza.beans.Etn;
import com.elneza.sql.escape;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WfImport extends DefaultHandler {
	Etn etn;
	/**
	 * Head of the record list; the first element is always the one created for the most recent
	 * Process, because startElement resets this to null there.
	 */
	wfElm tete;
	Hashtable Parm;
	String curElm;
	String curVal;
	/**
	 * niveau counts open elements: it rises in startElement and falls in endElement.
	 */
	int state = 0, niveau;
	/**
	 * Once true it stays true, so every later Process in the same document is skipped, and
	 * endDocument throws.
	 */
	boolean abandon;
	ByteArrayOutputStream erreur;

	public WfImport( Etn ctx ) throws Exception {
		etn = ctx;
		tete = null;
		abandon = false;
		erreur = null;
		Parm = new Hashtable();
	}

	/**
	 * The first call creates the buffer and sets abandon; later calls only append. Each message is
	 * followed by a separator line.
	 */
	void setErr( String s ) {
		if ( !abandon ) {
			erreur = new ByteArrayOutputStream();
			abandon = true;
		}
		try {
			erreur.write( s.getBytes() );
			erreur.write( "\n*************\n".getBytes() );
		} catch ( Exception e ) {
		}
	}

	public void characters( char ch[], int start, int length ) throws SAXException {
		// Keeps only the last trimmed text chunk; earlier chunks of the same element are
		// overwritten.
		if ( curElm != null ) curVal = new String( ch, start, length ).trim();
	}

	void newwfElm( Attributes atts, String type ) {
		int i;
		wfElm nelm = new wfElm();
		nelm.type = type;
		for ( i = 0; i < atts.getLength(); i++ ) {
			String name = atts.getLocalName( i ).toLowerCase();
			String value = atts.getValue( i );
			try {
				// An attribute Nom sets field nom. An attribute with no matching field, or one the
				// reflection call cannot set, is recorded through setErr and aborts the import.
				nelm.getClass().getDeclaredField( name ).set( nelm, value );
			} catch ( Exception e ) {
				setErr( e.toString() );
			}
		}
		// Appends at the tail by walking the whole list, so n elements cost O(n²) steps.
		if ( tete == null )
			tete = nelm;
		else {
			wfElm p;
			for ( p = tete; p.next != null; p = p.next )
				;
			p.next = nelm;
		}
	}
	/**
	 * Reads a leading decimal count, then skips to the first unit letter among d (days), m (30-day
	 * months), H (hours), M (minutes) and S (seconds), and returns seconds. With no unit the count
	 * is taken as minutes. Examples: "2d" gives 172800, "90" gives 5400, "3 H" gives 10800. Text
	 * that does not start with a digit, or a count of 0, gives 0. Unit letters are case-sensitive.
	 */
	long setTimeout(String tm ) {
	  if ( tm == null ) return 0;
		tm = tm.trim();
		int finIndex = 0;
		long jour = 0;
	  while ( finIndex < tm.length() ) {
	  	char ch = tm.charAt( finIndex );
	  	if ( ch >= '0' &&  ch <= '9' ) {
	  		jour = 10*jour + ch - '0';
	  		finIndex++;
	  	}
	  	else break;
		}
		if ( 0 == jour ) return 0;
		int indexType = -1;
		// indexType is reassigned on every pass, so it ends as -1 when the string runs out before
		// a unit letter is found.
		while ( finIndex < tm.length() && (indexType=("dmHMS".indexOf( tm.charAt( finIndex ) ))) == -1 )
	  	finIndex++;
	  if ( indexType == -1 ) indexType = 3;
	  switch ( indexType ) {
	  	case 0 : // jours
	  		return 60*60*24*jour;
	  	case 1 : // Mois
	  		return 60*60*24*30*jour;
	  	case 2 : // heures
	  		return 60*60*jour;
	  	case 3 : // minutes
	  		return 60*jour;
	  	case 4 : // secondes
	  		return jour;
	  }
		
		return 0;
	}
	// low byte: synchronous events, second byte: asynchronous events
	int setEvents( String events ) {
		if ( events == null ) return 0;
    StringTokenizer t = new StringTokenizer( events, " ,;:/" );
    int ret = 0;
    while ( t.hasMoreTokens() ) {
    	 String event = t.nextToken().toLowerCase();
    	 if ( event.equals( "start" ) ) ret |= WfTypes.STEP_START;
    	 else if ( event.equals( "valid" ) ) ret |= WfTypes.STEP_VALID;
    	 else if ( event.equals( "reject" ) ) ret |= WfTypes.STEP_REJECT;
    	 else if ( event.equals( "end" ) ) ret |= WfTypes.STEP_END;
    	 else if ( event.equals( "annul" ) ) ret |= WfTypes.STEP_ANNUL;
    	 else if ( event.equals( "async_start" ) ) ret |= WfTypes.ASYNC_START;
    	 else if ( event.equals( "async_valid" ) ) ret |= WfTypes.ASYNC_VALID;
    	 else if ( event.equals( "async_reject" ) ) ret |= WfTypes.ASYNC_REJECT;
    	 else if ( event.equals( "async_end" ) ) ret |= WfTypes.ASYNC_END;
    	 else if ( event.equals( "async_annul" ) ) ret |= WfTypes.ASYNC_ANNUL;
    	 else if ( event.equals( "*" ) ) ret = 0xffff;
    	 else if ( event.equals( "async.*" ) ) ret |= 0xff00;
    	 else if ( event.equals( "sync.*" ) ) ret |= 0xff;
    }
		return ret;
	}
	/**
	 * Rewrites the record's fields in place as SQL literal text: quoted strings or the word null,
	 * the timeout in seconds, the event mask, and def_val as "2" for KO and "1" otherwise. Because
	 * it quotes in place, each record must be prepared exactly once. A non-numeric action_type
	 * throws NumberFormatException out of the handler.
	 */
	void prepare(wfElm pp ) {
		// Records the error, but the insert already in progress continues; the document still
		// fails at endDocument.
		if ( pp.nom == null ) setErr( "Nom obligatoire" );
		pp.timeout = "" + setTimeout( pp.timeout );
		if ( pp.description == null ) pp.description = "null";
		else pp.description = "'" + escape.sql( pp.description ) + "'";
		if ( pp.action == null ) pp.action = "null";
		else pp.action = "'" + escape.sql( pp.action ) + "'";
		if ( pp.rdv == null ) pp.rdv = "OR"; 
		else if ( "AND,OR".indexOf( pp.rdv ) == -1 ) setErr( "Type Rdv incorrect:"+pp.rdv );
		pp.events = ""+setEvents( pp.events );
		if ( pp.def_val == null ) pp.def_val = "1";
		else pp.def_val = pp.def_val.equals( "KO" )?"2":"1";
		if ( pp.action_type == null ) pp.action_type = "0";
		else pp.action_type = "" + Integer.parseInt( pp.action_type.trim() );
		pp.type = escape.cote( pp.type );
	}
	/**
	 * The match ignores case and the first record found wins. An unknown name gives 0, and that 0
	 * is written into the id list.
	 */
	int getIdByName( String nom ) {
		wfElm pp;
		for ( pp = tete; pp != null; pp = pp.next )
			if ( nom.compareToIgnoreCase( pp.nom ) == 0 )
				return pp.id;
		return 0;
	}
	/**
	 * Turns "A, B" into a quoted id list such as '12,13'. A null value, or one with no tokens,
	 * gives the SQL word null.
	 */
	String getListeId( String ListeNom ) {
		if ( ListeNom == null ) return "null";
    StringTokenizer t = new StringTokenizer( ListeNom, "," );
    String liste = null;
    while ( t.hasMoreTokens() ) {
    	 String nom = t.nextToken().trim();
				 int id = getIdByName(  nom);
				 if ( liste == null )
				 	liste = "" + id;
				 else liste += "," + id;
    }
		if ( liste == null ) return "null";
		return "'"+liste+"'";
	}
	/**
	 * Finds every other record whose next_ok or next_ko list contains id. Quotes are changed to
	 * commas so that '12,13' becomes ,12,13, and the search for ,12, matches whole ids only. The
	 * literal null contains no commas and never matches.
	 */
	String getListePrev( int id ) {
		wfElm pp;
		String cle = "," + id+",";
		String liste = null;
		for ( pp = tete; pp != null; pp = pp.next )
			if ( pp.id != id ) {
				String nextOk = pp.next_ok.replace( '\'', ',');
				String nextKo = pp.next_ko.replace( '\'', ',');
				if ( (nextOk+nextKo).indexOf(cle) != -1 
				) {
					if ( liste == null )
						liste = "" + pp.id;
					else liste += "," + pp.id;
				}
			}
		if ( liste == null ) return "null";
		return "'"+liste+"'";
	}
	/**
	 * Two passes are needed: getListePrev reads the id-form next lists of every record, so all of
	 * them must be converted before any prev list is computed.
	 */
	void chain() {
		wfElm pp;
		for ( pp = tete; pp != null; pp = pp.next ) {
			 pp.next_ok = getListeId(pp.next_ok );
			 pp.next_ko = getListeId( pp.next_ko );
		}
		for ( pp = tete; pp != null; pp = pp.next ) {
			pp.prev = getListePrev( pp.id );
			etn.execute( "update wf_def set " 
										+ "next_ok="+pp.next_ok
								+ ",next_ko="+pp.next_ko
								+ ",prev="+pp.prev
								+ " where id="+pp.id
			);
		}
	}
	/**
	 * The Process row is inserted first, and its generated id becomes the groupe of itself and of
	 * every step. A failed step insert stops further inserts, but chain and the parameter insert
	 * still run.
	 */
	void insert() {
		wfElm pp = tete;
		prepare( pp );
		pp.prev = escape.cote( pp.prev );
		pp.groupe=etn.executeCmd(  "insert into wf_def(nom,prev,description,timeout,rdv,events,action_type,action,type,def_val)"
				+ " values ("+escape.cote( pp.nom )+","+pp.prev+","+pp.description
				+","+pp.timeout+",'"+pp.rdv+"',"+pp.events+","+pp.action_type+","+pp.action+","+pp.type+","+pp.def_val+")"
		);
		if ( pp.groupe <= 0 ) return;
		pp.id = pp.groupe;
		// The root row points its groupe at its own id.
		etn.execute( "update wf_def set groupe=id where id ="+ pp.id );
		while ( (pp=pp.next) != null ) {
			prepare( pp );
			pp.groupe = tete.groupe;
			pp.id=etn.executeCmd(  "insert into wf_def(nom,groupe,description,timeout,rdv,events,action_type,action,type,def_val)"
					+ " values ("+escape.cote( pp.nom )+","+pp.groupe+","+pp.description
					+","+pp.timeout+",'"+pp.rdv+"',"+pp.events+","+pp.action_type+","+pp.action+","+pp.type+","+pp.def_val+")"
			);
			if ( pp.id <= 0 ) break;
		}
		chain();
		if ( Parm.size() > 0 ) {
			// Builds one multi-row insert; the trailing comma is cut off before it runs. Row order
			// follows Hashtable enumeration, which is unspecified.
			String sql =  "insert into wf_param_def(processid,nom,valeur) values ";
			for (  Enumeration k = Parm.keys(); k.hasMoreElements() ; ) {
				String nom = (String)k.nextElement();
				String valeur = (String)Parm.get(nom); 
				sql += "(" +tete.id+",'" + escape.sql( nom ) + "','" + escape.sql( valeur ) + "'),";
			}
			etn.execute( sql.substring( 0, sql.length()-1 ) );
		}
	}

	/**
	 * A Param without nom is ignored, and a missing valeur is stored as an empty string. A
	 * repeated nom keeps the last value.
	 */
	void newParm( Attributes atts ) {
		String val = null, nom = null;
		for ( int i = 0 ; i < atts.getLength(); i++ ) {
			String name = atts.getLocalName( i ).toLowerCase();
			if ( name.equals( "nom" ) ) nom = atts.getValue( i );
			else if ( name.equals( "valeur" ) ) val = atts.getValue( i );
		}
		if ( nom != null ) Parm.put( nom, val==null?"":val );
	}

	/**
	 * Element names are compared case-sensitively. Each Process clears the list and the
	 * parameters, so several Process elements in one document are inserted one by one, each at its
	 * own closing tag.
	 */
	public void startElement( String namespaceURI, String sName, String qName, Attributes atts ) {
		curElm = qName;
		niveau++;
		state = 0;
		if ( curElm.equals( "Process" ) ) {
			state = 1;
			tete = null;
			newwfElm( atts, "P" );
			Parm.clear();
		} else if ( curElm.equals( "Step" ) ) {
			state = 2;
			newwfElm( atts, "S" );
		} else if ( curElm.equals( "Param" ) ) {
			state = 3;
			newParm( atts);
		}
	}

	public void endElement( String uri, String local, String qName ) throws SAXException {
		niveau--;
		// Inserting at the closing tag means that every Step belonging to this Process must appear
		// before this tag.
		if ( qName.equals( "Process" ) && !abandon )
			insert();
	}

	public void endDocument ( ) throws SAXException {
		if ( abandon )
			throw new SAXException( erreur.toString() );
	}
}
