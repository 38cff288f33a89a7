/*
 * Plain stand-in for the missing native library libtcm_jni_0.1.0.so
 * (com.brareren.tcmlibrary.TCM, relax/stress index). It is not the original algorithm:
 * every answer is computed, simply, from the inputs.
 *
 * - jni_add_rtime gets cumulative RR times in ms; the intervals between them are grouped into
 *   5-minute windows of that cumulative time (the last window may be partial).
 * - Per window: avgHR, maxHR, RMSSD (successive differences within 20 %), SDNN and the
 *   Poincare ratio SD2/SD1; movement = mean change of the acc vector between samples.
 * - Feature rows "relax,stress,avgHR,maxHR": relax = ln(RMSSD), stress = 100*SD2/SD1. The rows
 *   passed in by add_feature come first, then one new row per window (-100 = too few beats).
 * - Score lines "relax,avgHR,RMSSD": relax index 0..100 = 50 + 25*ln(RMSSD/refRMSSD)
 *   - 0.8*(HR - refHR) - movement penalty; the references come from the held features
 *   (35 ms / 65 bpm when there are none); -100 for a window with too few beats.
 * - Model results "X,Y,0,M": the model passed in, scaled by 1 + 0.2*tanh(ln k), k = this record's
 *   mean relax (stress) feature over the held rows' mean (ln 35 / 250 when there are none),
 *   kept inside |X|<500, |Y|<2000, |M|<500.
 * - analysis_result: 0 = ok, -1 no RR data, -2 under two windows, -3 no window with enough beats.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define WIN_MS 300000.0
#define MIN_BEATS 60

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
    dvec rt, ax, ay, az, feat;     /* feat: 4 values per row */
    double smodel[4], rmodel[4];
    char *feat_res, *score_res, *smodel_res, *rmodel_res;
} tcm_t;

typedef struct { int n, pairs; double sum, sumsq, minrr, ssd, move; int nmove; double prev; } win_t;

static tcm_t *H(jlong h) { return (tcm_t *)(intptr_t)h; }

static void clear_results(tcm_t *t)
{
    free(t->feat_res); free(t->score_res); free(t->smodel_res); free(t->rmodel_res);
    t->feat_res = t->score_res = t->smodel_res = t->rmodel_res = NULL;
}

static double clampd(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }

typedef struct { char *s; size_t len, cap; } sbuf;

/* Appends printf output to a growing heap buffer. */
__attribute__((format(printf, 2, 3)))
static void append(sbuf *b, const char *fmt, ...)
{
    char line[200];
    va_list ap;
    va_start(ap, fmt);
    int k = vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    if (k < 0 || k >= (int)sizeof line) return;
    if (b->len + (size_t)k + 1 > b->cap) {
        size_t nc = (b->cap + (size_t)k + 1) * 2;
        char *p = realloc(b->s, nc);
        if (!p) return;
        b->s = p;
        b->cap = nc;
    }
    memcpy(b->s + b->len, line, (size_t)k + 1);
    b->len += (size_t)k;
}

/* k = this record's feature / the held one; the model moves by at most 20 % towards it */
static char *model_text(const double m[4], double k)
{
    char *s = malloc(96);
    double f = 1.0 + 0.2 * tanh(log(k));
    if (s) snprintf(s, 96, "%.4f,%.4f,0,%.4f", clampd(m[0] * f, -499.9, 499.9),
                    clampd(m[1] * f, -1999.9, 1999.9), clampd(m[3] * f, -499.9, 499.9));
    return s;
}

