package com.telratec.stmeter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Starts the instrument stand-in (stubs/start-instrument) on a link name of the test's own and stops it again.
 */
public class StandIn implements AutoCloseable {

	public final String link;
	private final Process process;

	public StandIn(String kind, String name, String model) throws Exception {
		this(kind, name, model, Map.of());
	}

	/** env: variables added to the stand-in's environment, e.g. STAND_IN_STATE. */
	public StandIn(String kind, String name, String model, Map<String, String> env) throws Exception {
		link = "/tmp/stmeter-test-" + name;
		Files.deleteIfExists(Path.of(link)); // socat leaves its link behind; a stale one may name another test's pty
		File stubs = new File(System.getProperty("basedir", "."), "stubs");
		ProcessBuilder builder = new ProcessBuilder(new File(stubs, "start-instrument").getPath(), kind, link, model).inheritIO();
		builder.environment().putAll(env);
		process = builder.start();
		for (int i = 0; i < 100 && !Files.exists(Path.of(link)); i++)
			Thread.sleep(50);
		if (!Files.exists(Path.of(link)))
			throw new IllegalStateException("stand-in did not start on " + link);
	}

	@Override
	public void close() throws Exception {
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
		process.waitFor();
	}
}
