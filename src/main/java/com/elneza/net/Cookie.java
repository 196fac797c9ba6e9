/*
 * Parses one Set-Cookie header value into a cookie: the constructor splits the text on ';', takes
 * the first name=value pair, then reads the known attributes without regard to case. The expires
 * and max-age attributes go through tm, which stores an absolute time in milliseconds in expire.
 * hasExpire compares that time with the clock, and -1 marks a cookie with no expiry. toString
 * rebuilds the name=value pair with path and domain.
 */
package com.elneza.net;

import java.util.Calendar;
import java.util.StringTokenizer;

public class Cookie {

	/**
	 * Expire date..
	 */
	long netscapeTm(String tm) throws Exception{
		// The text up to the first comma is skipped, so a weekday prefix is dropped. For "Wed,
		// 20-Mar-2015 05:20:00 GMT" the tokens are 20, Mar, 2015, 05, 20, 00, and the trailing
		// zone token is never read.
		int pos = tm.indexOf(',');
		tm = tm.substring(pos+1).trim();
		StringTokenizer st = new StringTokenizer(tm," -/:");;
		java.util.Calendar clc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT")); // expires est en GMT
		clc.set(Calendar.MILLISECOND,0);
		clc.set(java.util.Calendar.DAY_OF_MONTH,Integer.parseInt(st.nextToken()));
		tm = st.nextToken();
		int mth = 0;
		// OR-ing 0x20 lowercases an ASCII letter, so month names match in any case. Only the
		// letters needed to tell months apart are checked, and an unknown first letter leaves
		// January.
		switch (tm.charAt(0)|0x20){
		case 'j' :
			mth = Calendar.JANUARY;
			// "Jan" has 'a' second, while "Jun" and "Jul" differ at the third letter.
			if  ((tm.charAt(1)|0x20) != 'a')
				mth = (tm.charAt(2)|0x20)=='l'? Calendar.JULY:Calendar.JUNE;
			break;
		case 'f' : mth = Calendar.FEBRUARY;break;
		case 'm' : mth = (tm.charAt(2)|0x20) == 'r'?Calendar.MARCH:Calendar.MAY;break;
		case 'a' : mth = (tm.charAt(1)|0x20) == 'p' ? Calendar.APRIL : Calendar.AUGUST;break;
		case 's' : mth = Calendar.SEPTEMBER;break;
		case 'o' : mth = Calendar.OCTOBER;break;
		case 'n' : mth = Calendar.NOVEMBER;break;
		case 'd' : mth = Calendar.DECEMBER;break;
		}
		clc.set(Calendar.MONTH,mth);
		clc.set(Calendar.YEAR,Integer.parseInt(st.nextToken()));
		clc.set(Calendar.HOUR_OF_DAY,Integer.parseInt(st.nextToken()));
		clc.set(Calendar.MINUTE,Integer.parseInt(st.nextToken()));
		clc.set(Calendar.SECOND,Integer.parseInt(st.nextToken()));
		return clc.getTimeInMillis();
	}
	/**
	 * Positionne la date d'expiration.
	 * @param val String
	 * @param old boolean true pour max-age (en secondes), false pour expires
	 */
	void tm(final String val,final boolean old){
		try{
			// Any parse failure is caught below, so expire keeps its earlier value.
			if (old){
				this.expire = Long.parseLong(val);
				// Zero or a negative max-age sets expire to 0, which is in the past, so hasExpire
				// reports the cookie as expired at once.
				if (this.expire <= 0) this.expire = 0;
				else{
					// Max-Age=1400 gives expire = now + 1,400,000 ms.
					this.expire *= 1000;
					this.expire += System.currentTimeMillis();
				}
			}
			else this.expire = netscapeTm(val);
		}catch(Exception e){e.printStackTrace();}
	}
	
	public String nom;
	public String val;
	public String path;
	public String domain;
	public boolean secure=false;
	String version;
	long expire=-1;
	String comments;
	
	/**
	 * par exemple la chaine :
	  Set-Cookie: nom=valeur; expires=20-mars-2015 05:20:00 GMT; Max-Age=1400	
	 * @param str String
	 */
	public Cookie(String str) throws Exception{
		// la premiere partie est obligatoire
		StringTokenizer st = new StringTokenizer(str,";");
		// An empty header has no token, so nextToken throws here.
		String kv = st.nextToken().trim();
		int pos = kv.indexOf('=');
		if (pos ==-1) throw new Exception("Cookie inconsistant");
		nom = kv.substring(0,pos);
		// "nom=" leaves val null, and toString prints it as empty.
		if (++pos<kv.length()) val = kv.substring(pos);
		while (st.hasMoreTokens()){
			kv = st.nextToken().trim();
			pos = kv.indexOf('=');
			if (pos ==-1) {
				// Other flags without '=' are ignored, and so is an attribute with an empty value
				// such as "path=".
				if (kv.equalsIgnoreCase("secure")) secure = true;
				continue;
			}
			int i = kv.length();
			String key = kv.substring(0,pos);
			if (++pos<i){
				if (key.equalsIgnoreCase("path")) path = kv.substring(pos);
				else if (key.equalsIgnoreCase("domain")){
					domain = kv.substring(pos).toLowerCase();
					// "Example.com" becomes ".example.com", so the stored domain always starts
					// with a dot.
					if (!domain.startsWith(".")) domain="."+domain;
				}
				else if (key.equalsIgnoreCase("expires")) tm(kv.substring(pos),false);
				else if (key.equalsIgnoreCase("max-age")) tm(kv.substring(pos),true);
				else if (key.equalsIgnoreCase("comment")) comments = kv.substring(pos);
				else if (key.equalsIgnoreCase("version")) version = kv.substring(pos);
			}
		}
	}
	
	/**
	 * Tronque l'entete
	 * @return String
	 */
	@Override
	public String toString(){
		String p = this.nom + "=" +(val==null?"":val);
		if (path != null) p += "; path="+path;
		if (domain != null) p += "; domain="+domain;
		return p;
	}

	/**
	 * @return boolean
	 */
	public boolean hasExpire(){
		// A true result means the expiry time has already passed.
		if (expire == -1) return false; // le cookie ne perime pas;
		return expire < System.currentTimeMillis();
	}

	/**
	 * @return long
	 */
	public long getExpire(){
		return this.expire;
	}
	
	public static void main(String[] arg) throws Exception{
		Cookie cc = new Cookie(arg[0]);
		System.out.println(cc.toString());
		long ym = cc.getExpire();
		Calendar clr = Calendar.getInstance();
		clr.setTimeInMillis(ym);
		System.out.println(clr.toString());
	}
	
}
