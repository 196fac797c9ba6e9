/*
 * Pool of up to 63 Agent instances created from a configured class. Bit i of mask marks slot i as
 * created, and bit i of state marks agent i as idle. envoi takes an idle slot with get, runs
 * Execute, and returns the slot with leave even if Execute throws. A caller that has waited adjust
 * times grows the pool by one agent. One static instance built from LocalSpool.conf serves the
 * static methods.
 */
package com.elneza.Client;

import com.elneza.Serveur.Agent;
import com.elneza.Transport;

import java.util.Properties;
import java.util.Vector;

public class LocalSpool
{
	long state,mask;
	int nwait,adjust;
	Vector agts;
	Class agent;
	byte[] cmd,param;
	static LocalSpool sp;

	static
	{
		try
		{
			sp = new LocalSpool();
		} catch (Exception e) {e.printStackTrace();}
	}

	synchronized int _get()
	{
		int i;
		long x;

		if ((x = state & mask) != 0)
		{
			// Finds the lowest idle bit; for x=0b0110, i=1, and that bit is then cleared from
			// state.
			for(i=0; ((x & (1<<i))==0);i++);
			state = (state & ~(1<<i));
			return i;
		} else return -1;
	}

	synchronized void ajuster()
	{
		nwait = 0;
		add();
	}

	synchronized int get()
	{
		int avt;

		while ((avt=_get()) == -1)
		{
			try
			{
				// Rather than waiting again, the pool adds an agent once the shared wait count
				// reaches adjust; add's leave call notifies a waiter.
				if (++nwait >= adjust)
					ajuster();
				else
					wait();
			} catch (Exception e) { return -1;}
		}

		return avt;
	}

	synchronized void leave(int x)
	{
			state = (state | (1<<x));
			notify();
	}

	/**
	 * Returns the number of slots in use, since slots fill from 0 upward; mask 0b111 gives 3,
	 * which is also the next free index.
	 */
	public int count()
	{
		int i;

		for (i=0;i<64;i++)
			if (mask  < (1<<i) )
				return i;
		return -1;
	}
		
	synchronized int add()
        {
		int i;

		i = count();
		// No slot 63 or above is created.
		if ((i == -1) || (i >= 63))
			return -1;
		try
		{
			Agent agt = (Agent)agent.newInstance();
			agt.Start(cmd,param);
			agts.add(i,agt );
		} catch (Exception e) 
		{ 
			e.printStackTrace();
			return -1;
		}
		mask = mask | (1<<i);
		leave(i);
		return ++i;
        }

	synchronized int del()
	{
		int i, th=0;
		Agent agt;

		if (mask == 0)
			return 0;

		// The highest slot is dropped from mask first, so get can no longer hand it out.
		mask = mask  >> 1;
		i = count();
		// Waits at most twice for that slot to become idle, then stops the agent regardless.
		while((th<2) && ( (state & (1<<i)) == 0))
		{
			try
			{
				wait(1000);	// libere le verrou pour que leave() rende l'agent
			} catch (Exception eex) {return -1;}
			th++;
		}
		agt = (Agent) agts.get(i);
		try
		{
			agt.Stop();
		} catch(Exception ex) {}
		agts.remove(i);
		return i;
	}

	Transport envoi(Transport tr)
	{
		int i = get();
		if (i == -1) return null;
		try {
			((Agent)agts.get(i)).Execute(tr);
		} finally {
			leave(i);
		}
		return tr;
	}

	void init(String classe,String cd,String prm,int min,int max)throws Exception
	{
		agent = Class.forName(classe);
		cmd = cd.getBytes();
		param = prm.getBytes();
		agts = new Vector(min < 4 ? 4 : min);
		nwait = 0;
		adjust = max;
		// Ajuste/max of 0 means grow after 64 waits.
		if (adjust == 0) adjust = 64;
		for (int i=0;i<min;i++)
			this.add();
	}

	public LocalSpool(String classe,String cmd,String param,int min,int max)throws Exception
	{
		init(classe,cmd,param,min,max);
	}

	public LocalSpool()throws Exception
	{
		Properties p = new Properties();
		
		// Read relative to this class; Classe, Command, Parametre and Min are required, Ajuste is
		// optional.
		p.load(getClass().getResource("LocalSpool.conf").openStream());
		init((String)p.get("Classe"),
			(String)p.get("Command"), 
			(String)p.get("Parametre"), 
			Integer.parseInt((String)p.get("Min")), 
			p.get("Ajuste") == null ? 0 : Integer.parseInt( (String)p.get("Ajuste")) );
	}

	public static Transport send(Transport tr)
	{
		return sp.envoi(tr);
	}

	public static int size()
	{
		return sp.count();
	}

	public static int plus()
	{
		return sp.add();
	}

	public static int moins()
	{
		return sp.del();
	}

	public static int getWait()
	{
		return sp.nwait;
	}
}
