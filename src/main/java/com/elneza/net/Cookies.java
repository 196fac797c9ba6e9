package com.elneza.net;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cookies {
	
	/**
	 * Ajoute un entete cookie.
	 * Pour cela on fournit le nom de domaine et le nom du cookie
	 * qui pourrait tres bien etreutilise dans HttpURLConnection
	 * int conn;
	 * conn.addRequestProperty("Cookie",val);
	 * @param domain String
	 * @param cook String
	 */
	public void add(String domain,String cook){
		Cookie ck=null;
		try{ck = new Cookie(cook);}
		catch(Exception e){e.printStackTrace();return;}
		// A cookie with a domain attribute is dropped unless the host matches it, and is then
		// filed under its dotted domain. Otherwise it is filed under the given domain string
		// unchanged.
		if (ck.domain != null) {
			if (!domainMatch(domain, ck.domain)) return;
			domain = ck.domain;
		}
		ArrayList<Cookie> cks = cache.get(domain);
		if (cks == null){
			cks = new ArrayList<Cookie>();
			cache.put(domain,cks);
		}
		int i,siz = cks.size();
		// A cookie with the same name replaces the old one in place; otherwise it is appended.
		for (i=0;i<siz;i++){
			Cookie old = cks.get(i);
			if (old.nom.equals(ck.nom)){
				cks.set(i,ck);
				break;
			}
		}
		if (i == siz) cks.add(ck);
	}
	
	/**
	 * Verifie que l'hote de la requete appartient au domaine du cookie.
	 * @param host String
	 * @param cdomain String (commence par '.')
	 * @return boolean
	 */
	private static boolean domainMatch(String host, String cdomain){
		if (host == null) return false;
		String h = host.toLowerCase();
		int at = h.lastIndexOf('@');
		if (at != -1) h = h.substring(at+1);
		int c = h.lastIndexOf(':');
		if (c != -1 && c > h.lastIndexOf(']')) h = h.substring(0,c);
		if (cdomain.length() < 2) return false;
		return h.endsWith(cdomain) || h.equals(cdomain.substring(1));
	}

	/**
	 * Ajoute tout les cookies
	 * @param domain String
	 * @param h Map
	 */
	public void add(String domain,Map<String,List<String>> h) {
		for (String key: h.keySet()){
			// Header names match case-insensitively; the null key that HttpURLConnection uses for
			// the status line is skipped.
			if (key==null || !key.equalsIgnoreCase("Set-Cookie")) continue;
			List<String> lck = h.get(key);
			int i,siz = lck.size();
			for (i=0;i<siz;i++) add(domain,lck.get(i));
		}
	}

	/**
	 * CLean list of expired cookies
	 * @param cookies ArrayList
	 */
	public void clean(ArrayList<Cookie> cookies){
		int i;
		for (i=0;i<cookies.size();i++){
			Cookie kk = cookies.get(i);
			// Steps back after a removal so the element shifted into this slot is still checked.
			if (kk.hasExpire()) cookies.remove(i--);
		}
	}
	
	/**
	 * @param domain String
	 * @param nom String
	 */
	public void remove(String domain,String nom){
		ArrayList<Cookie> cookies = cache.get(domain);
		if (cookies == null) return;
		int i,siz = cookies.size();
		for (i=0;i<siz;i++){
			Cookie ck = cookies.get(i);
			if (ck.nom.equals(nom)) {
				cookies.remove(i);
				break;
			}
		}
	}
	
	/**
	 * @param domain String
	 * @param nom String
	 * @return null if not found
	 */
	public String get(String domain,String nom){
		ArrayList<Cookie> cookies;
		if ((cookies = cache.get(domain))==null) return null;
		int i,siz = cookies.size();
		for (i=0;i<siz;i++){
			Cookie cook = cookies.get(i);
			if (cook.nom.equals(nom)) return cook.toString();
		}
		return null;
	}

	/**
	 * Get the concatenated value for specified domain (ie caution in sub
	 * domains)
	 * @param domain String
	 * @return String
	 */
	public String get(String domain,boolean byForce){
		StringBuffer sb = new StringBuffer();
		String lower = domain.toLowerCase();
		// Only dotted keys come from domain attributes. Map order is unspecified, so cookie order
		// across domains is too.
		for (String k : cache.keySet()){
			if (!k.startsWith(".")) continue;
			if (domainMatch(domain, k)){
				ArrayList<Cookie> vv = cache.get(k);
				int i,siz = vv.size();
				for (i=0;i<siz;i++){
					Cookie cook = vv.get(i);
					if (cook.hasExpire() && !byForce) continue;
					sb.append("Cookie: "+cook.toString()+"\r\n");
				}
			}
		}
		// on va ajouter ce qu'il y a pour 1e domaine en cas
		ArrayList<Cookie> cookies;
		if ((cookies = cache.get(domain))!=null){
			int siz = cookies.size();
			for (int i=0;i<siz;i++){
				Cookie ck = cookies.get(i);
				if (ck.hasExpire() && !byForce) continue;
				sb.append("Cookie: "+ck.toString()+"\r\n");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Ajoute les en tete "Cookie" par http
	 * @param urlc URLConnection
	 */
	public void set(URLConnection urlc,boolean force){
		// The authority may carry userinfo and a port. domainMatch strips them, but the exact-key
		// lookup below matches only when add was given the same string.
		String domain = urlc.getURL().getAuthority();
		String path = urlc.getURL().getPath();
		String lower = domain.toLowerCase();
		for (String k : cache.keySet()){
			if (!k.startsWith(".")) continue;
			if (domainMatch(domain, k)){
				ArrayList<Cookie> vv = cache.get(k);
				int i,siz = vv.size();
				for (i=0;i<siz;i++){
					Cookie cook = vv.get(i);
					if (cook.hasExpire() && !force) continue;
					// Each cookie becomes its own Cookie request property, so this must run before
					// the connection is made.
					urlc.addRequestProperty("Cookie",cook.toString());
				}
			}
		}
		// on va ajouter ce qu'il y a pour 1e domaine en cas
		ArrayList<Cookie> cookies;
		if ((cookies = cache.get(domain))==null) return;
		int s,siz = cookies.size();
		for (s=0;s<siz;s++){
			Cookie ck = cookies.get(s);
			if (ck.hasExpire() && !force) continue;
			urlc.addRequestProperty("Cookie",ck.toString());
		}
	}
	
	// le domaine.. et les cookies correspondants
	HashMap<String,ArrayList<Cookie>> cache = new HashMap<String,ArrayList<Cookie>>();
	
	/**
	 * @return String
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		for (String k: cache.keySet()){
			ArrayList<Cookie> ci = cache.get(k);
			int i, siz = ci.size();
			for (i=0;i<siz;i++){
				Cookie cook = ci.get(i);
				sb.append("Cookie: "+cook.toString()+"\r\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Run simple test. Just give the Set-Cookie headers on stdin.
	 *
	 * @param args String[]
	 * @throws Exception
	 */
	public static void main(String[] args)throws Exception {

		java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
		String ln;
		Map<String,List<String>> hd = new HashMap<String,List<String>> ();
		while ((ln = br.readLine())!=null){
			if (ln.length() == 0) continue;
			int dp = ln.indexOf(": ");
			if (dp!= -1){
				String ke = ln.substring(0,dp);
				List<String> vo = hd.get(ke);
				if (vo != null) vo.add(ln.substring(dp+2));
				else vo = new ArrayList<String>(java.util.Arrays.asList(ln.substring(dp+2)));
				hd.put(ke,vo);
			}
		}
		Cookies cs = new Cookies();
		cs.add("toto", hd);
		System.out.println(cs.get("toto", false));
	}
}
