/*
 * Server entry point that executes Transport commands. Status and service commands go to
 * ServiceInfos, and transaction commands go to Transaction. Requests arrive through the Serv
 * socket listener, whose ConnexionWorkers call Query, and the object is also exported in an RMI
 * registry on port 1099 under "Its.Service". The constructor ends in serv.start, which blocks in
 * the accept loop.
 */
package com.elneza.com;

import com.elneza.EtnErr;
import com.elneza.ItsDefs;
import com.elneza.Serveur.ServiceInfos;
import com.elneza.Serveur.ServiceIts;
import com.elneza.Serveur.Transaction;
import com.elneza.Transport;

import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

public class ServCom implements ServiceIts {
    ServiceInfos sv = new ServiceInfos();
    Transaction Trans ;
    Serv serv ;

    public ServCom(String[] args) throws Exception {
        Trans = new Transaction(sv);
        int port = 6543;
        // The port is read after the last colon of the first argument. "host:7000" gives 7000, and
        // plain "7000" also gives 7000 because lastIndexOf returns -1.
        if (args.length != 0 ) 
            port = Integer.parseInt(args[0].substring(args[0].lastIndexOf(':')+1));

        serv = new Serv(this,port,null);
        try {
            // A registry failure is only printed, and the socket listener still starts.
            LocateRegistry.createRegistry(1099).rebind("Its.Service", UnicastRemoteObject.exportObject(this, 0));
        } catch (Exception e) { System.out.println("Its.Service rmi: "+e.getMessage()); }
        serv.start();
    }

    public Transport Query(Transport trans) throws Exception {
        // statut is 2 while the command runs and 3 once handled. ComSpool frees its channel only
        // when the reply's statut is 3.
        trans.statut = 2;

        switch (trans.Cmd) {
            case ItsDefs.STATUT: sv.StatutServ(trans); break;
            case ItsDefs.START: sv.StartServ(trans); break;
            case ItsDefs.STOP: sv.StopServ(trans); break;
            case ItsDefs.EXECUTE: sv.ExecuteServ(trans); break;
            case ItsDefs.BEGINTRANS: Trans.newTrans(trans); break;
            case ItsDefs.COMMIT: Trans.Commit(trans); break;
            case ItsDefs.ROLLBACK: System.out.println("Trans Rollback"); Trans.RollBack(trans); break;
            case ItsDefs.ADDTRANS: Trans.addTrans(trans); break;
            case 8: sv.addService(trans); break;
            case 9: sv.delService(trans); break;
            // Any other command code is reported through EtnErr.comErr with code 5.
            default: System.out.println(" Cmd Hors borne "); EtnErr.comErr(trans,5); break;
        }
        trans.statut = 3;
        if (trans.crErr != 0)
            System.out.println("Err com:"+trans.crErr);

        if (trans.appErr != null)
            System.out.println("AppErr:"+new String(trans.appErr));
        return  trans;

    }
    
    protected void finalize() throws Throwable {
        clean();
    }


    /**
     * Closes the listener and its workers through serv.clean, then drops the service and
     * transaction objects.
     */
    protected void clean() throws Throwable {
        serv.clean();
        sv = null ; Trans = null ;
    }

    /**
     * System.in is closed first. The constructor then blocks in listen, so the following lines run
     * only if it returns or throws.
     */
    public static void main(String[] args) throws Throwable {
        ServCom Si = null;
        try {
            System.in.close();
            Si = new ServCom(args);
            System.out.println("Its.Service.main: an exception occurred:");
            System.out.flush();
        } catch (Exception e) {
            System.out.println("Its.Service.main: an exception occurred:");
            e.printStackTrace();
        }
        if (Si != null)
            Si.clean();
    }
}
