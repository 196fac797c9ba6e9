package com.elneza.sql;

public class escape
{
	/**
	 * Retourne une nouvelle chaine de caractères où les quottes ont été dédoublées et les antislashs supprimés
	 * @param _chaine
	 * @return
	 */
	public static String sql(String _chaine)
	{
		if(_chaine==null)
			return _chaine;
		int l1 = _chaine.length();
		// Each character is written at most twice, so twice the length always fits. For example,
		// "l'a\b" gives "l''ab".
		char [] src = new char[l1+l1];

		boolean rewrite = false;
		int src_i = 0;
		int src_j = 0;
		for(;src_i<l1;src_i++)
		{
			char c = _chaine.charAt(src_i);
			if(c=='\\')
				rewrite = true;
			else
			{
				if(c=='\'')
				{
					src[src_j]=c;
					src_j++;
				}
				src[src_j]=c;
				src_j++;
			}
		}
		// The same instance is returned when nothing was doubled or removed.
		if(src_j==src_i && !rewrite)
			return _chaine;
		return new String(src,0,src_j);
	}

	/**
	 * Entoure la chaine de quotes et double les quottes présentes dans la chaine
	 * @param _chaine
	 * @return
	 */
	public static String cote(String _chaine)
	{
		if(_chaine==null)
			return "null";
		return "'"+ sql(_chaine)+"'";
	}

	// Retourne -1 pour une entité inconnue
	static int decodeHtml(char [] c_buff,int ini,int fin)
	{
		if (c_buff[ini]=='#')
		{
			try {
				// OR-ing with 0x20 accepts both x and X, so &#x41; and &#65; both decode to 65.
				if (fin-ini > 1 && (c_buff[ini+1]|0x20)=='x')
					return Integer.parseInt(new String(c_buff,ini+2,fin-ini-2),16);
				int value = Integer.parseInt(new String(c_buff,ini+1,fin-ini-1));
				return value;
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		String str= new String(c_buff,ini,fin-ini);
		System.out.println(str);
		if ("amp".equals(str))
			return '&';
		if ("lt".equals(str))
			return '<';
		if ("gt".equals(str))
			return '>';

		return -1;
	}
	public static String html(String s)
	{
		if(s==null)
			return s;
		int l1 = s.length();
		// Decoding works in place and never writes more than it reads, so the input length
		// suffices.
		char [] src = new char[l1];
		int src_i=0;

		// 0 hors entité, sinon nombre de caractères lus depuis le '&'
		int inEntity = 0;
		int prevEntitySrc_j=0;
		char c;

		int src_j = 0;
		for( src_i=0;src_i<l1;src_i++)
		{
			c = s.charAt(src_i);

			if(inEntity!=0)
			{
				if(c==';')
				{
					int iValue = decodeHtml(src, prevEntitySrc_j+1,src_j);
					// An unknown entity keeps its text and its ';'.
					if (iValue!=-1)
					{
						src[prevEntitySrc_j]=(char)iValue;
						src_j=prevEntitySrc_j+1;
					} else
						src[src_j++]=';';
					inEntity =0;
				} else
				{
					if (c=='&')
					{
						// A new '&' restarts the entity at this position and keeps the earlier
						// text.
						prevEntitySrc_j=src_j;
						inEntity =0;
					}
					src[src_j++]=c;
					// La une table de conversion serait préférable...
					// en fait, tout le décodage serait utile
					// Si on a trouvé aucunE entité depuis 10 caractères, on abandonne
					if (++inEntity>10)
						inEntity = 0;
				}

			} else
			{
				if(c=='&' )
				{
					inEntity = 1;
					prevEntitySrc_j = src_j;
				}
				src[src_j++]=c;
			}
		}
		if(src_j!=src_i)
			return new String(src,0,src_j);
		return s;
	}
}
