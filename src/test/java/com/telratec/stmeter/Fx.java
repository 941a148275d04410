package com.telratec.stmeter;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once and runs code on its thread.
 */
public class Fx {

	private static boolean started;

	public static synchronized void start() {
		if (!started) {
			Platform.startup(() -> { });
			Platform.setImplicitExit(false);
			started = true;
		}
	}

	public static <T> T call(Callable<T> callable) throws Exception {
		start();
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	public static void run(Runnable runnable) throws Exception {
		call(() -> {
			runnable.run();
			return null;
		});
	}

	/** Waits until the events queued on the FX thread so far have run. */
	public static void sync() throws Exception {
		run(() -> { });
	}
}
