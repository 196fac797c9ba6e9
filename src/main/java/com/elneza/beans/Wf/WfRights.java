/*
 * Tokenizes a rights expression and prints the last values it found for person, entity, function,
 * relation and profile. The parse is a state machine in fin, whose low byte is the state. Bit
 * 0x100 is set by a token ending in ")" and stops the loop, but states 2 through 7 assign fin
 * outright, which clears that bit. main parses each chunk read from standard input separately.
 */
package com.elneza.beans.Wf;

import com.elneza.beans.Etn;

import java.util.StringTokenizer;

public class WfRights {
	static final int PID=0, EID=1, FID=2, F2ID=3, PFID=4;

	/**
	 * Returns the leading digit run: "12ab" gives "12", and "ab" gives "".
	 */
	String getInt( String mot ) {
		for ( int i = 0; i < mot.length(); i++ )
			if ( mot.charAt( i ) > '9' || mot.charAt( i ) < '0' )
				return mot.substring( 0, i );
		return mot;
	}
	
	public void parseDroits( Etn etn, String zone ) {
		StringTokenizer tk = new StringTokenizer( zone, " =:\t\r\n" );
		int fin = 0;
		String profil = null;
		String pId = null;
		String rel = null;
		String fon = null;
		String ent = null;
		while ( (fin & 0x100) == 0 && tk.hasMoreTokens() ){
			String mot = tk.nextToken().toLowerCase();
			// Tokens before the first "(" leave the state at 0 and are ignored.
			if ( mot.startsWith( "(" ) ) {
				fin = 0x1;
				if ( mot.length() == 1 ) continue;
				mot = mot.substring( 1 );
			}else if ( mot.equals( "et" ) || mot.equals( "and" ) )  {
				continue;
			} else if ( mot.endsWith( ")" ) ) {
				fin |= 0x100;
				if ( mot.equals( ")" ) ) break;
				mot = mot.substring( 0, mot.length()-1 );
			}
			switch ( fin&0xff ) {
				case 0x1 :
					// State 1 consumes one token and discards its digit prefix, then state 2 waits
					// for a keyword.
					getInt( mot );
					fin++;
					break;
				case 0x2 :
					// The keyword prefix chooses which field the next token fills; states 3 to 7
					// store it and return to 2. Example: "(12 personne=5 entite=3)" prints pid 5
					// and entite 3, and the other fields stay null.
					if ( mot.startsWith( "person" ) )
						fin = 0x3;
					else if ( mot.startsWith( "entit" ) )
						fin = 0x4;
					else if ( mot.startsWith( "fonction" ) )
						fin = 0x5;
					else if ( mot.startsWith( "relat" ) )
						fin = 0x6;
					else if ( mot.startsWith( "prof" ) )
						fin = 0x7;
					break;
				case 0x3 :
					pId = mot;
					fin = 0x2;
					break;
				case 0x4 :
					ent = mot;
					fin = 0x2;
					break;
				case 0x5 :
					fon = mot;
					fin = 0x2;
					break;
				case 0x6 :
					rel = mot;
					fin = 0x2;
					break;
				case 0x7 :
					profil = mot;
					fin = 0x2;
					break;
			}
		}
		System.out.println( 
			"pid:"+pId
			+"\nentite:"+ent
			+"\nfonction:"+fon
			+"\nrelation:"+rel
			+"\nprofile:"+profil
		);
	}
	
	public static void main( String[] a ) throws Exception {
		byte[] by = new byte[512];
		WfRights data = new WfRights();
		int i;
		while ( (i=System.in.read( by)) > 0 ) {
			data.parseDroits( null, new String( by, 0, i ) );
		}
	}

}