static int analyse(tcm_t *t)
{
    size_t n = t->rt.n, i, w, nw;
    double *rt = t->rt.v;
    clear_results(t);
    if (n < 2) return -1;
    nw = (size_t)(rt[n - 1] / WIN_MS) + 1;
    if (rt[n - 1] <= 0 || nw < 2) return -2;
    win_t *W = calloc(nw, sizeof *W);
    if (!W) return -1;

    for (i = 0; i < n; i++) {
        double rr = i ? rt[i] - rt[i - 1] : rt[0];
        if (rt[i] < 0) continue;
        w = (size_t)(rt[i] / WIN_MS);
        win_t *x = &W[w < nw ? w : nw - 1];
        if (i > 0 && i < t->ax.n) {
            double dx = t->ax.v[i] - t->ax.v[i - 1], dy = t->ay.v[i] - t->ay.v[i - 1];
            double dz = t->az.v[i] - t->az.v[i - 1];
            x->move += sqrt(dx * dx + dy * dy + dz * dz);
            x->nmove++;
        }
        if (rr < 300 || rr > 2000) { x->prev = 0; continue; }
        if (x->n == 0 || rr < x->minrr) x->minrr = rr;
        x->n++;
        x->sum += rr;
        x->sumsq += rr * rr;
        if (x->prev > 0 && fabs(rr - x->prev) < 0.2 * x->prev) {
            x->ssd += (rr - x->prev) * (rr - x->prev);
            x->pairs++;
        }
        x->prev = rr;
    }

    /* references from the held feature rows */
    size_t nf = t->feat.n / 4, nref = 0;
    double f0sum = 0, f1sum = 0, hrsum = 0;
    for (i = 0; i < nf; i++) {
        double *f = &t->feat.v[i * 4];
        if (f[0] < 1.5 || f[0] > 6 || f[1] < 20 || f[1] > 2000 || f[2] < 30 || f[2] > 200) continue;
        f0sum += f[0]; f1sum += f[1]; hrsum += f[2]; nref++;
    }
    double ref_f0 = nref ? f0sum / nref : log(35.0), ref_f1 = nref ? f1sum / nref : 250.0;
    double ref_hr = nref ? hrsum / nref : 65.0;

    sbuf fb = {0}, sb = {0};
    size_t nvalid = 0;
    double newf0 = 0, newf1 = 0;
    for (i = 0; i < nf; i++) {
        double *f = &t->feat.v[i * 4];
        append(&fb, "%.4f,%.4f,%.4f,%.4f\n", f[0], f[1], f[2], f[3]);
    }
    for (w = 0; w < nw; w++) {
        win_t *x = &W[w];
        double hr = x->n ? 60000.0 * x->n / x->sum : 0, maxhr = x->n ? 60000.0 / x->minrr : 0;
        if (x->n < MIN_BEATS || x->pairs < 2) {
            append(&fb, "-100,-100,%.4f,%.4f\n", hr, maxhr);
            append(&sb, "-100,%.1f,0\n", hr);
            continue;
        }
        double mean = x->sum / x->n;
        double sdnn = sqrt(fmax(x->sumsq / x->n - mean * mean, 0));
        double rmssd = fmax(sqrt(x->ssd / x->pairs), 1.0);
        double sd1 = rmssd / sqrt(2.0), sd2 = sqrt(fmax(2 * sdnn * sdnn - sd1 * sd1, 1.0));
        double relax = log(rmssd), stress = 100.0 * sd2 / sd1;
        double move = x->nmove ? x->move / x->nmove : 0;
        double score = 50 + 25 * (relax - ref_f0) - 0.8 * (hr - ref_hr) - fmin(15.0, 2.0 * move);
        append(&fb, "%.4f,%.4f,%.4f,%.4f\n", relax, stress, hr, maxhr);
        append(&sb, "%.1f,%.1f,%.1f\n", clampd(score, 0, 100), hr, rmssd);
        newf0 += relax; newf1 += stress; nvalid++;
    }
    free(W);
    t->feat_res = fb.s;
    t->score_res = sb.s;
    if (!nvalid) { clear_results(t); return -3; }
    t->rmodel_res = model_text(t->rmodel, exp(newf0 / nvalid - ref_f0));
    t->smodel_res = model_text(t->smodel, newf1 / nvalid / ref_f1);
    return (t->feat_res && t->score_res && t->rmodel_res && t->smodel_res) ? 0 : -1;
}

/* ---- JNI ---- */
#define FN(name) JNICALL Java_com_brareren_tcmlibrary_TCM_##name

