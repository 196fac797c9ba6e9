/*
 * Uploads a stream as the body of an HTTP PUT, adding a Basic Authorization header when login
 * bytes are given. It returns the text of the first read of the response, or null on an empty
 * reply or any exception. The string overload wraps its text in a stream and delegates.
 */
package com.elneza.net;

import com.elneza.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SendFile {

    public SendFile() { }

    public String send(String url, InputStream is, byte[] login) {

        try {

            URL aURL = new URL(url);
            HttpURLConnection connecte = (HttpURLConnection) aURL.openConnection();

            int estLe;
            OutputStream os;


            connecte.setDoInput(true);
            connecte.setDoOutput(true);
            // For the Basic scheme the login bytes are the "user:password" pair, which is sent in
            // Base64 form.
            if (login != null)
                connecte.setRequestProperty ("Authorization", "Basic " + Base64.encode(login));
            connecte.setRequestMethod("PUT");
            connecte.connect();

            os = connecte.getOutputStream();

            byte[] envoi = new byte[4096];
            // Copies the body in 4096-byte chunks until end of stream. The caller's stream is not
            // closed here.
            while ((estLe = is.read(envoi)) != -1)
                os.write(envoi, 0, estLe);

            os.close();
            // Only one read is made, so at most 4096 bytes of the reply are returned, possibly
            // fewer if it arrives in pieces. The buffer is reused for this.
            estLe = connecte.getInputStream().read(envoi);

            if (estLe > 0)
                return new String(envoi, 0, estLe);
            else
                return null;
        }
        catch (Exception e) {
            // Any failure, including an HTTP error status thrown by getInputStream, is printed and
            // yields null.
            e.printStackTrace();
        }
        return null;
    }

    public String send(String url, String s, byte[] login) {
        // Body bytes use the platform default charset.
        return send(url, new ByteArrayInputStream(s.getBytes()), login);
    }

    public static void main(String [] argv) {

        // Sends standard input as the body. The optional arguments are the target URL and a
        // user:password pair.
        String s = new SendFile().send(argv.length > 0 ? argv[0] : "http://203.0.113.10/depot/nligne.jsp", System.in,
                (argv.length > 1 ? argv[1] : "USER:PASSWORD").getBytes());
    
        System.out.println(s);
    }
}
