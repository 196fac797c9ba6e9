/*
 * Runs workflow step instances in wf_step against their definitions in wf_def. createProcess adds
 * a root step whose own id is the process id. valide, reject and defaut set a step's state, fire
 * its events and call next, which completes the step and starts the next_OK or next_KO definitions
 * when canStart allows them. Synchronous event bits run the action class at once as an
 * AsyncWorker. Asynchronous bits and a nonzero timeout queue AsyncJob entries instead. A step of
 * type F ends the whole process.
 */
package com.elneza.beans.Wf;

import com.elneza.Client.Impl.AsyncJob;
import com.elneza.Serveur.Impl.AsyncWorker;
import com.elneza.beans.Etn;
import com.elneza.lang.ResultSet.Set;

import java.util.StringTokenizer;

public class WfStep {
	Etn etn;

	public WfStep( Etn ctx ) {
		etn = ctx;
	}

	/**
	 * Returns false when the definition does not exist. For AND, it returns true only when no
	 * predecessor step in this process is still incomplete with state 0; predecessors never
	 * created do not block. For OR, it fires annul events on undecided predecessors and end events
	 * on decided ones, marks them complete (4 or 8), and always returns true.
	 */
	boolean canStart( String stepDefId, int defId, int managerId ) {
		Set prev = etn.execute( "select prev , rdv from wf_def where id="+stepDefId );
		if ( !prev.next() ) return false;
		if ( prev.value( "rdv" ).equals( "AND" ) ) {
			return !etn.execute( "select s.id from wf_step s"
									+ " where s.processId = "+managerId
									+ " and s.stepdef in ("+prev.value( "prev" )+")"
									+ " and s.complete = 0 "
									+ " and s.state = 0"
											
			).next();
		} else {
			int wantedS = WfTypes.STEP_ANNUL | WfTypes.ASYNC_ANNUL;
			int wantedF = WfTypes.STEP_END | WfTypes.ASYNC_END;
			Set cur = etn.execute( "select s.id,"
								+ "case (state)"
								+ " when 0"
								+ " then (d.events & "+wantedS+")"
								+ " else (d.events & "+wantedF+") end evt"
								+ " ,d.action from"
								+ " wf_step s"
								+ " inner join wf_def d on s.stepdef = d.id"
								+ " where s.processId="+managerId
								+ " and s.stepdef in("+prev.value( "prev" )+")"
								+ " and s.complete = 0"
								+ " and length(ifnull(d.action,'')) > 0"
								+ " and ("
									+ " ("
										+ " state = 0 "
										+ "and  ( d.events & "+wantedS+") != 0"
									+ ")"
									+ " or ("
										+ " state != 0 "
										+ " and  ( d.events & "+wantedF+") != 0"
									+ ")"
								+ ") "
			);
			while ( cur.next() ) 
				execEvent(  cur.value( "action" ), Integer.parseInt( cur.value( "id" ) )
					, Integer.parseInt( cur.value( "evt" ) )
				);
			// Events fired only for rows with an action and matching bits, but this update
			// completes every incomplete predecessor.
			etn.execute( "update wf_step set complete = case (state) when 0 then 4 else 8 end "
									+ " where processId = "+managerId
									+ " and stepdef in("+prev.value( "prev" )+")"
									+ " and complete = 0"
			);
			return true;
		}
	}

	/**
	 * rang is the 1-based position of the highest bit set in the low byte. For evt 0x04 the loop
	 * sees i=4, 2, 1, so rang is 3 and EVENTS_NAME[3] is passed. A fresh instance is made on each
	 * call. Any exception is printed, and the method returns -1.
	 */
	public int doClasse( Etn ctx, int stepId, String classe, int evt ) {
		try {
			AsyncWorker el = (AsyncWorker)Class.forName( classe ).newInstance();
			el.start( ctx );
			int rang = 0, i;
			for ( i = evt&0xff; i != 0; i = i >> 1 ) rang++;
			return el.work( 0, stepId, WfTypes.EVENTS_NAME[rang] );
		} catch (Exception ex ) {
			System.err.println( "WfStep.doClasse "+classe+": "+ex );
		}
		return -1;
	}
	/**
	 * An empty action falls back to the Default class. A nonzero dur queues a TIMED job due dur
	 * seconds from now. Each set bit of the second byte queues one job: bit 0x100 gives rang 1, so
	 * for example 0x0300 queues rang 1 and rang 2.
	 */
	void insertAsync(  String action, int stepId, int evt, int dur ) {
		AsyncJob once = new AsyncJob();
		if ( action.length() == 0 ) action="com.elneza.beans.Wf.Default";
		if ( dur != 0 )
			once.add( etn, "WF", stepId, "TIMED", "now() + interval "+dur+" second", action, 1 );
		evt >>= 8;
		for ( int rang = 1; evt != 0 && rang < WfTypes.EVENTS_NAME.length; evt = evt >> 1, rang++ )
			if ( (evt & 0x1) != 0 )
				once.add( etn, "WF", stepId, WfTypes.EVENTS_NAME[rang], null, action, 0 );
	}

	void execEvent(  String action, int stepId, int evt ) {
		// Queuing happens only when one of the bits 0x100 to 0x800 is set.
		if ( (evt&0xff) !=0 )
			doClasse( etn, stepId, action, evt&0xff );
		if ( (evt&0xf00) != 0 )
			insertAsync( action, stepId, evt, 0 );
	}

