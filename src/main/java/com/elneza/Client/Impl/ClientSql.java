/*
 * SQL client built on Client. Each call builds a fresh Transport with prepare (EXECUTE command,
 * CONSOLE protocol, this Service and jeton), sends it through Send, and then summarizes the reply
 * in LastError and UpdateCount. The four-byte flag array holds separator settings, which are
 * attached to each request as an Xdr indicator.
 */
package com.elneza.Client.Impl;

import com.elneza.Client.Client;
import com.elneza.ItsDefs;
import com.elneza.Transport;
import com.elneza.lang.ExtQry;
import com.elneza.lang.ResultSet.Encoding;
import com.elneza.lang.ResultSet.ItsResult;
import com.elneza.lang.ResultSet.Set;
import com.elneza.lang.Xdr;
import com.elneza.lang.XdrEncoder;

import java.util.Map;

public class ClientSql extends Client {
	private long jeton;
	public String LastError;
	public int UpdateCount;
	private byte[] flag = null;

	/**
	 * Sends an Integer 1 and stores the Integer reply in natif. Subclasses override this method,
	 * and since constructors call it, an override runs before the subclass's own fields are set.
	 */
	protected void init() {
		Transport t = prepare();
		t.in = new Integer(1);
		natif = ((Integer) Send(t).out).intValue();
		setSeparateur(1, '\t', '\n');
	}

	public ClientSql() {
		init();
	}

	public ClientSql(int Service) {
		this.Service = Service;
		jeton = System.currentTimeMillis();
		init();
	}

	public String getLastError() {
		return (LastError);
	}

	/**
	 * appErr takes precedence over crErr. UpdateCount is reset to 0 only when neither is set.
	 */
	protected void setLastError(Transport Txp) {
		if (Txp.appErr != null) {
			LastError = new String(Txp.appErr);
		} else {
			if (Txp.crErr != 0) {
				LastError = "" + Txp.crErr + new String(Txp.crError);
			} else {
				LastError = null;
				UpdateCount = 0;
			}
		}
	}

	Transport prepare() {
		Transport Txp = new Transport();

		if (flag != null) {
			setSepa(Txp);
		}
		Txp.jeton = jeton;
		Txp.Service = (byte) Service;
		Txp.Cmd = ItsDefs.EXECUTE;
		Txp.Protocol = ItsDefs.CONSOLE;
		// Starting at -1 means a failed Send leaves -1, because setLastError does not touch
		// UpdateCount on error; execute with modes tests for it.
		UpdateCount = -1;
		return Txp;
	}

	/**
	 * The flag bytes are copied, so a later setSeparateur does not alter an indicator already
	 * attached to a request.
	 */
	void setSepa(Transport qry) {
		Xdr x = new Xdr();
		byte[] t = new byte[4];
		System.arraycopy(flag, 0, t, 0, 4);
		x.Indicateur = t;
		qry.out = x;
	}

	public void setSeparateur(int col, int in, int sortie) {
		if (flag == null) {
			flag = new byte[4];
		}
		flag[0] = 0;
		flag[1] = (byte) col;
		flag[2] = (byte) in;
		flag[3] = (byte) sortie;
	}

	protected Transport Send(Transport Txp) {
		Txp = super.send(Txp);
		setLastError(Txp);
		return (Txp);
	}

	/**
	 * A RECORDSET reply returns its Xdr with UpdateCount set to its row count. A SPECIALSET reply
	 * takes its count from the string in in. Any other reply carries an Integer update count and
	 * returns null. Errors also return null, with the reason in LastError.
	 */
	public Xdr xdrExec(Object A, Xdr R) {
		try {
			Transport Txp = prepare();
			Txp.in = A;
			if (R != null && R.data != null) {
				// The two high bits (mask 192) of the column byte select the encoding that
				// XdrEncoder applies.
				if ((flag[1] & 192) != 0) {
					XdrEncoder.encode(R, 192 & flag[1]);
				}
				Txp.out = R;
			}
			Txp = this.Send(Txp);
			if (isErr(Txp)) {
				return (null);
			}
			if (Txp.Protocol == ItsDefs.RECORDSET) {
				UpdateCount = ((Xdr) Txp.out).Rows;
				return (Xdr) Txp.out;
			} else {
				if (Txp.Protocol == ItsDefs.SPECIALSET) {
					UpdateCount = Integer.parseInt((String) Txp.in);
					return (Xdr) Txp.out;
				}
				UpdateCount = ((Integer) Txp.out).intValue();
				return (null);
			}
		} catch (Exception E) {
			LastError = E.toString();
			return (null);
		}
	}

