/*
 * Keeps the registry of service families and their running Agent instances, and serves requests
 * against it. Familles is indexed by service id, and each Famille keeps a singly linked list of
 * InstanceInfos plus a count, changed only inside Sem. Callers claim an instance by switching it
 * from LIBRE to OCCUPE under Sem, run it, then call FreeInstance to release it and add the elapsed
 * time to its statistics.
 */
package com.elneza.Serveur;

import com.elneza.EtnErr;
import com.elneza.Transport;
import com.elneza.lang.Lock;
import com.elneza.lang.SimplSem;
import com.elneza.util.ItsArray;

import java.io.ByteArrayOutputStream;

public class ServiceInfos {
	private static final byte LIBRE = '\001';
	private static final byte OCCUPE = '\177';
	/**
	 * With 10-second sleeps and 10 taken off per failure, a blocking wait tries three times (30 to
	 * 20, sleep, 20 to 10, sleep, 10 to 0) and gives up after about 20 seconds.
	 */
	private static final int TIMEOUT = 30;
	ItsArray Familles=new ItsArray(10);
	Lock	 Sem=new SimplSem();
	
	public void SemWait() {
		Sem.Wait();
	}
	public void SemFree() {
		Sem.Free();
	}
	/**
	 * The test and the set happen together under Sem, so two threads cannot claim the same
	 * instance; lastcall then marks the start of the call for FreeInstance.
	 */
	public InstanceInfos getFreeInstance(InstanceInfos id) {
		SemWait();
		while (id != null && id.statut != LIBRE)  id=id.next;
		if (id!=null) { id.statut=OCCUPE; }
		SemFree(); if (id!=null) id.lastcall=System.currentTimeMillis();
		return id;
	}
	public InstanceInfos getFreeInstance(Transport ans) {
		Famille fmly = getFmly(ans);
		// Returns null when the service id is out of range or the family has no instances.
		if (fmly == null || fmly.count ==0) return null;
		return getFreeInstance(fmly.first);
	}
	public void FreeInstance(InstanceInfos id) {
		long t = System.currentTimeMillis() - id.lastcall;
		id.tpscall += t;
		id.appel++;
		id.statut=LIBRE;
	}
	// etat=0->OK !=0->KO |attente=10
	public int WaitInstance(InstanceInfos th,boolean blocking) {
		// Claims only this instance and returns 0 when claimed, 1 when busy and not blocking, and
		// 2 on timeout or an interrupted sleep.
		byte stat;
		int wait=TIMEOUT;
		System.out.println("Wait Instance");
		while (true) {
			SemWait();
			stat=th.statut;
			if (stat==LIBRE) th.statut = OCCUPE;
			SemFree();
			if (stat==LIBRE) break;
			System.out.println("Echec getThisInstance");
			if (!blocking) return 1;
			wait = wait - 10;
			if (wait <=0 ) return 2;
			try {
				Thread.currentThread().sleep(10000);
			} catch (Exception e1) {
				return 2;
			}
		}
		return 0;
	}
	public void StartInstance(Famille aF) throws Exception {
		if (  aF.count == aF.max)  throw new Exception("Max Instance atteind");
		InstanceInfos id = new InstanceInfos();
		id.lastcall = 0;
		id.appel    = 0;
		id.lastErr  = 0;
		id.statut   = 0;
		// The class named by classe is loaded by reflection and must implement Agent with a
		// no-argument constructor; Start runs before linking, so a failure leaves the family
		// unchanged.
		Class c= Class.forName(new String(aF.classe));
		id.id		= (Agent)c.newInstance();
		id.id.Start(aF.cmd,aF.parm);
		id.statut   = LIBRE;
		id.service  = aF;
		// New instances go to the list head, so getFreeInstance tries the newest first.
		SemWait();		/* CRITIQUE */
		aF.count++;
		id.next      =aF.first;
		aF.first=id;
		SemFree();
		System.out.println("Instance Id "+aF.id+" demarrée :"+id.id+" classe:"+c.toString());
	}
	private void dropInstance(InstanceInfos th) throws Exception {
		Famille aF=(Famille)th.service;
		InstanceInfos th2=aF.first; 
		boolean find=false;
		SemWait();	/* CRITIQUE */
		// Unlinks th whether it is the head or further down; count drops only when it is found.
		if (aF.first ==th ) {
			aF.first=th.next; find=true; aF.count--;
		} else {
			while (th2.next != null && th2.next != th ) th2=th2.next;
			if (th2.next==th) {
				th2.next=th.next; find=true; aF.count--;
			}
		}
		SemFree();
		if (!find) System.out.println("Non trouve Instance ???");
		else { th.service=null; th.next=null; th=null;
			System.gc();
		}
	}
	private int maxThread() {
		int i,ret;
		Famille aF;
		ret=0;
		for (i=0;i<Familles.count;i++){
			aF = (Famille)Familles.get(i);
			if (aF != null) {
				ret += aF.count;
				}
		}
		return ret;
	}
	private Famille getFmly(Transport ans) {
		byte id=ans.Service;
		// Unknown ids set communication error 1 and return null.
		if (id < Familles.count) return (Famille)Familles.get(id);
		EtnErr.comErr(ans,1);
		return null;
	}
	/**
	 * Writes one tab-separated line of count, name, id, type, class, command and parameter, then
	 * one line per instance with lastcall, call count, last error, status and total call time.
	 */
	public void DumpFamille(ByteArrayOutputStream out,Famille fmly) {
		try {
		if (fmly != null) {
			out.write(Byte.toString(fmly.count).getBytes());
			out.write('\t');
			if (fmly.nom	!= null) out.write(fmly.nom);out.write('\t');
			out.write(Byte.toString(fmly.id).getBytes());out.write('\t');
			out.write(Byte.toString(fmly.type).getBytes());out.write('\t');
			if (fmly.classe!= null) out.write(fmly.classe);out.write('\t');
			if (fmly.cmd	!= null) out.write(fmly.cmd); out.write('\t');
			if (fmly.parm	!= null) out.write(fmly.parm);
			out.write('\n');
		}
		if (fmly.count > 0 ) {
			InstanceInfos id = fmly.first;
			do {
				out.write(String.valueOf(id.lastcall).getBytes());out.write('\t');
				out.write(String.valueOf(id.appel).getBytes());out.write('\t');
				out.write(String.valueOf(id.lastErr).getBytes());out.write('\t');
				out.write(String.valueOf(id.statut).getBytes());out.write('\t');
				out.write(String.valueOf(id.tpscall).getBytes());out.write('\t');
				out.write('\t');
				out.write('\n');
				id= id.next;
			} while (id != null);
		}
		} catch (Exception e2) { e2.printStackTrace(); }
	}
	private void clean(Transport trans) {
		Famille fmly=getFmly(trans);
		boolean endfor;
		InstanceInfos id,idelete;
		if (fmly == null || fmly.count == 0 ) return;
		// An instance that has been busy for more than 6,000,000 ms (100 minutes) counts as stuck;
		// each call stops and drops only the first one found.
		long t = System.currentTimeMillis() - 6000000L;
		endfor=false; id = fmly.first; idelete = null;
		while (id != null && !endfor) {
			if (id.statut == OCCUPE && id.lastcall < t) {
				idelete =id;
				endfor=true;
			} else {
				id = id.next;
			}
		}
		if (idelete!=null) {
			try {
				idelete.id.Stop();
				idelete.id=null;
				dropInstance(idelete);
			} catch (Exception ex7) { ex7.printStackTrace(); }
			System.out.println("check and kill "+trans.Service);
		}
	}
	private void check(Famille fmly,Transport trans) {
	}
	public void StatutServ(Transport trans) {
		Famille fmly;
		ByteArrayOutputStream out;
		byte[] tab;
		try {
		fmly = getFmly(trans);

		// Protocol 33 becomes 32 and falls through to it; 32 replies with two bytes, count then
		// max; 34 replies with the instance total of all families; any other code dumps the
		// requested family, or every family from index 1 when the lookup failed.
		switch (trans.Protocol) {
			case 33	: trans.Protocol=32;check(fmly,trans);
			case 32	: tab = new byte[2];tab[0] = fmly.count;tab[1]=fmly.max;trans.out=tab; break;
			case 34	: trans.out = Integer.valueOf(maxThread());break;
			default : 
				out = new ByteArrayOutputStream();
				if (fmly != null) DumpFamille(out,fmly);
				else 
				 for (int i=1;i<Familles.count;i++) {
					 fmly=(Famille)Familles.get(i);
					 if (fmly == null) continue;
					 DumpFamille(out,fmly);
				 }
				trans.appErr = null;
				trans.out = out.toByteArray();
				out.close();
				break;
		}
		} catch (Exception e1) { EtnErr.comErr(trans,1); 
			EtnErr.appErr(trans,5,e1.getMessage()); e1.printStackTrace(); } 
	}
	public void StartServ(Transport trans) {
		Famille	fmly = getFmly(trans);
		if (fmly == null) return;
		try {
		StartInstance(fmly);
		StatutServ(trans);
		} catch (Exception e9) {
			EtnErr.comErr(trans,7); 
			EtnErr.appErr(trans,1,e9.getMessage());
			e9.printStackTrace(); }
	}
	private void killInstance(Transport trans,InstanceInfos id) {
		if (id != null) {
		try {
			// Stop runs first; if it throws, the instance stays linked and error 6 is reported.
			id.id.Stop();
			id.id=null;
			dropInstance(id);
			} catch (Exception e1) {
				EtnErr.comErr(trans,6); 
				EtnErr.appErr(trans,2,e1.getMessage());
				e1.printStackTrace(); }
		}
	}
	public void StopServ(Transport trans) {
		// Only an idle instance is stopped, and claiming it first keeps it from being handed to
		// another request meanwhile.
		InstanceInfos id = getFreeInstance(trans);
		if (id != null) killInstance(trans,id);
		StatutServ(trans);
	}
	public void ExecuteServ(Transport trans) {
		InstanceInfos id = getFreeInstance(trans);
		if (id == null) { EtnErr.comErr(trans,3); return; }
		try {
			id.id.Execute(trans);
		} finally {
			// Runs even when Execute throws, so the instance does not stay OCCUPE.
			FreeInstance(id);
		}
	}

