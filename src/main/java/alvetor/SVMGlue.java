/*
 * Wraps a model held in native memory through a JNI library, keeping its native handle in a long
 * that every native call receives. A model comes either from a file path or from an InputStream,
 * which is first copied into a temporary file under tempDir, loaded, then deleted. Probability
 * prediction needs initProbs called first, so that prob_array_ptr holds a native buffer. The model
 * handle is passed to the destroy call in finalize.
 */
package alvetor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class SVMGlue
{
	// JNI Stuff
	static
	{
		System.loadLibrary( "svmglue" );
		// This default applies until setTempDir replaces it, and the stream constructor reads the
		// value at each construction.
		tempDir = "/tmp/";
	}
	
	// directory where data files may be copied to
	private static String tempDir;
	
	// pointer to native memory for prob array
	private long prob_array_ptr;
	// pointer to native memory for the model
	private long model_ptr;
	
	// functions to connect to native methods
	private static native long
		load_model( String name );
	
	private static native int
		svm_predict( long model_ptr, int array[], double values[] );
		
	private static native void
		svm_destroy_model( long model_ptr );
		
	private static native int []
		svm_get_labels( long model_ptr );
		
	private static native long
		svm_create_prob_array( long model_ptr );
		
	private static native void
		svm_predict_probabilities( long model_ptr, int array[], double values[], long prob_array_ptr, double probs[] );
		
	
	public SVMGlue( String name )
	{
		model_ptr = load_model( name );
		
		// A zero handle means the load failed, so the constructor throws rather than return an
		// object with no model.
		if( model_ptr == 0 )
			throw new RuntimeException( "Could not load model: " + name );
	}
	
	public SVMGlue( InputStream stream )
	{
		if( tempDir == null )
			throw new RuntimeException( "Temporary directory must be set." );
	
		String name;
		
		byte[] bytes = null;
		
		try
		{		
			File tempFile = File.createTempFile( "svmglue_", "", new File( tempDir ) );
			name = tempFile.getPath();
			OutputStream outStream = new FileOutputStream( tempFile );
			
			// copy the stream to a temporary file so the native loader can read it
			bytes = new byte[ 4096 ];
			int count = 0;
			
			while( ( count = stream.read( bytes ) ) != -1 )
			{
				outStream.write( bytes, 0, count );
			}
			
			outStream.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			throw new RuntimeException( "Got exception!" );
		}
	
		// The output stream is already closed here, so every copied byte has been written before
		// the loader opens the file.
		model_ptr = load_model( name );
		
		try
		{
			// The file is removed whether or not loading worked, before the zero check; a failed
			// delete only prints a warning.
			if( (new File( name )).delete() == false )
			{
				System.err.println( "Warning: could not remove temporary file " + name );
			}
		}
		catch( Exception e )
		{
			System.err.println( "Warning: could not remove temporary file " + name );
		}
		
		if( model_ptr == 0 )
			throw new RuntimeException( "Could not load model: " + name );
	}
	
	protected void finalize()
	{
		svm_destroy_model( model_ptr );
	}
	
	public int predict( int features[], double values[] )
	{
		return svm_predict( model_ptr, features, values );
	}
	
	public void initProbs()
	{
		prob_array_ptr = svm_create_prob_array( model_ptr );
	}
	
	/**
	 * Call initProbs first, or prob_array_ptr is still zero.
	 */
	public void predictProbabilities( int features[], double values[], double probs[] )
	{
		svm_predict_probabilities( model_ptr, features, values, prob_array_ptr, probs );
	}
	
	public int []
	getLabels()
	{
		return svm_get_labels( model_ptr );
	}
	
	
	
	public static void main( String args[] )
	{
		SVMGlue svm = new SVMGlue( "heart_scale.model" );
		
		int[] labels = svm_get_labels( svm.model_ptr );
		for( int i = 0; i < labels.length; ++i )
			System.out.println( labels[i] );
		
		svm.initProbs();
		
		double[] probs = new double[2];
		
		for( int i = 0; i < 100000; ++i )
		{
			int fvec[] = { 1, 2 };
			double fvalue[] = { 0.3, 0.6 };
			
			svm.predictProbabilities( fvec, fvalue, probs );
		}
		
		for( int i = 0; i < probs.length; ++i )
			System.out.println( probs[i] );
	}
	
	public static void setTempDir( String temp )
	{
		// For example, "/var/tmp" becomes "/var/tmp/"; a null argument throws NullPointerException
		// here.
		if( temp.endsWith( "/" ) == false )
			temp += "/";
			
		tempDir = temp;
	}
}
