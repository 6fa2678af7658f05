/*
 * Builds a libsvm feature encoding from pipe-separated example lines, rewrites those lines in
 * libsvm's sparse text format, and uses a saved encoding to classify new rows.
 * processExamplesFromFile reads the file once to gather each feature's values, numeric range and
 * the target labels into an SVMEncoding. It then picks each feature's kind and must run
 * setScalings, setIndices and findOutValues before processFile encodes every line, because
 * encodeStrings and encodeTarget read their results. SVMClassifier pairs a trained model, run
 * through libsvm's Java port or SVMGlue, with a loaded encoding and maps predicted numbers back to
 * target objects.
 */
package alvetor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;

public class AlveTor {
	/**
	 * Used as a regex with String.split, so a field "a#b" yields the keys "a" and "b".
	 */
	static final String STR_SEP = "\\#";

	// options for svm-train.
	private static final String SVM_TRAIN_EXTERNAL_COMMAND = "./svm-train";
	// -s 0
	private static final int SVM_TYPE = SVMTypes.C_SVC;
	// -t 2
	private static final int SVM_KERNEL_TYPE = SVMKernelTypes.RADIAL_BASIS;
	// -c 512
	private static final double C = 512;
	// -g 0.001
	private static final double gamma = 0.001;

	/**
	 * A String feature equal to this marker adds no attribute in encodeStrings, although the first
	 * pass still gives it a key number like any other value.
	 */
	public static final String NULL = "<E>";

	private static Map newMap() {
		return new HashMap();
	}

	public static void processExamplesFromFile(String examples_file,
			String data_file, String encoding_file) {
		processExamplesFromFile(examples_file, data_file, encoding_file, null);
	}

	/**
	 * Preset target numbers are copied in before any line is read, so their targets keep those
	 * numbers; each new target then gets the map's current size, e.g. presets {A:0, B:1} make a
	 * new target C number 2.
	 */
	public static void processExamplesFromFile(String examples_file,
			String data_file, String encoding_file, Map initOutValueNumbers) {
		System.out.println("Reading examples from a file...");
		SVMEncoding enc = null;
		boolean[] notDouble = null;
		boolean[] notBoolean = null;
		boolean[] multipleValues = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader(examples_file));
			String line = br.readLine();
			int nlines = 0;
			while (line != null) {
				nlines++;
				if (nlines % 1000 == 0) {
					System.out.println("nlines = " + nlines);
				}
				line = line.trim();
				// Field 0 is the target and the rest are features; String.split drops trailing
				// empty fields, so a line ending in "|" counts fewer features and fails the check
				// below.
				String[] split = line.split("\\|");
				if (enc == null) {
					int n = split.length - 1;
					enc = new SVMEncoding(n);
					if (initOutValueNumbers != null) {
						Iterator it = initOutValueNumbers.entrySet()
								.iterator();
						while (it.hasNext()) {
							Map.Entry e = (Map.Entry) (it.next());
							enc.outValueNumbers.put(e.getKey(), e.getValue());
						}
					}
					notDouble = new boolean[n];
					notBoolean = new boolean[n];
					multipleValues = new boolean[n];
				} else {
					if (split.length - 1 != enc.n_features) {
						throw new RuntimeException(
								"Illegal number of features. Expected "
										+ enc.n_features + ", found "
										+ (split.length - 1) + " in line nbr "
										+ nlines + ": " + line);
					}
				}
				for (int i = 0; i < enc.n_features; i++) {
					String[] ss = split[i + 1].split(STR_SEP);
					if (ss.length != 1) {
						multipleValues[i] = true;
					}
					for (int j = 0; j < ss.length; j++) {
						// A feature stays Boolean only if every value on every line is exactly
						// "true" or "false", and stays Double only if every value is an optional
						// minus, digits and an optional fraction, so ".5" or "1e5" make it a
						// String.
						if (!ss[j].matches("true|false")) {
							notBoolean[i] = true;
						}
						if (!ss[j].matches("(\\-)?[0-9]+(\\.[0-9]+)?")) {
							notDouble[i] = true;
						}
						// Values are numbered here for every feature, but the maps of features
						// that end up Boolean or Double are dropped after the pass.
						addToIndexMap(enc.maps[i], ss[j]);
					}
					// The range is tracked only while the feature still looks single-valued and
					// numeric; once it turns String, mins and maxs no longer matter for it.
					if (!notDouble[i] && !multipleValues[i]) {
						double current = Double.parseDouble(split[i + 1]);
						if (current > enc.maxs[i])
							enc.maxs[i] = current;
						if (current < enc.mins[i])
							enc.mins[i] = current;
					}
				}
				// Targets are numbered in first-seen order unless preset.
				addToIndexMap(enc.outValueNumbers, split[0]);
				line = br.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		for (int i = 0; i < enc.n_features; i++) {
			// Any feature with several '#' values on some line becomes String; Boolean here is the
			// nested AlveTor.Boolean, which shadows java.lang.Boolean in this file.
			if (!notBoolean[i] && !multipleValues[i]) {
				enc.classes[i] = Boolean.class;
				enc.maps[i] = null;
			} else if (!notDouble[i] && !multipleValues[i]) {
				enc.classes[i] = Double.class;
				enc.maps[i] = null;
			} else {
				enc.classes[i] = String.class;
			}
		}

		enc.setScalings();
		enc.setIndices();
		enc.findOutValues();
		// A second pass over the same examples file, now with the finished encoding.
		processFile(enc, examples_file, data_file);
		enc.writeToFile(encoding_file);
		System.out.println("Finished processing the examples.");
	}

