// Stand-in of the "xdr" export program (see the script xdr beside this file), run from its source by java.
// Writes the result of <query> to out=<file|stdout>: text with a header line for fmt=tab or fmt=csv,
// the XdrSerialize form when no fmt is given.
import com.elneza.Client.Impl.ClientDedie;
import com.elneza.lang.ResultSet.ItsResult;
import com.elneza.lang.Xdr;
import com.elneza.lang.XdrSerialize;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

public class XdrProgram {
	static String csv(String v) {
		return "\"" + v.replace("\"", "\"\"") + "\"";
	}

	public static void main(String[] args) throws Exception {
		String out = "stdout", fmt = null, con = null, query = null;
		for (String a : args) {
			if (a.startsWith("out=")) out = a.substring(4);
			else if (a.startsWith("fmt=")) fmt = a.substring(4);
			else if (a.startsWith("con=")) con = a.substring(4);
			else query = a;
		}
		PrintStream stdout = System.out;
		System.setOut(System.err); // the agent's messages stay out of the result
		Properties p = new Properties();
		p.load(con == null ? ClassLoader.getSystemResourceAsStream("com/elneza/Client/LocalSpool.conf") : new FileInputStream(con));
		ClientDedie c = new ClientDedie("MySql", p.getProperty("Command"), p.getProperty("Parametre"));
		c.setSeparateur(0, 9, 10);
		Xdr x = c.getXdr(query);
		c.close();
		if (x == null) {
			System.err.println(c.getLastError());
			System.exit(1);
		}
		OutputStream os = out.equals("stdout") ? stdout : new FileOutputStream(out);
		if (fmt == null)
			XdrSerialize.writeXdr(os, x);
		else {
			PrintStream ps = new PrintStream(os, false, "UTF-8");
			ItsResult r = new ItsResult(x);
			String sep = fmt.equals("csv") ? "," : "\t";
			for (boolean h = true; h || r.next(); h = false)
				for (int i = 0; i < r.Cols; i++) {
					String v = h ? r.ColName[i] : r.value(i);
					ps.print((sep.equals(",") ? csv(v) : v) + (i < r.Cols - 1 ? sep : "\n"));
				}
			ps.flush();
		}
		os.close();
		System.exit(0);
	}
}
