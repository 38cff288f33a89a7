/*
 * Plain stand-in for the missing native library libat202_jni_0.1.0.so
 * (com.brareren.at202library.AT202, sleep/wake detection). It is not the original algorithm:
 * every answer is computed, simply, from the inputs.
 *
 * - Samples are (time in s since the base time, x, y, z). Per minute, activity = mean length of
 *   the change of the acc vector between consecutive samples, smoothed over 5 minutes.
 * - A minute is "still" when its smoothed activity is below max(3, 0.4 * mean activity).
 * - Runs of still minutes separated by gaps of at most 45 minutes are joined into blocks; the
 *   block with the most still minutes (at least 20) is the sleep period: sleep time = its start,
 *   wake time = its end, both as epoch seconds (base + offset); 0 when there is no such block.
 * - Paired wake times "s1,e1,s2,e2,..." = the gaps of 2 minutes or more inside that block.
 * - sleep_detection: 0 = ok, -1 no base time, -2 no samples, -3 under 30 minutes of data.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_GAP_MIN 45
#define MIN_SLEEP_MIN 20
#define MIN_WAKE_MIN 2

typedef struct { double *v; size_t n, cap; } dvec;

static int dpush(dvec *a, double x)
{
    if (a->n == a->cap) {
        size_t c = a->cap ? a->cap * 2 : 1024;
        double *p = realloc(a->v, c * sizeof *p);
        if (!p) return -1;
        a->v = p;
        a->cap = c;
    }
    a->v[a->n++] = x;
    return 0;
}

typedef struct {
    double base, sleep, wake;
    dvec t, x, y, z;
    char *paired;
} at202_t;

static at202_t *H(jlong h) { return (at202_t *)(intptr_t)h; }

static int detect(at202_t *a)
{
    size_t i, m, n = a->t.n;
    free(a->paired);
    a->paired = NULL;
    a->sleep = a->wake = 0;
    if (a->base <= 0) return -1;
    if (n < 2) return -2;
    double tmax = 0;
    for (i = 0; i < n; i++) tmax = fmax(tmax, a->t.v[i]);
    size_t nmin = (size_t)(tmax / 60) + 1;
    if (tmax < 30 * 60) return -3;

    double *act = calloc(nmin, sizeof *act);
    int *cnt = calloc(nmin, sizeof *cnt);
    char *still = calloc(nmin, 1);
    if (!act || !cnt || !still) { free(act); free(cnt); free(still); return -2; }

    for (i = 1; i < n; i++) {
        if (a->t.v[i] < 0) continue;
        double dx = a->x.v[i] - a->x.v[i - 1], dy = a->y.v[i] - a->y.v[i - 1], dz = a->z.v[i] - a->z.v[i - 1];
        m = (size_t)(a->t.v[i] / 60);
        act[m] += sqrt(dx * dx + dy * dy + dz * dz);
        cnt[m]++;
    }
    double mean = 0;
    size_t used = 0;
    for (m = 0; m < nmin; m++)
        if (cnt[m]) { act[m] /= cnt[m]; mean += act[m]; used++; }
    mean = used ? mean / used : 0;
    double thr = fmax(3.0, 0.4 * mean);
    for (m = 0; m < nmin; m++) {
        double s = 0;
        int k = 0;
        for (size_t j = m >= 2 ? m - 2 : 0; j <= m + 2 && j < nmin; j++)
            if (cnt[j]) { s += act[j]; k++; }
        still[m] = cnt[m] && s / k < thr;   /* a minute without samples is never still */
    }

    /* join still runs across short gaps; keep the block with the most still minutes */
    long best_s = -1, best_e = -1, best_n = 0, cur_s = -1, cur_e = -1, cur_n = 0;
    for (m = 0; m < nmin; m++) {
        if (!still[m]) continue;
        if (cur_s >= 0 && (long)m - cur_e - 1 <= MAX_GAP_MIN) { cur_e = (long)m; cur_n++; }
        else { cur_s = cur_e = (long)m; cur_n = 1; }
        if (cur_n > best_n) { best_s = cur_s; best_e = cur_e; best_n = cur_n; }
    }

    size_t cap = 64, len = 0;
    char *out = malloc(cap);
    if (out) out[0] = 0;
    if (best_n >= MIN_SLEEP_MIN) {
        a->sleep = a->base + best_s * 60.0;
        a->wake = a->base + fmin((best_e + 1) * 60.0, tmax);
        for (long g = best_s; out && g <= best_e; g++) {
            if (still[g]) continue;
            long e = g;
            while (e + 1 <= best_e && !still[e + 1]) e++;
            if (e - g + 1 >= MIN_WAKE_MIN) {
                if (len + 48 > cap) { char *p = realloc(out, cap *= 2); if (!p) break; out = p; }
                len += (size_t)snprintf(out + len, cap - len, "%s%ld,%ld", len ? "," : "",
                                        (long)(a->base + g * 60.0), (long)(a->base + (e + 1) * 60.0));
            }
            g = e;
        }
    }
    a->paired = out;
    free(act); free(cnt); free(still);
    return 0;
}

