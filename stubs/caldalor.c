/*
 * Stand-in for libcaldalor, the app's native sound engine, which is not part of this project: it renders and
 * plays nothing. It keeps the state that MainActivity reads back (play state, reset request, tempo, instrument
 * mutes, record directory, recording) and records to a WAV file that holds a header and no samples.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>

#define INSTRUMENTS 14
#define WAV_RATE 44100
#define WAV_CHANNELS 2
#define WAV_BITS 16

static int state, reset, bpm, muted[INSTRUMENTS];
static char directory[4096];
static FILE *recording;

static void put32(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

static int startRecording(void) {
    char path[sizeof directory + 32];
    unsigned char header[44] = "RIFF\0\0\0\0WAVEfmt \x10\0\0\0\x01\0";
    int n = 1;
    if (!directory[0]) return -1;
    do snprintf(path, sizeof path, "%s/record-%d.wav", directory, n++); while (access(path, F_OK) == 0);
    if (!(recording = fopen(path, "wb"))) return -1;
    put32(header + 4, 36);
    header[22] = WAV_CHANNELS;
    put32(header + 24, WAV_RATE);
    put32(header + 28, WAV_RATE * WAV_CHANNELS * WAV_BITS / 8);
    header[32] = WAV_CHANNELS * WAV_BITS / 8;
    header[34] = WAV_BITS;
    memcpy(header + 36, "data\0\0\0\0", 8);
    fwrite(header, 1, sizeof header, recording);
    return 0;
}

/* Ends the recording and returns the bytes saved, 0 when nothing was recording. */
static int stopRecording(void) {
    long bytes;
    if (!recording) return 0;
    bytes = ftell(recording);
    if (fclose(recording) != 0) bytes = 0;
    recording = NULL;
    return (int) bytes;
}

JNIEXPORT void JNICALL Java_com_caldalor_acid_pro_MainActivity_setAssetManager(JNIEnv *env, jobject obj, jobject assets) {
    /* nothing to load: the stand-in has no samples */
}

JNIEXPORT jint JNICALL Java_com_caldalor_acid_pro_MainActivity_startEngine(JNIEnv *env, jobject obj, jintArray cores) {
    /* the cores are only where a real engine would run its audio thread */
    stopRecording();
    state = reset = 0;
    memset(muted, 0, sizeof muted);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_caldalor_acid_pro_MainActivity_startPlay(JNIEnv *env, jobject obj) {
    state = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_caldalor_acid_pro_MainActivity_getState(JNIEnv *env, jobject obj) { return state; }

JNIEXPORT void JNICALL Java_com_caldalor_acid_pro_MainActivity_setState(JNIEnv *env, jobject obj, jint s) { state = s; }

JNIEXPORT jint JNICALL Java_com_caldalor_acid_pro_MainActivity_getReset(JNIEnv *env, jobject obj) { return reset; }

JNIEXPORT void JNICALL Java_com_caldalor_acid_pro_MainActivity_setReset(JNIEnv *env, jobject obj, jint r) {
    /* r == 1 asks to restart the pattern; an engine clears the request at its next buffer, and with nothing
       rendered that is at once */
    reset = 0;
}

JNIEXPORT void JNICALL Java_com_caldalor_acid_pro_MainActivity_stopEngine(JNIEnv *env, jobject obj) {
    state = 0;
    stopRecording();
}

JNIEXPORT void JNICALL Java_com_caldalor_acid_pro_MainActivity_setBPM(JNIEnv *env, jobject obj, jint b) { bpm = b; }

JNIEXPORT jint JNICALL Java_com_caldalor_acid_pro_MainActivity_toggleMuteInstrument(JNIEnv *env, jobject obj, jint i) {
    if (i < 0 || i >= INSTRUMENTS) return -1;
    muted[i] = !muted[i];
    return muted[i];
}

JNIEXPORT jint JNICALL Java_com_caldalor_acid_pro_MainActivity_setDirectory(JNIEnv *env, jobject obj, jstring path) {
    struct stat st;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = strlen(p) < sizeof directory && stat(p, &st) == 0 && S_ISDIR(st.st_mode) && access(p, W_OK) == 0;
    if (ok) strcpy(directory, p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_caldalor_acid_pro_MainActivity_getRecordingState(JNIEnv *env, jobject obj) {
    return recording != NULL;
}

JNIEXPORT jint JNICALL Java_com_caldalor_acid_pro_MainActivity_setRecordingState(JNIEnv *env, jobject obj, jint s) {
    if (s == 1) return recording ? 0 : startRecording();
    return stopRecording();
}