	public void addService(Transport trans) {
		try {
		ConfService ser = new ConfService(this,trans.in);
		ser = null;
		System.gc();
		trans.Service=0;
		StatutServ(trans);
		} catch (Exception e3) { e3.printStackTrace(); }
	}
	private void delFmly(int Fmly) {
		Famille aF;
		SemWait();
		aF=(Famille)Familles.get(Fmly);
		// Only families with no running instances are removed; the later compact closes up the
		// emptied slot.
		if (aF != null && aF.count==0) {
			aF.classe = null;
			aF.cmd = null;
			aF.parm = null;
			aF.nom = null;
			aF.first = null;
			Familles.set(null, Fmly);
			aF = null;
		}
		SemFree();
	}
	public void delService(Transport trans) {
		int i = trans.Service;
		// Service 0 means try every id from 1 to 255.
		if (i != 0) delFmly(i);
		else for (i=1;i<256;i++) delFmly(i);
		SemWait(); Familles.compact(); SemFree();
		trans.Service=0;
		StatutServ(trans);
	}
	public ServiceInfos() {
		try {
		ConfService ser = new ConfService(this);
		ser = null;
		System.gc();
		} catch(Exception e) { e.printStackTrace(); }
	}
	public static void main(String arg[])	{
		ServiceInfos s = new ServiceInfos();
		return;
	}
}