	/**
	 * Writes one line per input as the target number followed by "index:value" pairs, e.g. target
	 * number 2 with indices [1,4] and values [0.5,1.0] gives "2 1:0.5 4:1.0". A target missing
	 * from outValueNumbers fails in encodeTarget and ends the process.
	 */
	public static void processFile(SVMEncoding enc, String inputName,
			String outputName) {
		System.out.println("Encoding the examples...");
		try {
			BufferedReader br = new BufferedReader(new FileReader(inputName));
			PrintWriter pw = new PrintWriter(new FileWriter(outputName));
			String[] inFeatures = new String[enc.n_features];
			String line = br.readLine();
			for (; line != null; line = br.readLine()) {
				line = line.trim();
				String[] split = line.split("\\|");
				String target = split[0];
				int out = enc.encodeTarget(target);
				// Exactly n_features fields are copied; a shorter line throws, while extra fields
				// are ignored.
				System.arraycopy(split, 1, inFeatures, 0, inFeatures.length);
				Pair encoded = enc.encodeStrings(inFeatures);
				int[] ix = (int[]) encoded.left;
				double[] v = (double[]) encoded.right;
				pw.print(out);
				for (int j = 0; j < ix.length; j++) {
					pw.print(" " + ix[j] + ":" + v[j]);
				}
				pw.println();
			}
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.out.println("Finished encoding the examples.");
	}

	/**
	 * Gives each new key the next dense number, the current size, and keeps the first number for
	 * repeats: keys "a", "b", "a" give a:0, b:1.
	 */
	private static void addToIndexMap(Map indexMap, Object key) {
		if (indexMap.get(key) == null)
			indexMap.put(key, new Integer(indexMap.size()));
	}

	private static void executeTrainerExternal(String data_file) {
		// C and gamma are doubles, so the command carries "-c 512.0 -g 0.001"; Runtime.exec splits
		// this string on whitespace, so a data_file path with spaces becomes several arguments.
		String command = "" + SVM_TRAIN_EXTERNAL_COMMAND + " -s " + SVM_TYPE
				+ " -t " + SVM_KERNEL_TYPE + " -c " + C + " -g " + gamma + " "
				+ data_file;
		System.out.println("Executing external trainer...");
		System.out.println("Command line: " + command);
		try {
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
			// The exit value is only printed, so the method returns normally whatever the trainer
			// reports.
			int ret = p.exitValue();
			System.out.println("exitValue = " + ret);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.out.println("Trainer finished.");
	}

	public static void main(String[] args) {
		main_new(args);
	}

	/**
	 * Without a dump or prune flag, args are the examples file, the output data file, the output
	 * encoding file, then target/number pairs such as "yes 0 no 1". An odd count of pair arguments
	 * makes args[i + 1] out of bounds, which is caught as "Could not read a number."
	 */
	public static void main_new(String[] args) {
		if (args.length >= 2 && args[0].equals("-dumpencoding")) {
			try {
				new SVMEncoding(args[1]).dump();
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			System.exit(0);
		}
		if (args.length >= 2 && args[0].equals("-dumptargets")) {
			try {
				new SVMEncoding(args[1]).dumptargets();
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			System.exit(0);
		}
		if (args.length >= 4 && args[0].equals("-pruneencoding")) {
			try {
				new SVMEncoding(args[1]).prune(args[2], args[3]);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			System.exit(0);
		}
		HashMap m = new HashMap();
		for (int i = 3; i < args.length; i += 2) {
			String arg = args[i];
			try {
				m.put(arg, new Integer(Integer.parseInt(args[i + 1])));
			} catch (Exception e) {
				System.err.println("Could not read a number.");
				System.exit(1);
			}
		}

		processExamplesFromFile(args[0], args[1], args[2], m);
	}

	public static void setTempDir(String s) {
		SVMGlue.setTempDir(s);
	}

	/**
	 * Holds (column, value) attributes, (feature, key) entries in prune, and the (int[], double[])
	 * result of encodeStrings; equals and hashCode call methods on both halves, so these need them
	 * non-null.
	 */
	static class Pair implements Serializable {
		public Object left;
		public Object right;

		public Pair(Object o, Object o2) {
			left = o;
			right = o2;
		}

		public String toString() {
			return "(" + left + ", " + right + ")";
		}

		public boolean equals(Object o) {
			if (!(o instanceof Pair))
				return false;
			Pair p = ((Pair) o);
			return p.left.equals(left) && p.right.equals(right);
		}

		public int hashCode() {
			return 31 * left.hashCode() + right.hashCode();
		}

	}

	/**
	 * maps[i] numbers a String feature's keys from 0 and is null for Boolean and Double features;
	 * indices[i] is the feature's first libsvm column. maxs is never written to the file, so a
	 * loaded encoding has it null.
	 */
	public static class SVMEncoding {
		public int n_features;
		public Map[] maps;
		public double[] mins;
		public double[] maxs;
		public double[] scalings;
		public Map outValueNumbers;
		public Object[] outvalues;
		public Class[] classes;
		public int[] indices;

		/**
		 * resolveClass rejects any stream class not named here, so a loaded encoding can hold only
		 * these types; the nested Boolean is listed because classes[] stores it.
		 */
		private static final Set<String> ENCODING_CLASSES = new HashSet<String>(
				Arrays.asList("[Ljava.util.Map;", "java.util.HashMap", "[D",
						"[I", "[Ljava.lang.Object;", "[Ljava.lang.Class;",
						"java.lang.Number", "java.lang.Integer",
						"java.lang.Double", "java.lang.Float",
						"java.lang.String", "java.lang.Boolean",
						AlveTor.Boolean.class.getName()));

		public SVMEncoding(int n_features) {
			this.n_features = n_features;
			maps = new Map[n_features];
			for (int i = 0; i < n_features; i++) {
				maps[i] = newMap();
			}
			mins = new double[n_features];
			for (int i = 0; i < n_features; i++) {
				// Starting at the largest and lowest values lets the first numeric reading set
				// both bounds.
				mins[i] = Double.MAX_VALUE;
			}
			maxs = new double[n_features];
			for (int i = 0; i < n_features; i++) {
				maxs[i] = Double.NEGATIVE_INFINITY;
			}
			scalings = new double[n_features];
			classes = new Class[n_features];
			outValueNumbers = new HashMap();
		}

		public SVMEncoding(InputStream in) {
			init(in);
		}

		private void init(InputStream in) {
			try {
				System.err.println("Loading encoding...");
				ObjectInputStream oin = new ObjectInputStream(in) {
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!ENCODING_CLASSES.contains(desc.getName()))
							throw new InvalidClassException(desc.getName(),
									"Unexpected class in encoding");
						return super.resolveClass(desc);
					}
				};
				// Reads an int and seven objects in the same order writeToFile writes them; any
				// mismatch or error ends the process.
				n_features = oin.readInt();
				maps = (Map[]) oin.readObject();
				mins = (double[]) oin.readObject();
				scalings = (double[]) oin.readObject();
				outValueNumbers = (Map) oin.readObject();
				outvalues = (Object[]) oin.readObject();
				classes = (Class[]) oin.readObject();
				indices = (int[]) oin.readObject();
				oin.close();
				System.err.println("Done.");
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}

		public SVMEncoding(String name) throws IOException {
			// Any name ending in "gz" is read through gzip.
			if (name.endsWith("gz"))
				init(new GZIPInputStream(new FileInputStream(name)));
			else
				init(new FileInputStream(name));
		}

		/**
		 * Column 1 is the first because libsvm indices start at 1; each feature's start is the
		 * previous start plus its width, 1 for scalar kinds and the key count for String. Example:
		 * Boolean, String with 3 keys, Double gives starts 1, 2, 5. Needs n_features of at least
		 * 1.
		 */
		void setIndices() {
			indices = new int[n_features];
			indices[0] = 1;
			for (int i = 1; i < n_features; i++) {
				Class c = classes[i - 1];
				if (c == Boolean.class || c == Float.class || c == Double.class
						|| c == Integer.class) {
					indices[i] = indices[i - 1] + 1;
				} else {
					indices[i] = indices[i - 1] + maps[i - 1].size();
				}
			}
		}

		/**
		 * With (x - min) * scaling in encodeStrings, values in the training range map to [0,1]:
		 * min 2, max 10 gives 0.125, so x = 6 encodes as 0.5.
		 */
		void setScalings() {
			for (int i = 0; i < n_features; i++) {
				scalings[i] = 1.0 / (maxs[i] - mins[i]);
			}
		}

		/**
		 * Inverts outValueNumbers so a predicted number indexes its target; the numbers must be
		 * exactly 0 to size - 1.
		 */
		void findOutValues() {
			outvalues = new Object[outValueNumbers.size()];
			Iterator it = outValueNumbers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) (it.next());
				int i = ((Integer) (e.getValue()));
				outvalues[i] = e.getKey();
			}
		}

		private void writeToFile(String name) {
			System.out.println("Writing encoding to file...");
			try {
				ObjectOutputStream ostr = new ObjectOutputStream(
						new FileOutputStream(name));
				ostr.writeInt(n_features);
				// reset clears the stream's back-reference table, so each later object is written
				// out in full.
				ostr.reset();
				ostr.writeObject(maps);
				ostr.reset();
				ostr.writeObject(mins);
				ostr.reset();
				ostr.writeObject(scalings);
				ostr.reset();
				ostr.writeObject(outValueNumbers);
				ostr.reset();
				ostr.writeObject(outvalues);
				ostr.reset();
				ostr.writeObject(classes);
				ostr.reset();
				ostr.writeObject(indices);
				ostr.reset();
				ostr.close();
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			System.out.println("Finished writing encoding.");
		}

		// String features may hold several keys separated by '#'
		public Pair encodeStrings(Object[] data) {
			if (data.length != n_features) {
				throw new RuntimeException(
						"Illegal number of features. Expected " + n_features
								+ ", found " + data.length);
			}
			// One-hot for String keys at start + key number with value 1.0, so a start of 2 with
			// {red:0, blue:1} turns "blue#green" into only 3:1.0 since green is unknown; Boolean
			// true gives 1.0 at its column and false gives nothing; numbers are scaled.
			ArrayList attrs = new ArrayList();
			for (int i = 0; i < n_features; i++) {
				if (classes[i] == String.class) {
					String elem = (String) data[i];
					if (!elem.equals(NULL)) {
						// case NULL: do nothing
						String[] ss = elem.split(STR_SEP);
						for (int j = 0; j < ss.length; j++) {
							Integer key = (Integer) maps[i].get(ss[j]);
							// if unknown key, just leave out!
							if (key != null)
								attrs.add(new Pair(new Integer(
										key.intValue() + indices[i]),
										new Double(1.0)));
						}
					}
				} else if (classes[i] == Boolean.class) {
					// AlveTor.Boolean.parseBoolean throws on anything but "true" or "false" after
					// trimming, so bad input fails here.
					if (Boolean.parseBoolean((String) data[i])) {
						attrs.add(new Pair(new Integer(indices[i]),
								new Double(1.0)));
					}
				} else if (classes[i] == Double.class) {
					double elem = Double.parseDouble((String) data[i]);
					double val = (elem - mins[i]) * scalings[i];
					attrs.add(new Pair(new Integer(indices[i]), new Double(val)));
				} else if (classes[i] == Integer.class) {
					double elem = Integer.parseInt((String) data[i]);
					double val = (elem - mins[i]) * scalings[i];
					attrs.add(new Pair(new Integer(indices[i]), new Double(val)));
				} else if (classes[i] == Float.class) {
					double elem = Float.parseFloat((String) data[i]);
					double val = (elem - mins[i]) * scalings[i];
					attrs.add(new Pair(new Integer(indices[i]), new Double(val)));
				}
			}
			// libsvm wants the indices ascending
			attrs.sort(Comparator.comparing(p -> (Integer) ((Pair) p).left));
			// Unpacks the sorted pairs into parallel index and value arrays.
			int[] out0 = new int[attrs.size()];
			double[] out1 = new double[attrs.size()];
			for (int i = 0; i < attrs.size(); i++) {
				Pair p = (Pair) (attrs.get(i));
				out0[i] = ((Integer) (p.left)).intValue();
				out1[i] = ((Double) (p.right)).doubleValue();
			}
			return new Pair(out0, out1);
		}

		public int encodeTarget(Object target) {
			// An unknown target gives a null lookup and fails when unboxed.
			return ((Integer) (outValueNumbers.get(target))).intValue();
		}

		void dump() {
			System.out.println("SVM Encoding:");
			System.out.println("Nbr of features: " + n_features);
			System.out.println("Nbr of target values: " + outvalues.length);
			int keys = 0;
			for (int i = 0; i < n_features; i++) {
				// Strips package and outer-class prefixes, e.g. "alvetor.AlveTor$Boolean" prints
				// as "Boolean".
				String classname = classes[i].getName().replaceAll(
						"[a-zA-Z0-9]+(\\.|\\$)", "");
				System.out.print("Feature " + i + ": " + classname);
				System.out.print(", index = " + indices[i]);
				if (maps[i] != null) {
					System.out.print(", " + maps[i].size() + " keys");
					keys += maps[i].size();
				}
				System.out.println();
			}
			System.out.println("Total number of keys: " + keys);
		}

		void dumptargets() {
			for (int i = 0; i < outvalues.length; i++) {
				System.out.println("" + i + ": " + outvalues[i]);
			}
		}

		/**
		 * Keeps in each String map only the keys whose column appears in the libsvm data file,
		 * then writes the encoding to out_file. Kept keys retain their old numbers, so indices and
		 * every column stay as before, and encodeStrings later leaves dropped keys out.
		 */
		void prune(String data_file, String out_file) {
			try {
				System.out.println("Pruning:");
				System.out.println("Reversing maps...");
				HashMap indexToKey = new HashMap();
				for (int i = 0; i < n_features; i++) {
					if (maps[i] != null) {
						Iterator it = maps[i].entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry e = (Map.Entry) (it.next());
							int key = ((Integer) (e.getValue())).intValue();
							key += indices[i];
							indexToKey.put(new Integer(key), new Pair(
									new Integer(i), e.getKey()));
						}
					}
				}
				for (int i = 0; i < n_features; i++) {
					if (maps[i] != null)
						maps[i] = newMap();
				}
				System.out.println("Traversing file...");
				BufferedReader br = new BufferedReader(new FileReader(data_file));
				String line = br.readLine();
				while (line != null) {
					String[] spl = line.split(" ");
					// Token 0 is the label; each later "index:value" token contributes its index.
					for (int i = 1; i < spl.length; i++) {
						int id = Integer.parseInt(spl[i].split(":")[0]);
						Pair p = (Pair) (indexToKey.get(new Integer(id)));
						if (p != null) {
							int lid = ((Integer) (p.left)).intValue();
							maps[lid].put(p.right, new Integer(id - indices[lid]));
						}
					}
					line = br.readLine();
				}
				System.out.println("Writing new encoding...");
				writeToFile(out_file);
				System.out.println("Done.");
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Got exception.");
			}
		}
	}

	/**
	 * A non-null glue selects the native backend, otherwise the libsvm Java model is used. labels
	 * lists the model's class labels, which are the target numbers from training, and labelToIndex
	 * gives each label's slot in probs.
	 */
	public static class SVMClassifier {
		private svm_model model;
		private SVMGlue glue;
		private SVMEncoding encoding;
		private int[] labels;
		private double[] probs;
		private HashMap<Integer, Integer> labelToIndex;

		private void initModel(String model_file_name, boolean native_prefered) {
			try {
				if (native_prefered) {
					System.err.println("Loading model (native)...");
					glue = new SVMGlue(model_file_name);
					glue.initProbs();
					labels = glue.getLabels();
					initLabels();
					probs = new double[labels.length];
					System.err.println("Done.");
				} else {
					System.err.println("Loading model (java)...");
					model = svm.svm_load_model(model_file_name);
					// Labels come in the model's own order, which is the order its probability
					// output uses.
					labels = new int[svm.svm_get_nr_class(model)];
					svm.svm_get_labels(model, labels);
					initLabels();
					probs = new double[labels.length];
					System.err.println("Done.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Got exception.");
			}
		}

		private void initModel(InputStream in, boolean native_prefered) {
			try {
				if (native_prefered) {
					System.err.println("Loading model (native)...");
					glue = new SVMGlue(in);
					glue.initProbs();
					labels = glue.getLabels();
					initLabels();
					probs = new double[labels.length];
					System.err.println("Done.");
				} else {
					System.err.println("Loading model (java)...");
					model = svm.svm_load_model(new BufferedReader(
							new InputStreamReader(in)));
					labels = new int[svm.svm_get_nr_class(model)];
					svm.svm_get_labels(model, labels);
					initLabels();
					probs = new double[labels.length];
					System.err.println("Done.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Got exception.");
			}
		}

		private void initLabels() {
			labelToIndex = new HashMap();
			for (int i = 0; i < labels.length; i++)
				labelToIndex.put(labels[i], i);
		}

		public SVMClassifier(InputStream model_file, SVMEncoding encoding,
				boolean native_prefered) {
			initModel(model_file, native_prefered);
			this.encoding = encoding;
		}

		public SVMClassifier(String model_file_name, SVMEncoding encoding,
				boolean native_prefered) {
			initModel(model_file_name, native_prefered);
			this.encoding = encoding;
		}

		public SVMClassifier(InputStream model_file, InputStream encoding_file,
				boolean native_prefered) {
			initModel(model_file, native_prefered);
			encoding = new SVMEncoding(encoding_file);
		}

		public SVMClassifier(String model_file_name, InputStream encoding_file,
				boolean native_prefered) {
			initModel(model_file_name, native_prefered);
			encoding = new SVMEncoding(encoding_file);
		}

		public SVMClassifier(String model_file_name, String encoding_file_name,
				boolean native_prefered) {
			initModel(model_file_name, native_prefered);
			try {
				encoding = new SVMEncoding(encoding_file_name);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Got exception.");
			}
		}

		/**
		 * Uses the Java backend.
		 */
		public SVMClassifier(String model_file_name, String encoding_file_name) {
			this(model_file_name, encoding_file_name, false);
		}

		public SVMClassifier(JarFile jar_file, String svmModelEntry,
				String svmEncodingEntry, boolean native_prefered) {
			try {
				InputStream model_file = jar_file.getInputStream(jar_file
						.getJarEntry(svmModelEntry));
				InputStream encoding_file = jar_file.getInputStream(jar_file
						.getJarEntry(svmEncodingEntry));
				initModel(model_file, native_prefered);
				encoding = new SVMEncoding(encoding_file);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Got exception.");
			}
		}

		/**
		 * Copies the sorted pairs into libsvm nodes, keeping the ascending index order.
		 */
		private svm_node[] encode(Object[] data) {
			Pair enc = encoding.encodeStrings(data);
			int[] ix = (int[]) (enc.left);
			double[] vals = (double[]) (enc.right);
			svm_node[] x = new svm_node[ix.length];

			for (int j = 0; j < ix.length; j++) {
				x[j] = new svm_node();
				x[j].index = ix[j];
				x[j].value = vals[j];
			}

			return x;
		}

		public Object classifyStrings(Object[] data) {
			int i;
			if (glue != null) {
				Pair enc = encoding.encodeStrings(data);
				int[] ix = (int[]) (enc.left);
				double[] x = (double[]) (enc.right);
				i = glue.predict(ix, x);
			} else {
				svm_node[] x = encode(data);
				// The predicted label is a target number, so it indexes outvalues directly.
				i = (int) (svm.svm_predict(model, x));
			}
			return encoding.outvalues[i];
		}

		/**
		 * probs is one buffer per instance and every call overwrites it.
		 */
		private void computeProbsAux(Object[] data) {
			if (glue != null) {
				Pair enc = encoding.encodeStrings(data);
				int[] ix = (int[]) (enc.left);
				double[] x = (double[]) (enc.right);
				glue.predictProbabilities(ix, x, probs);
			} else {
				svm_node[] x = encode(data);
				svm.svm_predict_probability(model, x, probs);
			}
		}

		/**
		 * Takes each requested target's probability by target number, then model slot; unknown
		 * targets or labels the model lacks get 0. The list is then renormalized: probabilities
		 * {0:0.2, 1:0.5, 2:0.3} and targets numbered 2, 0 give [0.3, 0.2], then [0.6, 0.4]. If
		 * every entry is 0, each result is NaN.
		 */
		public double[] computeProbsRestricted(Object[] data, List outValuesList) {
			double[] out = new double[outValuesList.size()];
			computeProbsAux(data);
			int c = 0;
			double div = 0.0;
			Iterator it = outValuesList.iterator();
			while (it.hasNext()) {
				Object key = it.next();
				Integer number = (Integer) (encoding.outValueNumbers.get(key));
				if (number != null) {
					Integer index = labelToIndex.get(number);
					if (index != null) {
						out[c] = probs[index.intValue()];
					} else {
						out[c] = 0.0;
					}
				} else {
					out[c] = 0.0;
				}
				div += out[c];
				c++;
			}
			for (int i = 0; i < out.length; i++) {
				out[i] /= div;
			}
			return out;
		}

		/**
		 * Returns the classifier's own encoding object.
		 */
		public SVMEncoding getEncoding() {
			return encoding;
		}
	}

	/**
	 * Codes for libsvm's -t option.
	 */
	public static class SVMKernelTypes {
		public static final int LINEAR = 0;
		public static final int POLYNOMIAL = 1;
		public static final int RADIAL_BASIS = 2;
		public static final int SIGMOID = 3;
	}

	/**
	 * Codes for libsvm's -s option.
	 */
	public static class SVMTypes {
		public static final int C_SVC = 0;
		public static final int NU_SVC = 1;
		public static final int ONE_CLASS_SVM = 2;
		public static final int EPSILON_SVR = 3;
		public static final int NU_SVR = 4;
	}

	/**
	 * Inside AlveTor this name shadows java.lang.Boolean, so every unqualified Boolean in the
	 * file, including the kind tags in classes[], means this class.
	 */
	static class Boolean {
		private boolean val;

		public Boolean(boolean val) {
			this.val = val;
		}

		public boolean booleanValue() {
			return val;
		}

		/**
		 * Only lowercase "true" or "false" after trimming is accepted; anything else throws.
		 */
		public static boolean parseBoolean(String s) {
			s = s.trim();
			if (s.equals("true"))
				return true;
			if (s.equals("false"))
				return false;
			throw new RuntimeException("Could not parse boolean");
		}
	}
}
