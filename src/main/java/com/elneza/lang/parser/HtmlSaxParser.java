/*
 * Tokenizes an HTML byte stream into callbacks without building a tree. parse reads bytes through
 * read and fill, hands runs of text to characters, and on each '<' asks balise for a numeric type
 * code. It then dispatches to doComments, doAsp, or startElement/endElement with the raw tag text.
 * With mark left at -1, that text is the first lg bytes of the shared buffer, starting just after
 * '<' and stopping before '>', so callbacks must copy what they keep. Subclasses can call
 * parseAttribute on that text and then query attrs.
 */
package com.elneza.lang.parser;

import java.io.InputStream;
import java.util.HashMap;

abstract public class HtmlSaxParser {
    /**
     * Returned by balise when a '<' does not open a tag; parse then emits the '<' as text.
     */
    public static final int NOTABAL = 0;

    /**
     * Added to a type code for closing tags, e.g. "</td" gives 1024+6=1030; codes below 256 let
     * c&0xff recover the base type.
     */
    public static final int END_TYPE = 1024;
    public static final int TABLE = 1;
    public static final int THEAD = 2;
    public static final int TBODY = 3;
    public static final int TR = 4;
    public static final int TH = 5;
    public static final int TD = 6;
    public static final int INPUT = 7;
    public static final int IMG = 8;
    public static final int LI = 9;
    public static final int UL = 10;
    public static final int BODY = 11;
    public static final int HEAD = 12;
    public static final int SPAN = 13;
    public static final int SELECT = 14;
    public static final int SCRIPT = 15;
    public static final int FORM = 16;
    public static final int DIV = 17;
    public static final int COMMENTS = 18;
    public static final int ASP = 19;
    public static final int OPTION = 20;
    public static final int TITLE = 21;
    public static final int LINK = 22;
    /**
     * Tags without their own code get the lowercase code of their first character, so "<a" yields
     * 97.
     */
    public static final int BAL_A = 97;


	/**
	 * Size of buf, which bounds how much of one tag lenBalise can collect.
	 */
	int maxTagSize = 8192;
	final byte ngt[] = {'<'};
	byte buf[];
	int count;
	int pos;
	/**
	 * When not -1, fill keeps bytes from mark onward instead of from pos; parse resets it to -1.
	 */
	int mark = -1;
	boolean eof = false;
	boolean debug = false;
	/**
	 * Set by balise on an opening script tag and cleared on the closing one; while set, only a
	 * closing script tag is recognized.
	 */
	protected boolean _inscript = false;
	InputStream in;
	/**
	 * Checked before each byte in parse; setting it true ends the loop, after which endDocument
	 * still runs.
	 */
	public boolean abandon = false;

	/**
	 * When non-null, indexed by base type code; a 1 lets that tag's callbacks run.
	 */
	byte tagCalls[]; // Tag to call

	protected String tagName;
	protected HashMap<String,String> attrs;

	/**
	 * Shifts unread bytes (from mark or pos) to index 0, moving pos, count and mark by the same
	 * offset, then reads into the free tail. Example: pos=10, count=15 moves 5 bytes to 0..4 and
	 * sets pos=0, count=5. A read error is printed and treated as end of input. Returns count, or
	 * -1 when nothing is buffered.
	 */
	int fill() {
		int fr;
		int fpos;

		if(mark!=-1)
			fpos = mark;
		else
			fpos = pos;
		if(fpos!=0) {
			if(fpos<count) // si reste des caractères
				System.arraycopy(buf, fpos, buf, 0, count-fpos);
			if(mark!=-1) {
				pos = pos - mark;
				count = count - fpos;
				mark = 0; // position 0 !
			} else {
				count = count - pos;
				pos = 0;
			}
		}

		if(!eof) {
			try {
				fr = in.read(buf,count,buf.length-count);
				if(fr==-1)
					eof = true;
				else
					count = count + fr;
			} catch(Exception e) {
				e.printStackTrace();
				eof = true;
			}
		}
		return count>0?count:-1;
	}

	/**
	 * Returns the next byte as 0..255 and advances pos, refilling once when the buffer is
	 * exhausted; -1 means no byte is left.
	 */
	int read() {
		if(pos==count) {
			if(eof) {
				return -1;
			} else {
				fill();
				if(pos==count)
					return -1;
			}
		}
		return 0xff & (int)buf[pos++];
	}