JNIEXPORT jlong FN(jni_1init_1tcm)(JNIEnv *env, jobject o)
{
    tcm_t *t = calloc(1, sizeof *t);
    if (!t) return 0;
    /* the app's own default models, used until add_*_model is called */
    const double s[4] = {3.0, 500.0, 0, 25.0}, r[4] = {40.0, 1200.0, 0, 2.0};
    memcpy(t->smodel, s, sizeof s);
    memcpy(t->rmodel, r, sizeof r);
    return (jlong)(intptr_t)t;
}

JNIEXPORT jint FN(jni_1enable_1debug_1mode)(JNIEnv *env, jobject o, jlong h, jboolean e) { return 0; }
JNIEXPORT jint FN(jni_1enable_1debug_1log)(JNIEnv *env, jobject o, jlong h, jboolean e) { return 0; }

JNIEXPORT jint FN(jni_1add_1rtime)(JNIEnv *env, jobject o, jlong h, jdouble time)
{
    tcm_t *t = H(h);
    if (!t || !isfinite(time)) return -1;
    return dpush(&t->rt, time);
}

JNIEXPORT jint FN(jni_1add_1acc)(JNIEnv *env, jobject o, jlong h, jdouble x, jdouble y, jdouble z)
{
    tcm_t *t = H(h);
    if (!t) return -1;
    return (dpush(&t->ax, x) || dpush(&t->ay, y) || dpush(&t->az, z)) ? -1 : 0;
}

JNIEXPORT jint FN(jni_1add_1feature)(JNIEnv *env, jobject o, jlong h, jdouble relax, jdouble stress,
                                     jdouble avghr, jdouble maxhr)
{
    tcm_t *t = H(h);
    if (!t) return -1;
    return (dpush(&t->feat, relax) || dpush(&t->feat, stress) || dpush(&t->feat, avghr) ||
            dpush(&t->feat, maxhr)) ? -1 : 0;
}

static jint set_model(double *m, double a, double b, double c, double d)
{
    if (!isfinite(a) || !isfinite(b) || !isfinite(c) || !isfinite(d)) return -1;
    m[0] = a; m[1] = b; m[2] = c; m[3] = d;
    return 0;
}

JNIEXPORT jint FN(jni_1add_1stress_1model)(JNIEnv *env, jobject o, jlong h, jdouble lfhf, jdouble rmssd,
                                           jdouble sdnn, jdouble avnn)
{
    return H(h) ? set_model(H(h)->smodel, lfhf, rmssd, sdnn, avnn) : -1;
}

JNIEXPORT jint FN(jni_1add_1relax_1model)(JNIEnv *env, jobject o, jlong h, jdouble lfhf, jdouble pns,
                                          jdouble sns, jdouble bpm)
{
    return H(h) ? set_model(H(h)->rmodel, lfhf, pns, sns, bpm) : -1;
}

JNIEXPORT jint FN(jni_1analysis_1result)(JNIEnv *env, jobject o, jlong h)
{
    return H(h) ? analyse(H(h)) : -1;
}

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

JNIEXPORT jstring FN(jni_1get_1feature_1result)(JNIEnv *env, jobject o, jlong h)
{
    return str(env, H(h) ? H(h)->feat_res : NULL);
}

JNIEXPORT jstring FN(jni_1get_1model_1stress_1result)(JNIEnv *env, jobject o, jlong h)
{
    return str(env, H(h) ? H(h)->smodel_res : NULL);
}

JNIEXPORT jstring FN(jni_1get_1model_1relax_1result)(JNIEnv *env, jobject o, jlong h)
{
    return str(env, H(h) ? H(h)->rmodel_res : NULL);
}

JNIEXPORT jstring FN(jni_1get_1score_1result)(JNIEnv *env, jobject o, jlong h)
{
    return str(env, H(h) ? H(h)->score_res : NULL);
}

JNIEXPORT void FN(jni_1release_1tcm)(JNIEnv *env, jobject o, jlong h)
{
    tcm_t *t = H(h);
    if (!t) return;
    clear_results(t);
    free(t->rt.v); free(t->ax.v); free(t->ay.v); free(t->az.v); free(t->feat.v);
    free(t);
}
