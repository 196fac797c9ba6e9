/*
 * Reads delimited text line by line from a stream through a sliding 8 KB byte buffer, guesses the
 * separator from the first line, and fills the inherited fields Cols, ColName, colVal and Row. pos
 * marks the start of the current line, endLine its terminator and count the end of valid bytes;
 * nextLine and endOfLine shift and refill the buffer while keeping those three consistent. init
 * must run first: it reads the first line, picks the separator, and decides whether that line
 * holds names or data.
 */
package com.elneza.util;

import com.elneza.lang.ResultSet.Set;

import java.io.InputStream;
import java.util.regex.Pattern;

// parcourir des fichiers CSV

public class CsvSet extends Set {

    byte buf[];
    int pos = 0, count = 0, endLine = -1;
    InputStream in;
    int sep = 0;
    int warnings = 0;
    final int BUFLEN = 8*1024;
    final int MAXLINE= 4096;
    /**
     * Candidates in priority order; on a tie the earlier one wins, because only a strictly larger
     * count replaces the current choice.
     */
    final byte[] possibleSep = ",:;\t#@|!&$".getBytes();
    
    int countOf( byte[] s,int top,byte ref) {
        int n = 0;
        for(int i=0;i < top; i++ ) if( s[i] == ref ) n++;
        return n;
    }

    /**
     * Cols becomes the top separator count plus one. Example: a,b;c,d has 2 commas and 1
     * semicolon, so sep is the comma and Cols is 3. With no candidate present, Cols is 1 and sep
     * stays 0.
     */
    boolean getSepa() {
        Cols = 0;
        // le separateur le plus frequent sur la premiere ligne l'emporte
        for( int i=0; i < possibleSep.length; i++ ) {
            int l = countOf(buf,endLine,possibleSep[i]);
            if( l > Cols ) {
                Cols = l;
                sep = possibleSep[i];
            }
        }
        Cols++;
        return (Cols==0)?false:true; 
    }

    int countAlpha() {
        int n = 0;
        for( int i=pos; i < endLine; i++ )
            if( Character.isLetter(0xff&buf[i]) ) n++;
        return n;
    }

