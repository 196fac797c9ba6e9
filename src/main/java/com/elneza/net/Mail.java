/*
 * Sends one message over a plain SMTP dialogue on port 25, using public fields the caller sets
 * beforehand. send runs the exchange in a fixed order (greeting, HELO, MAIL FROM, one RCPT TO per
 * comma-separated address in to, DATA, headers, a multipart/mixed body with an optional base64
 * attachment, the final dot, QUIT). It returns 0 on success, or a code from 1 to 6 at the first
 * unexpected reply. getAnswer reads replies and stores the code in status; sendCommand and
 * writeHeader write to the socket, and sendCommand also copies each line to the debug file opened
 * by send.
 */
package com.elneza.net;

import com.elneza.util.Encode64;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.util.StringTokenizer;

public class Mail  {
	protected static final String CRLF = "\r\n";

	public String server;               // nom du serveur 
	public String from;                 // expediteur
	public String to;                   // destinataires separes par des virgules
	public String cc;         //        .cc
	public String bcc;        //        .bcc
	public String subject;              //     .subject
	public String contentType;
	public String body;                 // corps du message
	public String file;                 // le file si il y en a un (si le contenu est pdf ou doc)
	public String login;                // si smtp necessite une authentification
	public String password;

	private byte[] Enc64;
	byte[] tmp;
	/**
	 * Opened by send; receives every line passed to sendCommand and the raw attachment bytes.
	 */
	OutputStream OutDbg;
	Socket socket;
	OutputStream sockOut;    // Pour envoyer des choses au server
	BufferedReader sockIn; // Pour récupérer des choses du serveur
	/**
	 * Three-digit code of the last reply parsed by getAnswer.
	 */
	int status;              
	
	public Mail(String server) {
		this.server=server;
	}
	

	/**
	 * Skips continuation lines of a multi-line reply (fourth character '-', e.g. "250-SIZE") and
	 * parses the code from the final line, e.g. "250 OK". At end of stream or on a non-numeric
	 * code it returns null and status keeps its previous value.
	 */
	private String getAnswer() throws Exception {
		String line = sockIn.readLine();
		while (line != null && line.length() > 3 && line.charAt(3) == '-') line = sockIn.readLine(); // reponse multi-lignes
		
		try { status = Integer.parseInt( line.substring(0,3) ); }
		  catch (Exception e) { line=null; }
		return line;
	}

	public int send(String debugFile) throws Exception {
		// The header declares ten dashes before this number; body lines add the two MIME dashes,
		// giving twelve.
		int boundary=123456789;
		
		// Connexion.
		socket         = new Socket(server, 25);
		sockIn         = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		sockOut       = socket.getOutputStream();
		// Recreated on each send, overwriting debugFile.
		OutDbg=new FileOutputStream(debugFile);	// copie de ce qui passe sur le socket

		// Connexion réussie ?
		String answer;
		
		// Return codes 1 to 6 identify the step whose reply was unexpected.
		if ((answer=getAnswer()) == null || status != 220)  {
			return 1;
		}

		// HELO
		sendCommand( "HELO " + server );
		// HELO sends the server's own name as the client identity.
		answer=getAnswer();
		System.out.println(""+answer);
		if (status != 250) {
			return 2;
		}

		// MAIL
		sendCommand( "MAIL FROM: <" + from + ">" );
		answer=getAnswer();
		System.out.println(""+answer); 
		if (status != 250) {
			return 3;
		}

		// RCPT
	    StringTokenizer st=new StringTokenizer(to,",");
	   
	    // StringTokenizer drops empty tokens, so a trailing comma adds no recipient; the first
	    // refused address returns 4.
	    while (st.hasMoreTokens()) { 
	    	String rcpt=st.nextToken();
	    	sendCommand( "RCPT TO: <" + rcpt + ">" );
			answer=getAnswer();
			System.out.println(""+answer);
			if (status != 250) {
				return 4;
			}
	    }

		// DATA
		sendCommand( "DATA" );
		answer=getAnswer();
		// 354 means the server now takes message content up to a line holding only ".".
		if ( answer == null || status != 354) {
			return 5;
		}

		// Entetes
		writeHeader( "From",  from , OutDbg);
		// One trailing comma is removed, e.g. "a@x,b@y," becomes "a@x,b@y".
		writeHeader( "To", to.endsWith(",") ? to.substring(0,to.length()-1) : to , OutDbg);
		writeHeader( "Subject", subject, OutDbg);
		writeHeader( "MIME-Version", "1.0", OutDbg);
		// The embedded CRLF makes writeHeader fold the boundary onto a continuation line.
		writeHeader( "Content-Type", "multipart/mixed;" + CRLF + "\tboundary=\"----------" + boundary + "\"",OutDbg);
		
		//  Un CR LF pour passer dans le contenu du mail (le corps). Juste ici.
		sendCommand("");

		sendCommand( "------------" + boundary );
		// Without contentType the part is text/plain; either way it is declared 8bit and sent
		// unchanged.
		if ( contentType == null) {
			writeHeader( "Content-Type", "text/plain;", OutDbg);
			writeHeader( "Content-Transfer-Encoding", "8bit", OutDbg);
		}
		else {
			writeHeader( "Content-Type", "" + contentType + ";", OutDbg);
			writeHeader( "Content-Transfer-Encoding", "8bit", OutDbg);
		}	
		
		// blanche pour lance le mixe
		sendCommand( "" );
		sendCommand( this.body );

		if(file != null)
		{
		  String fichier="" + file;
		  // The name after the last '/', or the whole path when there is none.
		  String f_name="" + file.substring(fichier.lastIndexOf("/") + 1,fichier.length());

		  sendCommand( "" );
		  sendCommand( "------------" + boundary );
		  // The type depends only on the last three characters: "pdf" gives application/pdf and
		  // anything else application/msword, e.g. /tmp/r.pdf is sent as r.pdf.
		  if(fichier.substring(fichier.length() - 3,fichier.length()).equals("pdf") ) {
			writeHeader( "Content-Transfer-Encoding", "base64", OutDbg);
			writeHeader( "Content-Type", "application/pdf;name=" + f_name, OutDbg);
			writeHeader( "Content-Disposition", "attachment;" + CRLF + "filename=" + f_name, OutDbg);
		  }
		  else        //  "application/msword"
		  {
			writeHeader( "Content-Transfer-Encoding", "base64", OutDbg);
			writeHeader( "Content-Type", "application/msword;name=" + f_name, OutDbg);
			writeHeader( "Content-Disposition", "attachment;" + CRLF + "filename=" + f_name + "", OutDbg);
		  }
		  sendCommand( "" );
		  outputAttachment(OutDbg);
		}

		// Fin du message.
		sendCommand( CRLF + "------------" + boundary + "--" );    
		sendCommand( "" );
		sendCommand( "." );
		answer=getAnswer();

		if (answer == null || status != 250) {
			return 6;
		}

		// QUIT le serveur
		sendCommand( "QUIT" );
		// The reply to QUIT is not read.
		sockIn.close();
		sockOut.close();
		socket.close();
		return 0;
	}
	
