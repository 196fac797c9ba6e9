package com.elneza.Serveur;

/**
 * ServiceInfos changes count and first together under its semaphore; first heads a list of count
 * instances.
 */
public class Famille {
	/** Nom de l'id du service */
	byte	id;
	/** Type  du service */
	byte	type;
	/** nombre d'instance de cette famille */
	byte	count=0;
	/** nombre maximun d'instance autorisé  de cette famille */	
	byte	max;
	/** Nom de ce service du service */
	byte[]	nom;
	/** Nom de la classe de ce service du component (usage Java) */
	byte[]	classe;
	/** Command de ce service (usage Shell) */
	byte[]	cmd;
	/** Paramets de ce service */
	byte[]	parm;
	/** premiere instance de ce service */
	InstanceInfos	first;
}