    /**
     * Cuts the current line at each separator into colVal. A field beyond Cols overflows the array
     * and is counted in warnings, and the slots already filled are kept. Missing trailing fields,
     * including the empty one after a final separator, become empty strings.
     */
    void split( ) {
        try {
            int j = 0, i = pos;
            int k = i;
            for( ; k < endLine; k++ ) {
                if( buf[k] == sep ) {
                    colVal[j++] = new String(buf,i,k-i);
                    i = k+1;
                }
            }
            if( i < k )
                colVal[j++] = new String(buf,i,k-i);
            while( j< colVal.length) colVal[j++] = "";
        } catch( Exception e ) {
            warnings++;
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the next CR or LF at or after pos. When the buffer runs out, it moves
     * the current line to the front and reads more. At end of stream, or when a full buffer leaves
     * no room to read, the line is taken to end at count.
     */
    int endOfLine() throws Exception {
        int i = pos;
        for(;;) {
            for(;i<count;i++)
                if( buf[i] == '\r' || buf[i] == '\n' ) return i;
            if( pos != 0 ) {
                count = count - pos;
                System.arraycopy(buf, pos, buf, 0, count);
                pos = 0;
            }
            int read = in.read(buf,count,buf.length-count);
            if( read <= 0 ) return count;
            i = count;
            count += read;
        }
    }

    boolean nextLine() {
        try {
            // With fewer than MAXLINE bytes left, shifts the unread data to the front and tops it
            // up, moving endLine by the same offset so it still points at the old terminator.
            if( count-pos < MAXLINE ) {
                System.arraycopy(buf, pos, buf, 0, count-pos);
                count = count - pos;
                endLine -= pos;
                pos = 0;
                int read = in.read(buf,count,buf.length-count);
                if( read > 0 )  count += read;
            }
            // Skips the terminator and any run of CR or LF, so CRLF endings and blank lines
            // produce no rows.
            pos = endLine+1;
            while( pos < count && (buf[pos]=='\r' || buf[pos]=='\n')) pos++;
            if( pos >= count )
                return false;
            endLine = endOfLine();
            return endLine > pos;
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean next() {
        try {
            if( !nextLine() ) return false;
            split();
            Row++;
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean moveFirst() {
        return false;
    }

    /**
     * When the buffer is used up, probes the stream by reading one byte and keeping it as the only
     * buffered byte.
     */
    public boolean eof() {
        if( pos < count ) return false;
        try {
            if( in.available()>0)return false;
            int b = in.read();
            if( b == -1 ) return true;
            pos = 0; count = 1; buf[pos] = (byte)b;
            return false;
        } catch( Exception e) {}
        return true;
    }

    public String getStrAt(byte[] s,int p) {
        return null;
    }

    public void close() {
        try {
            if( in != null ) in.close();
        } catch(Exception e){
        } finally{ in = null;}
    }

    public int getWarnings() {
        return this.warnings;
    }

    public String value(int p) {
        if( p < 0 || p >= colVal.length) return null;
        return colVal[p];
    }

    /**
     * Names match case-insensitively; -1 for an unknown name makes value return null.
     */
    public int indexOf( String name ) {
        String s = name.toUpperCase();
        for( int i=0; i < ColName.length; i++ )
            if( ColName[i].equalsIgnoreCase(s)) return i;
        return -1;
    }

    public String value( String name ) {
        return value(indexOf(name));
    }

    /*
     * withH need to be 0,1,2,3,4
    */
    void init( InputStream in,int withH,String[] headers) throws Exception {
        // withH picks the header mode: 0 guesses, 1 takes the first line as names, 2 generates c0,
        // c1 and so on, and 4 uses the given names. The guess compares letters per column:
        // name,age,city gives 11/3 = 3.7, over 1.2, so it is a header; 12,5,7 gives 0, so names
        // are generated.
        this.in = in;
        buf=new byte[BUFLEN]; count = pos = 0; endLine = -1;
        nextLine();
        getSepa();
        colVal  = new String[Cols];
        if( withH==4) {
            if( headers.length != Cols ) throw new Exception("Le nombre de colonnes ne correspond pas!!!\n"+Cols+" sur premi\u00c3\u00a8re ligne pour "+headers.length+" colonnes nomm\u00c3\u00a9es");
            ColName = headers;
            withH = 2; // Just do nothing after
        } else {
            if( withH == 0 ) withH = (((double)countAlpha()/Cols) > 1.2)?1:2;
            // Bit 2 covers mode 2. Otherwise the first line is upper-cased and split on the
            // literal separator, and the -1 limit keeps empty trailing names.
            if( (withH & 2) != 0 ) {
                ColName = new String[Cols];
                for( int i=0; i < Cols; i++ ) ColName[i]="c"+i;
            } else
                ColName = new String(buf,pos,endLine-pos).toUpperCase().split(Pattern.quote(""+(char)sep), -1);
        } 
        // Putting endLine just before pos makes the next nextLine start on that same line, so in
        // modes 2 and 4 it comes back as data; in mode 1 it stays consumed as the header.
        if( withH==2 ) endLine=pos-1; // la premiere ligne est relue
    }

    public int getPos() {
        return pos;
    }

    public int getCount() {
        return count;
    }

    /**
     * true reads the first line as names; false generates names and treats the first line as data.
     */
    public CsvSet( InputStream io,boolean withH) throws Exception {
        init(io,withH?1:2,null);
    }

    public CsvSet( InputStream io ) throws Exception {
        init(io,0,null); // detect header
    }

    public CsvSet( InputStream io,String[] header) throws Exception {
        init(io,4,header);
    }

    /**
     * Prints the detected names and every row from standard input, tab-separated, then the warning
     * count on standard error.
     */
    public static void main( String[] args) throws Exception {
        CsvSet cs = new CsvSet(System.in);
        for( int i=0; i < cs.Cols; i++ )
          System.out.print(cs.ColName[i]+'\t');
        System.out.println();
        while( cs.next()) {
            for( int i=0; i < cs.Cols; i++ )
                System.out.print(cs.value(i)+'\t');
            System.out.println();
        }
        System.err.println("Warnings:"+cs.getWarnings());
    }

}
