package com.elneza.Client;

import com.elneza.Client.Impl.ClientAdm;
import com.elneza.ItsDefs;
import com.elneza.beans.app.GlobalParm;
import com.elneza.lang.ResultSet.ItsResult;
import com.elneza.lang.Xdr;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Name repository: servs.properties lines of service id, service name, server id and server url,
 * turned into server lists per service.
 */
public class Names
{

	private byte repository = 0;
	public String[] Servers,Services;
	public byte[][] Serv_Inst;

	/****************************************************************************/
	/* Chemin des fichiers referentiel, préfixé par le paramètre		*/
	/* ROOT_CLASSES s'il est défini, sinon relatif au répertoire courant	*/
	/****************************************************************************/

	private String nameFic(String nom)
	{
		String root;
		if ( (root = GlobalParm.getParm("ROOT_CLASSES")) != null)
			return root + "/" + nom;
		else return nom;
	}

	/****************************************************************************/
	/* Definition du referentiel de nom, lu dans le paramètre REPOSITORY	*/
	/* s'il n'est pas encore positionné						*/
	/****************************************************************************/

	public void setRepository(int rep)
	{
		this.repository = (byte)rep;
	}
	
	public int getRepository()
	{
		String rep;

		// A repository of 0 means unset, so the REPOSITORY parameter is read on first use.
		if (this.repository == 0)
		{
			if ((rep = GlobalParm.getParm("REPOSITORY")) != null)
				this.repository = (byte) Integer.parseInt(rep);
			else
				this.repository = 0;
		}
		return this.repository;
	}
	
	/****************************************************************************/
	/* Name:	getConfig								*/
	/* Description: Chargement du rferentiel de nom       					*/
	/****************************************************************************/
	
	
	public String[][] getConfig()
	{
		String[][] tabServers = null;
		ItsResult NameRes;

		if (repository==0) getRepository();
		NameRes =  getFromFile();
		tabServers = TableauSet(NameRes);
		NameRes.close();
		System.gc();
		return tabServers;
	}

	
	/**
	 * Asks the repository service on the given server for the service/server list and overwrites
	 * servs.properties with it. Columns match what TableauSet reads: 0 service id, 2 server id, 3
	 * url. Any failure leaves the file unchanged.
	 */
	public void getFromBase(String sauriServ){
		
		try{
		ClientAdm cl = new ClientAdm(sauriServ);
		cl.qry.in = "SELECT s.service_id,s.name ,v.SERVER_ID,concat(lower(v.protocole),'://',v.SERVER_NAME) FROM ITSCAR_SERVER v,ITSCAR_SERVICES s,ITSCAR_SERVICE_INSTANCE i WHERE  v.SERVER_ID = i.SERVER_ID and s.SERVICE_id = i.SERVICE_ID and i.max_instance <> 0 ORDER BY  s.service_id, v.PRIORITY,  v.SERVER_ID ".getBytes();
		// A send result of 0 means success.
		if (cl.send(repository,ItsDefs.EXECUTE)==0 && cl.qry.out!=null){
			System.out.println(new String(((Xdr)cl.qry.out).data));
			updateNames((Xdr)cl.qry.out);
			}
		cl = null;
		}catch(Exception e){}
		
		
	}
	
	private void updateNames(Xdr xd){
		
		try{
		FileOutputStream fout = new FileOutputStream(nameFic("Config/servs.properties"));
		fout.write(xd.data,0,xd.data.length);
		fout.close();
		}catch(Exception e){e.printStackTrace();}
		
	}
	
	// Ne garde que les lignes commençant par un chiffre, sans les retours chariot
	private int bufToXdr(byte[] buf,int rem,Xdr xd){
	
		// Compacts in place. For example "12,a\r\n#x\n" becomes "12,a\n" with Rows=1. This is safe
		// because nl never passes i.
		int nl=0;
		int i=0;
		
		boolean etat1 = true;
				
		for(i=0;i<rem;i++){
			etat1 = buf[i]>='0' && buf[i]<='9';
			if(etat1) xd.Rows++;
			while((i<rem) && (buf[i]!=10)){
				if((etat1==true) && (buf[i]!=10) && (buf[i]!=13)){
					buf[nl] = buf[i];
					nl++;
				}
				i++;
			}
			if(etat1==true){
				buf[nl]=10;
				nl++;
				}
		}
		return nl;
		
	}
	
	

