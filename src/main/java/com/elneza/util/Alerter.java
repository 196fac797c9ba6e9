/*
 * Packs an alert (application, component, code, message, action, plus a send time) into a
 * serialized HashMap encrypted with AES under the shared key clef, and moves it either as an HTTP
 * POST body or as a mail attachment. body and get are the encode/decode pair: the send methods use
 * body, receiveHttp uses get, and receiveMail decrypts the attachment stream itself. receiveHttp
 * rejects messages whose embedded time is more than 30 seconds off. The mail path adds an X-Toucan
 * header holding the sender's IPv4 addresses encrypted under the send time in seconds. The public
 * transport methods catch every exception, return null or false, and record a code in reject,
 * which lastError reads.
 */
package com.elneza.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/*
* Systeme d'alerte
*
*Encodage/decodage sur 128 Bits
*
*/
public class Alerter {

  /**
   * Shared secret for the alert payload; Crypt.setKey keeps only its first 16 bytes, so keys that
   * differ only after byte 16 act the same.
   */
  final String clef;
  /**
   * Allowed clock gap in milliseconds, applied in both directions by receiveHttp: a message
   * stamped 31,000 ms before or after the receiver's clock is rejected.
   */
  final long HTTPTIMEOUT = 30_000;
  /**
   * Error codes stored into reject, one per failing step; 0 means no failure has been recorded
   * yet.
   */
  final int OUTOFDATE = 1000;
  final int BODY=1001;
  final int DECODE=1002;
  final int HTTPSEND=1003;
  final int HTTPRECV=1004;
  final int SENDMAIL=1005;
  final int RECVMAIL=1006;
  /**
   * SMTP host for sendByMail; the two-argument constructor replaces it.
   */
  String SMTP = "localhost";
  Crypt cr = null;
  /**
   * When true, caught exceptions print their stack trace before the error code is set.
   */
  boolean debug = true;
  /**
   * A later success does not clear this, so lastError reports the most recent failure rather than
   * the outcome of the last call.
   */
  int reject=0;

