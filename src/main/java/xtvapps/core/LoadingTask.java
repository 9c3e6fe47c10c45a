/*
 * Runs onBackground on a shared thread pool, then reports on the main thread. The host's loading
 * indicator starts before the work and ends after it; then onSuccess or onFailure runs, and
 * onFinally runs last in every case. A latch lets another thread wait for the background step. It
 * counts down only once, so it reflects the first execute only.
 */
package xtvapps.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class LoadingTask<T> {
	/**
	 * A single cached pool serves all tasks: idle threads are reused and new ones are made on
	 * demand.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private final LoadingTaskHost host;
	private final String errorMessage;
	private final CountDownLatch backgroundDone = new CountDownLatch(1);

	public LoadingTask(LoadingTaskHost host, String loadingMessage, String errorMessage) {
		this.host = host;
		this.errorMessage = errorMessage;
	}

	public abstract T onBackground() throws Exception;

	public abstract void onSuccess(T result);

	/**
	 * Default handling prints the stack trace and, unless errorMessage is null, toasts it.
	 */
	public void onFailure(Exception e) {
		e.printStackTrace();
		if (errorMessage != null) {
			AndroidUtils.toast(host.getContext(), errorMessage);
		}
	}

	public void onFinally() {
	}

	public void execute() {
		final Handler handler = new Handler(Looper.getMainLooper());
		host.showLoadingStart();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				T result = null;
				Exception error = null;
				try {
					result = onBackground();
				} catch (Exception e) {
					error = e;
				} finally {
					// Counted down in finally so a waiting thread is released even when
					// onBackground throws. This happens before the main-thread callbacks are
					// posted.
					backgroundDone.countDown();
				}
				final T finalResult = result;
				final Exception finalError = error;
				// The handler is bound to the main looper, so host updates and the callbacks run
				// on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (finalError == null) {
								host.showLoadingEnd();
								onSuccess(finalResult);
							} else {
								host.showLoadingEnd(finalError);
								onFailure(finalError);
							}
						} finally {
							// Runs even when onSuccess or onFailure throws.
							onFinally();
						}
					}
				});
			}
		});
	}

	/** Waits up to timeoutMsec for onBackground to end, for a thread that ends once this returns */
	public void waitForBackground(long timeoutMsec) {
		try {
			backgroundDone.await(timeoutMsec, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