	public Set execute(String cmd, Xdr R) {
		Xdr XNat = xdrExec(cmd, R);
		return (XNat == null) ? null : (new ItsResult(XNat));
	}

	public Set execute(String cmd) {

		return (execute(cmd, null));
	}

	public Set execute(String[] Data) {
		Xdr XNat = xdrExec(Data, null);
		return (XNat == null) ? null : (new ItsResult(XNat));
	}

	public Xdr getXdr(String cmd) {
		return (xdrExec(cmd, null));

	}

	public int executeCmd(String cmd) {

		execute(cmd, null);
		return (UpdateCount);
	}

	/**
	 * The request array is [command bytes, copy of mode, args...]. After the reply, each argument
	 * whose mode has bit 2 set is overwritten from the reply array, in order from index 2. For
	 * example, mode {1,2,3} puts R[2] into Arg[1] and R[3] into Arg[2].
	 */
	public Set execute(String Cmd, Object Arg[], byte[] mode) {

		if (Arg.length != mode.length) {
			LastError = "Syntaxe Incorrecte: longueur tableau incorrecte";
			UpdateCount = -1;
			return (null);
		}
		try {
			Transport Txp = prepare();
			Object[] H = new Object[Arg.length + 2];
			H[0] = Encoding.getBytes(Cmd);
			byte[] x = new byte[mode.length];
			System.arraycopy(mode, 0, x, 0, x.length);
			H[1] = x;
			int k;
			for (k = 2; k < H.length; k++) {
				H[k] = Arg[k - 2];
			}
			Txp.in = H;
			Txp.crErr = 0;
			Txp = Send(Txp);
			if (UpdateCount == -1) {
				return (null);
			}
			// recopie des parametres en sortie
			Object[] R = (Object[]) Txp.in;
			k = 2;
			for (int j = 0; j < mode.length; j++) {
				if ((mode[j] & 2) == 2) {
					Arg[j] = R[k];
					k++;
					if (k == R.length) {
						break;
					}
				}
			}
			if (Txp.Protocol == ItsDefs.RECORDSET) {
				UpdateCount = ((Xdr) Txp.out).Rows;
				return (new ItsResult((Xdr) Txp.out));
			} else {
				if (Txp.out instanceof Integer) {
					UpdateCount = ((Integer) Txp.out).intValue();
				} else {
					UpdateCount = -1;
				}

				return (null);
			}
		} catch (Exception E) {
			LastError = E.toString();
			UpdateCount = -1;
			return (null);
		}
	}

	public int executeCmd(String cmd, Object[] ObjData) {
		Object[] H = new Object[ObjData.length + 2];
		H[0] = cmd;
		// A null in the mode slot sends these values as plain arguments without output modes.
		H[1] = null;
		System.arraycopy(ObjData, 0, H, 2, ObjData.length);
		this.xdrExec(H, null);
		return (UpdateCount);
	}

	public int executeCmd(String cmd, Map ObjData) {

		Transport Txp = prepare();
		// The map travels in out and the command in in.
		Txp.out = ObjData;
		Txp.in = cmd;
		Txp = Send(Txp);
		if (Txp.out instanceof Integer) {
			UpdateCount = ((Integer) Txp.out).intValue();
		} else {
			UpdateCount = -1;
		}
		return (UpdateCount);
	}

	/**
	 * Differs from executeDirect only by the ExtQry flags value, 1 here and 2 there.
	 */
	public Set executeWithCount(String cmd) {
		ExtQry qry = new ExtQry();
		qry.sql = cmd.trim();
		qry.flags = 1;
		Xdr XNat = xdrExec(qry, null);
		return (XNat == null) ? null : (new ItsResult(XNat));
	}

	public Set executeDirect(String cmd) {
		ExtQry qry = new ExtQry();
		qry.sql = cmd.trim();
		qry.flags = 2;
		Xdr XNat = xdrExec(qry, null);
		return (XNat == null) ? null : (new ItsResult(XNat));
	}
}
