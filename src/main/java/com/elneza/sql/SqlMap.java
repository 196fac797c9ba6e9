/*
 * Builds database-specific SQL fragments and statements, chosen by the client's natif dialect
 * code. Function names come from the fcts table, indexed first by a function constant and then by
 * a dialect constant. toDate, nextval and seekIndex branch on natif themselves. seekIndex hands
 * off to one builder per dialect, and each builder appends to a shared StringBuffer.
 */
package com.elneza.sql;

import com.elneza.Client.Client;
import com.elneza.Client.Impl.ClientSql;
import com.elneza.lang.ResultSet.Set;

public class SqlMap
{
	//NATIF
	public static final int SQL 		= 0;
	public static final int ORACLE 	= 1;
	public static final int POSTGRES= 2;
	public static final int DB2 		= 3;
	public static final int MYSQL 	= 4;
	//FONCTIONS
	public static final int NOW 			= 0;
	public static final int CONCAT 		= 1;
	public static final int TIMESTAMP	= 2;
	public static final int NVL			= 3;
	public static final int NUMERIC	= 4;
	public static final int BLOB		= 5;
	
	/**
	 * Rows follow the function constants NOW to BLOB and columns follow SQL to MYSQL, so a new
	 * dialect needs a column in every row plus a matching constant.
	 */
	public static final String fcts[][] =
	{
		// Sql		, oracle	, postgres	, db2		, mysql (|| avec sql_mode PIPES_AS_CONCAT)
		{"getDate()"	, "sysdate"	, "now()"	, "sysdate"		, "now()"		}, //now
		{ "+"			, "||"		, "||"		, "||"			, "||"			}, //concat
		{ "datetime"	, "date"		, "datetime", "date"			, "datetime"	}, //timestamp
		{"coalesce"		,"nvl"		, "nvl"		, "nvl"			, "ifnull"		}, //nvl
		{"numeric(15,4)", "number(15,4)","numeric(15,4)","number(15,4)", "decimal(15,4)"}, //numeric
		{"image"			,"blob"		,"blob"	   ,"blob"			, "blob"		}, //blob
	};

	public static String translate(int function,Client client)
	{
		// There is no bounds check: a natif outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		// For example, NVL with MYSQL reads fcts[3][4], which is "ifnull".
		return fcts[function][client.natif];
	}

	public static String now(Client client)
	{
		return translate(NOW,client);
	}

	public static String concat(Client client)
	{
		return translate(CONCAT,client);
	}

	public static String nvl(Client client)
	{
		return translate(NVL,client);
	}

	public static String toDate(Client client,String _date,String _format)
	{
		String date = "";
		// Dialect code 8 reorders a slash-separated value instead of emitting a function. With a
		// day-first format "d/m/y" becomes "y/m/d", and with a month-first format "m/d/y" becomes
		// "y/m/d". Any other format leaves the result empty.
		if(client.natif==8)
		{
			String buff="";
			if(_format.toUpperCase().startsWith("DD/MM/YYYY") || _format.toUpperCase().startsWith("DD/MM/YY"))
			{
				buff = _date.substring(_date.lastIndexOf ("/")+1)+"/"+_date.substring(_date.indexOf ("/")+1,_date.lastIndexOf ("/"))+"/"+_date.substring(0,_date.indexOf ("/"));
				date = buff;
			}
			else if(_format.toUpperCase().startsWith("MM/DD/YYYY") || _format.toUpperCase().startsWith("MM/DD/YYYY"))
			{
				buff = _date.substring(_date.lastIndexOf ("/")+1)+"/"+_date.substring(0,_date.indexOf ("/"))+"/"+_date.substring(_date.indexOf ("/")+1,_date.lastIndexOf ("/"));
				date = buff;
			}
		}
		else if(client.natif==SQL)
		{
			int dateType = 3;
			if(_format.toUpperCase().startsWith("DD/MM/YY"))
				dateType = 3;
			// Style 3 is passed to convert whatever the format, and _date is spliced in as an SQL
			// expression.
			date = " convert(varchar(20),"+_date+","+dateType+") ";
		}
		else
		{
			// _format is inserted verbatim, so the caller supplies its quotes.
			date = "to_char("+_date+","+_format+") ";
		}
		return date;
	}
	