	/**
	 * Reads file in 1024-byte blocks, writes each through an Encode64 wrapping the socket stream,
	 * and copies the raw block to the debug stream; send calls it only when file is non-null.
	 */
	public void outputAttachment(OutputStream OutDbg) throws IOException {
		InputStream input=new FileInputStream( file.substring(0, file.length())) ;
		byte[] tmp=new byte[1024];
		Encode64 e=new Encode64(sockOut);
		int rd;
		while ((rd=input.read(tmp)) > 0) {
			e.write(tmp, 0, rd);
			OutDbg.write(tmp,0,rd);			// copie brute dans le fichier de debug
		}
		e.flush();
		System.out.println("fichier" + file.substring(0,file.length()-3));	
		input.close();
	}

	/**
	 * Returns the text before '(' for "a@x (Name)", the part inside <> for "Name <a@x>", and
	 * otherwise the trimmed input; the '(' form is checked first.
	 */
	private String getRealAddress(String addr) {
		int index;

		if ( -1 != (index=addr.indexOf('(')) ) return addr.substring(0,index).trim();
		if ( -1 != (index=addr.indexOf('<')) ) {
			int index2 = addr.indexOf('>',index);
			if ( index2 != -1 ) {
				return addr.substring(index + 1, index2).trim();
			}
		}
		return addr.trim();
	}

	/**
	 * Sends RCPT TO for each non-blank entry without reading the replies.
	 */
	private void sendRecipients(String recipients) throws IOException {
		if ( null != recipients ) {
			StringTokenizer st = new StringTokenizer( recipients, "," );
			while ( st.hasMoreTokens() ) {
				String add = st.nextToken().trim();
				if ( add.length() > 0 )
					sendCommand( "RCPT TO: " + getRealAddress(add) );
			}
		}
	}

	/**
	 * Splits value on line breaks: the first line gets "name: ", later lines a tab, and each ends
	 * with CRLF. An empty value writes nothing, not even the name.
	 */
	private void writeHeader( String name, String value, OutputStream OutDbg) throws IOException {
		boolean firstline = true;
		BufferedReader reader = new BufferedReader(new StringReader(value));
		try {
			String line;
			while ( null != (line = reader.readLine()) ) {
				if ( firstline ) {
					sockOut.write((name).getBytes());
					sockOut.write(": ".getBytes());
					System.out.println(name);
					System.out.println(": ");
					firstline = false;
				}
				else {
					sockOut.write("\t".getBytes());
					System.out.println("\t");
				}
				sockOut.write(line.getBytes());
				System.out.println(line);
				sockOut.write(CRLF.getBytes());
				System.out.println(CRLF);
			}
		}
		finally {
			reader.close();
		}
	}


	/**
	 * Each command is flushed at once so the server has it before getAnswer blocks; OutDbg must
	 * already have been opened by send.
	 */
	private void sendCommand( String command )
		throws IOException {
		System.out.println(command);
		sockOut.write(command.getBytes());
		sockOut.write(CRLF.getBytes());
		sockOut.flush();
		OutDbg.write(command.getBytes());
		OutDbg.write(CRLF.getBytes());
		OutDbg.flush();
	}
	
	//
	// test
	public static void main (String args[]) throws Exception {
		// Manual test; the server name comes from args[0] when given.
		Mail myMail=new Mail(args.length > 0 ? args[0] : "smtp.laposte.net");
		
		myMail.from="alice@mail.example";
		myMail.contentType=" text/html";
		myMail.subject="Il est pas beau mon step  ?";
		myMail.to="bob@mail.example,alice@mail.example,";
		myMail.body="c'est un autre test, le dernier ";
		myMail.file=null;
		// Prints the step code from send, 0 on success.
		System.out.println("ret="+myMail.send("debug.txt"));
	}


}
