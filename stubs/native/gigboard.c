/*
 * Stand-in for the native audio engine libgigboard (not part of this repository).
 * It exports every `external fun` of MainActivity and of the 18 pedals, keeps what it is told
 * (engine state, the pedal order, each pedal's enable flag and setter values) and answers reads
 * as a silent input would. No sound is processed: there is no audio device on the host.
 * The two EngineProbe functions at the end let the tests read that state back.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_KEYS 512
#define MAX_ORDER 64

static struct { char key[64]; float value; } store[MAX_KEYS];
static int keys;
static int order[MAX_ORDER];
static int count;
static int restarts;

static void put(const char *key, float value) {
    int i;
    for (i = 0; i < keys && strcmp(store[i].key, key) != 0; i++);
    if (i == keys) {
        if (keys == MAX_KEYS) return;
        snprintf(store[keys++].key, sizeof store[0].key, "%s", key);
    }
    store[i].value = value;
}

static float get(const char *key) {
    for (int i = 0; i < keys; i++)
        if (strcmp(store[i].key, key) == 0) return store[i].value;
    return -1;
}

#define NAME(path, cls, m) Java_com_alnetec_gigboardse_##path##_##cls##_##m
#define SET_F(path, cls, m) JNIEXPORT void JNICALL NAME(path, cls, m)(JNIEnv *e, jobject o, jfloat v) { put(#cls "." #m, v); }
#define SET_I(path, cls, m) JNIEXPORT void JNICALL NAME(path, cls, m)(JNIEnv *e, jobject o, jint v) { put(#cls "." #m, v); }
#define SET_B(path, cls, m) JNIEXPORT void JNICALL NAME(path, cls, m)(JNIEnv *e, jobject o, jboolean v) { put(#cls "." #m, v); }
#define BAND(path, cls) JNIEXPORT void JNICALL NAME(path, cls, setBandEQ)(JNIEnv *e, jobject o, jint band, jfloat v) { \
    char key[64]; snprintf(key, sizeof key, #cls ".setBandEQ.%d", band); put(key, v); }

/* The engine (MainActivity) */
#define MAIN(m) NAME(controller, MainActivity, m)
JNIEXPORT jboolean JNICALL MAIN(createEngine)(JNIEnv *e, jobject o) { put("engine", 1); return JNI_TRUE; }
JNIEXPORT jboolean JNICALL MAIN(isAAudioSupported)(JNIEnv *e, jobject o) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL MAIN(setAPI)(JNIEnv *e, jobject o, jint api) { put("api", api); return JNI_TRUE; }
JNIEXPORT void JNICALL MAIN(initRhinoValues)(JNIEnv *e, jobject o, jint rate, jint size) {
    put("sampleRate", rate); put("bufferSize", size);
}
JNIEXPORT void JNICALL MAIN(changeEngineBufferSize)(JNIEnv *e, jobject o, jint size) { put("bufferSize", size); }
SET_B(controller, MainActivity, setEffectOn)
SET_I(controller, MainActivity, setPlaybackDeviceId)
SET_I(controller, MainActivity, setRecordingDeviceId)
JNIEXPORT void JNICALL MAIN(restartStreams)(JNIEnv *e, jobject o) { put("restarts", ++restarts); }
JNIEXPORT void JNICALL MAIN(deleteEngine)(JNIEnv *e, jobject o) { put("engine", 0); }
JNIEXPORT void JNICALL MAIN(gigBoardStart)(JNIEnv *e, jobject o) { put("running", 1); }
JNIEXPORT void JNICALL MAIN(gigBoardStop)(JNIEnv *e, jobject o) { put("running", 0); }
JNIEXPORT void JNICALL MAIN(puaseEngine)(JNIEnv *e, jobject o) { put("paused", 1); }
JNIEXPORT void JNICALL MAIN(resumeEngine)(JNIEnv *e, jobject o) { put("paused", 0); }

/* The pedal order */
JNIEXPORT void JNICALL MAIN(onBoard)(JNIEnv *e, jobject o, jint pedal, jint at) {
    if (count == MAX_ORDER) return;
    if (at < 0 || at > count) at = count;
    memmove(order + at + 1, order + at, (count - at) * sizeof order[0]);
    order[at] = pedal;
    count++;
}
JNIEXPORT void JNICALL MAIN(offBoard)(JNIEnv *e, jobject o, jint pedal, jint at) {
    if (at < 0 || at >= count || order[at] != pedal)
        for (at = 0; at < count && order[at] != pedal; at++);
    if (at == count) return;
    memmove(order + at, order + at + 1, (count - at - 1) * sizeof order[0]);
    count--;
}
JNIEXPORT void JNICALL MAIN(addVector)(JNIEnv *e, jobject o, jint pedal) { if (count < MAX_ORDER) order[count++] = pedal; }
JNIEXPORT void JNICALL MAIN(clearVector)(JNIEnv *e, jobject o) { count = 0; }

