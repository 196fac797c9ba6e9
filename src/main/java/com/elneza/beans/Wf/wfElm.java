/*
 * Holds one workflow element's settings, linked to another element through next as a singly linked
 * chain.
 */
package com.elneza.beans.Wf;

public class wfElm
{
   String nom;
   int id;
   String next_ok;
   String next_ko;
   String prev;
   int groupe;
   String description;
   String timeout;
   String rdv;
   String events;
   
   String action_type;
   String action;
   String type;
   String def_val;
   

   wfElm next;
}
