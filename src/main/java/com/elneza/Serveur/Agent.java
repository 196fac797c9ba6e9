package com.elneza.Serveur;

import com.elneza.Transport;

/**
 * Implementations are built by class name through a no-argument constructor, and Start runs before
 * the instance can be picked for any request.
 */
public interface Agent {
	/** Demarre une instance de componsant
	 * @param cmd 	La commande de lancement (fichier shell, classe java, ...)
	 * @param parm 	Parametre du service
	 */
	public void Start(byte cmd[],byte parm[])	throws Exception;
	/** Termine une instance de composant
	 * Arret la commande specifiee au {@link Start} 
	 */
	public void Stop()							throws Exception;
	/** Execute la demande demande du client
	 * En precisant in/out
	 */	
	public void Execute(Transport ans);
	/**
	 * Work done here is settled later by CommitTrans or RollTrans, which receive this same
	 * TransInfo.
	 */
	public void ExecuteNoCommit(Transport ans,TransInfo trans);
	/** Valide la transaction courante du component
	 * 
	 */
	public void CommitTrans(TransInfo trans);
	/** Annule la transaction courante du component
	 * 
	 */
	public void RollTrans(TransInfo transInfos);
}
