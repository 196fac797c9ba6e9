/*
 * Copies an HTML page to a file under pgdir while rewriting it. Every callback writes its bytes
 * back through dump, so text and tags pass through unchanged unless startElement rewrites them.
 * Script, image, css-link and "fr"-prefixed tag sources are downloaded on GetFile threads, and
 * their attributes are pointed at local js/, css/ or img/ paths. Form actions are redirected to
 * the action page, with the original target in a __url_ parameter and a hidden input. setBase must
 * run before parse, since it sets base and opens ofile, which endDocument closes.
 */
package com.elneza.lang.parser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

public class ImportUrl extends HtmlSaxParser {

    /**
     * Copies one URL to one file on its own thread; failures are printed to standard error and
     * nothing is reported back.
     */
    class GetFile extends Thread {
	    String url;
		String fichier;
		
		public GetFile(String lurl, String fichier) {
			this.url = lurl;
			this.fichier = fichier;
		} 

		public void run() {
			InputStream in = null;
			FileOutputStream out = null;
			int len;
			try {
			    in = new URL(url).openStream();
				out = new FileOutputStream(fichier);
				byte buf[] = new byte[4096];
			    while ((len = in.read(buf)) != -1) {
				    out.write(buf, 0, len);
				}
			} catch(Exception e) {
			    System.err.println(e.toString());
			} finally {
			    try {out.close();} catch(Exception e) {}
			    try {in.close();} catch(Exception e) {}
			}
		}
	}

	URI base;
	OutputStream ofile;
	String pgdir;
	String action;
	String faction;
	/**
	 * Subdirectory for downloaded files by tag type; other types, including 'f', go to pgdir
	 * itself.
	 */
	String localPath(int typ) {
	    switch(typ) {
		    case SCRIPT : return "js/";
		    case LINK : return "css/";
		    case IMG : return "img/";
			default : return "";
		}
	}

    /**
     * Names the local file by the last segment of the resolved path, dropping any query: with base
     * path /a/p.html, "../s/x.js?v=1" is fetched as /s/x.js?v=1 and saved as pgdir/js/x.js.
     */
    void getUrl(String lurl, int typ) {
	if(lurl==null)
	    return;
	String purl = base.resolve(lurl).toString();
	String nom = base.resolve(lurl).getPath(); // sans la requete
	String fichier = pgdir + "/" + localPath(typ) + nom.substring(nom.lastIndexOf("/")+1);
	new File(fichier).getParentFile().mkdirs();
	GetFile gf = new GetFile(purl, fichier);
	gf.start();
    }

	public void endDocument() {
		try {
			ofile.close();
		} catch(Exception e) {}
	}
	
	/**
	 * Replaces the first occurrence of tl in the tag text with the local path, e.g. src="i/a.png"
	 * in an IMG becomes src="img/a.png"; the raw path keeps percent-escapes in the name.
	 */
	String setTag(String tl, int typ, byte[] buf, int len) {
	    StringBuffer sb = new StringBuffer(new String(buf,0,len));
	    String nt = base.resolve(tl).getRawPath();
	    nt = localPath(typ) + nt.substring(nt.lastIndexOf("/")+1);
	    int p = sb.indexOf(tl);
	    sb.replace(p, p + tl.length(), nt);
	    return sb.toString();
	}

	String hencode(String s) {
	    try {
		return URLEncoder.encode(s, "ISO-8859-1");
	    } catch(Exception e) {
		return s;
	    }
	}

	/**
	 * A form without an action gets one built from the page URL minus its query. With action page
	 * s.jsp, action="find?q=1" is rewritten to s.jsp?__url_=find&q=1, while faction keeps the
	 * target resolved against base for the hidden input.
	 */
	String setAction(byte[] buf, int len) {
	    StringBuffer sb = new StringBuffer(new String(buf,0,len));
	    boolean newact = false;
	    parseAttribute(buf, len);
	    String url =getValue("action");
	    if(url==null) {
		url = base.toString();
		int p = url.indexOf("?");
		if(p!=-1) {
		    url = url.substring(0, p);
		}
		newact = true;
	    }
	    faction = base.resolve(url).toString();
	    String na = action;
	    String naq;
	    int p = url.indexOf("?");
	    if(p==-1) {
		naq = na + "?__url_=" + hencode(url);
	    }
	    else {
		String path = url.substring(0, p);
		naq = na + "?__url_=" + hencode(path) + "&";
		naq += url.substring(p+1);
	    }
	    if(newact) {
		sb.append(" action=\"" + naq + "\"");
	    } else {
		p = sb.indexOf(url);
		sb.replace(p,p+url.length(),naq);
	    }
	    return sb.toString();
	}

