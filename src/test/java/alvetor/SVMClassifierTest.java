/*
 * Trains a LIBSVM model with probability estimates once for the class. Checks that
 * AlveTor.SVMClassifier, built from files, streams or a jar, classifies alike and gives matching
 * probabilities with and without native code. svm-train must be on the path.
 */
package alvetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SVMClassifierTest {
	private static final String[] YES = { "true", "1.2", "red", "x" };
	private static final String[] NO = { "false", "3.8", "green", "y" };

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static String dir;

	// encodes the examples, trains a model with svm-train -b 1, and puts both in a jar
	@BeforeClass
	public static void train() throws Exception {
		dir = folder.getRoot() + "/";
		EncodingTest.encode(folder.getRoot(), null);
		// -b 1 asks svm-train for a model with probability estimates, and its output is discarded
		// so that a full pipe cannot block it.
		Process p = new ProcessBuilder("svm-train", "-b", "1", dir + "data",
				dir + "model").redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start();
		assertEquals(0, p.waitFor());
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(dir
				+ "both.jar"));
		for (String name : new String[] { "model", "encoding" }) {
			jar.putNextEntry(new ZipEntry(name));
			jar.write(Files.readAllBytes(new File(dir + name).toPath()));
		}
		jar.close();
	}

	// classifies and computes probabilities through classifiers built from files, streams and a jar
	private double[] classify(boolean nativ) throws Exception {
		// All three classifiers read the same model and encoding, so their probabilities are
		// expected to agree to 1e-12.
		AlveTor.SVMClassifier[] classifiers = {
				new AlveTor.SVMClassifier(dir + "model", dir + "encoding",
						nativ),
				new AlveTor.SVMClassifier(new FilterInputStream(
						new FileInputStream(dir + "model")) {
					// reports no bytes ahead, as network streams may
					public int available() {
						return 0;
					}
				}, new FileInputStream(dir + "encoding"), nativ),
				new AlveTor.SVMClassifier(new JarFile(dir + "both.jar"),
						"model", "encoding", nativ) };
		// unknown is not a target of the encoding and is expected to get exactly 0, while the no
		// and yes probabilities sum to 1.
		List targets = Arrays.asList("no", "unknown", "yes");
		double[] first = null;
		for (AlveTor.SVMClassifier c : classifiers) {
			assertEquals("yes", c.classifyStrings(YES));
			assertEquals("no", c.classifyStrings(NO));
			double[] probs = c.computeProbsRestricted(YES, targets);
			assertEquals(1.0, probs[0] + probs[2], 1e-9);
			assertTrue(probs[2] > probs[0]);
			assertEquals(0.0, probs[1], 0.0);
			if (first != null)
				assertArrayEquals(first, probs, 1e-12);
			first = probs;
		}
		// Returns the last classifier's probabilities, which were checked against the earlier
		// ones.
		return first;
	}

	@Test
	public void classifiesThroughJava() throws Exception {
		classify(false);
	}

	@Test
	public void classifiesNativeAsJavaDoes() throws Exception {
		// The temp directory is set before any classifier with native set to true is built in this
		// test.
		AlveTor.setTempDir(folder.newFolder().getPath());
		// Native and Java results only need to agree to 1e-9.
		assertArrayEquals(classify(false), classify(true), 1e-9);
	}
}
