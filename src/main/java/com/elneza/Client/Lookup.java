package com.elneza.Client;

import com.elneza.Transport;
import com.elneza.lang.Xdr;

/****************************************************************************/
/* Description:											*/
/* Cette classe est une interface  entre un client et le dispatcher d'ITS */
/****************************************************************************/

public class  Lookup
{

	/**
	 * One path per service number. routes() never fills index 0.
	 */
	private static Strategie[] Chemins;
	private static boolean isInit = false;
	private static int repository = 0;

	/****************************************************************************/
	/* Name:	addChemin							*/
	/* Description:		Met à jour la liste des Chemins				*/
	/*										*/
	/* IN: String[]tabServers		Liste des serveur de géographiquement		*/
	/*				proche par ordre de préférence			*/
	/*										*/
	/*		int DebService		Indice du service dans la liste des Chemins	*/
	/****************************************************************************/
	public static void addChemin(String[] tabServers,  int DebService)
	{
		// Grows the array so index DebService fits, keeping the existing paths.
		if(Chemins.length <= DebService)
		{
			Strategie[] plus = new Strategie[DebService+1];
			System.arraycopy(Chemins, 0, plus, 0, Chemins.length);
			Chemins = plus;
		}
		// An existing path for the service is replaced, not merged.
		if(Chemins.length > DebService && Chemins[DebService] != null)
		{
			Chemins[DebService] = null;
			System.gc();
		}
		// Needs Chemins already built by routes().
		Chemins[DebService] = new Strategie(tabServers);
	}


	/****************************************************************************/
	/* Name:	showInit							   	*/
	/* Description:	Methode de test/debug permettant d'afficher toutes 		*/
	/*			les serveurs contenu dans un tableau de serveurs.	*/
	/*										*/
	/* IN: String[][]Serveurs	Liste des serveurs par service			*/
	/****************************************************************************/
	private static void showInit(String[][] Serveurs)
	{
		for(int i=0; i<Serveurs.length; i++)
			if(Serveurs[i] != null)
				for(int j=0; j<Serveurs[i].length; j++)
					if(Serveurs[i][j] != null)
						System.out.println("service:"+ i +"->" + Serveurs[i][j]);
	}


	/****************************************************************************/
	/* Name:	routes								*/
	/* Description: Methode d'initialisation du tableau de chemins	*/
	/*										*/
	/* IN: String[][]Serveurs	Liste des serveurs par service			*/
	/****************************************************************************/
	private static void routes(String[][] Serveurs)
	{
		Chemins = new Strategie[Serveurs.length];		 	// Cree la liste 
		// Starts at 1, so index 0 stays empty. A service with no servers also keeps a null path.
		for(int i=1; i<Serveurs.length; i++)
			if(Serveurs[i] != null)
				addChemin(Serveurs[i], i);
	}


	/****************************************************************************/
	/* Name:	init									*/
	/* Description: Methode d'initialisation du tableau de Chemins		*/
	/*		Cree un objet Name et initialise la liste de Chemins		*/
	/****************************************************************************/
	private static void init()
	{
		// Reads the repository number and the server table, then builds the paths. isInit is set
		// only after the paths exist.
		Names NomService = new Names();
		repository = NomService.getRepository();
		String[][] Serveurs = NomService.getConfig();
		NomService = null;
		routes(Serveurs);
		isInit = true;
	}

	/****************************************************************************/
	/* Name:	send									*/
	/* Description: Envoie le transport sur le chemin du service demandé	*/
	/*		Initialise les Chemins au premier appel			*/
	/*										*/
	/* IN:	Transport tr			Transport à envoyer, tr.Service		*/
	/*			 					désigne le chemin		*/
	/****************************************************************************/
	
	public static Transport send(Transport tr)
	{
		if(isInit==false) init();
		// tr.Service must name a service that has a path. A missing one throws instead of
		// returning an error transport.
		return Chemins[tr.Service].send(tr);
	}
	
	/****************************************************************************/
	/* Name:	getServiceStat							*/
	/* Description: Methode d'obtention du statut d'un service		*/
	/*		dans un Xdr						*/
	/*										*/
	/* IN:	int debFinServ			Indice du chemin du service		*/
	/*										*/
	/* OUT: Xdr 				statut du chemin		*/
	/****************************************************************************/
	public static Xdr getServiceStat(int debFinServ)
	{
		if(isInit==false) init();
		// The index must name a built path.
		return Chemins[debFinServ].getStatut();
	}
	

	/****************************************************************************/
	/* Name:	changeServ							*/
	/*										*/
	/* IN:	String sauriServeur  		serveur injoignable à changer 		*/
	/*			 					en premier 			*/
	/* IN:	int indiceChemin		indice du chemin dans lequel on doit 	*/
	/*			 					ctte modification		*/
	/****************************************************************************/
	public static void changeServ(String sauriServeur, int indiceChemin)
	{
		// Unlike send, this does not initialise first, so Lookup must already be set up.
		Chemins[indiceChemin].changePrimServeur(sauriServeur);
	}

	/****************************************************************************/
	/* Name:	addServ							*/
	/*										*/
	/* IN:	String sauriServeur  		Nouveau serveur associé à certain 	*/
	/*			 					service 		*/
	/* IN:	byte[] Services 	liste des services associe a un serveur 	*/
	/****************************************************************************/
	public static void addServ(String sauriServeur, byte[] Services)
	{
		int i;
		byte index;
		if(isInit==false) init();
		
		// For each service, the server is added to the existing path. A service with no path yet,
		// or beyond the array, gets a new path holding only this server.
		for(i=0; i<Services.length; i++){
			index = Services[i];
			if(index < Chemins.length && Chemins[index] != null)
				Chemins[index].addServ(sauriServeur);
			else	{
				String saury[] = new String[1];
				saury[0] = sauriServeur;
				addChemin(saury, index);
			}
		}
	}
}
