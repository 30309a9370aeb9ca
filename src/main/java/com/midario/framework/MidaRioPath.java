/*
 * Result of FileUtil.TreatPath: a location type code, PATH_NONE by default, and the relative path.
 */
package com.midario.framework;

public class MidaRioPath {
	static final public byte PATH_NONE = 0;
	static final public byte PATH_RES  = 1;
	static final public byte PATH_FILE = 2; 
	static final public byte PATH_TEMP = 3; 
	static final public byte PATH_CACHE = 4;
	static final public byte PATH_MEMORY = 5;
	public byte type = PATH_NONE;
	public String path = null;
}
