package com.elneza.Serveur;

/**
 * One step of a transaction. Service becomes 0 and ins null once that instance has committed or
 * rolled back.
 */
public class TransInfo {
	/** Service de la transaction */
	byte	Service;	
	/** Instance du service utilisé pour la transaction */
	InstanceInfos	ins;
	public	Object	obj;
	/** Transaction suivante */
	TransInfo	next;
}
