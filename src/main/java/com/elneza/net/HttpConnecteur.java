/*
 * Wraps HttpURLConnection to send GET or form POST requests, using a shared cookie cache, default
 * headers, optional Basic authentication, and proxy and SSL settings read from a configuration
 * map. The constructor reads the map once: it may set process-wide javax.net.ssl system
 * properties, collects entries prefixed "_$ENT:" as global headers and builds the Proxy.
 * connectUrl does the work: it merges per-call flags with defFlags, prepares the connection, sends
 * cookies, headers and any POST body, records status, message and headers in fields, and recurses
 * on 401 or 302. getUrl and postUrl call it and return the body only on 200, and the getters
 * report on the most recent request made by this instance.
 */
package com.elneza.net;

import com.elneza.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Acts as its own HostnameVerifier so connectUrl can install it on HTTPS connections when
 * NO_VERIFY is set.
 */
public class HttpConnecteur implements HostnameVerifier {
	// -- CONFIGURABLES
	public static final int POST_METHOD=1;			// default GET
	/**
	 * Flags are single bits so callers combine them with |, e.g. POST_METHOD|BASIC_AUTH = 3, and
	 * connectUrl also ORs in defFlags.
	 */
	public static final int BASIC_AUTH=2;			// formate/passez Authorization=BasicAuth   ou utilisation des ids globaux setBasicAutent
	public static final int NO_VERIFY=8;			// trace ssl host verification
	public static final int AUTO_REDIR=16;			// auto redir 
	public static final int ALL_COOKIES=32;			// ignore cookie path
	public static final int ADD_REFERER=64;			// add Referer header
	public static final int NO_REDIR=128;			// don't redirect
	/**
	 * Only read by dbg, which returns its input unchanged when this bit is in defFlags.
	 */
	public static final int NOPAGES=8192;			// dont use

	// -- STATIC
	final int MAXREDIR=8;
	public void setDebug(boolean v) {
		debug=v;
	}
	/**
	 * Only logs the two host names, then returns whatever the platform default verifier decides,
	 * so NO_VERIFY adds tracing without changing acceptance.
	 */
	public boolean verify(String hostname, SSLSession session) {  	// Verification Host SSL
		System.out.println("verify:"+hostname+" peerHost:"+session.getPeerHost());
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}

	// -- Privees
	boolean debug=false;			// debug level 
	int status;							// last Http status
	String lastMessage;						// last Http message
	/**
	 * Replaced on each connectUrl call, so after redirects it holds the headers of the last hop.
	 */
	Map<String,List<String>> headers;	// Last Headers
	/**
	 * Set when connectUrl returns and sent as Referer when ADD_REFERER is set.
	 */
	String lastUrl;
	int defFlags=0;
	Proxy proxy;
	Cookies CacheCookies;
	HttpURLConnection con=null;
	/**
	 * Redirect budget passed by getUrl and postUrl, which reset it to MAXREDIR afterwards, so
	 * setMaxRedir only affects the next of those calls.
	 */
	int maxRedirect=MAXREDIR;
	/**
	 * Filled by the constructor from conf keys prefixed "_$ENT:" with the prefix stripped, and
	 * sent on every request before per-call headers.
	 */
	HashMap <String,String> GlobalHeaders=null;		// defaut headers
	HashMap<String,Object> conf;					// configuration
	/**
	 * Location of the latest 302, kept even when the redirect is not followed.
	 */
	String lastLocation;

	// -- Publiques
	public void razCookie() {
		// Replaces the cache, so any Cookies object passed to the constructor is no longer read or
		// updated by this instance.
		CacheCookies=new Cookies();
	}
	public void razGlobalHeader(String name) {
		GlobalHeaders.remove(name);
	}
	public void razGlobalHeaders() {
		GlobalHeaders.clear();
	}
	public void addGlobalHeader(String key,String val) {
		GlobalHeaders.put(key, val);
	}
	public int getDefaultFlags() {
		return defFlags;
	}
	public void setDefaultFlags(int flg) {
		defFlags=flg;
	}

