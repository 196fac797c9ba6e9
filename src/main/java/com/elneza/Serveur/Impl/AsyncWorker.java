/*
 * Job handler contract: AsyncServ loads implementations by name, calling work or keepAlive.
 */
package com.elneza.Serveur.Impl;

import com.elneza.beans.Etn;

public interface AsyncWorker {
    public void stop();
    public void start(Etn s);
    public void reConnect(Etn s);
    public int work(int cle1,int cle2,String oper);
    public int keepAlive();
}
