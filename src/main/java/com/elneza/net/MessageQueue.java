/*
 * Sends and receives fixed 128-byte UDP datagrams that carry a short text payload tagged with a
 * 64-bit id. A receiving instance is built with a port and run on a thread. Its run loop decodes
 * each valid datagram and stores it in a ring of messages. Callers pull a message out of that ring
 * by id through the static getMessage, which waits until it arrives or the timeout passes. The
 * ring is static, so getMessage needs a receiving constructor to have run first. The host/port
 * constructors send one datagram as soon as they are built.
 */
package com.elneza.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MessageQueue extends DatagramSocket implements Runnable {

   /**
    * Datagram layout: the payload starts at byte 0. Bytes 116–119 hold (length << 16) | 0x4F,
    * bytes 120–123 the high half of the id and bytes 124–127 the low half. So a payload can be at
    * most 116 bytes.
    */
   public final static int MSGSIZE = 128;
   public final static int MAXTHREADS = 10;

   class ItsMessage {

      long   id;
      InetAddress adresse;                                  // Adresse d'origine du packet
      byte[]  msg;
   }

   /**
    * Fixed-size ring shared by the receive thread (put) and callers of getMessage (get), guarded
    * by its own monitor.
    */
   class Liste {

      ItsMessage[] ms;
      int         last;

      synchronized void put(ItsMessage m) {
         // The index advances before the write, so with size 10 the first put fills slot 1 and the
         // tenth fills slot 0. An entry not taken is overwritten after size more puts.
         last++;
         if (last == ms.length) last = 0;
         ms[last] = m;

         notifyAll();
      }

      /**
       * Scans every slot for the first entry with a matching id, clears that slot and returns the
       * entry. Without a match it waits, and any put wakes it to rescan. It returns null once more
       * than timeout ms have passed since entry, or on interruption.
       */
      synchronized ItsMessage get(long id, long timeout) {

         long die;

         die = System.currentTimeMillis();

         while (true) {
            for (int i = 0; i < ms.length; i++) {
               if (ms[i] == null) continue;
               if (ms[i].id != id) continue;
               ItsMessage mm = ms[i];
               ms[i] = null;
               return mm;
            }
            if (System.currentTimeMillis() - die > timeout) break;
            try {
               wait(timeout);
            } catch (Exception ee) {
               return null;
            }
         }
         return null;
      }

      public Liste(int s) {

         ms = new ItsMessage[s];
         last = 0;
      }
   }

   private static Liste li;

   // Les 8 premiers caracteres de s forment un long
   private static long strToLong(String s) {

      int lgt;
      long ret = 0;

      lgt = s.length();
      for (int i = 0; i < 8; i++) {
         ret = ret << 8;
         if (lgt > i) ret = ret | (0xFF & s.charAt(i));
      }
      return ret;
   }

   // lit 4 octets de b a partir de offset

   private int decodeInt(byte b[], int offset) {
      int r = 0;
      for (int i = 0; i < 4; i++) {
         // Big-endian: b[offset] ends up in the top byte; the mask stops sign extension of
         // negative bytes.
         r = (r << 8) | (0xFF & b[offset + i]);
      }
      return r;
   }

   // ecrit n sur 4 octets de b a partir de offset

   private void codeInt(byte b[], int offset, int n) {
      for (int i = 3; i >= 0; i--) {
         b[offset + i] = (byte) (0xFF & n);
         n = n >> 8;
      }
   }

   /**
    * Always returns a fresh message holding the sender's address; the id and payload are filled in
    * later by decodePacket.
    */
   private ItsMessage isOk(DatagramPacket de) {
      ItsMessage m = new ItsMessage();
      m.adresse = de.getAddress();
      return m;
   }

   private boolean decodePacket(ItsMessage m, DatagramPacket de) {
      byte []b;
      int s;

      b = de.getData();

      // The low word is masked to 32 bits so that its sign does not spread into the high word.
      m.id = ((long) decodeInt(b, MSGSIZE - 8)) << 32 | (decodeInt(b, MSGSIZE - 4) & 0xFFFFFFFFL);
      s = decodeInt(b, MSGSIZE - 12);
      // The low 16 bits must hold the 0x4F marker and the upper 16 the payload length, capped at
      // 116. Otherwise the datagram is dropped.
      if ((s & 0xFFFF) != 0x4F) return false;
      if ((s >> 16) > MSGSIZE - 12) return false;
      m.msg = new byte[s >> 16];
      // Copying the payload into a new array lets run reuse its receive buffer.
      System.arraycopy(b, 0, m.msg, 0, m.msg.length);
      return true;
   }

   private byte[]codePacket(long id, String msg) {
      int s;

      // Uses the platform default charset, so the 116 limit counts encoded bytes rather than
      // characters.
      byte[] bs = msg.getBytes();
      s = bs.length;
      if (s > MSGSIZE - 12) return null;
      byte[] b;
      b = new byte[MSGSIZE];

      // The int cast keeps the low 32 bits of each half.
      codeInt(b, MSGSIZE - 4, (int) (id & 0xFFFFFFFF));
      codeInt(b, MSGSIZE - 8, (int) ((id >> 32) & 0xFFFFFFFF));
      codeInt(b, MSGSIZE - 12, (s << 16) | 0x4F);
      System.arraycopy(bs, 0, b, 0, s);
      return b;
   }

   //
   // Lire et mettre dans une liste le prochain message valide
   //

   private void doOnReceive(DatagramPacket de) {

      ItsMessage m;

      m = isOk(de);
      if (m == null) return;
      if (!decodePacket(m, de)) return;
      li.put(m);
   }

   public void run() {

      // After any exception the trace is printed and receiving restarts with a new buffer.
      while (true) {
         try {
            byte[] buf = new byte[MSGSIZE];

            while (true) {
               DatagramPacket de = new DatagramPacket(buf, buf.length);

               System.out.println("En attente .....");
               receive(de);
               System.out.println("OOOOOOOOOOOOOOOOOOO");
               doOnReceive(de);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public MessageQueue(int port) throws Exception {
      super(port);

      // li is static, so building another receiver replaces the ring that getMessage reads.
      li = new Liste(10);
   }

   public MessageQueue(int port, int size) throws Exception {
      super(port);

      li = new Liste(size);
   }


   //
   // Envoyeur
   //

   public MessageQueue() throws Exception {
   }

   /**
    * Returns the raw 128-byte buffer with no decoding or validation.
    */
   public byte[] Receive() throws Exception {
      byte[] buf = new byte[MSGSIZE];
      DatagramPacket de = new DatagramPacket(buf, buf.length);
      receive(de);
      return de.getData();
   }

   private void sendMessage(String host, int port, long id, String msg) throws Exception {
      DatagramPacket de;
      byte[] b;

      b = codePacket(id, msg);
      if (b == null) throw new Exception("Message trop long (116 octets au plus)");
      System.out.println("la...............");
      de = new DatagramPacket(b, b.length, InetAddress.getByName(host), port);
      System.out.println("ici...............");
      send(de);
   }

   /**
    * Sends a single datagram from an ephemeral local port while being constructed.
    */
   public MessageQueue(String host, int port, long id, String msg) throws Exception {

      System.out.println("To :" + host);
      sendMessage(host, port, id, msg);
   }

   public MessageQueue(String host, int port, String id, String msg) throws Exception {

      System.out.println("To :" + host);
      sendMessage(host, port, strToLong(id), msg);
   }

   /**
    * Returns null on timeout or interruption. The payload is decoded with the default charset.
    */
   public static String getMessage(long id, int timeOut) {
      ItsMessage m;

      m = li.get(id, timeOut);
      if (m != null) return new String(m.msg);
      return null;
   }

   public static String getMessage(String id, int timeOut) {
      return getMessage(strToLong(id), timeOut); 
   }

    public static void main(String[] argv) throws Exception {

        if (argv.length == 0) {
            MessageQueue mq;

            // With no arguments it listens on 17778 with a 20-slot ring and fetches ids "132" down
            // to "123". Because get removes by id, arrival order does not matter while the
            // messages fit in the ring.
            mq = new MessageQueue(17778, 20);

            new Thread(mq).start();
            Thread.currentThread().sleep(500);
            for (int i = 9; i >= 0; i--) {
                String s = getMessage("" + (123 + i), 10000000);
                if (s != null) System.out.println(s + " recu a " + System.currentTimeMillis());
                else System.out.println("null");
            }
        }
        else
            if (argv[0].equals("send")) {
                // The "send" mode sends ten datagrams with ids "123" to "132" to the local
                // listener.
                for (int i = 0; i < 10; i++)
                    new MessageQueue("127.0.0.1", 17778, "" + (123 + i), "Message" + i + " enoye a " + System.currentTimeMillis());
            }
    }
}