  /**
   * Builds the six-entry map with tm set to the current time in milliseconds as decimal text,
   * serializes it and encrypts the bytes under clef. If serialization throws, returns null with
   * reject set to BODY; if encryption fails, aesEncode itself returns null and reject is left
   * unchanged.
   */
  public byte[] body(String application,String composant,String code,String message,String action) {
      HashMap<String,String> hm = new HashMap<>(8);
      hm.put("application",application);
      hm.put("composant",composant);
      hm.put("code",code);
      hm.put("message",message);
      hm.put("action",action);
      hm.put("tm",System.currentTimeMillis()+"");
      try {
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bais);
        oos.writeObject(hm);
        // Closing before toByteArray flushes the object stream's buffered data; without it the
        // encrypted bytes would be cut short.
        oos.close();
        return cr.aesEncode(clef,bais.toByteArray());
      } catch( Exception e ) {
          if (debug) e.printStackTrace();
          reject=BODY;
      }
      return null;
  }

  /**
   * Reverse of body: decrypts under clef and deserializes the map. A null from decryption makes
   * the stream constructor throw, so it too ends with DECODE.
   */
  public HashMap<String,String> get(byte[]body) {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream( cr.aesDec(clef,body));
      ObjectInputStream ois = new ObjectInputStream(bais);
      return (HashMap<String,String>)ois.readObject();
    } catch( Exception e ) {
      if (debug) e.printStackTrace();
      reject = DECODE;
    }
    return null;
  }

  /**
   * Each instance gets its own Crypt using the default AES algorithm name.
   */
  public Alerter( String clef ) {
    this.clef = clef;
    cr = new Crypt();
  }

  public Alerter( String clef, String mailSrv ) {
    this(clef);
    SMTP = mailSrv;
  }

  // http send
  public ByteArrayOutputStream sendByHttp(String url,String application,String composant,String code,String message,String action) {
    try {
      URL u = new URL(url);
      HttpURLConnection huc = (HttpURLConnection)u.openConnection();
      huc.setDoInput(true);
      huc.setDoOutput(true);
      byte[] body;
      body = body(application,composant,code,message,action);
      huc.setRequestProperty("Content-Type","application/octet-stream");
      huc.setRequestProperty("Content-Length",body.length+"");
      huc.connect();
      OutputStream oos = huc.getOutputStream();
      oos.write(body);
      oos.close();
      if (huc.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
      ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
      InputStream is = huc.getInputStream();
      byte[] b = new byte[1024];
      int n;
      while((n = is.read(b)) != -1) {
         baos.write(b,0,n);
      }
      is.close();
      huc.disconnect();
      return baos; // reponse brute du serveur
    } catch( Exception e ) {
      if (debug) e.printStackTrace();
      reject = HTTPSEND;
    }
    return null;
  }

  /**
   * Server side: reads the whole request, decrypts it with get and checks tm against this host's
   * clock. Example: tm 20,000 ms in the past gives tps 20,000 and passes; 40,000 gives OUTOFDATE.
   * A failed decode leaves hm null, so hm.get throws and the code ends as HTTPRECV, replacing
   * DECODE.
   */
  public HashMap<String,String> receiveHttp(InputStream is) {
    try {
        byte[] b = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        int n;
        while((n = is.read(b)) != -1) {
           baos.write(b,0,n);
        }
        HashMap<String,String> hm = get(baos.toByteArray());
        long tps = System.currentTimeMillis()-Long.parseLong(hm.get("tm"));
        if( tps > HTTPTIMEOUT || tps < -HTTPTIMEOUT ) {
          reject = OUTOFDATE;
          return null;
        }
        return hm;
    } catch( Exception e ) {
      if (debug) e.printStackTrace();
      reject = HTTPRECV;
    }
    return null;
  }

  /**
   * Joins with commas the addresses of each interface that is up, not loopback and not virtual.
   * Text longer than 16 characters is taken as IPv6 and skipped. Two distinct fixed fallback
   * strings tell the no-address case apart from an exception.
   */
  String listIps() {
      try {
            String res=null;
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while( ifaces.hasMoreElements()) {
              NetworkInterface iface = ifaces.nextElement();
              if( iface.isUp() && !iface.isLoopback() && !iface.isVirtual()) {
                Enumeration<InetAddress> iplist = iface.getInetAddresses();
                while( iplist.hasMoreElements()) {
                  String ip = iplist.nextElement().getHostAddress();
                  if( ip.length() > 16 ) continue; // IPv6 ...
                  if( res == null ) res = ip; else res+=","+ip;
                }
              }
            }
            if (res==null) res = "127.0.0.5";
            return res;
      } catch(Exception e ) {
          if (debug) e.printStackTrace();
      }
      return "127.0.0.4";
  }

  /**
   * Encrypts the address list under the decimal text of tps in whole seconds, then hex-encodes it
   * in Crypt's low-nibble-first order. Example: tps 12,345,678 gives the key text 12345. Any
   * failure returns the fixed string toucan.
   */
  String hashAdr(long tps) {
      try {
            String list = listIps();
            // Whole seconds so the receiver can rebuild the key from the mail Date header, which
            // carries only whole seconds.
            long tofs = tps/1_000;
            String tos = ""+tofs;
            byte[] b = list.getBytes();
            return cr.bytes2Hexa(cr.aesEncode(tos,b));
        } catch(Exception e ) { if (debug) e.printStackTrace(); }
      return "toucan";
  }

  /**
   * Rebuilds the same seconds key from tps and decrypts the hex text; returns null if decryption
   * fails.
   */
  String unHashAdr(String hash,long tps) {
    long tofs = tps / 1_000;
    String tos = ""+tofs;
    return cr.aesDecode(tos,hash);
  }

  /**
   * Sends one mail whose single attachment, toucan.toucan, holds the encrypted alert and whose
   * X-Toucan header holds the sender addresses. One tps value sets both the Date header and the
   * header key, and that shared value is what lets receiveMail decode the header. Returns true
   * once Transport.send returns.
   */
  public boolean sendByMail(String to,String from,String subject,String application,String composant,String code,String message,String action) {
     // envoi d'un mail contenant en attachement notre message
     try {
        Properties props = new Properties();
        props.put("mail.smtp.host",SMTP);
        Session session = Session.getInstance(props,null);
        long tps = System.currentTimeMillis();
        Message msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        msg.setSentDate(new Date(tps));
        msg.setSubject(subject);
        msg.addHeader("X-Toucan",hashAdr(tps));
        msg.addRecipient(Message.RecipientType.TO,new InternetAddress(to));
        Multipart mp = new MimeMultipart();
	MimeBodyPart mbp = new MimeBodyPart();
	mbp.setFileName("toucan.toucan");
	mbp.setContent(body(application, composant, code, message, action), "application/octet-stream");
	mp.addBodyPart(mbp);
	msg.setContent(mp);
        Transport.send(msg);
      return true;
    } catch( Exception e ) {
      if (debug) e.printStackTrace();
      reject = SENDMAIL;
    }
    return false;
  }
  
  /**
   * Parses a raw MIME message, recovers the sender addresses from X-Toucan using the Date header
   * as key, and decrypts the first body part as a stream under clef. The decoded map gets an extra
   * ips entry. Unlike receiveHttp, no age check is made. A missing header, date or body part
   * throws and sets RECVMAIL.
   */
  public HashMap<String,String> receiveMail(InputStream is) {
    // lecture du message et decodage
    try {
      Message msg = new MimeMessage(null,is);
      Date dt = msg.getSentDate();
      String[] hd = msg.getHeader("X-Toucan");
      GregorianCalendar gc = new GregorianCalendar();
      gc.setTime(dt);
      long tps = gc.getTimeInMillis();
      String ips = unHashAdr(hd[0],tps);
      MimeMultipart mmp = (MimeMultipart)msg.getContent();
      MimeBodyPart mbp = (MimeBodyPart)mmp.getBodyPart(0);
      InputStream im = cr.aesDecodeInput(clef,mbp.getInputStream()); // Attachement message
      ObjectInputStream in = new ObjectInputStream(im);
      HashMap<String,String> hm = (HashMap<String,String>)in.readObject();
      in.close();
      hm.put("ips",ips);
      return hm;
    } catch( Exception e) {
      if (debug) e.printStackTrace();
      reject=RECVMAIL;
    }
    return null;
  }

  public int lastError() {
    return reject;
  }

  /**
   * Demo: sends a sample alert through the host named in args[0], then decodes a saved MIME
   * message from the path in args[1], printing both results.
   */
  public static void main(String[] args) throws Exception {
          Alerter al = new Alerter("essai_2", args.length > 0 ? args[0] : "mail.example");
          boolean b = al.sendByMail("alerte@mail.example", "alerte@mail.example", "test1", "giga_appli", "parmail", "1234", "un message", "sans action");
          System.out.println(b);
          FileInputStream fin = new FileInputStream(args.length > 1 ? args[1] : "/tmp/mime");
          HashMap<String,String> hm = al.receiveMail(fin);
          System.out.println("result:"+hm);
          fin.close();
  }

}
