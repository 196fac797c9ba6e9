/*
 * Spreads Transport requests across several remote servers. Each server has a Statistic holding
 * its average response time and its count of pooled free slots. When other threads are inside
 * send, send first takes an idle server from SemQueue; otherwise it tries servers in rising
 * average order, tracked by a bit mask, for up to MAX_TRY rounds. A failure kills or penalizes a
 * server, while a success updates its average and returns it to the pool. MAX_WAIT, MAX_TRY and
 * MAX_SPOOL are static and can be overridden from GlobalParm when constructed.
 */
package com.elneza.Client;

import com.elneza.EtnErr;
import com.elneza.ItsDefs;
import com.elneza.Transport;
import com.elneza.beans.app.GlobalParm;
import com.elneza.com.ItsRemote;
import com.elneza.lang.SimpleLifo;
import com.elneza.lang.Xdr;
import com.elneza.util.ItsArray;

public class Strategie {
	private final static int SERVEUR_MORT =Integer.MAX_VALUE;
	private static int MAX_WAIT = 1000000;
	private static int MAX_SPOOL =10;
	private static int MAX_TRY = 10;

	protected ItsArray Serveurs;
	private SemQueue Sem;

	/**
	 * avg is in ms, appel counts successful calls, reeltps is their total time, echec counts
	 * failures and libre counts slots in the pool.
	 */
	protected class Statistic {
		int avg = Integer.MAX_VALUE;
		long appel;
		long reeltps;
		int echec = 0;
		int libre = 0;
		String url;
		ItsRemote serv;
	}

	/**
	 * Bit i marks server i as already tried in the current round; a long holds 64 such bits.
	 */
	private class pmask {
		long mask = 0;
	}

	/**
	 * A LIFO of free Statistic entries. count is the number of threads waiting, capped at max.
	 */
	private class SemQueue {
		public int count = 0;
		int max;
		SimpleLifo libre;

		protected SemQueue(int max) {
			this.max = max;
			this.libre = new SimpleLifo(MAX_SPOOL);
		}

		/**
		 * Returns at once when nobody is waiting and an entry is free. Otherwise it waits up to 10
		 * s for Free's notify and may return null, in which case send falls back to courtChemin.
		 * It throws when max threads are already waiting.
		 */
		protected synchronized Statistic Wait() throws Exception {
			Statistic S;
			if (count == 0 && (S = (Statistic) libre.get()) != null) {
				return (S);
			}
			if (count == max) {
				throw (new Exception("Max WaitQueue atteind"));
			}
			count++;
			System.out.println("***COUNT***" + count);
			this.wait(10000);
			S = (Statistic) libre.get();
			count--;
			if (S == null) {
				MAX_WAIT = MAX_WAIT + MAX_WAIT;
			}
			System.out.println("***SUCCES***" + count);
			return (S);
		}

		/**
		 * Sets MAX_WAIT to twice this server's average. A failed put is ignored, and the entry is
		 * then not pooled.
		 */
		protected synchronized void Free(Strategie.Statistic S, boolean mask) {
			S.libre++;
			MAX_WAIT = S.avg + S.avg;

			try {
				libre.put(S);
			} catch (Exception e) {
			}
			this.notify();
		}
	}

	private int Wthreads = 0;

	/**
	 * The STATUT reply is an Integer slot count, and that many references to S are pushed into the
	 * pool.
	 */
	private void getInfos(Statistic S) {
		Transport qry = new Transport();
		qry.Service = 0;
		qry.jeton = System.currentTimeMillis();
		qry.Cmd = ItsDefs.STATUT;
		qry.Protocol = 34;
		qry.crErr = 0;
		qry = doQuery(S, qry);
		if (qry.crErr == 0) {
			int nb = ((Integer) qry.out).intValue();
			for (int i = 0; i < nb; i++) {
				Sem.Free(S, false);
			}
		} else {
			System.out.println("" + qry.crErr);
		}
		qry = null;
	}

