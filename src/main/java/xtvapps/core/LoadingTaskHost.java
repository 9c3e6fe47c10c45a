/*
 * The UI side that a LoadingTask reports to: a Context for toasts, plus start, progress, end and
 * alert signals for a loading indicator.
 */
package xtvapps.core;

import android.content.Context;

public interface LoadingTaskHost {
	Context getContext();

	void showLoadingStart();

	void showLoadingProgress(String info, int progress, int total);

	void showLoadingEnd();

	void showLoadingEnd(Exception e);

	void showLoadingAlert(String title, String message, SimpleCallback callback);
}
