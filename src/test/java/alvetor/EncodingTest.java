/*
 * Checks that AlveTor.processExamplesFromFile turns pipe-separated examples into sparse
 * index:value data lines and an encoding file. It also checks that AlveTor.SVMEncoding reads that
 * file back, dumps it and prunes it. Each test works in its own temporary folder, and bad input is
 * tried in a child JVM so that exit status 1 can be checked.
 */
package alvetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncodingTest {
	/**
	 * The columns are target|boolean|number|'#'-joined keys|key. The numbers span 1.0 to 4.0, so
	 * 1.5 becomes (1.5-1.0)/3 = 0.1666... in the data.
	 */
	static final String EXAMPLES = "yes|true|1.5|red#blue|x\n"
			+ "no|false|3.0|green|y\n" + "yes|true|2.0|blue#red|x\n"
			+ "no|false|3.5|green#yellow|y\n" + "yes|true|1.0|red|x\n"
			+ "no|false|4.0|yellow|<E>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// writes EXAMPLES to dir and encodes them into dir/data and dir/encoding
	static void encode(File dir, Map numbers) throws Exception {
		File ex = new File(dir, "examples");
		Files.writeString(ex.toPath(), EXAMPLES);
		AlveTor.processExamplesFromFile(ex.getPath(), dir + "/data", dir
				+ "/encoding", numbers);
	}

	private List<String> data() throws Exception {
		return Files.readAllLines(new File(folder.getRoot(), "data").toPath());
	}

	private AlveTor.SVMEncoding encoding(String name) throws Exception {
		return new AlveTor.SVMEncoding(folder.getRoot() + "/" + name);
	}

	private String stdout(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try {
			r.run();
		} finally {
			// Restored in finally so that a throwing Runnable cannot leave System.out pointed at
			// the buffer.
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void encodesExamplesWithGivenTargetNumbers() throws Exception {
		HashMap numbers = new HashMap();
		// Only no is fixed to 0, and the expected data then numbers yes as 1.
		numbers.put("no", 0);
		encode(folder.getRoot(), numbers);
		List<String> lines = data();
		// true gives 1:1.0, red and blue take 3 and 4 in the range that starts at 3, and x takes
		// 7.
		assertEquals("1 1:1.0 2:0.16666666666666666 3:1.0 4:1.0 7:1.0",
				lines.get(0));
		// the same keys in another order come out ascending too
		assertEquals("1 1:1.0 2:0.3333333333333333 3:1.0 4:1.0 7:1.0",
				lines.get(2));
		// false writes nothing, the maximum 4.0 scales to 1.0, yellow is 6, and <E> adds no index.
		assertEquals("0 2:1.0 6:1.0", lines.get(5));
		AlveTor.SVMEncoding enc = encoding("encoding");
		assertArrayEquals(new Class[] { AlveTor.Boolean.class, Double.class,
				String.class, String.class }, enc.classes);
		assertArrayEquals(new int[] { 1, 2, 3, 7 }, enc.indices);
		assertArrayEquals(new Object[] { "no", "yes" }, enc.outvalues);
	}

	@Test
	public void dumpsEncodingAndTargets() throws Exception {
		encode(folder.getRoot(), null);
		AlveTor.SVMEncoding enc = encoding("encoding");
		String dump = stdout(enc::dump);
		assertTrue(dump, dump.contains("Nbr of features: 4\n"
				+ "Nbr of target values: 2\n"
				+ "Feature 0: Boolean, index = 1\n"
				+ "Feature 1: Double, index = 2\n"
				+ "Feature 2: String, index = 3, 4 keys\n"
				+ "Feature 3: String, index = 7, 3 keys\n"
				+ "Total number of keys: 7\n"));
		// Without given numbers, the expected order is yes then no, the order in which they first
		// appear in EXAMPLES.
		assertEquals("0: yes\n1: no\n", stdout(enc::dumptargets));
	}

	@Test
	public void prunesToTheKeysOfTheData() throws Exception {
		encode(folder.getRoot(), null);
		File two = new File(folder.getRoot(), "two");
		// These two lines hold only red, blue, green, x and y, which are the keys that pruning
		// should keep, renumbered from 0.
		Files.write(two.toPath(), data().subList(0, 2));
		AlveTor.SVMEncoding enc = encoding("encoding");
		enc.prune(two.getPath(), folder.getRoot() + "/pruned");
		AlveTor.SVMEncoding pruned = encoding("pruned");
		assertEquals(Map.of("red", 0, "blue", 1, "green", 2), pruned.maps[2]);
		assertEquals(Map.of("x", 0, "y", 1), pruned.maps[3]);
		assertEquals(null, pruned.maps[0]);
	}

	private String run(String... args) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		List<String> command = new ArrayList<String>(Arrays.asList(
				java, "-cp", System.getProperty("java.class.path"),
				"alvetor.AlveTor"));
		command.addAll(Arrays.asList(args));
		// Runs AlveTor's main on this class path in the temporary folder, so relative names like
		// bad resolve there.
		Process p = new ProcessBuilder(command).directory(folder.getRoot())
				.redirectErrorStream(true).start();
		// Read before waitFor so that a full pipe cannot stall the child.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 1, p.waitFor());
		return out;
	}

	@Test
	public void stopsOnBadInput() throws Exception {
		Files.writeString(new File(folder.getRoot(), "bad").toPath(),
				EXAMPLES + "yes|true|1.0|red\n");
		assertTrue(run("bad", "d", "e").contains(
				"Illegal number of features. Expected 4, found 3 in line nbr 7"));
		assertTrue(run("bad", "d", "e", "no", "zero").contains(
				"Could not read a number."));
	}
}
