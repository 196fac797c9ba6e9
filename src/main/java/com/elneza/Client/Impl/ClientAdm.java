/*
 * A console administration client for a remote admin server reached through Route. It keeps a
 * single Transport in qry, reused by every call. Each request should follow the same order:
 * clear() resets the shared Transport, then send() fills in service and command and replaces qry
 * with the reply, then isErr() and showResult() read that same object. main drives this sequence
 * interactively from stdin, and ping repeats status queries to time round trips.
 */
package com.elneza.Client.Impl;

import com.elneza.Client.Lookup;
import com.elneza.Client.Route;
import com.elneza.ItsDefs;
import com.elneza.Transport;
import com.elneza.com.ItsRemote;
import com.elneza.lang.ResultSet.ItsResult;
import com.elneza.lang.ResultSet.Set;
import com.elneza.lang.Xdr;

import java.io.FileInputStream;

public class ClientAdm {
  String Serveur;
  public Transport qry;
  ItsRemote Connect;
  /**
   * Construit un objet de type ClientAdm
   * 
   * @param url
   *          java.lang.String adresse du serveur d'administration
   * @exception java.lang.Exception
   */
  public ClientAdm(String url) throws Exception {
    // The normalized url is kept so doQuery can reconnect with Route.get after Connect has been
    // dropped.
    this.Serveur = Route.itsUrl(url);
    qry = new Transport();
    // The token is taken from the clock once and reused by send, while ping overwrites it with its
    // loop counter.
    qry.jeton = System.currentTimeMillis();
    this.Connect = Route.get(url);
  }

  /**
   * Failures never escape: the exception sets crErr to 11, puts the message bytes in crError and
   * nulls Connect, so the next call reconnects. String.valueOf turns a null message into the text
   * "null".
   */
  private Transport doQuery(Transport qry) {
    try {
      if (this.Connect == null) {
        this.Connect = Route.get(this.Serveur);
      }
      qry.statut = 1;
      qry = this.Connect.Query(qry);
    } catch (Exception E) {
      System.out.println("Its.Service: an exception occurred:");
      E.printStackTrace();
      qry.crErr = 11;
      qry.crError = String.valueOf(E.getMessage()).getBytes();
      this.Connect = null;
    }
    return qry;
  }

