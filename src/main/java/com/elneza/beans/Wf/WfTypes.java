/*
 * Constants for a workflow: step status codes, OR/AND rendezvous modes, element kind letters, and
 * event codes, whose nonzero values are distinct powers of two.
 */
package com.elneza.beans.Wf;

public class WfTypes
{

      //contextes
      public static final int STEP_CUR=0;
      /**
       * Besides STEP_CUR at zero, the statuses are single bits 1, 2, 4, 8.
       */
      public static final int STEP_OK=1;
      public static final int STEP_KO=2;
      public static final int STEP_ANNULE=4;
      public static final int STEP_TERMINE=8;
      
      
      public static final String RDV_OR="OR";
      public static final String RDV_AND="AND";
      
      public static final char STEP='S';
      public static final char PROCESS='P';
      public static final char FIN_PROCESS='F';
      
      public static final int MAX_EVENTS=128;
      /**
       * Index 0 holds TIMED; indexes 1 to 5 follow the order of the bit values 1 to 16 below.
       */
      public static final String []EVENTS_NAME={"TIMED","START","VALID","REJECT","END","ANNUL"};
      //Les résultats d'un process
      public static final int STEP_START= 1;
      public static final int STEP_VALID= 2;
      public static final int STEP_REJECT=4;
      public static final int STEP_END= 8;
      public static final int STEP_ANNUL=16;
      //ajout pour les events asynchrones
      public static final int ASYNC_START=256;
      public static final int ASYNC_VALID=512;
      public static final int ASYNC_REJECT=1024;
      public static final int ASYNC_END=2048;
      public static final int ASYNC_ANNUL=4096;
      
}
