package com.elneza.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Datagram client/serveur.
 */
public class Dgram {
	
	final boolean withAck;
	int pksize=512;
	int port;
	InetAddress adr;

	/**
	 *  Chaque datagram donne lieu a l'execution de la methode run
	 */
	class Executor extends Thread{
		DatagramPacket pk;
		DatagramPacket ack=null;public Executor(DatagramPacket ppk){
			pk=ppk;
			if (withAck) ack = new DatagramPacket(new byte[1],1);
		}
		public void run(){
			if (withAck)try{
				// The one-byte ack, always 0, goes back to the sender's address and port from a
				// fresh socket.
				ack.setAddress(pk.getAddress());
				ack.setPort(pk.getPort());
				DatagramSocket dsk = new DatagramSocket();
				dsk.send(ack);
			}catch(Exception e){e.printStackTrace();}
			System.out.println("Msg from:"+pk.getAddress()+"\ndata:"+new String(pk.getData(),0,pk.getLength()));
		}
	}
	
	/**
	 * Usage simple: le serveur se construit avec
	 * public Dgram(port,withAck,adresse);//adresse null=>127.0.0.1
	 * puis serv(); le client utilise public int client(data)
	 * @param pt int
	 * @param wack boolean
	 * @param ad String
	 */
	public Dgram(int pt,boolean wack,String ad) throws Exception{
		port = pt;
		withAck=wack;
		if (ad == null) ad = "127.0.0.1";
		adr = InetAddress.getByName(ad);
	}

	/**
	 * Attend des connexions pour qu'elles soient traitées par un objet Executor
	 */
	public void serv() throws Exception{
		// Binds every local address, since adr is used only by client. The loop never returns.
		DatagramSocket dsk = new DatagramSocket(port);
		while (true){
			try{
				// The Executor is built before receive and started only once the packet is filled.
				// Datagrams longer than pksize are truncated.
				DatagramPacket pk = new DatagramPacket(new byte[pksize],pksize);
				Executor ex = new Executor(pk);
				dsk.receive(pk);
				ex.start();
			}
			catch(Exception e){e.printStackTrace();}
		}
	}
	/**
	 * Send a message
	 *
	 * @param msg String
	 * @return int
	 */
	public int client(String msg){
		byte [] buf = msg.getBytes();
		int rep = 0;
		try{
			DatagramSocket dsk = new DatagramSocket();
			DatagramPacket pk = new DatagramPacket(buf,0,buf.length,adr,port);
			dsk.send(pk);
			if (withAck) {
				buf = new byte[1];
				pk = new DatagramPacket(buf,buf.length);
				// Waits only 10 ms for the ack. A timeout throws and the call returns -1;
				// otherwise it returns the ack byte, or 0 when no ack is used.
				dsk.setSoTimeout(10); // hop on patiente
				dsk.receive(pk);
				rep = buf[0] & 0xff;
			}
			dsk.disconnect();
		}
		catch(Exception e){e.printStackTrace();rep=-1;}
		return rep;
	}
	/**
	 * test|exemple
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			Dgram dg = new Dgram(25000, true, null);
			dg.serv();
		}
		else{
			int n,i,siz=args.length;
			Dgram[] dgs = new Dgram[siz];
			int[] res = new int[siz];
			for (i=0;i<siz;i++) dgs[i] = new Dgram(25000, true, null);
			for (n=0;n<siz;n++) { 
				res[n]=dgs[n].client(args[n]);
			}
			for (i=0;i<siz;i++) System.out.println(args[i]+" result:"+res[i]);
		}
	}
}