	/**
	 * Header index 0 is the status line, so enumeration starts at 1 and stops only when both key
	 * and value at n are null.
	 */
	void getRespHeader(HttpURLConnection con) throws IOException {
		int n=1;
		String key;
		
		System.out.println("Reponse"+con.getResponseCode()+" msg:"+con.getResponseMessage());
		while ((key=con.getHeaderFieldKey(n)) != null || con.getHeaderField(n) != null) {
			System.out.println(""+key+" ->"+con.getHeaderField(n));
			n++;
		}
	}
	
	void dumpRequestHeaders(HttpURLConnection con) {
		Map<String,List<String>>  h=con.getRequestProperties();
		
		for (String key : h.keySet())
			System.out.println(key+" -> "+h.get(key));
	}
	
	/**
	 * Puts Authorization into param, not into the connection; addContexte later copies keys
	 * starting with "Autho" into the request. Returns true if param already has one or httpUser is
	 * configured, giving "Basic " plus the encoded "user:password", and false otherwise.
	 */
	boolean setBasicAutent(HashMap<String,String> param) {
		String cred;
		
		if (param.get("Authorization") != null)  {	// deja auth 
			System.out.println("Authorization deja-> ***");
			return true;		// on peux avoir ajoute un id hard 
		}
		if (conf.get("httpUser") == null)
			return false;			// plus d'id !!!!
		cred=(String)conf.get("httpUser")+":"+(String)conf.get("httpPassword") ;
		param.put("Authorization", "Basic "+ Base64.encode(cred.getBytes()));
		System.out.println("Authorization -> ***");
		return true;
	}
	
	/**
	 * Global headers are set first so a per-call header with the same name replaces them. Only
	 * param keys prefixed "_$ENT:" (e.g. "_$ENT:Accept" becomes Accept) or starting with "Autho"
	 * become headers, so _post and _content-type are skipped.
	 */
	void addContexte(HttpURLConnection con, HashMap<String,String> param) {
		if (GlobalHeaders.size()>0) {				// ajout des header globaux

	        for (String k : GlobalHeaders.keySet()) {
				con.setRequestProperty(k, GlobalHeaders.get(k));
			}
		}
		
		if (param != null) {				// ajout des headers en param
			for (String k : param.keySet()) {
				if (k.startsWith("_$ENT:")) {
					con.setRequestProperty(k.substring(6), param.get(k));
					System.out.println("ajout header:["+k.substring(6)+"] -> ["+param.get(k)+"]");
				}
				if (k.startsWith("Autho")) {
					con.setRequestProperty(k, param.get(k));
					System.out.println("ajout header:["+k+"] -> [***]");
				}
			}
		}
	}

	public int getLastStatus() {
		return status;
	}
	public String getLastMessage() {
		return lastMessage;
	}
	public String getLastUrl() {
		return lastUrl;
	}
	public String getLastLocation() {
		return lastLocation;
	}
	public void setLastUrl(String U) {
		lastUrl=U;
	}
	public void setMaxRedir(int maxRedir) {
		maxRedirect=maxRedir;
	}
	public Map<String,List<String>> getLastHeaders() {
		return headers;
	}
	
	/**
	 * Reads from con, the connection of the most recent hop; any exception, such as one raised for
	 * an error status, gives null.
	 */
	public InputStream getLastInputStream() {
		try {
			return	con.getInputStream();
		} catch (Exception e) {}
		return null;
	}
	
	public InputStream getLastErrorStream() {
		try {
			return	con.getErrorStream();
		} catch (Exception e) {}
		return null;
	}
	
	//
	// ---------------------------  CORE: connectUrl | getURL | postUrl
	//
	