	/**
	 * Masks evt with the step definition's events and does nothing if no row shares a bit.
	 */
	void execEvent( int stepId, int evt ) {
		Set cur = etn.execute( "select d.action,d.events from wf_def d"
				+ " inner join wf_step s  on d.id = s.stepDef where s.id="+stepId
				+ " and (d.events & "+evt+") != 0 "
		);
		if ( cur.next() )
			execEvent(  cur.value( 0 ), stepId, evt&Integer.parseInt( cur.value( "events" ) ) );
	}

	/**
	 * Three statements run in one call. The ending step gets its definition's def_val and complete
	 * 8, pending TIMED jobs of every step in the process are deleted, and all remaining incomplete
	 * steps become complete 4. After that, the end bits (0x808) of the final step fire.
	 */
	int endProcess( int processId, int stepId, int evt, String action ) {
		String what[] = {
			"update wf_step,wf_def set"
			+ " wf_step.state = wf_def.def_val"
			+ " ,complete =8"
			+ " where wf_step.id ="+stepId+""
			+ " and wf_def.id = wf_step.stepdef",
			
			"delete post_work from wf_step, post_work"
			+ " where post_work.operation = 'TIMED' and post_work.statut = 0"
			+ " and post_work.clef_client = wf_step.id"
			+ " and wf_step.processid ="+processId,
			
			"update wf_step"
			+ " set complete=4"
			+ " where processId="+processId
			+ " and complete = 0"
		};
		etn.execute( what );
		if ( (evt = (evt&0x808) ) != 0 )
			this.execEvent( action, stepId, evt );
		return 0;
	}
	/**
	 * Fires only the start bits (mask & 0x101). A type F step ends the process instead of arming
	 * its timeout. detail.next() is assumed to find the step.
	 */
	int startStep( int stepId, int managerId ) {
		Set detail =  etn.execute( "select d.timeout , d.action , d.events, d.type"
								+ " from wf_step s"
								+ " inner join wf_def d on s.stepdef = d.id"
								+ " where s.id = "+stepId
		);
		detail.next();
		int mask = Integer.parseInt(detail.value( "events" ) );
		int  ret = mask&0x101;
		if ( mask != 0 )
			execEvent( detail.value( "action" ), stepId, ret );
		
		if ( detail.value( "type" ).equals( "F" ) ) {
			endProcess( managerId, stepId, mask, detail.value( "action" ) );
			return 0;
		}
		int delai = Integer.parseInt( detail.value( "timeout" ) );
		if (  delai != 0 )
			insertAsync( detail.value( "action" ), stepId, 0, delai );
		return 0;
	}

	/**
	 * Inserts by selecting from wf_def, so an unknown definition inserts nothing. defId is stored
	 * as parent; callers pass the previous step id. The result is used as the new step id.
	 */
	int addStep( String stepDefId, int defId , int managerId ) {
		return etn.executeCmd( "insert into wf_step ("
									+ " stepDef, processid , creation"
									+ ",timeout , parent)"
									+ " select d.id , "+managerId
									+ ",now(),now() + interval d.timeout second"
									+ ","+defId
									+ " from wf_def d where d.id ="+stepDefId
		);
	}

	int newStep(  String stepDefId, int defId , int managerId ) {
		int ret = addStep( stepDefId, defId, managerId );
		if ( ret <= 0 ) return ret;
		return startStep( ret, managerId );
	}
	/**
	 * State 1 fires the valid bits 0x202; any other state fires the reject bits 0x404.
	 */
	int setStatut( int stepId, int statut ) {
		etn.execute( "update wf_step"
						+ " set state="+statut
						+ " where id="+stepId
		);
		int ret = (statut == 1)?0x202:0x404;
		this.execEvent( stepId, ret );
		return next( stepId );
	}

	/**
	 * The update matches only a step whose state is not 0, so an undecided step returns -1 and
	 * fires nothing.
	 */
	public int next( int stepId ) {
		if ( etn.executeCmd( "update wf_step set complete=8 where id ="
							+ stepId+" and state != 0 "
		) == 0 ) {
			return -1;
		}
		this.execEvent( stepId, 0x808 );
		Set cur = etn.execute( "select s.processId"
							+ " , case (s.state)"
							+ " when 1"
							+ " then d.next_OK"
							+ " else d.next_KO end"
							+ " from wf_step s"
							+ " inner join wf_def d on s.stepdef = d.id"
							+ " where s.id = "+stepId
		);
		if ( !cur.next() ) return 0;
		int managerId = Integer.parseInt( cur.value( 0 ) );
		StringTokenizer t = new StringTokenizer( cur.value( 1 ), "," );
		String stepDefId;
		while ( t.hasMoreTokens() ) {
			stepDefId = t.nextToken();
			if ( canStart( stepDefId, stepId, managerId ) )
				newStep( stepDefId, stepId, managerId );
		}
		return 0;
	}
	public boolean valide( int stepId ) {
		return setStatut( stepId, 1 ) == 0;
	}
	public boolean reject( int stepId ) {
		return setStatut( stepId, 2 ) == 0;
	}
	/**
	 * Applies the definition's default state, which WfImport stores as 1 or 2.
	 */
	public int defaut( int stepId ) {
		Set val = etn.execute( "select d.def_val"
						+ " from wf_def d"
						+ " inner join wf_step s on d.id = s.stepdef"
						+ " where s.id = "+stepId
		);
		val.next();
		return setStatut( stepId, Integer.parseInt( val.value(  0 ) ) );
	}

	/**
	 * The step is inserted with processid 0 and then made its own process, so its id serves as
	 * both.
	 */
	public int createProcess( int stepDef, int defId ) {
		int ret = addStep( ""+stepDef, defId, 0 );
		etn.executeCmd(  "update wf_step set processid ="+ret
			+ " where id ="+ret
		);
		startStep( ret, ret );
		return ret;
	}
}
