/* Native side of alvetor.SVMGlue: libsvm's C library (Debian's libsvm-dev) behind JNI. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <libsvm/svm.h>

#define MODEL(ptr) ((struct svm_model *) (intptr_t) (ptr))

/* libsvm's nodes from the two arrays, ended by index -1; free() the result */
static struct svm_node *
make_nodes( JNIEnv *env, jintArray array, jdoubleArray values )
{
	jsize n = (*env)->GetArrayLength( env, array );
	struct svm_node *x = malloc( (n + 1) * sizeof( struct svm_node ) );
	jint *ix = (*env)->GetIntArrayElements( env, array, NULL );
	jdouble *v = (*env)->GetDoubleArrayElements( env, values, NULL );
	jsize i;

	for( i = 0; i < n; ++i )
	{
		x[i].index = ix[i];
		x[i].value = v[i];
	}
	x[n].index = -1;

	(*env)->ReleaseIntArrayElements( env, array, ix, JNI_ABORT );
	(*env)->ReleaseDoubleArrayElements( env, values, v, JNI_ABORT );
	return x;
}

JNIEXPORT jlong JNICALL
Java_alvetor_SVMGlue_load_1model( JNIEnv *env, jclass cls, jstring name )
{
	const char *file = (*env)->GetStringUTFChars( env, name, NULL );
	struct svm_model *model = svm_load_model( file );

	(*env)->ReleaseStringUTFChars( env, name, file );
	return (jlong) (intptr_t) model;
}

JNIEXPORT jint JNICALL
Java_alvetor_SVMGlue_svm_1predict( JNIEnv *env, jclass cls, jlong model_ptr, jintArray array, jdoubleArray values )
{
	struct svm_node *x = make_nodes( env, array, values );
	jint label = (jint) svm_predict( MODEL( model_ptr ), x );

	free( x );
	return label;
}

JNIEXPORT void JNICALL
Java_alvetor_SVMGlue_svm_1destroy_1model( JNIEnv *env, jclass cls, jlong model_ptr )
{
	struct svm_model *model = MODEL( model_ptr );

	svm_free_and_destroy_model( &model );
}

JNIEXPORT jintArray JNICALL
Java_alvetor_SVMGlue_svm_1get_1labels( JNIEnv *env, jclass cls, jlong model_ptr )
{
	int n = svm_get_nr_class( MODEL( model_ptr ) );
	int *labels = malloc( n * sizeof( int ) );
	jintArray result = (*env)->NewIntArray( env, n );

	svm_get_labels( MODEL( model_ptr ), labels );
	(*env)->SetIntArrayRegion( env, result, 0, n, (jint *) labels );
	free( labels );
	return result;
}

JNIEXPORT jlong JNICALL
Java_alvetor_SVMGlue_svm_1create_1prob_1array( JNIEnv *env, jclass cls, jlong model_ptr )
{
	return (jlong) (intptr_t) malloc( svm_get_nr_class( MODEL( model_ptr ) ) * sizeof( double ) );
}

JNIEXPORT void JNICALL
Java_alvetor_SVMGlue_svm_1predict_1probabilities( JNIEnv *env, jclass cls, jlong model_ptr, jintArray array, jdoubleArray values, jlong prob_array_ptr, jdoubleArray probs )
{
	struct svm_node *x = make_nodes( env, array, values );
	double *prob_array = (double *) (intptr_t) prob_array_ptr;

	svm_predict_probability( MODEL( model_ptr ), x, prob_array );
	free( x );
	(*env)->SetDoubleArrayRegion( env, probs, 0, svm_get_nr_class( MODEL( model_ptr ) ), prob_array );
}