	/* Methodes pouvant être surchargées */
	public void characters(byte[] buf,int start,int lg) {}
	public void startElement(int type, byte[] buf,int lg) {
	}
	public void endElement(int type,byte[] ct,int lg) {
	}
	public void endDocument() throws Exception {
	}
	public void startDocument() {
	}

	/**
	 * Bytes 1..32 count as whitespace; zero and bytes above 32, including 128..255 after masking,
	 * do not.
	 */
	boolean isspace(int c) {
		c &= 0xff;
		if(c>' ')
			return false;
		if(c==0)	// cas des codes <=32 illgl
			return false;
		return true;
	}

	boolean startsWith(String s, String t)
	{
		int t_len = t.length();
		if (t_len > s.length()) return(false);
		for (int i = 0; i < t_len; i++)
			if (Character.toLowerCase(t.charAt(i)) !=
				Character.toLowerCase(s.charAt(i))) return(false);
		return(true);
	}

	protected boolean hasAttribute(String name)
	{
		return(attrs.containsKey(name));
	}

	public String getValue(String name)
	{
		return(attrs.get(name));
	}

	/**
	 * True only when the attribute exists with a value beginning with value, ignoring case;
	 * valueless attributes give false.
	 */
	public boolean hasValue(String name, String value)
	{
		String s = attrs.get(name);
		if (s != null) return(startsWith(s, value));
		else return false;
	}

	/**
	 * Parses one name[=value] pair from at and stores it in attrs under a lowercased name. It
	 * returns where the next pair may start. Values may be quoted, with a backslash before the
	 * quote skipping it, or unquoted up to whitespace; a name without '=' maps to null. For "
	 * size=3 checked" one call stores size->"3" and the next stores checked->null.
	 */
	int nextAttribute(byte ct[], int at, int lg)
	{
		int p = at;
		while(p<lg && isspace(ct[p]))
			p++;
		if(p>=lg)
			return p;
		at = p;

		String name = null;
		while(p<lg)
		{
			int c = ct[p] & 0xff;
			if(c=='=' || isspace(c)) break;
			p++;
		}
		// An empty name, as when the text at this point starts with '=', returns lg and drops the
		// tag's remaining attributes.
		if(p>at)
		{
			name = new String(ct, at, p-at).toLowerCase();
		}
		else
			return lg;
		while(p<lg && isspace(ct[p])) p++;
		if(p==lg) { attrs.put(name,null);return p;}
		if(ct[p]!='=')
		{
			attrs.put(name,null);
			// Steps back onto the whitespace so the following name is read by the next call.
			return p==lg?p:p-1;
		}
		p++;
		while(p<lg && isspace(ct[p]))
			p++;
		if(p==lg) { attrs.put(name,null);return p;}
		at = p;
		byte cf = ct[p];
		if(cf=='\'' || cf=='"')
		{
			p++; at = p;
			while(p<lg && (ct[p]!=cf || ct[p-1]=='\\')) p++;
			
			attrs.put(name,new String(ct, at, p-at));
			p++;
		}
		else
		{
			while(p<lg && !isspace(ct[p])) p++;
			attrs.put(name,new String(ct, at, p-at));
		}
		return p;
	}

	/**
	 * Clears attrs and sets tagName, skipping leading whitespace and a '/' before the name.
	 * Returns false when the text is under 3 bytes or holds only a name, true after parsing
	 * attributes.
	 */
	public boolean parseAttribute(byte[] ct,int lg) {
		int at = 0;
		attrs.clear();
		if(lg<3)
			return false;
		while(isspace(ct[at]))at++;
		if(ct[at]=='/') at++;
		int p = at;
		while(p<lg && !isspace(ct[p]))p++;
		tagName = new String(ct, at, p-at).toLowerCase();
		while(isspace(ct[p]))p++;
		if(p==lg) return false;		// Balise simple
		while(p<lg) p = nextAttribute(ct, p, lg);
		return true;
	}

	public String getName(byte[] ct,int lg) {
		int at = 0;
		if(lg<2) return null;
		if(ct[at]=='/') at++;
		int p = at;
		while(p<lg && !isspace(ct[p])) p++;
		return new String(ct, at, p-at).toLowerCase();
	}


