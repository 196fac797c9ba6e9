/*
 * Writes error codes into a Transport. comErr takes a 1-based index into the message table, so
 * comErr(tr,10) gives 9009 with "Pas de Serveur Dispo". appErr prefixes 8000+id to the text, so
 * (5,"x") gives "8005x". getAppErr parses the first four characters back, giving 8005, which holds
 * only while the code has four digits.
 */
package com.elneza;

public class EtnErr 
{
	private static final int ComBase= 9000;
	private static final int AppBase= 8000;
	private static final String [] ComError = {	
		"Famille inexistante",
		"Pas d'instance en cours",
		"Pas d'instance Libre",
		"Classe inexistante",	
		"Commande non implémentée",
		"Erreur Stop Instance",
		"Erreur Start Instance",
		"Syntaxe d'appel incorrecte",
		"Transaction non initialisée",
		"Pas de Serveur Dispo",
		"Connexion impossible"};

	public static void comErr(Transport tr,int errId)
	{
		tr.crErr = errId-1+ComBase;
		tr.crError = ComError[errId-1].getBytes();
	}

	public static void appErr(Transport tr,int errId,String errMsg)
	{
		errId += AppBase;
		if(errMsg == null) errMsg = "";
		tr.appErr = ("" + errId + errMsg ).getBytes();
	}

	public static int getAppErr(Transport tr)
	{
		if(tr.appErr == null) return 0;
		return Integer.valueOf(new String(tr.appErr, 0, 4)).intValue();
	}
}