	/**
	 * A server that connects gets avg 0, so it is tried first. libre is zeroed after getInfos has
	 * raised it.
	 */
	private void connect(Statistic sto) {
		try {
			sto.serv = Route.get(sto.url);
			if (sto.serv != null) {
				sto.avg = 0;
				getInfos(sto);
				sto.libre = 0;
			}
		} catch (Exception E) {
			System.err.println("Serveur ->" + sto.url + E.getMessage());
			sto.serv = null;
		}
	}

	public Strategie(String[] Serveurs) {
		String T;
		if ((T = GlobalParm.getParm("MAX_WAIT")) != null) {
			MAX_WAIT = Integer.parseInt(T);
		}
		if ((T = GlobalParm.getParm("MAX_TRY")) != null) {
			MAX_TRY = Integer.parseInt(T);
		}
		if ((T = GlobalParm.getParm("MAX_SPOOL")) != null) {
			MAX_SPOOL = Integer.parseInt(T);
		}
		this.Sem = new SemQueue(MAX_SPOOL);
		System.out.println("Strategie: MAX_WAIT:" + MAX_WAIT + ", MAX_TRY:" + MAX_TRY + ", MAX_SPOOL:" + MAX_SPOOL);

		this.Serveurs = new ItsArray(Serveurs.length);
		for (int i = 0; i < Serveurs.length; i++) {
			Statistic S = new Statistic();
			S.url = Serveurs[i];
			connect(S);
			this.Serveurs.set(S, i);
		}
	}

	/** choisit, parmi les serveurs non encore essayes, celui de plus faible temps moyen */
	private synchronized Statistic courtChemin(Transport qry, pmask msk) throws Exception {
		// Picks the untried server with the smallest avg, ties going to the lower index, and sets
		// its bit. With avgs {30,10,20} and an empty mask, it picks index 1 (mask becomes 2), then
		// index 2. Dead servers (Integer.MAX_VALUE) remain selectable because courAvg starts at
		// Long.MAX_VALUE, so null comes only when every bit is set.
		Statistic Chemin = null;
		Statistic S;
		long courAvg = Long.MAX_VALUE, toi = 0;
		int i;
		long num = 1;
		for (i = 0; i < Serveurs.count; num += num, i++) {
			if ((num & msk.mask) != 0) {
				continue;
			}
			S = (Statistic) Serveurs.get(i);
			if (S.avg < courAvg) {
				toi = num;
				Chemin = S;
				courAvg = S.avg;
			}
		}
		msk.mask |= toi;
		return Chemin;
	}

	/**
	 * Clearing serv makes the next doQuery retry Route.get. avg Integer.MAX_VALUE ranks the server
	 * last.
	 */
	private void serveurMort(Statistic S, Transport qry) {
		S.libre = 0;
		S.serv = null;
		S.avg = Integer.MAX_VALUE;
		if (qry != null) {
			EtnErr.comErr(qry, 11);
		}
		return;
	}

	protected Transport doQuery(Statistic S, Transport qry) {
		try {
			if (S.serv == null && (S.serv = Route.get(S.url)) == null) {
				serveurMort(S, qry);
				return qry;
			}
			qry.statut = 1;
			if (qry.Service == 12) {
				System.out.println("doQuery serveur:" + S.url + "---" + S.serv);
			}
			qry = S.serv.Query(qry);
			// Only a reply statut of 3 counts as success and is turned into 4. Any other statut,
			// or an exception, kills the server.
			if (qry.statut != 3) {
				serveurMort(S, qry);
			} else {
				qry.statut = 4;
			}
			if (qry.Service == 12) {
				System.out.println("doQuery serveur:" + S.url + "---" + qry.statut);
			}
		} catch (Exception e) {
			serveurMort(S, qry);
		}
		return qry;
	}

	int appels = 0;

