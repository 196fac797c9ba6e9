/*
 * Runs an external program found as a classpath resource and collects what it produces. Each run
 * receives an out= target (tmpfile), an optional con= argument, and the query. getXdr reads the
 * output file back as an Xdr and deletes it, and getLocalFile returns the file itself. writeTo
 * instead copies the process's standard output into a stream. Most failures are printed and
 * reported as null or -1; the stdout check in getXdr is the exception and throws.
 */
package com.elneza.lang;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class BigSet 
{
	/**
	 * writeTo flushes the target stream only after a single read larger than this.
	 */
	final int MAX_CHUNK = 65535;
	String tmpfile = null;
	String conf = null;
	public BigSet(String t, String c)
	{
		tmpfile = t;
		conf = c;
	}
	
	public BigSet(String t)
	{
		tmpfile = t;
	}
	
	public BigSet()
	{
		this ("/tmp//_B" + System.currentTimeMillis(), null);
	}
	
	public String getTmpFile()
	{
		return tmpfile;
	}
	private String exePath()
	{
		// The program path is the file part of the resource URL.
		String path = this.getClass().getResource("/com/elneza/Client/xdr").getFile();
		return path;
	}
	
	public Xdr getXdr(String query) throws Exception 
	{
		if (tmpfile.equals("stdout"))
		{
			throw new Exception("out=stdout is not supported for Xdr Output");	
		}
		try 
		{
			String exe = exePath();
			if (exe == null)
				return null;
			Process p;
			if (conf == null)
				p = Runtime.getRuntime().exec(new String[] {exe, "out="+tmpfile, query});
			else
				p = Runtime.getRuntime().exec(new String[] {exe, "out="+tmpfile, "con=" + conf,query});
			// Waits for the program to exit before reading its file; a nonzero exit code yields
			// null.
			int ret = p.waitFor();
			if (ret != 0) 
				return null;
			BufferedInputStream fd = new BufferedInputStream(new FileInputStream(tmpfile));
			Xdr xdr = XdrSerialize.readXdr(fd);
			fd.close();
			// The file is deleted once read, so each call needs a new run.
			new File(tmpfile).delete();
			return xdr;
		} catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
		
	}
	private Process execute(String fmt, String query) throws Exception
	{
			String exe = exePath();
			if (exe == null)
				return null;
			Process p;
			if (conf == null)
				p = Runtime.getRuntime().exec(new String[]{exe,"out="+tmpfile,"fmt="+fmt,query});
			else
				p = Runtime.getRuntime().exec(new String[]{exe,"out="+tmpfile,"fmt="+fmt,"con="+conf,query});

			// Returns as soon as the process has started; callers either wait for it or stream its
			// output.
			return p;
	}
	public File getLocalFile(String fmt, String query) 
	{
		try 
		{
			Process p = execute(fmt,query);
			int ret = p.waitFor();
			if (ret != 0) 
				return null;
			File file = new File(tmpfile);
			return file;
		} catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public int writeTo(OutputStream os, String fmt, String query) 
	{
		try 
		{
			Process p = execute(fmt,query);					
			InputStream is = p.getInputStream();
			byte[] b = new byte[1024*1024];
			int ret;
			// The loop ends when read returns 0 or -1.
			while ((ret = is.read(b)) >0)
			{
				os.write(b,0,ret);
				if (ret > MAX_CHUNK)
					os.flush();
			}
			// Returns the exit code once the output has been drained.
			return p.waitFor();
		} catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	public File getCsv(String query) 
	{
		return getLocalFile("csv",query);
	}
		
	public File getFile(String query) 
	{
		return getLocalFile("tab",query);
	}
		
	public static void main(String[] args) throws Exception
	{
		// Passes out=stdout and copies the program's csv output to System.out.
		BigSet bs = new BigSet("stdout");
		bs.writeTo(System.out,"csv","select  r.mois, r.mikey, lib1, lib2, lib3, niv3, niv2, niv1, parcours, tendance_offre, univers_offre, canal, groupe_canal, canal_demande_origine,  r.offre, r.tendance, process, groupe_process, base, r.segment_parc, fichier, coalesce(ifnull(h.unite_gestionnaire, m.unite_gestionnaire),'NR') unite_gestionnaire  , coalesce(ifnull(h.direction_geographique, m.do_geo_client),'NR') direction_geographique  , coalesce(ifnull(h.code_parc, m.code_parc),'NR') code_parc  , tend_digit, taux_interactions, r.nb, tm, quarter(mois), if(quarter(mois)<3,1,2) , year(mois),  round(if(coalesce(r.taux_interactions,1)=0,1,coalesce(r.taux_interactions,1) ) * r.nb,0)  from cimt.zrecap r left join cimt.ztypo_home h using(mois,mikey) left join cimt.ztypo_mu m using(mois,mikey)");
		
	}
}
