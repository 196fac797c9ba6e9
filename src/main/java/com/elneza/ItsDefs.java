/*
 * Byte constants shared by both sides for service types, commands, protocols, compression and
 * parameter flags. Numbers repeat across groups (INSTANCIE and SHEXE are both 1), so a value only
 * has meaning in its own field.
 */
package com.elneza;

public class ItsDefs {


	//-------------Definition Service-------------
	public static final byte INEXISTANT=0;
	public static final byte INSTANCIE=1;
	public static final byte SHEXE=1;
	public static final byte PIPEXE=2;
	public static final byte SQL=3;
	public static final byte JNICLASS=4;
	public static final byte TRANSFERT=5;
	public static final byte GATEWAY=8;

	//-------------Definition Commande---------------
	public static final byte STATUT=0;
	public static final byte START=1;
	public static final byte STOP=2;
	public static final byte EXECUTE=3;
	public static final byte BEGINTRANS=4;
	public static final byte COMMIT=5;
	public static final byte ROLLBACK=6;
	public static final byte ADDTRANS=7;

	//------------protocole support-----------------
	public static final byte CMDRESUL=1;
	public static final byte CONSOLE=(byte)2;
	public static final byte RECORDSET=(byte)3;
	public static final byte XML=(byte)4;
	public static final byte CLASS=(byte)5;
	public static final byte ARCHIVE=(byte)6;
	public static final byte PUT=(byte)7;
	public static final byte GET=(byte)8;
	/**
	 * TRIM and COMPRESS are single bits lying outside the numbered protocol values; COMPRESS is
	 * -128 as a byte.
	 */
	public static final byte TRIM=(byte)0x10;
	public static final byte SPECIALSET=(byte)9;
	public static final byte ARRAY=(byte)10;

	//------------protocole support ArrayArchive---------------
	public static final byte COMPRESS=(byte)(1<<7);
	public static final byte GZIP=(byte)0x1;
	public static final byte ZIP=(byte)0x2;

	//-------------Definition Paramètre--------------
	public final static byte PARMINPUT = 0x1;
	public final static byte PARMOUTPUT = 0x2;
	public final static byte PARMIDENTITY = 0x8;	
}
