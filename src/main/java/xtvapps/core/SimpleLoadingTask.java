/*
 * Adapts LoadingTask for work with no result. onBackground runs onBackgroundTask and returns null,
 * and onSuccess(Void) forwards to the no-argument onSuccess, which does nothing unless overridden.
 */
package xtvapps.core;

public abstract class SimpleLoadingTask extends LoadingTask<Void> {

	public SimpleLoadingTask(LoadingTaskHost host, String loadingMessage, String errorMessage) {
		super(host, loadingMessage, errorMessage);
	}

	public abstract void onBackgroundTask() throws Exception;

	public void onSuccess() {
	}

	@Override
	public Void onBackground() throws Exception {
		onBackgroundTask();
		return null;
	}

	@Override
	public void onSuccess(Void result) {
		onSuccess();
	}
}
