/*
 * Buffers output and writes each full buffer, or each non-empty flush, as one HTTP chunk: a
 * hexadecimal size line followed by the data. close sends any buffered bytes and then the
 * zero-size chunk that ends the body.
 */
package com.elneza.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class HttpChunkedReponse extends BufferedOutputStream{
	boolean flags=true;
	int lastwr=-1;
	void writeChunk(int sz)throws IOException{
		// lastwr stops a second zero-size chunk from being written.
		if (sz == 0 && lastwr==0) return;
		lastwr=sz;
		byte [] buf = new byte[8];
		buf[0]='\r'; buf[1] = '\n';
		// Only the low 16 bits are encoded, as four lowercase hex digits, so a size of 300 (0x12c)
		// is written as "012c".
		int r=sz&0xf;
		buf[5] = (byte)(r<10?'0'+r:'a'+r-10);sz>>=4;
		r=sz&0xf;
		buf[4] = (byte)(r<10?'0'+r:'a'+r-10);sz>>=4;
		r=sz&0xf;
		buf[3] = (byte)(r<10?'0'+r:'a'+r-10);sz>>=4;
		r=sz&0xf;
		buf[2] = (byte)(r<10?'0'+r:'a'+r-10);
		buf[6] = '\r'; buf[7] = '\n';
		// The leading CRLF ends the previous chunk's data, so it is omitted before the first
		// chunk.
		if (flags) {
			out.write(buf,2,6);
			flags=false;
		}
		else out.write(buf);
	}
	/**
	 * @throws IOException
	 */
	@Override
	public void flush()throws IOException{
		if (count == 0) return; // un chunk vide terminerait la reponse
		writeChunk(count);
		// The underlying stream is not flushed here.
		out.write(buf,0,count);
		count=0;
	}
	/**
	 * @param n int
	 * @throws IOException
	 */
	@Override
	public void write(int n)throws IOException{
		if (count == buf.length) flush();
		buf[count++] = (byte)n;
	}
	/**
	 * @param b byte[]
	 */
	@Override
	public void write(byte b[],int off,int len) throws IOException{
		// Each time the buffer fills it is sent as a full chunk. With the default 8192-byte
		// buffer, writing 10000 bytes sends one "2000" chunk and leaves 1808 bytes buffered.
		while ((count + len)>buf.length ){
			int cp = buf.length - count;
			System.arraycopy(b,off,buf,count,cp);
			count = buf.length;
			this.flush();
			off += cp; len-=cp;
		}
		System.arraycopy(b,off,buf,count,len);
		count += len;
	}
	/**
	 * @param b byte[]
	 */
	@Override
	public void write(byte b[])throws IOException{
		write(b,0,b.length);
	}
	/**
	 * @param out OutputStream
	 * @param size int
	 */
	public HttpChunkedReponse(OutputStream out,int size){
		super(out,size);
	}
	/**
	 * @param out OutputStream
	 */
	public HttpChunkedReponse(OutputStream out){
		super(out);
	}
	/**
	 * @throws IOException
	 */
	@Override
	public void close() throws IOException {
		if (out != null){
			if (count != 0) flush();
			// If nothing was ever written, flags is still true and only "0000\r\n" is sent before
			// the final CRLF.
			writeChunk(0);
			out.write('\r'); out.write('\n'); // last chunk
				out.close();
		}
		// Setting out to null makes any later call to close do nothing.
		out=null;
	}
	// test simple: Usage java HttpChunkedReponse < input > output
	public static void main(String[] args) throws Exception {
		Writer wr = new OutputStreamWriter(new HttpChunkedReponse(System.out));
		byte [] b = new byte[512];
		int rd;
		while ((rd = System.in.read(b))!= -1 ) wr.write(new String(b,0,rd));
		wr.close();
	}

}
