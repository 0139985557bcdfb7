/*
 * Enumerates parameter keys; the only constant is BASEPATH.
 */
package com.fh.webdav;

public enum Params{
	BASEPATH
}