	/**
	 * Classifies the tag at buf[pos] by its first one to three letters rather than full names, so
	 * "<header" gives HEAD and "<list" gives LI. A leading '/' adds END_TYPE; COMMENTS and ASP
	 * never carry that offset.
	 */
	int balise() {
		int deb = 0;
		int p = this.pos;
		int c = 0xff & (int)buf[p];
		if(c=='/') {	// Détection de la fin de balise
			deb = END_TYPE;
			c = 0xff & (int)buf[++p];
		} else if(_inscript)	// On est dans une balise SCRIPT
			return NOTABAL;

		// Only letters (Latin-1 included) and !%?_ may begin a tag; "< " or "<3" stays text.
		if(!Character.isLetter(c) && "!%?_".indexOf(c)==-1) // On a pas une balise
			return NOTABAL;

		if(_inscript) {
			// Inside a script, anything but a case-insensitive "</script" is text, so '<' in
			// script code is not taken as a tag.
			if((c|0x20)!='s') return NOTABAL;
			if(!new String(buf, p, 6).toLowerCase().equals("script")) return NOTABAL;
		}

		p++;
		switch(c|0x20) {
			case 'h':
				if((0x20|buf[p])=='e')
					return deb+HEAD;
				break;
			case 't':
				switch(0x20 | buf[p]) {
					case 'a' : return deb+TABLE;
					case 'b' : return deb+TBODY;
					case 'd' : return deb+TD;
					case 'h' : if((0x20|buf[p+1])=='e') return deb+THEAD; else return deb+TH;
					case 'i' : return deb+TITLE;
					case 'r' : return deb+TR;
					// Other t-tags fall back to the letter code 't' (116).
					default : return deb+(c|0x20);
				}

			case 'd':	// DIV
				if((0x20|buf[p])=='i')
					return deb+DIV;
				break;
			case 'b' :
				if((0x20|buf[p])=='o')
					return deb+BODY;
				break;
			case 'f':	// FORM
				if((0x20|buf[p])=='o' && (0x20|buf[p+1])=='r' && (0x20|buf[p+2])=='m')
					return deb+FORM;
				break;
			case 'i':
				if((0x20|buf[p])=='n')
					return deb+INPUT;
				else if((0x20|buf[p])=='m')
					return deb+IMG;
				break;
			case 'l':
				if((0x20|buf[p])=='i') {
					if((0x20|buf[p+1])=='n') return deb+LINK;
					return deb+LI;
				}
				break;
			case 'o':
				if((0x20|buf[p])=='p' && (0x20|buf[p+1])=='t')
					return deb+OPTION;
				break;
			case 's':
				if((0x20|buf[p])=='p')	// SPAN
					return deb+SPAN;
				else if((0x20|buf[p])=='e')	// SELECT
					return deb+SELECT;
				else if((0x20|buf[p])=='c') {	// SCRIPT
					_inscript = deb==0;
					return deb+SCRIPT;
				}
				break;
			case 'u':
				if((0x20|buf[p])=='l')
					return deb+UL;
				break;
			case '!':	// Commentaires
				if((buf[p])=='-' && buf[p+1]=='-')
					return COMMENTS;
				break;
			case '%':	// Balises ASP
				return ASP;
			case '=':
			case '<':
			case '>':
				return NOTABAL;
		}
		return deb+(c|0x20);
	}

	/**
	 * read has already consumed the text byte at pos-1, so the reported run starts there and stops
	 * before the next '<' or the end of buffered data; pos is left on that '<' for read to return
	 * next.
	 */
	void doChars() {
		int p = pos;
		while(p<count) {
			if(buf[p]=='<')
				break;
			p++;
		}
		characters(buf, pos-1, 1+p-pos);		
		pos = p;
	}

	/**
	 * Scans from index 0 for the '>' that is outside quotes and not followed by '=', refilling
	 * while the buffer has room. Returns that index, or count if none is found. For a href="x>y">
	 * the quoted '>' is skipped and 12 is returned.
	 */
	int lenBalise() {
		int l;
		byte c, pc=0, end=0;
		int state = 0; // 0=out, 1=in
		for(l=0;l<count || (!eof && count<buf.length && fill()>l);l++) { // la balise peut arriver en plusieurs lectures
			c = buf[l];
			if((c=='\'' || c=='"') && pc!='\\') {	// Mode attribute
				if(state==0) {
					state++;
					end = c;
				} else if(c==end) {
					state = end = 0;
				}
			} else if(c=='>' && state==0 && (l+1>=count || buf[l+1]!='='))
				break;
			pc = c;
		}
		return l;
	}