/* ---- JNI ---- */
#define FN(name) JNICALL Java_com_brareren_at202library_AT202_##name

JNIEXPORT jlong FN(jni_1init_1at202)(JNIEnv *env, jobject o)
{
    return (jlong)(intptr_t)calloc(1, sizeof(at202_t));
}

JNIEXPORT jint FN(jni_1enable_1debug_1mode)(JNIEnv *env, jobject o, jlong h, jboolean e) { return 0; }
JNIEXPORT jint FN(jni_1enable_1debug_1log)(JNIEnv *env, jobject o, jlong h, jboolean e) { return 0; }

JNIEXPORT jint FN(jni_1set_1acc_1basetime)(JNIEnv *env, jobject o, jlong h, jdouble basetime)
{
    if (!H(h) || !isfinite(basetime) || basetime <= 0) return -1;
    H(h)->base = basetime;
    return 0;
}

JNIEXPORT jint FN(jni_1add_1acc_1data)(JNIEnv *env, jobject o, jlong h, jdouble time, jdouble x, jdouble y,
                                       jdouble z)
{
    at202_t *a = H(h);
    if (!a || !isfinite(time) || !isfinite(x) || !isfinite(y) || !isfinite(z)) return -1;
    return (dpush(&a->t, time) || dpush(&a->x, x) || dpush(&a->y, y) || dpush(&a->z, z)) ? -1 : 0;
}

JNIEXPORT jint FN(jni_1sleep_1detection)(JNIEnv *env, jobject o, jlong h)
{
    return H(h) ? detect(H(h)) : -1;
}

JNIEXPORT jdouble FN(jni_1get_1sleep_1time)(JNIEnv *env, jobject o, jlong h) { return H(h) ? H(h)->sleep : 0; }
JNIEXPORT jdouble FN(jni_1get_1wake_1time)(JNIEnv *env, jobject o, jlong h) { return H(h) ? H(h)->wake : 0; }

JNIEXPORT jstring FN(jni_1get_1paired_1wake_1time)(JNIEnv *env, jobject o, jlong h)
{
    return (*env)->NewStringUTF(env, H(h) && H(h)->paired ? H(h)->paired : "");
}

JNIEXPORT jstring FN(jni_1get_1build_1date)(JNIEnv *env, jobject o, jlong h)
{
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jstring FN(jni_1get_1version_1number)(JNIEnv *env, jobject o, jlong h)
{
    return (*env)->NewStringUTF(env, "0.1.0-standin");
}

JNIEXPORT jstring FN(jni_1get_1version_1name)(JNIEnv *env, jobject o, jlong h)
{
    return (*env)->NewStringUTF(env, "at202 stand-in");
}

JNIEXPORT void FN(jni_1release_1at202)(JNIEnv *env, jobject o, jlong h)
{
    at202_t *a = H(h);
    if (!a) return;
    free(a->t.v); free(a->x.v); free(a->y.v); free(a->z.v); free(a->paired);
    free(a);
}
