import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GrepTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String output;

	/**
	 * Runs Grep.main as its user does, in a child JVM working in tmp, because main calls
	 * System.exit and writes AppMetrics.txt there. Keeps what it printed in output.
	 */
	int grep(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp",
				System.getProperty("java.class.path"), "Grep"));
		command.addAll(Arrays.asList(args));
		File log = new File(tmp.getRoot(), "output");
		int exit = new ProcessBuilder(command).directory(tmp.getRoot())
				.redirectErrorStream(true).redirectOutput(log).start().waitFor();
		output = read("output");
		return exit;
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()),
				StandardCharsets.UTF_8);
	}

	void write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	void assertNoTempDir() {
		for (String name : tmp.getRoot().list())
			assertFalse(name, name.startsWith("grep-temp-"));
	}

	@Test
	public void countsMatchesOfAllFilesMostFrequentFirstAndReportsThem() throws Exception {
		write("in/a.txt", "a b a\nc a b\n");
		write("in/b.txt", "a d\nb c\n");
		assertEquals(0, grep("in", "out", "[a-z]+"));
		assertEquals("4\ta\n3\tb\n2\tc\n1\td\n", read("out/part-r-00000"));
		assertNoTempDir();

		assertTrue(output, output.contains("Map input records4\n"));
		assertTrue(output, output.contains("No. of maps1\n"));
		assertTrue(output, output.contains("No. of reduces1\n"));
		String metrics = read("AppMetrics.txt");
		// 4 lines, 10 matches; the combiner leaves 3 + 4 records of the two files for the reducer
		assertTrue(metrics, metrics.contains("Number of K/V input for mappers:4\n"));
		assertTrue(metrics, metrics.contains("Number of K/V output by mappers:10\n"));
		assertTrue(metrics, metrics.contains("Number of K/V input for reducers:7\n"));
		assertTrue(metrics, metrics.contains("Number of K/V ouput by reducers:4\n"));
		assertTrue(metrics, metrics.contains("Duration of Map phase in Seconds:"));
		assertTrue(metrics, metrics.contains("Duration of Reduce phase in Seconds:"));
	}

	@Test
	public void countsTheChosenGroup() throws Exception {
		write("in/a.txt", "a1 a2 b3\n");
		assertEquals(0, grep("in", "out", "([a-z])[0-9]", "1"));
		assertEquals("2\ta\n1\tb\n", read("out/part-r-00000"));
	}

	@Test
	public void printsUsageForFewerThanThreeArguments() throws Exception {
		assertEquals(2, grep("in", "out"));
		assertTrue(output, output.contains("Grep <inDir> <outDir> <regex> [<group>]"));
		assertFalse(new File(tmp.getRoot(), "AppMetrics.txt").exists());
	}

	@Test
	public void removesTheTempDirWhenAJobFails() throws Exception {
		assertNotEquals(0, grep("missing", "out", "[a-z]+"));
		assertNoTempDir();

		// the search job has written its temp dir when the sort job finds outDir taken
		write("in/a.txt", "a\n");
		write("out/taken", "");
		assertNotEquals(0, grep("in", "out", "[a-z]+"));
		assertNoTempDir();

		// a group the regex lacks fails the search job's tasks, which throws nothing to run
		assertNotEquals(0, grep("in", "empty", "[a-z]+", "1"));
		assertFalse(new File(tmp.getRoot(), "AppMetrics.txt").exists());
		assertNoTempDir();
	}
}
