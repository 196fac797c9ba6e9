package com.elneza.Serveur;

import com.elneza.EtnErr;
import com.elneza.Transport;
import com.elneza.util.ItsArray;

/**
 * Implementation des transactions [debut|commit|rollback]
 * il y a 2 etapes:
 *	1) l'avancement de la transaction (d1,t1,t2,...,tn)
 *	2) l'operation commit | rollback
 * L'objet de la transaction sert à la mémorisation
 * d'information  (state -> session)
 *
 * Cet objet devient nul  des l'operation commit|rollback lancé
 * par la suite ce même identifiant n'obtient jamais de reposne
 * 
 * Plusieurs transactions sont en parallele, l'identifiant n'en
 * tenu qu'au temps d'execution
*/
public class Transaction {
	/**
	 * One TransId per open token, each found by jeton.
	 */
	ItsArray Transactions=new ItsArray(1);
	ServiceInfos sv;
	/** Liste des transactions pour lesquelles un appel
		commit ou roolback est en attente
	*/
	public class TransId {
		long jeton;
		/** time d'obtention du jeton de tr */
		long date;
		/** Derniere  transaction  de la suite de transactions	 */
		TransInfo	last;
	}
	public Transaction(ServiceInfos sv) {
		this.sv=sv;
	}
	private void DumpTrans(TransId trans) {
		TransInfo aT;
		aT=trans.last;
		System.out.print("jeton	date	last\n");
		System.out.print(trans.jeton+
				"	"+
				trans.date+
				"	"+
				(trans.last == null ? 0 : 1 )+
				"\n");
		while (aT!=null) { 
			System.out.print(
	aT.Service+"	"+
	aT.ins.toString()+"	"+
	aT.obj.toString()+"\n"
		);
			aT=aT.next; 
		}
	}
	private TransId getTrans(Transport trans) {
		TransId aT=null; int i;
		long jeton=trans.jeton;
		for (i=0;i< Transactions.count;i++) { 
			aT =(TransId)Transactions.get(i);
			if (aT != null && aT.jeton == jeton) return aT;
		}
		// An unknown or finished token sets communication error 9.
		EtnErr.comErr(trans,9);
		return null;
	}

/**
 * The list is newest first, so this returns the latest step of the service.
 */
private TransInfo getUniqFmlyInstance(TransId trans,byte Service) {
	TransInfo aT;
	aT=trans.last;
	while (aT != null) {
		if (aT.Service==Service) return aT;
		aT=aT.next; 
	}
	return null;
}
/**
 * Clears this step and every older step of the same service, so callFin ends each instance only
 * once.
 */
private void razInstanceTrans(TransInfo aT) {
	byte Service=aT.Service;
	do {
		if (aT.Service==Service) {
			aT.Service=0;
			aT.ins=null;
		}
		aT=aT.next;
	} while (aT != null);
}

/**
 * Fin de transaction
 */
private void freeTrans(TransId trans) {
	TransInfo  last,aT;
	aT=trans.last;
	while (aT != null) {
		aT.ins=null;
		aT.obj=null;
		last=aT.next;
		aT=null;
		aT=last;
	}
	trans.last = null;
	trans.date = 0;
	// The token is zeroed under Sem, so getTrans no longer finds this transaction.
	sv.SemWait();trans.jeton = 0;sv.SemFree();
}

	public void newTrans(Transport trans){
		TransId aT=new TransId();
		aT.jeton=trans.jeton;
		aT.date=System.currentTimeMillis();
		Transactions.add(aT);
	}
	/** Appel distant avec sauvegarde jeton
	 * Initialise / avance une transaction
	 */
	public void addTrans(Transport trans) {
		TransId aT;
		TransInfo bt,prev;
		InstanceInfos id;
		if ((aT=getTrans(trans))==null) return;
		DumpTrans(aT);
		// A service already in the transaction reuses its instance and waits up to about 20 s for
		// it, so all of its steps run on one instance.
		if ((bt=getUniqFmlyInstance(aT,trans.Service))==null) {
			System.out.println("trans : nouveau");
			id=sv.getFreeInstance(trans);
			if (id == null) { EtnErr.comErr(trans,3); return; }
		} else {
			id=bt.ins;
				System.out.println("trans : "+bt.toString());
			if (sv.WaitInstance(id,true) != 0) { EtnErr.comErr(trans,3); return; }	// waitNT
		}
		prev = bt;
		bt = new TransInfo();
		aT.date = System.currentTimeMillis();
		bt.ins = id;		// assoc inst+commit
		bt.Service=trans.Service;
		// The agent's session object carries from the previous step of the same service.
		if (prev!=null) bt.obj = prev.obj; // copy obj arg
		// The new step goes at the head of the list.
		bt.next = aT.last; aT.last = bt;
		id.id.ExecuteNoCommit(trans, bt);
		// Between steps the instance is LIBRE and may serve other requests.
		sv.FreeInstance(bt.ins);
	}
	// call fin routine et get reponse
	private int callFin(TransInfo aT,int errno,boolean blocking) {
		int nb,etatLock;
		InstanceInfos id;
		nb=0;
		while	(aT!= null) {
				id=aT.ins;
				if (id !=null) { 
					etatLock = sv.WaitInstance(id,blocking);		// waitNT
					if (etatLock ==0) {
						if (errno ==0) { id.id.CommitTrans(aT); if (aT.obj == null) nb++; }
						else		   { id.id.RollTrans(aT); }
						sv.FreeInstance(id);
						razInstanceTrans(aT);
					} else nb++;
				}
				aT=aT.next;
		}
		return nb;
	}
	public void RollBack(Transport trans) {
		TransId aT;
		int nb;
		if ((aT=getTrans(trans))==null) return;
		DumpTrans(aT);
		System.out.println("RollBack.................");
		// At most three passes while steps remain; the transaction is freed afterwards either way.
		nb=1;
		for (int i=0;nb>0 && i<3;i++)
			nb=callFin(aT.last,1,true);
		freeTrans(aT);
	}

	public void Commit(Transport trans) {
        TransId aT;
		if ((aT = getTrans(trans))==null)  return;
		DumpTrans(aT);
		// des instances restent occupees : la transaction reste ouverte pour un nouveau commit ou rollback
		if (callFin(aT.last,0,true) != 0) { EtnErr.comErr(trans,3); return; }
		freeTrans(aT);
	}

}
