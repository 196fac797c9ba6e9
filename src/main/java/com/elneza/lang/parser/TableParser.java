/*
 * Turns the text of HTML tables into tab-separated lines written to out. Text outside a table is
 * ignored; each cell ends with a tab and each row with a newline. characters takes one character
 * at a time, collapses whitespace, drops it at cell starts, turns &nbsp; into a space, and holds
 * output in a small buffer until flush. startElement closes a cell or row left open when the next
 * begins, and a table end closes both.
 */
package com.elneza.lang.parser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;

public class TableParser extends HtmlParser {
	boolean trouve=false;
	byte[] buffer = new byte[32];
	int pos = 0;
	int nbsp = 0;
	int last = 0;
	OutputStream out;
	final static byte[] NBSP = "&nbsp;".getBytes();
	
	public TableParser(OutputStream out) {
		this.out = out;
	}

	boolean opentd=false, opentr=false, closetd=true, closetr=true;
	public void startElement(int type,byte[] buf,int lg) {
		if(type==TABLE) {
			trouve = true;
			last = 0;
		} else if(trouve) {
			if(type==TD) {
				if(opentd && !closetd) 
					endElement(type, buf, lg);
				opentd = true;
				closetd = false;
			} else if(type==TR) {
				if(opentd && !closetd) 
					endElement(TD, buf, lg);
				if(opentr && !closetr) 
					endElement(type, buf, lg);
				opentr = true;
				closetd = true;
				closetr = false;
			}
		}
	}
	public void endElement(int type,byte[] buf,int lg) {
		if(type==TABLE) {
			// derniere cellule et ligne sans balise fermante
			if(opentd && !closetd) endElement(TD, buf, lg);
			if(opentr && !closetr) endElement(TR, buf, lg);
			trouve = false;
		} else if(trouve) {
			if(type==TD) {
				flush();
				write1(9);
				last = 0;
				closetd = true;
			} else if(type==TR) {
				flush();
				write1(10);
				last = 0;
				closetr = true;
			}
		}
	}

	/**
	 * Write errors are printed and recorded in abandon rather than thrown.
	 */
	void flush() {
		try {
			if(pos!=0)
				out.write(buffer, 0, pos);
			pos = 0;
		} catch(Exception e) {
			e.printStackTrace();
			abandon = true;
		}
	}

	void write1(int c) {
		try {
			out.write(c);
		} catch(Exception e) {
			e.printStackTrace();
			abandon = true;
		}
	}


	/**
	 * nbsp counts matched bytes of "&nbsp;"; last is 0 at a cell start, ' ' when a space is
	 * pending, otherwise the last byte. Example: a&nbsp;b yields "a b", while &amp; is kept as
	 * written.
	 */
	public void characters(int c) {
		if((trouve)) {
			// Keeps room for a pending space plus the character.
			if(pos>=buffer.length-2) flush();
			switch(c) {
				case ' ':
				case '\r':
				case '\n':
				case '\t':
				case '\f'	: if(nbsp==0) {
							if(last!=0) last = ' ';
							return;
						  } else c=' ';
						  break;
				case '&' : 	flush();
							if(last==' ') {
								write1(' ');
								last = c;
							}
							buffer[pos++] = (byte)c;
							nbsp=1;
							return;
			}
			if(nbsp!=0) {
				if((c|0x20)==NBSP[nbsp]) {
					if(nbsp++==5) {
						nbsp = 0;
						// The buffer holds only the matched entity, since '&' flushed before it,
						// so clearing pos discards it.
						pos = 0;
						if(last!=0) last = ' ';
						return;
					}
				} else {
					if(last==' ') write1(' ');
					nbsp = 0;
					last = 1;	// valeur autre
				}
			}
			if(last==' ') buffer[pos++] = (byte)' ';
			buffer[pos++] = (byte) c;
			if(nbsp==0) last = c;
		}
	}

	public static void main(String[] argv) throws Exception {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(argv[0]));
		TableParser th = new TableParser(System.out);
		th.parse(in);
	}
}
