import java.util.Arrays;
import java.util.List;

import alvetor.AlveTor;

// Classifies one example with a trained model:
// java [-Djava.library.path=target] -cp target/alvetor.jar examples/Classify.java MODEL ENCODING NATIVE FEATURE...
public class Classify {
	public static void main(String[] args) {
		AlveTor.SVMClassifier c = new AlveTor.SVMClassifier(args[0], args[1],
				Boolean.parseBoolean(args[2]));
		String[] features = Arrays.copyOfRange(args, 3, args.length);
		System.out.println(c.classifyStrings(features));
		List targets = Arrays.asList(c.getEncoding().outvalues);
		double[] probs = c.computeProbsRestricted(features, targets);
		for (int i = 0; i < probs.length; i++)
			System.out.println(targets.get(i) + " " + probs[i]);
	}
}