	/**
	 * Writes an optional ISO-8859-1 prefix, the byte range and an optional suffix; errors are
	 * printed, not thrown, so parsing continues.
	 */
	void dump(String st, String end, byte[] buf, int start, int len) {
		try {
			if(st!=null) ofile.write(st.getBytes("iso-8859-1"));
			ofile.write(buf,start,len);
			if(end!=null) ofile.write(end.getBytes("iso-8859-1"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
    void dump(String st) {
		try {
			ofile.write(st.getBytes("iso-8859-1"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/* Methodes pouvant être surchargées */
	public void characters(byte[] buf,int start,int lg) {
		dump(null, null, buf, start, lg);
	}
	/**
	 * Tag text arrives without '<' and '>', so both are written back here; COMMENTS and ASP get no
	 * '>' because their closing comes through endElement.
	 */
	public void startElement(int type, byte[] buf,int lg) {
		String res = null;
		switch(type) {
			case FORM:
				parseAttribute(buf, lg);
				res = setAction(buf, lg);break;
			case 'f':	// tags starting with "fr" carry a src like IMG
				if((0x20|buf[1])!='r')
					break;
			case SCRIPT:
			case IMG:
				parseAttribute(buf, lg);
				String src1 = getValue("src");
				if(src1!=null) {
					getUrl(src1, type);
					res = setTag(src1, type, buf, lg);
				}
				break;
			case LINK:
				parseAttribute(buf, lg);				
				String src2;
				src2 = getValue("href");
				if(src2!=null && src2.endsWith("css")) {
					getUrl(src2, type);
					res = setTag(src2, type, buf, lg);
				}
				break;
		}
		if(res==null)
			dump("<", null, buf, 0, lg);
		else
			dump("<"+res);
		if(type!=COMMENTS && type!=ASP)
			dump(">");
	}

	/**
	 * Emits the hidden __url_ input just before the closing form tag, holding the target saved by
	 * the latest setAction.
	 */
	public void endElement(int type,byte[] buf,int lg) {
		if(type==FORM)
			dump("<input type=hidden name=\"__url_\" value=\"" + faction + "\">"); 
		if(type!=COMMENTS && type!=ASP)
			dump("<", ">", buf, 0, lg);
		else
			dump(null, ">", buf, 0, lg);		
	}

	public void setBase(String uri, String ufile) throws Exception {
		base = new URI(uri);
		ofile = new BufferedOutputStream(new FileOutputStream(pgdir+"/"+ufile));
	}

	/**
	 * The output file takes the URI's last segment, or index.html when the URI ends in '/'.
	 */
	public void setBase(String uri) throws Exception {
		String nom = uri.substring(uri.lastIndexOf("/")+1);
		setBase(uri, nom.length() == 0 ? "index.html" : nom);
	}

	/**
	 * setBase must still be called before parse.
	 */
	public ImportUrl(String pgdir, String action) throws Exception {
		this.pgdir = pgdir;
		this.action = action;
    }

	public ImportUrl(String pgdir, String uri, String action) throws Exception {
		this(pgdir, action);
		setBase(uri);
    }

	/**
	 * Optional arguments are the page URL and the output directory.
	 */
	public static void main(String[] argv) throws Exception {
		String adr = argv.length > 0 ? argv[0] : "http://java.sun.com/j2se/1.5.0/docs/api/index.html";
		ImportUrl iu = new ImportUrl(argv.length > 1 ? argv[1] : "/usr/local/tomcat/webapps/gizmo/pages",adr, "s.jsp");

		InputStream in = new URL(adr).openStream();
		iu.parse(in);
		in.close();

	}
}