	public ItsResult getFromFile()
	{
		try
		{
			FileInputStream fi = new FileInputStream(nameFic("Config/servs.properties"));
			int rem = fi.available();
			// One spare byte so a last line without a newline can still get one appended in place.
			byte[] buf = new byte[rem + 1];
			fi.read (buf,0,rem);
			fi.close();
			
			Xdr xd = new Xdr();
			xd.Indicateur = new byte[4];
			xd.Indicateur[0] = 4;
			xd.Indicateur[1] = 0;
			xd.Indicateur[2] = 9;
			xd.Indicateur[3] = 10;
			xd.Rows = 0;
			rem = bufToXdr(buf,rem,xd);	
			xd.data = new byte[rem];
			System.arraycopy(buf,0,xd.data,0,rem);

			return new ItsResult(xd);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}

	

	/****************************************************************************/
	/* Name:	TableauSet							*/
	/* Description: Construction du tableau des noms à			*/
	/*		partir de la structure ItsResult					*/
	/*										*/
	/* IN:	ItsResult Ens			structure contenant les DataSets */
	/*										*/
	/****************************************************************************/
	public String[][] TableauSet(ItsResult Ens)
	{
		//array Service		<= N° service,	 =0
		//http service		<= p->nomService, =1
		//N° Serveur		<= 		 =2
		//http Serveur		<= p->NomServeur =3
		int i=0, k=0, p=0, MaxS=0;
		// Service ids must be below 255, and a service can have at most 255 servers.
		byte[] index = new byte[255];
		String[][] tempo = new String[255][];
		while (Ens.next())
		{
			p = Integer.parseInt(Ens.value(0));
			// Rows must come grouped by service id, as the ORDER BY in getFromBase gives them. A
			// service seen again later starts a new list and loses the earlier one.
			if(i!= p)
			{
				index[p]=(byte) p;
				tempo[p] = new String[255];
				i=p; 
				k=0;
			}
			tempo[p][k] = Ens.value(3);
			k++;
			int u = Integer.parseInt(Ens.value(2));
			if(u>MaxS) MaxS = u;
		}
		
		//Transfere le contenu des tableaux intermédiaires tempo
		//dans le tableau des Serveurs final.
		i++;
		String[][] tabServers = new String[i][];
		for(int s=1; s<i; s++)
		{
			if(tempo[s] != null)
			{

				k=0;
				// List length is the run of non-null servers, capped at the highest server id
				// seen.
				while(k<MaxS)
					if(tempo[s][k] == null) break;
					else k++;
				
				tabServers[s] = new String[k];
				for(k=0; k<tabServers[s].length; k++)
					tabServers[s][k] = tempo[s][k];
			}
			tempo[s] = null;
		}
			
		//Nullifie les tableaux intermédiaires. Le Garbage Collector
		//devrait ainsi les effacer. 
		tempo = null;		
		index = null;
		return tabServers;
	}


	public String[] getServices()
	{
		ItsResult ens = getFromFile();
		int i = 0;
		while (ens.next())
			i = Math.max(i, Integer.parseInt(ens.value(0)));
		// Two passes: the first sizes the array by the largest id, then the result is rewound.
		ens.moveFirst();
		String[] list = new String[i + 1];

		while (ens.next())
		{
			int n = Integer.parseInt(ens.value(0));
			// The name comes from the first row of each service. Ids with no rows stay null.
			if (list[n] == null)
				list[n] = ens.value(1);
		}
		ens.close();
		return list;
	}




	public static void main(String arg[])
	{
		// Arguments are only counted, never read.
		if(arg.length != 2) System.out.println("usage Etn.Client.Name repository serveur");
		else
		{
			String [] list = new Names().getServices();
			for(int i=0;i<list.length;i++) System.out.println(" Services ->" + list[i]);
		}
	}

}//class
