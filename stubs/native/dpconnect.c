/*
 * Stand-in for the maker's native library "dpconnect", which is not available.
 *
 * It implements the two native methods of com.ralvavan.dp.connection.ConnectionHelper without
 * any sealing: the "crypted" data is the plain UTF-8 text.
 *
 *   private static native Object[] dataDictionaryWithString(String serverKey, String applicationKey, String plain);
 *       returns { crypt, crypted, envKey }: crypt = MD5 digest (16 bytes) of the UTF-8 text,
 *       crypted = the UTF-8 bytes of the text, envKey = a fixed envelope key.
 *
 *   private static native String stringWithDataDictionary(String serverKey, String applicationKey,
 *                                                        byte[] crypt, byte[] crypted, byte[] envKey);
 *       returns the crypted bytes decoded as UTF-8 text (null if crypted is null).
 *
 * The keys are ignored. Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *                                  -o libdpconnect.so dpconnect.c
 */
#include <jni.h>

static const jbyte ENVELOPE_KEY[16] = {
    'd', 'p', 'c', 'o', 'n', 'n', 'e', 'c', 't', '-', 's', 't', 'u', 'b', '-', 'k'
};

/* Throw a java.lang.NullPointerException with the given message. */
static void throw_null_pointer(JNIEnv *env, const char *message) {
    jclass npe = (*env)->FindClass(env, "java/lang/NullPointerException");
    if (npe != NULL) {
        (*env)->ThrowNew(env, npe, message);
    }
}

/* Return text.getBytes("UTF-8"), or NULL with a pending exception. */
static jbyteArray utf8_bytes(JNIEnv *env, jstring text) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    if (stringClass == NULL) {
        return NULL;
    }
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    if (getBytes == NULL) {
        return NULL;
    }
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    if (charset == NULL) {
        return NULL;
    }
    return (jbyteArray) (*env)->CallObjectMethod(env, text, getBytes, charset);
}

/* Return MessageDigest.getInstance("MD5").digest(data), or NULL with a pending exception. */
static jbyteArray md5_digest(JNIEnv *env, jbyteArray data) {
    jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
    if (digestClass == NULL) {
        return NULL;
    }
    jmethodID getInstance = (*env)->GetStaticMethodID(env, digestClass, "getInstance",
            "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jmethodID digest = (*env)->GetMethodID(env, digestClass, "digest", "([B)[B");
    if (getInstance == NULL || digest == NULL) {
        return NULL;
    }
    jstring algorithm = (*env)->NewStringUTF(env, "MD5");
    if (algorithm == NULL) {
        return NULL;
    }
    jobject md = (*env)->CallStaticObjectMethod(env, digestClass, getInstance, algorithm);
    if (md == NULL || (*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return (jbyteArray) (*env)->CallObjectMethod(env, md, digest, data);
}

JNIEXPORT jobjectArray JNICALL
Java_com_ralvavan_dp_connection_ConnectionHelper_dataDictionaryWithString(JNIEnv *env, jclass clazz,
        jstring serverKey, jstring applicationKey, jstring plain) {
    (void) clazz;
    (void) serverKey;
    (void) applicationKey;

    if (plain == NULL) {
        throw_null_pointer(env, "plain text is null");
        return NULL;
    }

    jbyteArray crypted = utf8_bytes(env, plain);
    if (crypted == NULL || (*env)->ExceptionCheck(env)) {
        return NULL;
    }

    jbyteArray crypt = md5_digest(env, crypted);
    if (crypt == NULL || (*env)->ExceptionCheck(env)) {
        return NULL;
    }

    jsize keyLength = (jsize) sizeof(ENVELOPE_KEY);
    jbyteArray envKey = (*env)->NewByteArray(env, keyLength);
    if (envKey == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, envKey, 0, keyLength, ENVELOPE_KEY);

    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    if (objectClass == NULL) {
        return NULL;
    }
    jobjectArray result = (*env)->NewObjectArray(env, 3, objectClass, NULL);
    if (result == NULL) {
        return NULL;
    }
    (*env)->SetObjectArrayElement(env, result, 0, crypt);
    (*env)->SetObjectArrayElement(env, result, 1, crypted);
    (*env)->SetObjectArrayElement(env, result, 2, envKey);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_ralvavan_dp_connection_ConnectionHelper_stringWithDataDictionary(JNIEnv *env, jclass clazz,
        jstring serverKey, jstring applicationKey, jbyteArray crypt, jbyteArray crypted, jbyteArray envKey) {
    (void) clazz;
    (void) serverKey;
    (void) applicationKey;
    (void) crypt;
    (void) envKey;

    if (crypted == NULL) {
        return NULL;
    }

    /* new String(crypted, "UTF-8") */
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    if (stringClass == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    if (init == NULL) {
        return NULL;
    }
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    if (charset == NULL) {
        return NULL;
    }
    return (jstring) (*env)->NewObject(env, stringClass, init, crypted, charset);
}
