/*
 * Holds a static main method whose body contains no statements.
 */
package com.fh.crococryptmirror.action;

public class ReadContainer {

	public static void main(String[] args) throws Exception {
	}

}
