/*
 * libecode: the native codec behind com.norlerex.f.
 *
 * A frame is a start byte, the payload length as 4 bytes big-endian, then the payload:
 *   e(in, out)        writes the frame of in into out (in.length + 5 bytes), returns its size
 *   d(len, buf, out)  buf holds len bytes, the length field and the payload read after the start
 *                     byte; writes the len - 4 payload bytes into out, returns their count
 *   s(type, src, out) type 1: the lowercase hex SHA-1 of src, 40 characters, into out
 * Every failure returns a negative value. c() is declared but not written.
 */
#include <jni.h>
#include <openssl/evp.h>

#define FRAME_START 0x02

JNIEXPORT jint JNICALL Java_com_norlerex_f_e(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out)
{
    if (in == NULL || out == NULL) {
        return -1;
    }
    jsize n = (*env)->GetArrayLength(env, in);
    if ((*env)->GetArrayLength(env, out) < n + 5) {
        return -2;
    }
    jbyte head[5] = { FRAME_START, (jbyte) (n >> 24), (jbyte) (n >> 16), (jbyte) (n >> 8), (jbyte) n };
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, 5, head);
    (*env)->SetByteArrayRegion(env, out, 5, n, data);
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    return n + 5;
}

JNIEXPORT jint JNICALL Java_com_norlerex_f_d(JNIEnv *env, jclass cls, jint len, jbyteArray buf, jbyteArray out)
{
    if (buf == NULL || out == NULL || len < 4 || (*env)->GetArrayLength(env, buf) < len
            || (*env)->GetArrayLength(env, out) < len - 4) {
        return -1;
    }
    jbyte *frame = (*env)->GetByteArrayElements(env, buf, NULL);
    unsigned char *b = (unsigned char *) frame;
    jlong n = ((jlong) b[0] << 24) | (b[1] << 16) | (b[2] << 8) | b[3];
    jint res = -2;
    if (n == len - 4) {
        (*env)->SetByteArrayRegion(env, out, 0, len - 4, frame + 4);
        res = len - 4;
    }
    (*env)->ReleaseByteArrayElements(env, buf, frame, JNI_ABORT);
    return res;
}

JNIEXPORT jint JNICALL Java_com_norlerex_f_s(JNIEnv *env, jclass cls, jint type, jbyteArray src, jbyteArray out)
{
    static const char hex[] = "0123456789abcdef";
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int mdLen = 0, i;
    jbyte text[40];

    if (type != 1 || src == NULL || out == NULL || (*env)->GetArrayLength(env, out) < 40) {
        return -1;
    }
    jsize n = (*env)->GetArrayLength(env, src);
    jbyte *data = (*env)->GetByteArrayElements(env, src, NULL);
    int ok = EVP_Digest(data, n, md, &mdLen, EVP_sha1(), NULL);
    (*env)->ReleaseByteArrayElements(env, src, data, JNI_ABORT);
    if (!ok || mdLen != 20) {
        return -2;
    }
    for (i = 0; i < 20; i++) {
        text[2 * i] = hex[md[i] >> 4];
        text[2 * i + 1] = hex[md[i] & 15];
    }
    (*env)->SetByteArrayRegion(env, out, 0, 40, text);
    return 40;
}