	public Transport send(Transport qry) {
		// tentative counts servers tried in this round. Essai counts rounds plus pooled-server
		// failures, bounded by MAX_TRY. Wthreads counts threads inside send.
		int tentative;
		pmask msk = null;
		int Essai;
		appels++;
		Essai = tentative = 0;
		Wthreads++;
		try {
			while (Essai < MAX_TRY) {
				qry.crErr = 0;
				Statistic S = null;
				/**
				 * Si plusieurs threads en attente soit essai d'attraper un servuer libre Sinon c'est que je suis le seul
				 * thread on essaie de faire des appel
				 */
				if (tentative == 0 && Wthreads > 1) {
					try {
						S = this.Sem.Wait();
					} catch (Exception e) {
						EtnErr.comErr(qry, 11);
						Wthreads--;
						return qry;
					}
				}
				if (S == null) {
					// Once every server has been tried, the round resets; the next pass may use
					// the pool again if other threads are waiting.
					if (tentative >= this.Serveurs.count) {
						tentative = 0;
						msk = null;
						continue;
					}
					if (tentative == 0) {
						msk = new pmask();
						Essai++;
					}
					S = courtChemin(qry, msk);
					tentative++;
				} else {
					S.libre--;
				}
				long avg = System.currentTimeMillis();
				qry = doQuery(S, qry);
				if (qry.Service == 12) {
					System.out.println("Err:" + qry.crErr);
				}
				if (qry.crErr != 0) {
					S.echec++;
					if (tentative == 0) { // serveur pris au pool : rendu, et compte comme un essai
						Essai++;
						if (qry.crErr != 9001) this.Sem.Free(S, false);
					}
					// msk is still null only for a pooled server, so 9002 doubles avg only in that
					// case. 9001 kills the server, 9010 and 9011 retry unchanged, and any other
					// code adds 5000 ms.
					switch (qry.crErr) {
					case 9001:
						serveurMort(S, null);
						continue;
					case 9002:
						if (msk == null && S.avg < Integer.MAX_VALUE) {
							S.avg += S.avg;
						}
						continue;
					case 9010:
					case 9011:
						continue;
					default:
						if (S.avg < Integer.MAX_VALUE) {
							S.avg += 5000;
						}
						System.err.println("Serveur Mort" + qry.crErr);
						continue;
					}
				}
				S.appel++;
				// The first success records 1 ms, not the measured time. For example, totals
				// 1+40+70 over 3 calls give avg 37.
				if (S.appel == 1) {
					S.reeltps = 1;
				} else {
					S.reeltps += System.currentTimeMillis() - avg;
				}
				S.avg = (int) (S.reeltps / S.appel);
				this.Sem.Free(S, msk != null);
				Wthreads--;
				return qry;
			}
			System.out.println("maxtry ......");
			EtnErr.comErr(qry, 10);
			Wthreads--;
			return (qry);
		} catch (Exception e) {
			e.printStackTrace();
			EtnErr.comErr(qry, 10);
			Wthreads--;
			return qry;
		}
	}

	/**
	 * Builds a tab-separated Xdr with one line per server and the separators 9 and 10 in the
	 * indicator.
	 */
	public Xdr getStatut() {
		Xdr r = new Xdr();
		r.Rows = this.Serveurs.count;
		r.Indicateur = new byte[4];
		r.Indicateur[0] = (byte) 7;
		r.Indicateur[1] = 0;
		r.Indicateur[2] = (byte) 9;
		r.Indicateur[3] = (byte) 10;
		r.colName = "URL\tAVG\tTPS\tAPPEL\tECHEC\tOCCUPE\tMAX_WAIT\n".getBytes();
		String temp = "";
		for (int i = 0; i < this.Serveurs.count; i++) {
			Statistic S = (Statistic) this.Serveurs.get(i);
			temp += S.url + "\t";
			temp += S.avg + "\t";
			temp += S.reeltps + "\t";
			temp += S.appel + "\t";
			temp += "" + S.echec + "\t";
			temp += "" + S.libre + "\t";
			temp += "" + this.MAX_WAIT + "\n";
		}
		r.data = temp.getBytes();
		return r;
	}

	/**
	 * avg 0 makes courtChemin prefer this server until its next success recomputes the average.
	 */
	public void changePrimServeur(String Serv) {
		for (int i = 0; i < this.Serveurs.count; i++) {
			Statistic S = (Statistic) this.Serveurs.get(i);
			if (Serv.compareTo(S.url) == 0) {
				S.avg = 0;
				break;
			}
		}
	}

	/**
	 * connect also pushes the new server's free slots into the pool through getInfos.
	 */
	public void addServ(java.lang.String Serv) {
		Statistic S = new Statistic();
		S.url = Serv;
		connect(S);
		this.Serveurs.add(S);
	}

}