  /**
   * send. Envoie une requete au serveur.
   * 
   * @param service service
   * @param cmd commande
   * @return le code d'erreur de transport
   */
   public int send(int service, int cmd) {
    // service and cmd are cut to one byte, so 300 is sent as 44.
    qry.Service = (byte) service;
    qry.Cmd = (byte) cmd;
    qry.crErr = 0;
    qry.Protocol = ItsDefs.CONSOLE;
    qry = this.doQuery(qry);
    return qry.crErr;
  }
  /**
   * Reads the ServiceId column of each row, in row order, as one byte per row. It returns null for
   * a missing or empty set, or if the cursor runs out before Rows rows.
   */
  private byte[] verify(Set s) throws Exception {
	  
	  if(s == null || s.rs == null || s.rs.Rows < 1) {
		  return (null);
	  }
	  byte[] ids = new byte [s.rs.Rows];
	  s.moveFirst();
	  int i;
	  for(i =0;i<ids.length;i++) {
		  if (s.next() == false) return(null);
		  ids[i] = (byte) Integer.parseInt(s.value("ServiceId"));
	  }
	  return(ids);
  }
  /**
   * Sends the rows as input of command 8 on service 0. Only when the transport reports no error
   * does it register the ids with Lookup for this server. Any exception, including one from a null
   * set, yields false.
   */
  public boolean addService(Set s) {
	 try {

		 if (s.rs.Rows <= 0) {
			 return(false);
		 }
		 byte[] ids = verify(s);
		 if (ids == null ) {
			 return(false);
		 }
		 System.out.println(""+new String(""+ids));
		 clear();
		 qry.in = s.rs;
		 if (send(0,8) != 0) {
			 return(false);
		 }
		 Lookup.addServ(this.Serveur,ids);
		 return(true);
	 }catch (Exception e) {
		 return(false);		   
	 }
  }
    /**
     * Xdr output is printed row by row as name->value, with "Col" plus the index when a column has
     * no name. byte[] output is printed as text and other objects through their toString.
     */
    public void showResult() {
    	
    	if (qry.out == null) {
    		return;
    	}
    	if(qry.out instanceof com.elneza.lang.Xdr) {
    		ItsResult re = new ItsResult((Xdr)qry.out);
    		while (re.next()) {
    			for (int i=0;i < re.Cols ;i++ ) {

    				if (re.ColName[i] != null)
						System.out.println(re.ColName[i] + "->" + re.value(i));
					else
						System.out.println("Col" + i + "->" + re.value(i));
    			}
    		}
    	} else {
    		System.out.println(qry.out instanceof byte[] ? new String((byte[]) qry.out) : qry.out);
    	}
    	
    }
    public boolean  isErr() {
    	// A transport failure (crErr) and an application error (appErr) both count as errors.
    	if (qry.crErr != 0 || qry.appErr != null) {
			return(true);
		}
    	return (false);
    }
    public String getTransportErrText() {
    	if (qry.crError == null) {
    		return "";
    	}
    	return(new String(qry.crError));
    }
    public String getAppErr() {
			if (qry.appErr == null) {
				return "";
			} else {
				return (new String(qry.appErr));
			}
	}
	public void clear() {
		qry.out = null;
		qry.in = null;
		qry.statut = 0;
		qry.crErr = 0;
		qry.crError = null;
	}
	/**
	 * Loads the whole file into qry.in, sized by available(). On failure in stays null, which main
	 * checks.
	 */
	public void getFichier(String F) {
		byte[] k;
		qry.in = null;
		FileInputStream f ;
		try {
			f = new FileInputStream(F);
			k = new byte[f.available()];
			f.read(k);
			f.close();
			qry.in = k;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		

	}
/**
 * An n of 0 means 1000 calls. The loop stops at the first transport error. The elapsed
 * milliseconds are returned only if all n calls succeeded, otherwise 0; for example, 1000 calls in
 * 2500 ms print an average of 2.5 and return 2500.
 */
public long ping(int n) {
	if (n == 0) {
		n =1000;
	}
		long cours = System.currentTimeMillis();
		int i;
		for (i=0;i < n && qry.crErr == 0  ;i++) {
			clear();
			qry.jeton = i+1;
			qry.Service = 0;
			qry.Cmd = ItsDefs.STATUT;
			qry.crErr = 0;
			qry.Protocol = 34;
			if ((qry = doQuery(qry)) == null) {
				break;
			}
		}
		System.out.println("" + qry.crErr);
		long avg = System.currentTimeMillis() - cours;
		System.out.println("Total\tBoucle\tAvg");
		System.out.println("" + avg + "\t" +n + "\t" + ((double)avg / (double)n));
    	if (qry.crErr == 0  && i == n) {
    		return(avg);
    	}
		return(0);
		
    }
    
    
    
    
    
  /**
   * First sends command 0 to service 0 and prints the reply, then loops reading a service number
   * and a command. F exits, 3 runs ping instead of send, and 8 first loads a file as input.
   */
  static public void main(String[] Argv) throws Exception {

    if (Argv.length < 1) {
      System.out.println("usage : ClientAdm hote ");
      System.exit(1);
    }
    ClientAdm    com= new 
      ClientAdm(Argv[0]);
    com.clear();
    com.send(0,0);
    if (com.isErr()) {
    	System.out.println(com.getTransportErrText()+"\n"+com.getAppErr());
    } else {
    	com.showResult();
    }
    String r = "a";

    while (r != "") {
      com.clear();
      int prod = Integer.parseInt(inp("Service (n ou 0 ) ? :"));
      	r = inp("Commande :\n"
    			+ "\t0- Statut Service\n"
    			+ "\t1- Start Instance\n"
    + "\t2- Stop Instance\n"
    + "\t3- Ping \n"
    + "\t8- AddConf\n"
    + "\t9- Del Service\n"
    + "\tF- Fin Administration\n"
    + "\t\t? ");
      
      	if(r.charAt(0) == 'F' ) {
      		System.exit(0);
      	}
      	int ss = Integer.parseInt(r);
      	if(ss == 8 ) {
      		com.getFichier(inp("Fichier:"));
      		if (com.qry.in == null) {
      			// If the file could not be read, command 8 falls back to command 0, so nothing is
      			// sent without input.
      			ss = 0;
      		}
      	}
      	if(ss != 3 ) {
      		com.send(prod,ss);
      	} else {
      		com.ping(0);
      	}
      	if (com.isErr()) {
        	System.out.println(com.getTransportErrText()+"\n"+com.getAppErr());
        } else {
        	com.showResult();
        }
    }
  }

  /**
   * Reads one line from stdin byte by byte, casting each byte to char, and returns it trimmed. An
   * empty line, end of input or an IO error returns "".
   */
  static String inp(String prompt) {
    try {
      StringBuffer Reste = new StringBuffer();

      System.out.print(prompt);
      System.out.flush();
      int c = System.in.read();
      if (c == '\n' || c == -1)
        return "";
      while (c != '\n' && c != -1) {
        Reste.append((char) c);
        c = System.in.read();
      }
      return Reste.toString().trim();
    } catch (Exception e) {
      return "";
    }
  }
}
