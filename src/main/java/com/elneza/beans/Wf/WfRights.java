package com.elneza.beans.Wf;

import com.elneza.beans.Etn;

import java.util.StringTokenizer;

public class WfRights {
	static final int PID=0, EID=1, FID=2, F2ID=3, PFID=4;

	String getInt( String mm ) {
		for ( int i = 0; i < mm.length(); i++ )
			if ( mm.charAt( i ) > '9' || mm.charAt( i ) < '0' )
				return mm.substring( 0, i );
		return mm;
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
			String mm = tk.nextToken().toLowerCase();
			if ( mm.startsWith( "(" ) ) {
				fin = 0x1;
				if ( mm.length() == 1 ) continue;
				mm = mm.substring( 1 );
			}else if ( mm.equals( "et" ) || mm.equals( "and" ) )  {
				continue;
			} else if ( mm.endsWith( ")" ) ) {
				fin |= 0x100;
				if ( mm.equals( ")" ) ) break;
				mm = mm.substring( 0, mm.length()-1 );
			}
			switch ( fin&0xff ) {
				case 0x1 :
					getInt( mm );
					fin++;
					break;
				case 0x2 :
					if ( mm.startsWith( "person" ) )
						fin = 0x3;
					else if ( mm.startsWith( "entit" ) )
						fin = 0x4;
					else if ( mm.startsWith( "fonction" ) )
						fin = 0x5;
					else if ( mm.startsWith( "relat" ) )
						fin = 0x6;
					else if ( mm.startsWith( "prof" ) )
						fin = 0x7;
					break;
				case 0x3 :
					pId = mm;
					fin = 0x2;
					break;
				case 0x4 :
					ent = mm;
					fin = 0x2;
					break;
				case 0x5 :
					fon = mm;
					fin = 0x2;
					break;
				case 0x6 :
					rel = mm;
					fin = 0x2;
					break;
				case 0x7 :
					profil = mm;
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