	public static int nextval(ClientSql client)
	{
		Set rs = null;
		switch(client.natif)
		{
			case SQL:
				Object[] param = new Object[1];
				param[0]="ok";
				byte[] descr = new byte[1];
				descr[0]=1;
				// descr holds one entry set to 1 for the single ? that pairs with param[0]. The
				// increment and the select run in one transaction, so @i holds the new counter
				// value.
				rs = client.execute("declare @i int begin transaction update car_sequence set @i = currval = currval+1 commit select  @i , ?  ",param,descr );
				break;
			case ORACLE:
			case DB2:
				rs = client.execute("select car_sequence.nextval from dual");
				break;
			case POSTGRES:
				rs = client.execute("select nextval('car_sequence')");
				break;
			default:
				// MYSQL and unknown codes run nothing, so rs stays null and the method returns -1,
				// as it also does when no row comes back.
				break;
		}
		
		if(rs!=null && rs.next()==true)
			return Integer.parseInt(rs.value(0));
		else
			return -1;
	}

	private static void seekIndexMs( StringBuffer sbf	, String tableName , String fieldName  , String prefixe , int m , boolean reverse , boolean prefixeA, boolean distinct, String where)
	{
		sbf.append("select ");
		if(distinct)
			sbf.append("distinct ");
		// tableName is placed directly after "top m" and before where, so it supplies everything
		// between them.
		sbf.append("top "+m+" "+tableName+" where ");
		// With reverse, the query selects values at or after the prefix in ascending order.
		// Otherwise it selects values strictly before the prefix in descending order, nearest
		// first.
		sbf.append(fieldName + (reverse ? " >= " : " < " ));
		sbf.append('\''	+ prefixe +"' ");
		if(prefixeA)
			sbf.append("and " + fieldName + " like'" + prefixe + "%' ");
		if(where!=null)
			sbf.append("and "+where+" ");
		sbf.append("order by 1 ");
		if(!reverse)sbf.append("desc");
	}

	private static void seekIndexOr( StringBuffer sbf	, String tableName , String fieldName  , String prefixe , int m , boolean reverse , boolean prefixeA, boolean distinct, String where)
	{
		sbf.append("select * from (select ");
		if(distinct)
			sbf.append("distinct ");
		sbf.append(tableName+" where ");
		sbf.append(fieldName + (reverse ? " >= " : " < " ));
		sbf.append('\''	+ prefixe +"' ");
		if(prefixeA)
			sbf.append("and " + fieldName + " like'" + prefixe + "%' ");
		if(where!=null)
			sbf.append("and "+where+" ");
		sbf.append("order by 1 ");
		if(!reverse)sbf.append("desc"); 
		// The limit sits in an outer query so that rownum counts rows after ordering.
		sbf.append(") where rownum <= "+m); // rownum apres le tri
	}

	private static void seekIndexPg( StringBuffer sbf	, String tableName , String fieldName  , String prefixe , int m , boolean reverse , boolean prefixeA, boolean distinct, String where)
	{
		sbf.append("select ");
		if(distinct)
			sbf.append("distinct ");
		sbf.append(tableName+" where ");
		sbf.append(fieldName + (reverse ? " >= " : " < " ));
		sbf.append('\''	+ prefixe +"' ");
		if(prefixeA)
			sbf.append("and " + fieldName + " like'" + prefixe + "%' ");
		if(where!=null)
			sbf.append("and "+where+" ");
		sbf.append("order by 1 ");
		if(!reverse)sbf.append("desc ");
		sbf.append("limit "+m);
	}

	public static String seekIndex(Client  client,  String tableName , String fieldName  , String prefixe , int m , boolean reverse , boolean prefixeA, boolean distinct, String where)
	{
		// A null table or field yields null, a null prefix becomes a space, and an m of 0 becomes
		// 10. For example, POSTGRES with reverse false, prefix "AB" and m 5 gives: select t where
		// f < 'AB' order by 1 desc limit 5.
		if(tableName==null || fieldName==null)
			return null;
		if(prefixe==null)
			prefixe = " ";
		if(m==0)
			m =10;
		StringBuffer sbf = new StringBuffer(1024);
		switch(client.natif)
		{
			case SQL:
				seekIndexMs	(sbf,tableName,fieldName,prefixe,m,reverse,prefixeA,distinct,where);
				break;
			case ORACLE:
				seekIndexOr	(sbf,tableName,fieldName,prefixe,m,reverse,prefixeA,distinct,where);
				break;
			case POSTGRES:
				seekIndexPg	(sbf,tableName,fieldName,prefixe,m,reverse,prefixeA,distinct,where);
				break;
			default:
				return null;
		}
		return sbf.toString();
	}
}
