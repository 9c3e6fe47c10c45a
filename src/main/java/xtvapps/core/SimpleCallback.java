/*
 * Callback without a value: onResult must be implemented, while onError does nothing by default.
 */
package xtvapps.core;

public abstract class SimpleCallback {
	public abstract void onResult();

	public void onError() {
	}
}