	public HttpURLConnection connectUrl(String path,int control,int redirCount,HashMap<String,String> param) throws IOException {
		// redirCount is the remaining hop budget; each recursion on 302 or 401 passes
		// redirCount-1, so getUrl starting at 8 follows at most 8 hops before returning the 302
		// itself.
		URL url = new URL(path);
		int con_flag=0;
		boolean https=false;
		String location;
		
		// Default bits cannot be cleared by a call; e.g. control 1 with defFlags 64 gives 65, a
		// POST with Referer.
		con_flag=control|defFlags;
		
		if (path.startsWith("https"))
			https=true;
		
		// Overwrites the shared con field, which getLastInputStream and getLastErrorStream read;
		// proxy is always set by the constructor, NO_PROXY when unconfigured.
		con=(HttpURLConnection)url.openConnection(proxy);


		if (https==true)
			((HttpsURLConnection)con).setSSLSocketFactory((SSLSocketFactory)SSLSocketFactory.getDefault());
	
		// With AUTO_REDIR the JDK follows redirects itself; otherwise a 302 reaches the manual
		// handling below.
		if ((con_flag & AUTO_REDIR)!=0)
			con.setInstanceFollowRedirects(true);
		else
			con.setInstanceFollowRedirects(false);
		
		if (https==true && (con_flag & NO_VERIFY)!=0)  
			((HttpsURLConnection)con).setHostnameVerifier(this);
		
		if ((con_flag & POST_METHOD)!=0) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setDoInput(true);
		}

		// The boolean asks the cache to ignore cookie paths when ALL_COOKIES is set.
		if (CacheCookies != null)
			CacheCookies.set(con,(con_flag&ALL_COOKIES)!=0);
					
		// Only fills param; addContexte sets the actual header just after.
		if ((con_flag & BASIC_AUTH)!=0)
			setBasicAutent(param);
		
		if ((con_flag & ADD_REFERER)!=0)
			con.setRequestProperty("Referer", lastUrl);
		
		addContexte(con,param);
		
		if (debug) {
			System.out.println("Connection to:"+path);
			System.out.println("redir:"+con.getInstanceFollowRedirects());
			dumpRequestHeaders(con);
		}



		// POST needs param with a _post entry; Content-Length is its string length and
		// _content-type, if present, replaces the form-urlencoded default.
		if ((con_flag & POST_METHOD)!=0) {
			String ct=param.get("_content-type");	// seule celle la y est si specifier
			
			con.setRequestProperty( "Content-Type", (ct==null?"application/x-www-form-urlencoded":ct) );
			con.setRequestProperty( "Content-Length", "" + param.get("_post").length() );
		}

		// All request headers must be set before this, since HttpURLConnection rejects
		// setRequestProperty once connected; the body is written afterwards.
		con.connect();

		if ((con_flag & POST_METHOD)!=0) {		// envoi du corps du post
			OutputStream Out=con.getOutputStream();
			Out.write(param.get("_post").getBytes());
			Out.close();
		}
		
