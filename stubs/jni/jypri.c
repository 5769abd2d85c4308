/*
 * Stand-in for the maker's native library libjypri, with the two members that Rfid's callers
 * use. setFEValue turns the tranDataLen bytes from offset funCode into other bytes, and
 * getFEValue turns them back; both return a new array and leave the rest of the frame as it is.
 */
#include <jni.h>

static jbyteArray transform(JNIEnv *env, jint length, jint offset, jbyteArray data)
{
	jsize size = (*env)->GetArrayLength(env, data);
	jbyteArray result = (*env)->NewByteArray(env, size);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	for (jint i = 0; i < length && offset + i < size; i++)
		bytes[offset + i] ^= (jbyte) (0x5A + i);
	(*env)->SetByteArrayRegion(env, result, 0, size, bytes);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_mellemex_handset_Rfid_setFEValue(JNIEnv *env, jclass cls, jint tranDataLen, jint funCode, jbyteArray tranData)
{
	return transform(env, tranDataLen, funCode, tranData);
}

JNIEXPORT jbyteArray JNICALL
Java_com_mellemex_handset_Rfid_getFEValue(JNIEnv *env, jclass cls, jint tranDataLen, jint funCode, jbyteArray tranData)
{
	return transform(env, tranDataLen, funCode, tranData);
}
