/*
 * Holds the wf_param rows of one process instance (processid = instance) as parallel arrays: cles
 * holds names lowercased by the query, and valeurs holds their values. It loads from a process id,
 * from a step id through wf_step, or from a given result set. Lookups search the sorted keys by
 * binary search. Writes go straight to the database; inserts and deletes reload both arrays, while
 * updates patch valeurs in place. enumKeys keeps curindex and lastRoot between calls to walk keys
 * that share a prefix.
 */
package com.elneza.beans.Wf;

import com.elneza.beans.Etn;
import com.elneza.lang.ResultSet.Set;
import com.elneza.sql.escape;

public class WfParam  {
	protected String cles[], valeurs[];
	Etn ctx;
	int instance;

	/**
	 * Sizes both arrays from the row count before reading, then fills them in cursor order from
	 * index 0.
	 */
	void getParams( Set cur ) {
		int i = 0;
		cles = new String[cur.rs.Rows];
		valeurs = new String[cur.rs.Rows];
		while ( cur.next() ) {
			cles[i] = cur.value( 0 );
			valeurs[i++] = cur.value( 1 );
		}	
	}
	
	void getParams() {
		Set cur = ctx.execute( "select lower(nom),valeur from wf_param where processid="+instance+" order  by 1" );
		getParams( cur );
		cur.close();
	}

	/**
	 * Binary search over the range [min,max) that assumes cles is sorted in String.compareTo
	 * order. Example: with keys {a,b,c}, looking up "c" sets i=1 and min=1, then i=2 matches and
	 * returns 2. An empty array returns -1.
	 */
	public int indexOf( String key ) {
		int min = 0, ret = -1, max = cles.length, i;
		if ( max == 0 ) return -1;
		key = key.toLowerCase();
		while ( max-min > 1 ) {
			i = (max+min)/2;
			int match = key.compareTo(cles[i]);
			if (  match == 0  ) return i;
			if ( match > 0 ) min = i;
			else max = i;
		}
		if ( key.compareTo(cles[min]) == 0 ) ret = min;
		return ret;
	}
	/**
	 * Linear scan returning the first key that starts with x. It does not lowercase x.
	 */
	public int like( String x ) {
		for ( int i = 0; i < cles.length; i++ )
			if ( cles[i].startsWith( x ) )
				return i;
		return -1;
	}
	public String get( int index ) {
		if ( index < 0 || index >= cles.length ) return null; 
		return valeurs[index];
	}
	public String get( String x ) {
		int index = indexOf( x );
		return ( index == -1)?null:valeurs[index];
	}
	public String getCondition( int i ) {
		return get( "condition_"+i );
	}
	int curindex = 0;
	String lastRoot;
	/**
	 * A non-null key starts an enumeration at the first key with that prefix. Each later null call
	 * moves to the next index and stops, returning null and clearing lastRoot, at the end of the
	 * array or at the first key without the prefix. Example: with keys condition_1, condition_2,
	 * delai, the call "condition_" returns condition_1, then null returns condition_2, then null
	 * returns null.
	 */
	public String enumKeys( String key ) {
		if ( key == null ) {
			curindex++;
			if ( curindex < cles.length && lastRoot != null ) {
				if ( !cles[curindex].startsWith( lastRoot ) ) {
					lastRoot = null;
					return null;
				}
				return cles[curindex];
			} else return null;
		}
		key = key.toLowerCase();
		lastRoot = key;
		curindex = like( key );
		if ( curindex == -1 ) {
			lastRoot = null;
			return null;
		}
		return cles[curindex];
	}
	/**
	 * A new key is inserted, the arrays are reloaded, and null is returned. An existing key is
	 * updated in the array and in its row, and its old value is returned.
	 */
	public String put( String key, String val ) {
		int index = indexOf( key );
		if ( index == -1 ){
			ctx.execute( "insert into wf_param( processId, nom,valeur)"
						+ " values("+instance+",'"+escape.sql( key )+"','"+escape.sql( val )+"')"
			);
			getParams();
			return null;
		}
		String ret = valeurs[index];
		valeurs[index] = val;
		ctx.execute( "update wf_param set valeur='"+escape.sql( val )+"'"
					+ " where processId="+instance+" and nom='"+escape.sql( key )+"'"
		);
		return ret;
	}
	/**
	 * The delete uses LIKE, so % or _ in key act as wildcards and may remove several rows. The
	 * return value is the exact match read before deleting.
	 */
	public String del( String key ) {
		String ret = get( key );
		ctx.execute( "delete from wf_param where processId = "+instance
				+ " and nom like '"+escape.sql( key )+"'"
		);
		getParams();
		return ret;
	}

	public int size() { 
		return cles.length;
	}

	public String[] keys() {
		return cles;
	}

	public String[] valeurs() {
		return valeurs;
	}

	public WfParam(  Etn ctx, int managerId ) {
		this.ctx = ctx;
		instance = managerId;
		getParams();
	}

	/**
	 * The step's processid becomes the instance; a step id that is not numeric throws
	 * NumberFormatException.
	 */
	public WfParam(  Etn ctx, String stepId ) throws Exception { 
		this.ctx = ctx;
		Set cur = this.ctx.execute( "select processid from wf_step where id="+Integer.parseInt( stepId.trim() ) );
		cur.next();
		instance = Integer.parseInt( cur.value( 0 ) );
		getParams();
	}
	public WfParam( Set res2 ) {
		getParams( res2 );
	}

}