/* The pedals */
SET_B(effector_dynamic, NoiseGate, enable) SET_F(effector_dynamic, NoiseGate, setThresold)
SET_F(effector_dynamic, NoiseGate, setInputVol)
JNIEXPORT jfloatArray JNICALL NAME(effector_dynamic, NoiseGate, checkDecibels)(JNIEnv *e, jobject o) {
    jfloat silent[2] = { -80.0f, -80.0f };
    jfloatArray result = (*e)->NewFloatArray(e, 2);
    (*e)->SetFloatArrayRegion(e, result, 0, 2, silent);
    return result;
}
SET_B(effector_dynamic, Compressor, enable) SET_F(effector_dynamic, Compressor, setThresold)
SET_F(effector_dynamic, Compressor, setRatio) SET_F(effector_dynamic, Compressor, setAttack)
SET_F(effector_dynamic, Compressor, setRelease) SET_F(effector_dynamic, Compressor, setBlend)
SET_F(effector_dynamic, Compressor, setInput) SET_F(effector_dynamic, Compressor, setOutput)
JNIEXPORT jfloat JNICALL NAME(effector_dynamic, Compressor, getGainReductionDb)(JNIEnv *e, jobject o) { return 0; }
SET_B(effector_filter, Equalizer, enable) BAND(effector_filter, Equalizer)
SET_B(effector_filter, AutoWah, enable) SET_F(effector_filter, AutoWah, setFrequency)
SET_F(effector_filter, AutoWah, setPeak)
SET_B(effector_shifter, PitchShifter, enable) SET_I(effector_shifter, PitchShifter, setPitchShift)
SET_B(effector_gain, CleanBoost, enable) SET_F(effector_gain, CleanBoost, setBoost)
SET_B(effector_gain, Overdrive, enable) SET_F(effector_gain, Overdrive, setDrive)
SET_F(effector_gain, Overdrive, setTone) SET_F(effector_gain, Overdrive, setLevel)
SET_B(effector_gain, Distortion, enable) SET_F(effector_gain, Distortion, setDrive)
SET_F(effector_gain, Distortion, setTone) SET_F(effector_gain, Distortion, setLevel)
SET_B(effector_gain, Fuzz, enable) SET_F(effector_gain, Fuzz, setDrive)
SET_F(effector_gain, Fuzz, setTone) SET_F(effector_gain, Fuzz, setLevel)
SET_B(effector_amplifier, RhinoAmp, enable) SET_F(effector_amplifier, RhinoAmp, setGainVol)
SET_F(effector_amplifier, RhinoAmp, setMasterVol) SET_I(effector_amplifier, RhinoAmp, setAmpChannel)
BAND(effector_amplifier, RhinoAmp)
SET_B(effector_modulation, Phaser, enable) SET_F(effector_modulation, Phaser, setDepth)
SET_F(effector_modulation, Phaser, setRate)
SET_B(effector_modulation, Flanger, enable) SET_F(effector_modulation, Flanger, setMix)
SET_F(effector_modulation, Flanger, setDepth) SET_F(effector_modulation, Flanger, setRate)
SET_B(effector_modulation, Chorus, enable) SET_F(effector_modulation, Chorus, setMix)
SET_F(effector_modulation, Chorus, setDepth) SET_F(effector_modulation, Chorus, setRate)
SET_B(effector_modulation, Vibrato, enable) SET_F(effector_modulation, Vibrato, setDepth)
SET_F(effector_modulation, Vibrato, setRate)
SET_B(effector_time, Delay, enable) SET_F(effector_time, Delay, setMix)
SET_F(effector_time, Delay, setFeedback) SET_I(effector_time, Delay, setDelayTime)
SET_B(effector_time, Reverb, enable) SET_F(effector_time, Reverb, setMix)
SET_F(effector_time, Reverb, setWidth)
SET_B(effector_cabinet, Cabinet, enable) SET_F(effector_cabinet, Cabinet, setLocation)
SET_F(effector_cabinet, Cabinet, setAngle) SET_F(effector_cabinet, Cabinet, setDistance)
SET_B(effector_cabinet, Cabinet, openBack)
SET_B(effector_tuner, Tuner, enable)
JNIEXPORT jfloat JNICALL NAME(effector_tuner, Tuner, getFinalFreq)(JNIEnv *e, jobject o) { return 0; }

/* For the tests: a kept value ("Delay.setDelayTime", "api", ...; -1 when never told), the order, and a reset */
JNIEXPORT jfloat JNICALL Java_com_alnetec_gigboardse_EngineProbe_value(JNIEnv *e, jobject o, jstring key) {
    const char *k = (*e)->GetStringUTFChars(e, key, NULL);
    float v = get(k);
    (*e)->ReleaseStringUTFChars(e, key, k);
    return v;
}
JNIEXPORT jintArray JNICALL Java_com_alnetec_gigboardse_EngineProbe_order(JNIEnv *e, jobject o) {
    jintArray result = (*e)->NewIntArray(e, count);
    (*e)->SetIntArrayRegion(e, result, 0, count, order);
    return result;
}
JNIEXPORT void JNICALL Java_com_alnetec_gigboardse_EngineProbe_reset(JNIEnv *e, jobject o) {
    keys = count = restarts = 0;
}
