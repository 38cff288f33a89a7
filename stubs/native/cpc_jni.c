/*
 * Plain stand-in for the missing native library libcpc_jni_1.1.1.so
 * (com.brareren.cpclibrary.CPC, sleep staging / report). It is not the original algorithm:
 * every answer is computed, simply, from the inputs.
 *
 * - Input: times (go-bed, sleeping, out-bed, sleeping-off, base times; epoch s), RR points
 *   (cumulative time since the RR base time, in s or ms - the unit is guessed from the median
 *   step; the amplitude is kept but not used) and one act value (acc z) per RR point.
 * - start_analysis: 0 = ok, 1 = 6000 RR points or fewer, 2 = no base time, 3 = no whole minute
 *   between sleeping and sleeping-off (or the end given when sleeping-off is unset).
 * - Each minute from sleeping to sleeping-off gets: HR, RMSSD (successive differences within 20 %)
 *   and movement (mean |change| of act). Stage: 0 under 20 beats; 1 wake when movement is high
 *   or HR is 2 SD above the night's mean; otherwise, with z-scores against the night,
 *   3 deep (HR < -0.8 SD, RMSSD > -0.5 SD), -2 REM (HR > 0.8 SD, RMSSD < 0.5 SD), else -1 light. Sleep
 *   stages are then smoothed with a 5-minute majority.
 * - TST = sleeping-off - sleeping (min); DST/REM/SST = minutes staged 3/-2/-1; DSS = runs of 3;
 *   SL = sleeping - go-bed (min); SE = TST*100/time in bed (out-bed - go-bed, at least SL+TST);
 *   WSQI = 0.3*SE + 70*(deep + 0.8 REM + 0.6 light - 0.5 wake)/staged minutes, 0..100;
 *   WRDI = sleep-to-wake changes per hour of TST;
 *   DQTY 0..100 from the deep share of sleep (25 % = 100), less 2 per extra deep segment.
 */
#include <jni.h>
#include <math.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { double *v; size_t n, cap; } dvec;

static int dpush(dvec *a, double x)
{
    if (a->n == a->cap) {
        size_t c = a->cap ? a->cap * 2 : 4096;
        double *p = realloc(a->v, c * sizeof *p);
        if (!p) return -1;
        a->v = p;
        a->cap = c;
    }
    a->v[a->n++] = x;
    return 0;
}

typedef struct {
    double actbase, rrbase, gobed, sleeping, outbed, sleepoff;
    dvec pt, amp, act;
    float tst, dst, dss, rem, sst, sl, se, wsqi, wrdi, dqty;
    char *stages;
} cpc_t;

typedef struct { int nb, pairs, nmove; double sum, ssd, move; } minute_t;

