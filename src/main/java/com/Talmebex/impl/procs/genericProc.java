/*
 * Base for server-side procedures whose parameters travel in the transport's Object[] payload.
 * Slot in[1] is a byte[] of per-parameter flags, and parameter i sits at in[i+2]. exec allocates
 * typed arrays, getParm copies input-flagged values into them, the execProc hook works on the
 * arrays, and setParm writes output-flagged values back into the same payload.
 */
package com.Talmebex.impl.procs;

import com.elneza.ItsDefs;
import com.elneza.Serveur.Impl.SqlService;
import com.elneza.Transport;
import com.elneza.lang.Xdr;

public abstract class genericProc implements proc{
	
	 /**
	  * Length of every typed array. The flag array in in[1] must hold no more than nbparm entries,
	  * because parameter i is stored at index i.
	  */
	 int nbparm = 10;
	 String[] strs;
	 int[] ints;
	 double[] doubles;
	 long[] longs;
	 Xdr[] xdrs;
	
	 /**
	  * Only the array matching the value's runtime type is filled; other arrays keep their
	  * defaults. Example: flags {1,2} with in[2]="a" sets strs[0]="a" and skips the second
	  * parameter.
	  */
	 protected  void getParm(Object[] in) throws Exception{
		byte[] o =  (byte[] )in[1];
		int i;
		
		for (i = 0;i<o.length;i++){
			if ((o[i] & ItsDefs.PARMINPUT) == 0)
				continue;
			
			if (in[i+2] instanceof String)
				strs[i] = (String) in[i+2];
			else 
				if (in[i+2] instanceof Integer)
					ints[i] = ((Integer) in[i+2]).intValue();
			else
				if (in[i+2] instanceof Double)
					doubles[i] = ((Double) in[i+2]).doubleValue();
			else
				if (in[i+2] instanceof Long)
					longs[i] = ((Long) in[i+2]).longValue();
		}
	}
		
	 /**
	  * The object already in the slot picks the source array, so an output slot must be preset
	  * with a value of the wanted type; a null slot is left as is.
	  */
	 protected  void setParm(Object[] in) throws Exception{
		int i;
		byte[] o =  (byte[] )in[1];
		for (i = 0;i<o.length;i++){
			if ((o[i] & ItsDefs.PARMOUTPUT) == 0)
				continue;
			if (in[i+2] instanceof String)
				in[i+2] = strs[i];
			else 
				if (in[i+2] instanceof Integer)
					in[i+2] = new Integer(ints[i]);
			else
				if (in[i+2] instanceof Double)
					in[i+2] = new Double(doubles[i]);
			else
				if (in[i+2] instanceof Long)
					in[i+2] = new Long(longs[i]);
			else
				if (in[i+2] instanceof Xdr)
					in[i+2] = xdrs[i];

		}
		
	}

	 /**
	  * Hook for subclasses; with this empty body, input-and-output values come back unchanged.
	  */
	 protected void execProc() throws Exception{}
	
	/* (non-Javadoc)
	 * @see com.Talmebex.impl.procs.proc#exec(com.elneza.Serveur.Impl.SqlService, com.elneza.Transport)
	 */
	 public void exec(SqlService sqlserv,Transport tr) throws Exception{
		 Object[] in;
		
		 // Reallocated on each call, so no value from an earlier call reaches getParm.
		 strs = new String[nbparm];
		 ints  = new int[nbparm];
		 doubles = new double[nbparm];
		 longs = new long[nbparm];
		 xdrs = new Xdr[nbparm];
		 in = (Object[] )tr.in;
		 getParm(in);
		 execProc();
		 // Results are written in place into tr.in, where the caller reads them.
		 setParm(in);
	}
}
