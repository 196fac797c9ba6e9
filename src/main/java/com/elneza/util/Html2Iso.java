package com.elneza.util;

/** Package de décodage du HTML. */
public class Html2Iso {
	/* Tableau contenant la liste des accents traités */
	final static String accents[] = { "grave", "acute", "circ", "tilde", "uml", "ring", "elig", "cedil" };
	/* index dans letters de chaque lettre de A à Z (-1 = aucune) */
	final static int base[] =
		{
			0, -1, 1, -1, 2, -1, -1, -1, 3, -1, -1, -1, -1, 7, 4, -1, -1, -1, -1, -1, 5, -1, -1, -1, 6, -1 };
	/* Tableau contenant la liste des caractères accentués */
	final static int letters[][] =
		{
			{ 192, 193, 194, 195, 196, 197, 198, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 199 },
			{ 200, 201, 202, 0, 203, 0, 0, 0 },
			{ 204, 205, 206, 0, 207, 0, 0, 0 },
			{ 210, 211, 212, 213, 214, 0, 0, 0 },
			{ 217, 218, 219, 0, 220, 0, 0, 0 },
			{ 0, 221, 0, 0, 223, 0, 0, 0 },
			{ 0, 0, 0, 209, 0, 0, 0, 0 }
		}; // 0 = cas
	// spécial

	/* autres accents */
	final static String autres[] =
		{
			"nbsp",
			"amp",
			"gt",
			"lt",
			"deg",
			"quot",
			"cent",
			"pound",
			"curren",
			"yen",
			"sect",
			"copy",
			"ordf",
			"laquo",
			"micro",
			"reg",
			"raquo",
			"plusmn" };
	/**
	 * acodes[i] is the code for autres[i], so both arrays must stay in the same order.
	 */
	final static int acodes[] = { 32, 38, 62, 60, 176, 34, 162, 163, 164, 165, 167, 169, 170, 171, 181, 174, 187, 177 };

	/**
	 * Traduit un accent & une lettre en code Iso. 
	 * @lettre = la lettre (majuscule ou minuscule). 
	 * @accent = l'accent utilisé (une des 8 chaines de "accents"). 
	 * @retourne le code lettre iso8859-1 ou 0 si non reconnu.
	 */
	public int getIsoLetter(char lettre, String accent) {
		for (int i = 0; i < accents.length; i++) {
			if (accent.equalsIgnoreCase(accents[i])) {
				// A lowercase letter is looked up in its uppercase row, and 0x20 is added back.
				// For example, 'e' with "acute": base[4]=2, letters[2][1]=201, plus 32 gives 233.
				final int dec = (lettre > 'Z' ? 0x20 : 0); // Mask majuscule/minuscule
				final int i_accent = base[(lettre - 'A') - dec];
				return (i_accent == -1) ? 0 : letters[i_accent][i] + dec;
			}
		}
		// When the name is not a letter accent, it is rebuilt whole and looked up in autres. For
		// example, "amp" gives 38.
		accent = lettre + accent; // Cas particulier geré par autre
		for (int i = 0; i < autres.length; i++) {
			if (accent.equals(autres[i]))
				return acodes[i];
		}
		return 0;
	}

	/** Recopie le code non iso dans le buffer de sortie soit un caractère "&" + la copie de tabaux de longueur lg */
	int copie(char tabcar[], int pos, char tabaux[], int lg) {
		// Returns the number of characters written, which is lg + 1.
		tabcar[pos++] = '&';
		System.arraycopy(tabaux, 0, tabcar, pos, lg);
		return lg + 1;
	}
	/** Décode un buffer. Renvoie la longueur utilisée du buffer. */
	public int decodeChars(char tabcar[], int pos, int finc) {
		// Rewrites the buffer in place; output never overtakes input because no entity is written
		// back longer than it was read. The result is the end index, which equals the length only
		// when pos is 0.
		char aux[] = new char[16];
		boolean chaine = false;
		int posaux = 0, lres = pos;
		for (int i = pos; i < finc; i++) {
			if (tabcar[i] == '&') {
				if (chaine) // '&' sans ';' : recopie tel quel
					lres += copie(tabcar, lres, aux, posaux);
				chaine = true;
				posaux = 0;
			} else if (chaine) {
				aux[posaux] = tabcar[i];
				if (aux[posaux] == ';') {
					chaine = false;
					int res = 0;
					if (Character.isLetter(aux[0]))
						res = getIsoLetter(aux[0], new String(aux, 1, posaux - 1));
					else
						if (aux[0] == '#') {
							// Only the first three digits after '#' are read. For example,
							// "&#233;" gives 233.
							if (Character.isDigit(aux[1]))
								res = aux[1] - '0';
							if (Character.isDigit(aux[2]))
								res = res * 10 + aux[2] - '0';
							if (Character.isDigit(aux[3]))
								res = res * 10 + aux[3] - '0';
							if (res > 255)
								res = 0; // hors ISO-8859-1
						}
					// An unrecognised entity is copied back unchanged, including its ';'.
					if (res == 0)
						lres += copie(tabcar, lres, aux, posaux + 1);
					else
						tabcar[lres++] = (char) res;
					posaux = 0;
				} else {
					posaux++;
					// A name of 16 characters or more is copied back, and scanning resumes as
					// plain text, so its ';' is kept.
					if (posaux == aux.length) {
						lres += copie(tabcar, lres, aux, posaux);
						chaine = false;
						posaux = 0;
					}
				}
			} else
				tabcar[lres++] = tabcar[i];
		}
		// An entity still open at the end of input is copied back unchanged.
		if (chaine)
			lres += copie(tabcar, lres, aux, posaux);
		return lres;
	}
	/** Permet de tranformer une chaine HTML en ISO-8859-1. */
	public String decode(String ssdecode) {
		char tabcar[] = ssdecode.toCharArray();
		int lg = decodeChars(tabcar, 0, tabcar.length);
		// Every replacement turns at least three characters into one. An unchanged length
		// therefore means nothing was replaced, and the original string is returned.
		if (lg == tabcar.length)
			return ssdecode;
		return new String(tabcar, 0, lg);
	}
	/** Programme de test de décodage - Tous les caractères possibles... */
	public static void main(String[] argv) {
		final Html2Iso palatin = new Html2Iso();
		System.out.println(
			palatin.decode(
			"&quot;&amp;&lt;&gt;&nbsp;&iexcl;&cent;&pound;&curren;&yen;&brvbar;&sect;&uml;&copy;&ordf;&laquo;&not;&shy;&reg;&macr;&Agrave;&Aacute;&Acirc;&Atilde;&Auml;&Aring;&AElig;&Ccedil;&Egrave;&Eacute;&Ecirc;&Euml;&Igrave;&Iacute;&Icirc;&Iuml;&agrave;&aacute;&acirc;&atilde;&auml;&aring;&aelig;&ccedil;&egrave;&eacute;&ecirc;&euml;&igrave;&iacute;&icirc;&iuml;&grandgrandgrandgrandTooBig&eth;&ntilde;&ograve;&oacute;&ocirc;&PasExist;&otilde;&ouml;&divide;&oslash;&ugrave;&uacute;&ucirc;&uuml;&yacute;&thorn;&yuml;"));
	}
}