static cpc_t *H(jlong h) { return (cpc_t *)(intptr_t)h; }
static double clampd(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
static int cmpd(const void *a, const void *b)
{
    double x = *(const double *)a, y = *(const double *)b;
    return (x > y) - (x < y);
}

static int is_sleep(int c) { return c == 3 || c == -1 || c == -2; }

static int analyse(cpc_t *c, double end)
{
    size_t n = c->pt.n, i, m, k = 0;
    double base = c->rrbase > 0 ? c->rrbase : c->actbase;
    if (n <= 6000) return 1;
    if (base <= 0) return 2;

    /* unit of the RR points: a median step above 20 means ms */
    double steps[2000];
    for (i = 1; i < n && k < 2000; i++)
        if (c->pt.v[i] > c->pt.v[i - 1]) steps[k++] = c->pt.v[i] - c->pt.v[i - 1];
    qsort(steps, k, sizeof *steps, cmpd);
    double scale = (k && steps[k / 2] > 20) ? 0.001 : 1.0;

    double s0 = c->sleeping > 0 ? c->sleeping : c->gobed > 0 ? c->gobed : base;
    double s1 = c->sleepoff > s0 ? c->sleepoff : end > s0 ? end : base + c->pt.v[n - 1] * scale;
    size_t nmin = s1 > s0 ? (size_t)((s1 - s0) / 60) : 0;
    if (nmin < 1) return 3;

    minute_t *M = calloc(nmin, sizeof *M);
    int *raw = calloc(nmin, sizeof *raw), *st = calloc(nmin, sizeof *st);
    char *txt = malloc(nmin * 3 + 1);
    if (!M || !raw || !st || !txt) { free(M); free(raw); free(st); free(txt); return 4; }

    double prev = 0;
    for (i = 1; i < n; i++) {
        double rel = base + c->pt.v[i] * scale - s0, rr = (c->pt.v[i] - c->pt.v[i - 1]) * scale * 1000;
        if (rel < 0 || rel >= nmin * 60.0) continue;
        minute_t *x = &M[(size_t)(rel / 60)];
        if (i < c->act.n) { x->move += fabs(c->act.v[i] - c->act.v[i - 1]); x->nmove++; }
        if (rr < 300 || rr > 2000) { prev = 0; continue; }
        x->nb++;
        x->sum += rr;
        if (prev > 0 && fabs(rr - prev) < 0.2 * prev) { x->ssd += (rr - prev) * (rr - prev); x->pairs++; }
        prev = rr;
    }

    /* night means and spreads of HR, ln(RMSSD) and movement */
    double shr = 0, shr2 = 0, slr = 0, slr2 = 0, smv = 0;
    size_t nv = 0;
    for (m = 0; m < nmin; m++) {
        minute_t *x = &M[m];
        if (x->nb < 20 || x->pairs < 5) continue;
        double hr = 60000.0 * x->nb / x->sum, lr = log(fmax(sqrt(x->ssd / x->pairs), 1.0));
        shr += hr; shr2 += hr * hr; slr += lr; slr2 += lr * lr;
        smv += x->nmove ? x->move / x->nmove : 0;
        nv++;
    }
    double mhr = nv ? shr / nv : 60, mlr = nv ? slr / nv : 3.5, mmv = nv ? smv / nv : 0;
    double sdhr = nv ? fmax(sqrt(fmax(shr2 / nv - mhr * mhr, 0)), 1.0) : 1;
    double sdlr = nv ? fmax(sqrt(fmax(slr2 / nv - mlr * mlr, 0)), 0.05) : 1;
    double move_thr = fmax(4.0, 3.0 * mmv);

    for (m = 0; m < nmin; m++) {
        minute_t *x = &M[m];
        if (x->nb < 20 || x->pairs < 5) { raw[m] = 0; continue; }
        double hr = 60000.0 * x->nb / x->sum, lr = log(fmax(sqrt(x->ssd / x->pairs), 1.0));
        double zh = (hr - mhr) / sdhr, zl = (lr - mlr) / sdlr;
        double mv = x->nmove ? x->move / x->nmove : 0;
        raw[m] = (mv > move_thr || zh > 2.0) ? 1 : (zh < -0.8 && zl > -0.5) ? 3
                 : (zh > 0.8 && zl < 0.5) ? -2 : -1;
    }
    /* 5-minute majority among sleep stages; wake and unknown minutes stay as they are */
    for (m = 0; m < nmin; m++) {
        int votes[3] = {0, 0, 0}, codes[3] = {-2, -1, 3};  /* REM, light, deep */
        st[m] = raw[m];
        if (!is_sleep(raw[m])) continue;
        for (size_t j = m >= 2 ? m - 2 : 0; j <= m + 2 && j < nmin; j++)
            for (int v = 0; v < 3; v++)
                votes[v] += raw[j] == codes[v];
        for (int v = 0; v < 3; v++)
            if (votes[v] > 2) st[m] = codes[v];
    }

    int dst = 0, rem = 0, sst = 0, wake = 0, dss = 0, arousals = 0;
    size_t len = 0;
    for (m = 0; m < nmin; m++) {
        dst += st[m] == 3; rem += st[m] == -2; sst += st[m] == -1; wake += st[m] == 1;
        if (st[m] == 3 && (m == 0 || st[m - 1] != 3)) dss++;
        if (st[m] == 1 && m > 0 && is_sleep(st[m - 1])) arousals++;
        len += (size_t)sprintf(txt + len, m ? ",%d" : "%d", st[m]);
    }
    double tst = (double)nmin, sl = c->gobed > 0 && s0 > c->gobed ? (s0 - c->gobed) / 60 : 0;
    double inbed = c->gobed > 0 && c->outbed > c->gobed ? (c->outbed - c->gobed) / 60 : 0;
    if (inbed < tst + sl) inbed = tst + sl;
    double asleep = fmax(dst + rem + sst, 1), staged = fmax(dst + rem + sst + wake, 1);
    double q = (dst + 0.8 * rem + 0.6 * sst - 0.5 * wake) / staged;

    c->tst = (float)tst;
    c->dst = (float)dst; c->rem = (float)rem; c->sst = (float)sst; c->dss = (float)dss;
    c->sl = (float)sl;
    c->se = (float)clampd(tst * 100 / inbed, 0, 100);
    c->wsqi = (float)clampd(30 * c->se / 100 + 70 * q, 0, 100);
    c->wrdi = (float)(arousals * 60.0 / tst);
    c->dqty = (float)clampd(dst * 400.0 / asleep - 2.0 * (dss > 1 ? dss - 1 : 0), 0, 100);
    free(c->stages);
    c->stages = txt;
    free(M); free(raw); free(st);
    return 0;
}

/* ---- JNI ---- */
#define FN(name) JNICALL Java_com_brareren_cpclibrary_CPC_##name

JNIEXPORT jlong FN(jni_1init_1cpc)(JNIEnv *env, jobject o, jdouble astrict, jint seg, jint segacl)
{
    return (jlong)(intptr_t)calloc(1, sizeof(cpc_t));
}

JNIEXPORT jint FN(jni_1enable_1debug_1mode)(JNIEnv *env, jobject o, jlong h, jboolean e) { return 0; }
JNIEXPORT jint FN(jni_1enable_1debug_1log)(JNIEnv *env, jobject o, jlong h, jboolean e) { return 0; }

static jint set_time(jlong h, size_t off, double t)
{
    if (!H(h) || !isfinite(t) || t <= 0) return -1;
    *(double *)((char *)H(h) + off) = t;
    return 0;
}

#define SETTER(jname, field) \
    JNIEXPORT jint FN(jname)(JNIEnv *env, jobject o, jlong h, jdouble t) \
    { return set_time(h, offsetof(cpc_t, field), t); }

SETTER(jni_1set_1act_1basetime, actbase)
SETTER(jni_1set_1rr_1basetime, rrbase)
SETTER(jni_1set_1go_1bed_1time, gobed)
SETTER(jni_1set_1sleeping_1time, sleeping)
SETTER(jni_1set_1out_1bed_1time, outbed)
SETTER(jni_1set_1sleeping_1off_1time, sleepoff)

JNIEXPORT jint FN(jni_1add_1pt_1and_1amp)(JNIEnv *env, jobject o, jlong h, jdouble pt, jdouble amp)
{
    cpc_t *c = H(h);
    if (!c || !isfinite(pt) || !isfinite(amp)) return -1;   /* never 26: no retry needed */
    return (dpush(&c->pt, pt) || dpush(&c->amp, amp)) ? -1 : 0;
}

JNIEXPORT jint FN(jni_1add_1act)(JNIEnv *env, jobject o, jlong h, jint count)
{
    return H(h) ? dpush(&H(h)->act, count) : -1;
}

JNIEXPORT jint FN(jni_1start_1analysis)(JNIEnv *env, jobject o, jlong h, jdouble start, jdouble end)
{
    return H(h) ? analyse(H(h), end) : -1;
}

#define GETTER(jname, field) \
    JNIEXPORT jfloat FN(jname)(JNIEnv *env, jobject o, jlong h) { return H(h) ? H(h)->field : 0; }

GETTER(jni_1get_1WSQI, wsqi)
GETTER(jni_1get_1sleep_1total_1time, tst)
GETTER(jni_1get_1deep_1sleep_1time, dst)
GETTER(jni_1get_1deep_1sleep_1segment, dss)
GETTER(jni_1get_1sleep_1REM, rem)
GETTER(jni_1get_1sleep_1shallow, sst)
GETTER(jni_1get_1sleep_1latency, sl)
GETTER(jni_1get_1sleep_1effect, se)
GETTER(jni_1get_1WRDI, wrdi)
GETTER(jni_1get_1DQTY, dqty)

JNIEXPORT jdouble FN(jni_1get_1go_1bed_1time)(JNIEnv *env, jobject o, jlong h)
{
    return H(h) ? H(h)->gobed : 0;
}

JNIEXPORT jstring FN(jni_1get_1sleeping_1stage)(JNIEnv *env, jobject o, jlong h)
{
    return (*env)->NewStringUTF(env, H(h) && H(h)->stages ? H(h)->stages : "");
}

JNIEXPORT void FN(jni_1release_1cpc)(JNIEnv *env, jobject o, jlong h)
{
    cpc_t *c = H(h);
    if (!c) return;
    free(c->pt.v); free(c->amp.v); free(c->act.v); free(c->stages);
    free(c);
}