		if (debug) 
			getRespHeader(con);
		status = con.getResponseCode();
		lastMessage=con.getResponseMessage();
		headers=con.getHeaderFields();
		// Set-Cookie headers are stored under this hop's host:port authority, so each redirect hop
		// records its own cookies.
		CacheCookies.add(url.getAuthority(), headers);

		
		// One retry with BASIC_AUTH is made when credentials exist; because the retry carries the
		// flag, a second 401 is returned as is. The retry also uses up one unit of redirCount.
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
			if ((con_flag & BASIC_AUTH)==0 && setBasicAutent(param)) {	// nouvel essai avec authentification
					con.disconnect();
					return connectUrl(path,con_flag|BASIC_AUTH,redirCount-1,param);
			}
		} else if (status == 302) {		// redire 
			// Only 302 is followed here; other redirect codes are returned to the caller
			// unchanged.
			location=con.getHeaderField("Location");
			lastLocation=location;
			// NO_REDIR or an exhausted count returns the 302 connection, with lastLocation already
			// set.
			if (redirCount >0 && (con_flag&NO_REDIR)==0) {
				try {
		    		con.disconnect();
		    		lastLocation=location;
		    		System.out.println("302:location header->"+location);
					path = url.toURI().resolve(location).toString();
					
					// Looked up only for the log line below.
					String cks=CacheCookies.get(url.getAuthority(), false);
					
					System.out.println("\n**\nINCACHE:"+(cks==null?"null":cks));
					if (path.indexOf("/./") != -1) {
						path=path.replace("/./", "/");
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("RESOLVE:"+location);
					path=location;
				}
					
				if (debug)
					System.out.println("302: Location:"+location+" -> "+path);
				// With no Location header, resolve throws and path becomes null, so the 302
				// connection is returned and lastUrl is set to null.
				if (path !=null)
					return connectUrl(path,con_flag,redirCount-1,param);
			}
		}
		// Only the hop that returns reaches this, so after redirects lastUrl is the final URL.
		lastUrl=path;
		return con;
	}

	/**
	 * Non-200 statuses give null, leaving details in getLastStatus and getLastErrorStream;
	 * maxRedirect is reset only if connectUrl does not throw.
	 */
	public  InputStream getUrl(String url,int conFlag) throws IOException {
		HttpURLConnection co=connectUrl(url,conFlag,maxRedirect,new HashMap<String,String>());
		
		if (debug)
			System.out.println(url+" ->"+co.getResponseCode());
		maxRedirect=MAXREDIR;
		if (co.getResponseCode() == 200)
			return co.getInputStream();
		return null;
	}
	/**
	 * post must already be the encoded body, e.g. "a=1&b=2" for the default form content type.
	 */
	public  InputStream postUrl(String url,String post,int conFlag) throws IOException {
		HttpURLConnection co;
		HashMap<String,String> param=new HashMap<String,String> ();
		
		param.put("_post",post);
		co=connectUrl(url,conFlag|POST_METHOD,maxRedirect,param);
		if (debug)
			System.out.println(url+" ->"+co.getResponseCode());
		maxRedirect=MAXREDIR;
		if (co.getResponseCode() == 200)
			return co.getInputStream();
		return null;
	}

	public HttpConnecteur(Cookies ck,HashMap<String,Object> conf) {
		String u;
		
		if (conf == null)
			this.conf=new HashMap<String,Object>();
		else
			this.conf=conf;

		if (ck == null)
			CacheCookies=new Cookies();
		else
			CacheCookies=ck;

		// Debug turns on when the value starts with O, o, Y, y or 1, e.g. "yes" or "1".
		if ((u=(String)this.conf.get("debug")) != null && u.length() > 0 &&  "OoYy1".indexOf(u.charAt(0)) != -1)
			debug=true;

		// Accepts "path" or "path,password", split at the first comma; these are process-wide
		// properties shared by all code in the JVM.
		if ((u=(String)this.conf.get("keystore")) != null) {		// normallment on passe un keystore
			int vg=u.indexOf(',');
			System.setProperty("javax.net.ssl.trustStoreType", "jks");
			if (vg != -1) {
				System.setProperty("javax.net.ssl.trustStore",  u.substring(0, vg) );
				System.setProperty("javax.net.ssl.trustStorePassword", u.substring(vg+1) );
			} else
				System.setProperty("javax.net.ssl.trustStore",  u );
		}
		
		// Same "path[,password]" format, for a PKCS12 client keystore; debugssl only takes effect
		// inside this branch.
		if ((u=(String)this.conf.get("client_cert")) != null) {		// certificat client pkcs12
			int vg=u.indexOf(',');

			System.setProperty("javax.net.ssl.keyStoreType", "pkcs12");
			if (vg != -1) {
				System.setProperty("javax.net.ssl.keyStore",  u.substring(0, vg) );
				System.setProperty("javax.net.ssl.keyStorePassword", u.substring(vg+1) );
				System.out.println(System.getProperty("javax.net.ssl.keyStore" )+"--***");
			} else
				System.setProperty("javax.net.ssl.keyStore",  u );
			if (this.conf.get("debugssl") != null)
				System.setProperty ("javax.net.debug", "ssl");
			
		}

		//
		// ------------------------------------------défaut header
		//
		GlobalHeaders=new HashMap<String,String> ();		// defaut headers utilisé lors des appels
		if (this.conf.size()>0)
			for (String k : this.conf.keySet()) {
				if (k.startsWith("_$ENT:")) {
					GlobalHeaders.put(k.substring(6), (String)this.conf.get(k));
				}
			}

		//
		// proxy
		//
		if ((u=(String)this.conf.get("proxyHost")) != null && !u.equalsIgnoreCase("non")) {
			try {
				java.net.URI url=new java.net.URI(u); // accepte aussi socks://
				Proxy.Type tp=Proxy.Type.DIRECT;
				String scheme=url.getScheme();
				InetSocketAddress sa;
				
				if (scheme == null || scheme.startsWith("http")) {
					tp=Proxy.Type.HTTP;
				} else if (scheme.startsWith("sock")) {
					tp=Proxy.Type.SOCKS;
				}
				int port=url.getPort();
				if (port == -1)
					port=8080;
				sa=new InetSocketAddress(url.getHost() ,port);
				proxy=new Proxy(tp,sa);
				System.out.println("Utilisation du proxy:"+u);
			} catch (Exception e) {
				e.printStackTrace();
				proxy=Proxy.NO_PROXY;
			}
		} else {
			proxy=Proxy.NO_PROXY;
		}
	}
	
	public HttpConnecteur(Cookies ck) {
		this(ck,null);
	}
	
	public HttpConnecteur() {
		this(null,null);
	}
	
	//
	// copie du flux dans tmpFile puis relecture depuis ce fichier (sauf si NOPAGES)
	//
	public InputStream dbg(InputStream in,String tmpFile) {
		int c;
		byte[] tmp=new byte[4096];
		FileOutputStream f;
		
		if ( (defFlags & NOPAGES) != 0)
			return in;
		try {
			f=new FileOutputStream(tmpFile);
			
			// Each pass reads one byte with read() and then a block of up to 4096 with read(tmp),
			// writing both, so all bytes are copied in order until either read returns -1.
			while ((c=in.read())!=-1) { 
				f.write(c);
				if ( (c=in.read(tmp)) == -1)
					break;
				f.write(tmp,0, c);
			}
			in.close();
			f.close();
			
			// The input is consumed and closed; the caller gets a new stream on the file, or null
			// if anything failed.
			return new 	FileInputStream(tmpFile);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	//
	// recherche de token dans les size premiers octets du flux
	//
	public boolean ctl(InputStream in,String token,int size) {
		int c;
		byte[] tmp=new byte[size];
		int i=0;
		boolean ok=false;
		
		try {
			// Fills one buffer of at most size bytes and searches all text read so far after each
			// read, so a token split across two reads is still found; e.g. size 512 and token
			// "<html" returns true if it occurs within the first 512 bytes.
			while (size >0) { 
				if ( (c=in.read(tmp,i,size)) == -1)
					break;
				// A zero-byte read falls back to a single-byte read so the loop still makes
				// progress.
				if (c == 0) {
					if ((c=in.read()) == -1)
						break;
					tmp[i]=(byte) c;
					size--;
					i++;
				} else {
					i+=c;
					size-=c;
				}
				if (new String(tmp,0,i).indexOf(token) != -1) {
					ok=true;
					break;
				}
			}
			in.close();
			return ok;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Manual test: connects to args[0] with BASIC_AUTH and a hop budget of 2, then prints the body
	 * and the cookie cache; _post is not sent because POST_METHOD is not set.
	 */
	public static void main(String[] args) throws Exception {
		
		HashMap<String,Object> cfg=new HashMap<String,Object>();
		
		cfg.put("debug", "true");
		cfg.put("httpUser", "demo_user");
		cfg.put("httpPassword", "<password>");
		
		Cookies t=new Cookies();
		HttpConnecteur h=new HttpConnecteur(t,cfg);

		HashMap<String,String> param=new HashMap<String,String> ();
		
		param.put("_post", "url=http%3A%2F%2Fjava.sun.com%2Fjavaee%2F5%2Fdocs%2Fapi%2Foverview-summary.html");
		HttpURLConnection co=h.connectUrl(args[0], BASIC_AUTH, 2,param);
		InputStream in=co.getInputStream();
		if (in != null) {
			byte[] tmp=new byte[4096];
			int c;
			
			while ((c=in.read(tmp)) != -1)	
				System.out.println(new String(tmp,0,c));
		}
		
		System.out.println(""+t.toString());
	}
}
