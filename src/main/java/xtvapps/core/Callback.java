/*
 * Single-method interface through which asynchronous helpers hand back one result of type T.
 */
package xtvapps.core;

public interface Callback<T> {
	void onResult(T result);
}
