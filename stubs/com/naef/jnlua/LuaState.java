// Stand-in for JNLua's LuaState: a working Lua value stack (nil, booleans, numbers, strings, tables, Java functions) with globals and calls of Java functions; it runs no Lua code.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LuaState {

	/** As the result count of call: keep all results. */
	public static final int MULTRET = -1;

	private final List<Object> stack = new ArrayList<>();
	private final Map<String, Object> globals = new HashMap<>();
	/** Position in the stack of index 1 of the running function's frame. */
	private int base = 0;

	// ---- stack

	public int getTop() {
		return stack.size() - base;
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			stack.remove(stack.size() - 1);
		}
	}

	/** Pushes a copy of the value at index. */
	public void pushValue(int index) {
		stack.add(value(index));
	}

	/** Removes the value at index; those above it move down. */
	public void remove(int index) {
		stack.remove(position(index));
	}

	private int position(int index) {
		return index > 0 ? base + index - 1 : stack.size() + index;
	}

	private Object value(int index) {
		int position = position(index);
		return position >= base && position < stack.size() ? stack.get(position) : null;
	}

	/** The value at index as it is held: null for nil or none, Boolean, Double, String, Map (a table) or JavaFunction. */
	public Object toJavaObjectRaw(int index) {
		return value(index);
	}

	// ---- push

	public void pushNil() {
		stack.add(null);
	}

	public void pushBoolean(boolean b) {
		stack.add(b);
	}

	public void pushInteger(int n) {
		stack.add((double) n);
	}

	public void pushNumber(double n) {
		stack.add(n);
	}

	/** A null string is pushed as nil. */
	public void pushString(String s) {
		stack.add(s);
	}

	public void pushJavaFunction(JavaFunction f) {
		stack.add(f);
	}

	public void newTable() {
		stack.add(new LinkedHashMap<Object, Object>());
	}

	// ---- read

	public boolean isNoneOrNil(int index) {
		return value(index) == null;
	}

	public boolean toBoolean(int index) {
		Object v = value(index);
		return v != null && !Boolean.FALSE.equals(v);
	}

	/** A number, or a string holding one; 0 otherwise. */
	public double toNumber(int index) {
		Object v = value(index);
		if (v instanceof Double) {
			return (Double) v;
		}
		if (v instanceof String) {
			try {
				// Unlike Lua, hex such as "0x10" gives 0 here, while "NaN" and "Infinity" parse.
				return Double.parseDouble(((String) v).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public int toInteger(int index) {
		return (int) toNumber(index);
	}

	/** A string, or a number as Lua writes it; null for any other value. */
	public String toString(int index) {
		Object v = value(index);
		if (v instanceof String) {
			return (String) v;
		}
		if (v instanceof Double) {
			// Unlike Lua, the number on the stack stays a number.
			double d = (Double) v;
			return d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d);
		}
		return null;
	}

	public String checkString(int index) {
		String s = toString(index);
		if (s == null) {
			// Lua's message also names the function; this one only gives the position.
			throw new LuaRuntimeException("bad argument #" + index + " (string expected, got " + typeName(value(index)) + ")");
		}
		return s;
	}

	// ---- tables and globals

	@SuppressWarnings("unchecked")
	private Map<Object, Object> table(int index) {
		Object t = value(index);
		if (!(t instanceof Map)) {
			throw new LuaRuntimeException("attempt to index a " + typeName(t) + " value");
		}
		return (Map<Object, Object>) t;
	}

	/** table[key] = the value on top, which is popped; nil removes the key. */
	public void setField(int index, String key) {
		Map<Object, Object> table = table(index);
		Object v = stack.remove(stack.size() - 1);
		if (v == null) {
			table.remove(key);
		} else {
			table.put(key, v);
		}
	}

	/** Pushes table[key]. */
	public void getField(int index, String key) {
		stack.add(table(index).get(key));
	}

	public void getGlobal(String name) {
		stack.add(globals.get(name));
	}

	/** Pops the value on top into the global name. */
	public void setGlobal(String name) {
		Object v = stack.remove(stack.size() - 1);
		if (v == null) {
			globals.remove(name);
		} else {
			globals.put(name, v);
		}
	}

	/** Puts the functions into the module table (the global moduleName, made if absent) under their names and leaves the table on the stack. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		if (!(globals.get(moduleName) instanceof Map)) {
			newTable();
			setGlobal(moduleName);
		}
		getGlobal(moduleName);
		for (NamedJavaFunction f : functions) {
			pushJavaFunction(f);
			setField(-2, f.getName());
		}
	}

	// ---- calls

	/** Calls the function below the argCount arguments on top; they are replaced by returnCount results (MULTRET: all). */
	public void call(int argCount, int returnCount) {
		int functionPosition = stack.size() - argCount - 1;
		Object f = stack.get(functionPosition);
		if (!(f instanceof JavaFunction)) {
			throw new LuaRuntimeException("attempt to call a " + typeName(f) + " value");
		}
		int callerBase = base;
		base = functionPosition + 1;
		List<Object> results;
		try {
			int resultCount = ((JavaFunction) f).invoke(this);
			results = new ArrayList<>(stack.subList(stack.size() - resultCount, stack.size()));
		} finally {
			base = callerBase;
			while (stack.size() > functionPosition) {
				stack.remove(stack.size() - 1);
			}
		}
		if (returnCount != MULTRET) {
			while (results.size() < returnCount) {
				results.add(null);
			}
			results = results.subList(0, returnCount);
		}
		stack.addAll(results);
	}

	private static String typeName(Object v) {
		if (v == null) return "nil";
		if (v instanceof Boolean) return "boolean";
		if (v instanceof Double) return "number";
		if (v instanceof String) return "string";
		if (v instanceof Map) return "table";
		return "function";
	}
}
