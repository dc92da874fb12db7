/*
 * Prints any object's text to standard output while DEBUG is true.
 */
package net.miralio.utils;

public class Utoast {
	public final static boolean DEBUG = true;
	public static void ulog (Object text){
		if (DEBUG)
			System.out.println(text);
	}
	
}
