/*
 * Stand-in for libspi_interface.so (local runs and tests only, never on a device): the same JNI entry
 * points as com.example.evplayv1.canbus.SPIInterface, answering each SPI transfer as an MCP2515 CAN
 * controller would: RESET, READ, WRITE, READ STATUS, RX STATUS and READ RX BUFFER; CANSTAT's
 * mode follows CANCTRL's request; CNF, filter and mask registers take writes only in configuration
 * mode. The CAN bus is the file $EVPLAY_CAN_FRAMES: each line appended to it ("ID#HEXDATA", a standard
 * data frame, ID of at most 3 hex digits) is a frame on the bus; in normal or listen-only mode it goes
 * through the acceptance masks and filters into RXB0 or RXB1 with its RXnIF flag set, waiting while
 * the buffer it belongs to is full; frames no filter accepts are dropped.
 * With EVPLAY_CAN_REPEAT_MS=N the last frame of each ID is sent again every N ms, as a car repeats its
 * messages (repeats are not logged); emptying or replacing the file starts the bus over, so the car
 * stops sending (nothing queued or repeated is kept). Opens, resets, mode changes and frames go to
 * $EVPLAY_STUB_LOG.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

typedef struct { unsigned id, len, repeat; unsigned char d[8]; } frame;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static unsigned char reg[128];
static int is_open;
static unsigned char rxinfo[2];           /* RX STATUS filter bits 2..0 of the frame in RXB0 / RXB1 */
static frame queue[256], last[64];
static int qhead, qlen, nlast;
static long long last_repeat;
static long bus_off;
static ino_t bus_ino;

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static void logf_(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
static void logf_(const char *fmt, ...) {
    char path[4096];
    const char *p = getenv("EVPLAY_STUB_LOG"), *s = getenv("EVPLAY_STUB_STATE");
    if (!p) { snprintf(path, sizeof path, "%s/stub.log", s ? s : "/data/stub-state"); p = path; }
    FILE *f = fopen(p, "a");
    if (!f) return;
    struct timespec t; struct tm tm; char ts[32];
    clock_gettime(CLOCK_REALTIME, &t);
    localtime_r(&t.tv_sec, &tm);
    strftime(ts, sizeof ts, "%Y-%m-%d %H:%M:%S", &tm);
    fprintf(f, "%s.%03ld spi_interface: ", ts, t.tv_nsec / 1000000);
    va_list ap; va_start(ap, fmt); vfprintf(f, fmt, ap); va_end(ap);
    fputc('\n', f);
    fclose(f);
}

static void frame_text(const frame *f, char *out) {
    int n = sprintf(out, "%03X#", f->id);
    for (unsigned i = 0; i < f->len; i++) n += sprintf(out + n, "%02X", f->d[i]);
}

static void chip_reset(void) {
    memset(reg, 0, sizeof reg);
    reg[0x0F] = 0x87;   /* CANCTRL: request configuration mode, CLKOUT on, /8 */
    reg[0x0E] = 0x80;   /* CANSTAT: configuration mode */
}

static int norm(int a) { a &= 0x7F; return (a & 0x0F) >= 0x0E ? (a & 0x0F) : a; } /* CANSTAT/CANCTRL at every xE/xF */

static void reg_write(int a, unsigned char v) {
    a = norm(a);
    int config = (reg[0x0E] & 0xE0) == 0x80;
    if (a == 0x0E || (a >= 0x61 && a <= 0x6D) || (a >= 0x71 && a <= 0x7D)) return;      /* read-only */
    if (!config && (a <= 0x0B || (a >= 0x10 && a <= 0x1B) || (a >= 0x20 && a <= 0x2A))) return;
    if (a == 0x60) v = (v & 0x64) | (v & 4) >> 1 | (reg[a] & 0x09);   /* RXB0CTRL: RXM, BUKT (BUKT1) */
    if (a == 0x70) v = (v & 0x60) | (reg[a] & 0x0F);      /* RXB1CTRL: RXM writable */
    reg[a] = v;
    if (a == 0x0F && (reg[0x0E] & 0xE0) != (v & 0xE0)) {
        static const char *mode[] = { "normal", "sleep", "loopback", "listen-only", "configuration" };
        reg[0x0E] = (v & 0xE0) | (reg[0x0E] & 0x1F);
        logf_("mode %s", (v >> 5) < 5 ? mode[v >> 5] : "invalid");
    }
}

/* Does the mask at m and the filter at f accept the frame? */
static int accepts(const frame *fr, int m, int f) {
    unsigned msid = reg[m] << 3 | reg[m + 1] >> 5, fsid = reg[f] << 3 | reg[f + 1] >> 5;
    unsigned meid = reg[m + 2] << 8 | reg[m + 3], feid = reg[f + 2] << 8 | reg[f + 3];
    if (reg[f + 1] & 0x08) return 0;                                         /* EXIDE: extended frames only */
    unsigned d16 = (fr->len > 0 ? fr->d[0] << 8 : 0) | (fr->len > 1 ? fr->d[1] : 0);
    return ((fr->id ^ fsid) & msid) == 0 && ((d16 ^ feid) & meid) == 0;     /* data bytes 0-1 */
}

/* Filter number that accepts fr into buffer b (0..5), -1 if none; RXM = 11 takes any frame. */
static int match(const frame *fr, int b) {
    static const int f0[] = { 0x00, 0x04 }, f1[] = { 0x08, 0x10, 0x14, 0x18 };
    if ((reg[b ? 0x70 : 0x60] & 0x60) == 0x60) return b ? 2 : 0;
    for (int i = 0; i < (b ? 4 : 2); i++)
        if (accepts(fr, b ? 0x24 : 0x20, b ? f1[i] : f0[i])) return b ? 2 + i : i;
    return -1;
}

static void load(const frame *fr, int b, int filt, int rollover) {
    unsigned char *r = reg + (b ? 0x71 : 0x61);
    r[0] = fr->id >> 3; r[1] = (fr->id & 7) << 5; r[2] = r[3] = 0; r[4] = fr->len;
    memcpy(r + 5, fr->d, 8);
    if (b) reg[0x70] = (reg[0x70] & 0x60) | filt;
    else reg[0x60] = (reg[0x60] & 0x66) | filt;
    reg[0x2C] |= b ? 0x02 : 0x01;
    rxinfo[b] = rollover ? 6 + filt : filt;
}

static void enqueue(const frame *f) {
    if (qlen < 256) queue[(qhead + qlen++) % 256] = *f;
}

static int parse(const char *s, frame *f) {
    char *e;
    memset(f, 0, sizeof *f);
    const char *h = strchr(s, '#');
    if (!h) return 0;
    f->id = strtoul(s, &e, 16);
    if (e != h || h == s || h - s > 3) return 0;
    f->id &= 0x7FF;
    for (const char *p = h + 1; *p && *p != '\n' && *p != '\r'; ) {
        if (*p == '.') { p++; continue; }
        unsigned v;
        if (f->len == 8 || sscanf(p, "%2x", &v) != 1 || !p[1]) return 0;
        f->d[f->len++] = v; p += 2;
    }
    return 1;
}

/* The bus: new lines of the frames file, the car's repeats, then delivery into free buffers. */
static void bus(void) {
    const char *path = getenv("EVPLAY_CAN_FRAMES");
    struct stat st;
    if (path && stat(path, &st) == 0) {
        if (st.st_ino != bus_ino || st.st_size < bus_off) { bus_ino = st.st_ino; bus_off = 0; qlen = nlast = 0; }
        FILE *f = st.st_size > bus_off ? fopen(path, "r") : NULL;
        if (f) {
            char line[256];
            fseek(f, bus_off, SEEK_SET);
            while (fgets(line, sizeof line, f)) {
                size_t n = strlen(line);
                if (line[n - 1] != '\n') break;              /* not yet complete: read again next time */
                bus_off += n;
                frame fr;
                if (line[0] == '#' || line[0] == '\n') continue;
                if (!parse(line, &fr)) { logf_("bad frame line: %.*s", (int) strcspn(line, "\n"), line); continue; }
                enqueue(&fr);
                int i = 0;
                while (i < nlast && last[i].id != fr.id) i++;
                if (i < 64) { last[i] = fr; if (i == nlast) nlast++; }
            }
            fclose(f);
        }
    }
    const char *rep = getenv("EVPLAY_CAN_REPEAT_MS");
    long period = rep ? atol(rep) : 0;
    if (period > 0 && qlen == 0 && now_ms() - last_repeat >= period) {
        for (int i = 0; i < nlast; i++) { frame r = last[i]; r.repeat = 1; enqueue(&r); }
        last_repeat = now_ms();
    }
    int mode = reg[0x0E] & 0xE0;
    while (qlen && (mode == 0x00 || mode == 0x60)) {
        frame *fr = &queue[qhead];
        int f = match(fr, 0), b = 0, roll = 0;
        if (f >= 0 && (reg[0x2C] & 1) && (reg[0x60] & 0x04)) { b = 1; roll = 1; }     /* BUKT rollover */
        else if (f < 0) { f = match(fr, 1); b = 1; }
        if (f >= 0 && (reg[0x2C] & (b ? 2 : 1))) break;                                 /* wait for the buffer */
        if (f >= 0) load(fr, b, f, roll);
        char t[32];
        frame_text(fr, t);
        if (!fr->repeat && f >= 0) logf_("rx RXB%d %s", b, t);
        else if (!fr->repeat) logf_("dropped %s (no filter accepts it)", t);
        qhead = (qhead + 1) % 256; qlen--;
    }
}

static unsigned char read_status(void) {
    unsigned char i = reg[0x2C];
    return (i & 3) | (reg[0x30] & 8) >> 1 | (i & 4) << 1 | (reg[0x40] & 8) << 1 | (i & 8) << 2 | (reg[0x50] & 8) << 3 | (i & 16) << 3;
}

JNIEXPORT jboolean JNICALL
Java_com_example_evplayv1_canbus_SPIInterface_openDevice(JNIEnv *env, jobject thiz, jstring devicePath) {
    const char *p = (*env)->GetStringUTFChars(env, devicePath, NULL);
    pthread_mutex_lock(&mu);
    if (!is_open && !(reg[0x0E] | reg[0x0F])) chip_reset();   /* power-on state */
    is_open = 1;
    logf_("open %s", p ? p : "?");
    pthread_mutex_unlock(&mu);
    if (p) (*env)->ReleaseStringUTFChars(env, devicePath, p);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_example_evplayv1_canbus_SPIInterface_closeDevice(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&mu);
    if (is_open) logf_("close");
    is_open = 0;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jboolean JNICALL
Java_com_example_evplayv1_canbus_SPIInterface_setSpeed(JNIEnv *env, jobject thiz, jint speedHz) {
    logf_("speed %d Hz", speedHz);
    return is_open ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL
Java_com_example_evplayv1_canbus_SPIInterface_transfer(JNIEnv *env, jobject thiz, jbyteArray txData) {
    if (!is_open) {
        jclass c = (*env)->FindClass(env, "java/io/IOException");
        if (c) (*env)->ThrowNew(env, c, "SPI device not open");
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, txData);
    unsigned char tx[n + 1], rx[n + 1];
    (*env)->GetByteArrayRegion(env, txData, 0, n, (jbyte *) tx);
    memset(rx, 0, n + 1);
    pthread_mutex_lock(&mu);
    bus();
    int a = n > 1 ? tx[1] : 0;
    if (n == 0) ;
    else if (tx[0] == 0xC0) { chip_reset(); logf_("reset"); }
    else if (tx[0] == 0x03) for (int i = 2; i < n; i++) rx[i] = reg[norm(a++)];
    else if (tx[0] == 0x02) for (int i = 2; i < n; i++) reg_write(a++, tx[i]);
    else if (tx[0] == 0xA0) for (int i = 1; i < n; i++) rx[i] = read_status();
    else if (tx[0] == 0xB0) for (int i = 1; i < n; i++)
        rx[i] = (reg[0x2C] & 3) << 6 | (reg[0x2C] & 1 ? rxinfo[0] : reg[0x2C] & 2 ? rxinfo[1] : 0);
    else if ((tx[0] & 0xF9) == 0x90) {                /* READ RX BUFFER 1001 0nm0 */
        int b = tx[0] >> 2 & 1, start = (b ? 0x71 : 0x61) + (tx[0] & 2 ? 5 : 0);
        for (int i = 1; i < n; i++) rx[i] = reg[norm(start + i - 1)];
        reg[0x2C] &= ~(b ? 2 : 1);                    /* RXnIF clears when CS rises */
    }
    pthread_mutex_unlock(&mu);
    jbyteArray out = (*env)->NewByteArray(env, n);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) rx);
    return out;
}
