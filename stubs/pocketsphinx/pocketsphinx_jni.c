/*
 * Stand-in for the native half of PocketSphinx's Java binding, which no registry serves here:
 * the natives of java/edu/cmu/pocketsphinx/Decoder.java over Debian's real libpocketsphinx.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <pocketsphinx.h>

JNIEXPORT jlong JNICALL
Java_edu_cmu_pocketsphinx_Decoder_init(JNIEnv *env, jclass cls, jobjectArray args)
{
    int i, argc = (*env)->GetArrayLength(env, args);
    char **argv = calloc(argc, sizeof(char *));
    jstring *strings = calloc(argc, sizeof(jstring));
    cmd_ln_t *config;
    ps_decoder_t *ps = NULL;

    for (i = 0; i < argc; i++) {
        strings[i] = (*env)->GetObjectArrayElement(env, args, i);
        argv[i] = (char *)(*env)->GetStringUTFChars(env, strings[i], NULL);
    }
    config = cmd_ln_parse_r(NULL, ps_args(), argc, argv, FALSE);
    if (config != NULL) {
        ps = ps_init(config);
        cmd_ln_free_r(config);
    }
    for (i = 0; i < argc; i++)
        (*env)->ReleaseStringUTFChars(env, strings[i], argv[i]);
    free(strings);
    free(argv);
    return (jlong)(intptr_t)ps;
}

JNIEXPORT jint JNICALL
Java_edu_cmu_pocketsphinx_Decoder_startUtt(JNIEnv *env, jclass cls, jlong ps)
{
    return ps_start_utt((ps_decoder_t *)(intptr_t)ps);
}

JNIEXPORT jint JNICALL
Java_edu_cmu_pocketsphinx_Decoder_processRaw(JNIEnv *env, jclass cls, jlong ps, jshortArray data,
                                             jint size, jboolean noSearch, jboolean fullUtt)
{
    jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
    int n = ps_process_raw((ps_decoder_t *)(intptr_t)ps, samples, size, noSearch, fullUtt);
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
    return n;
}

JNIEXPORT jobject JNICALL
Java_edu_cmu_pocketsphinx_Decoder_hyp(JNIEnv *env, jclass cls, jlong ps)
{
    int32 score = 0;
    char const *hyp = ps_get_hyp((ps_decoder_t *)(intptr_t)ps, &score);
    jclass hypothesis;
    jmethodID init;

    if (hyp == NULL)
        return NULL;
    hypothesis = (*env)->FindClass(env, "edu/cmu/pocketsphinx/Hypothesis");
    init = (*env)->GetMethodID(env, hypothesis, "<init>", "(Ljava/lang/String;I)V");
    return (*env)->NewObject(env, hypothesis, init, (*env)->NewStringUTF(env, hyp), score);
}

JNIEXPORT jint JNICALL
Java_edu_cmu_pocketsphinx_Decoder_endUtt(JNIEnv *env, jclass cls, jlong ps)
{
    return ps_end_utt((ps_decoder_t *)(intptr_t)ps);
}

JNIEXPORT void JNICALL
Java_edu_cmu_pocketsphinx_Decoder_free(JNIEnv *env, jclass cls, jlong ps)
{
    ps_free((ps_decoder_t *)(intptr_t)ps);
}
