/*
 * A distinct LogoItem subtype with only a no-argument constructor.
 */
package com.vellevo.recarga.entities;

public class Utility extends LogoItem {

    public Utility(){
    	super();
    }
}