	/**
	 * Entered with pos on "!--". Reports "!--" as the opening, streams the body to characters
	 * while searching for "-->", and reports "--" as the close. If tagCalls excludes COMMENTS the
	 * comment is consumed silently; if input ends first, no endElement is sent.
	 */
	void doComments() {
		int q;
		boolean raz = tagCalls==null || tagCalls[COMMENTS]==1;
		if(raz) startElement(COMMENTS, buf, 3);
		pos += 3;
		while(count-pos>=3 || fill()>=3) {
			for(q=pos;q<=count-3;q++) {
				if(buf[q]=='-' && buf[q+1]=='-' && buf[q+2]=='>') {
					if(raz) characters(buf, pos, q-pos);
					pos = q+3;
					if(raz) endElement(COMMENTS, new byte[]{'-','-'}, 2);
					return;
				}
			}
			// No "-->" here: emits all but the last 2 bytes, which may begin a split "-->", and
			// lets fill bring more.
			if(raz) characters(buf, pos, q-pos);
			pos = q;
		}
	}

	/**
	 * Entered with pos on '%'; reports "%" as the opening, text before each '%' as characters, and
	 * "%" as the close when '>' follows. A '%' without '>' is reported as text.
	 */
	void doAsp() {
		int p;

		boolean raz = tagCalls==null || tagCalls[ASP]==1;
		if(raz) startElement(ASP, buf, 1);
		pos++;
		p = pos;
		while(p<count) {
			if(buf[p]=='%') {
				if(raz) characters(buf, pos, p-pos);
				pos = p;
				// Refill so buf[p+1] exists; fill moves pos to 0, so p is reset to it.
				if(count - pos<2) {
					if(fill()<1)
						return;
					p = pos;
				}
				if(buf[p+1]=='>') {
					if(raz) endElement(ASP, new byte[]{'%'}, 1);
					pos += 2;
					return;
				}
				if(raz) characters(buf, p, 1);
				pos = ++p;
			}
			p++;
		}
	}

	/**
	 * Each code must be below 255. Unlisted tags are consumed without callbacks, not passed on as
	 * text.
	 */
	public void setOnlyTags(int[] tags) {
		tagCalls = new byte[255];
		for(int i=0;i<tags.length;i++)
			tagCalls[tags[i]] = 1;
	}

	/**
	 * Resets all stream state, so one instance can parse several streams in turn.
	 */
	public void parse(InputStream in) throws Exception {
		int c;
		this.in = in;
		attrs = new HashMap<String, String>();
		buf = new byte[maxTagSize];
		eof = false;
		abandon = false;
		pos = count = 0;
		mark = -1;
		startDocument();
		while(!abandon && (c=read())!=-1) {
			if(c=='<') {
				// Compacts so buf[0] is the byte after '<', which balise and lenBalise rely on.
				fill();
				switch(c = balise()) {
					case COMMENTS:
						doComments();
						continue;
					case ASP:
						doAsp();
						continue;
					case NOTABAL:
						characters(ngt, 0, 1);
						continue;
					default:
						pos = lenBalise();
						// c&0xff drops END_TYPE, so one filter entry covers the opening and
						// closing forms.
						if(tagCalls==null || tagCalls[c&0xff]==1) {
							// A '/' before '>' marks a self-closing tag: "br/" gives startElement
							// with "br" and endElement with "/br", both with the opening type
							// code.
							if(buf[pos-1]!='/') {
								if(c<END_TYPE) {
									startElement(c, buf, pos);
								}
								else {
									endElement(c-END_TYPE, buf, pos);
								}
							} else {
								// Cas des balises simples que l'on passe en deux balises
								startElement(c, buf, pos-1);
								byte ctt[] = new byte[pos+8];
								ctt[0] = '/';
								System.arraycopy(buf, 0, ctt, 1, pos-1);
								endElement(c, ctt, pos);
							}
						}
						// Steps past the '>'; a tag that ran to the end of data has none to skip.
						if(pos<count)
							pos++;
				}
			} else {
				doChars();
			}
		}
		endDocument();
	}
}
