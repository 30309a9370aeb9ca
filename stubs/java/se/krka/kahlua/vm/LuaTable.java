// Stand-in for the Kahlua VM's LuaTable interface (se.krka.kahlua.vm; not the real library).
package se.krka.kahlua.vm;

public interface LuaTable {
	Object rawget(Object key);

	/** A null value removes the key. */
	void rawset(Object key, Object value);

	/** The key after the given one, the first for null; null after the last. */
	Object next(Object key);
}
