package com.elneza.Serveur;

/**
 * statut is 0 while Start runs and then LIBRE or OCCUPE; lastcall is in milliseconds.
 */
public class InstanceInfos {
	/** id du composant */
	Agent	id;
	/** dernier appel de ce composant */
    long	lastcall;		// utime dernier appel
    /** somme du tps d'appel de ce composant */
    long	tpscall;
	/** nombre d'appel de ce composant */
    int	appel;
	/** derniere erreur de ce composant */
	int		lastErr;
	/** statut du composant {LIBRE,OCCUPE} */
    byte	statut;
	/** famille de ce service */
	Object	service;
	/** prochaine instance de la famille */
	InstanceInfos	next;
}
