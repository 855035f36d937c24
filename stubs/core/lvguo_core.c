/* Stand-in for the app's native core liblvguo_core.so: forwards each action over HTTP to the stand-in server. */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#ifndef CORE_VERSION
#define CORE_VERSION "0.0.0"
#endif

#if defined(__x86_64__)
#define CORE_ARCH "x86_64"
#elif defined(__aarch64__)
#define CORE_ARCH "aarch64"
#elif defined(__arm__)
#define CORE_ARCH "arm"
#elif defined(__i386__)
#define CORE_ARCH "x86"
#else
#define CORE_ARCH "unknown"
#endif

#define DEFAULT_SERVER "http://127.0.0.1:18080"
#define TIMEOUT_SEC 15

/* Keeps the library above the 16 KiB a hot core must exceed (CoreLoader). */
__attribute__((used)) static const char core_pad[20000] = "lvguo stand-in core";

static char server_base[512] = DEFAULT_SERVER;
static char data_dir[1024] = "";
static char own_version[64] = "";
static pthread_mutex_t hot_lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct { char *p; size_t n, cap; } buf_t;

static void buf_add(buf_t *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->n + n + 1) cap *= 2;
        b->p = realloc(b->p, cap);
        b->cap = cap;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

static void buf_str(buf_t *b, const char *s) { buf_add(b, s, strlen(s)); }

/* Appends s as a JSON string body (without quotes). */
static void buf_json(buf_t *b, const char *s) {
    char u[8];
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { buf_add(b, "\\", 1); buf_add(b, s, 1); }
        else if (c < 0x20) { snprintf(u, sizeof u, "\\u%04x", c); buf_str(b, u); }
        else buf_add(b, s, 1);
    }
}

/* ---- JNI string helpers: strings cross as real UTF-8 via String.getBytes / new String ---- */

static char *jstr_utf8(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID get = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray arr = (jbyteArray) (*env)->CallObjectMethod(env, s, get, cs);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
    jsize n = (*env)->GetArrayLength(env, arr);
    char *out = malloc((size_t) n + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) out);
    out[n] = 0;
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, cls);
    return out;
}

static jstring utf8_jstr(JNIEnv *env, const char *s, size_t n) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) n, (const jbyte *) s);
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jstring out = (jstring) (*env)->NewObject(env, cls, ctor, arr, cs);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cs);
    return out;
}

/* ---- Minimal JSON: the string value of the first "key" in text (escapes decoded), or NULL ---- */

static void put_utf8(buf_t *b, unsigned long cp) {
    char t[4];
    size_t n;
    if (cp < 0x80) { t[0] = (char) cp; n = 1; }
    else if (cp < 0x800) { t[0] = (char) (0xC0 | cp >> 6); t[1] = (char) (0x80 | (cp & 0x3F)); n = 2; }
    else if (cp < 0x10000) {
        t[0] = (char) (0xE0 | cp >> 12); t[1] = (char) (0x80 | ((cp >> 6) & 0x3F));
        t[2] = (char) (0x80 | (cp & 0x3F)); n = 3;
    } else {
        t[0] = (char) (0xF0 | cp >> 18); t[1] = (char) (0x80 | ((cp >> 12) & 0x3F));
        t[2] = (char) (0x80 | ((cp >> 6) & 0x3F)); t[3] = (char) (0x80 | (cp & 0x3F)); n = 4;
    }
    buf_add(b, t, n);
}

/* Start of the value of the first "key" in text, or NULL. */
static const char *json_value(const char *text, const char *key) {
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    const char *p = text ? strstr(text, pat) : NULL;
    if (p == NULL) return NULL;
    p += strlen(pat);
    while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') p++;
    if (*p++ != ':') return NULL;
    while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') p++;
    return p;
}

static char *json_str(const char *text, const char *key) {
    const char *p = json_value(text, key);
    if (p == NULL || *p++ != '"') return NULL;
    buf_t b = {0};
    buf_add(&b, "", 0);
    for (; *p && *p != '"'; p++) {
        if (*p != '\\') { buf_add(&b, p, 1); continue; }
        p++;
        switch (*p) {
            case 'b': buf_add(&b, "\b", 1); break;
            case 'f': buf_add(&b, "\f", 1); break;
            case 'n': buf_add(&b, "\n", 1); break;
            case 'r': buf_add(&b, "\r", 1); break;
            case 't': buf_add(&b, "\t", 1); break;
            case 'u': {
                unsigned long cp = strtoul((char[5]) {p[1], p[2], p[3], p[4], 0}, NULL, 16);
                p += 4;
                if (cp >= 0xD800 && cp < 0xDC00 && p[1] == '\\' && p[2] == 'u') {
                    unsigned long lo = strtoul((char[5]) {p[3], p[4], p[5], p[6], 0}, NULL, 16);
                    cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
                    p += 6;
                }
                put_utf8(&b, cp);
                break;
            }
            case 0: p--; break;
            default: buf_add(&b, p, 1);
        }
    }
    return b.p;
}

/* ---- HTTP POST over a plain socket ---- */

/* Returns the reply body (malloc'd, length in *len) or NULL with err filled. */
static char *http_post(const char *path, const char *body, char *err, size_t errlen, size_t *len) {
    char host[256], port[16] = "80";
    const char *h = server_base;
    if (strncmp(h, "http://", 7) == 0) h += 7;
    size_t hl = strcspn(h, ":/");
    if (hl >= sizeof host) hl = sizeof host - 1;
    memcpy(host, h, hl);
    host[hl] = 0;
    if (h[hl] == ':') snprintf(port, sizeof port, "%.*s", (int) strcspn(h + hl + 1, "/"), h + hl + 1);
    const char *prefix = h + hl + (h[hl] == ':' ? 1 + strcspn(h + hl + 1, "/") : 0);

    struct addrinfo hints = {0}, *ai = NULL;
    hints.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(host, port, &hints, &ai);
    if (rc != 0) { snprintf(err, errlen, "%s: %s", server_base, gai_strerror(rc)); return NULL; }
    int fd = -1;
    struct timeval tv = {TIMEOUT_SEC, 0};
    for (struct addrinfo *a = ai; a; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype | SOCK_CLOEXEC, a->ai_protocol);
        if (fd < 0) continue;
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(fd, a->ai_addr, a->ai_addrlen) == 0) break;
        rc = errno;
        close(fd);
        fd = -1;
        errno = rc;
    }
    freeaddrinfo(ai);
    if (fd < 0) { snprintf(err, errlen, "%s: %s", server_base, strerror(errno)); return NULL; }

    buf_t req = {0};
    char line[128];
    buf_str(&req, "POST ");
    buf_str(&req, prefix);
    buf_str(&req, path);
    buf_str(&req, " HTTP/1.0\r\nHost: ");
    buf_str(&req, host);
    buf_str(&req, ":");
    buf_str(&req, port);
    snprintf(line, sizeof line, "\r\nContent-Type: application/json\r\nContent-Length: %zu\r\n", strlen(body));
    buf_str(&req, line);
    buf_str(&req, "X-Lvguo-Device: ");
    buf_str(&req, data_dir);
    buf_str(&req, "\r\nConnection: close\r\n\r\n");
    buf_str(&req, body);
    size_t off = 0;
    while (off < req.n) {
        ssize_t w = send(fd, req.p + off, req.n - off, MSG_NOSIGNAL);
        if (w <= 0) { if (w < 0 && errno == EINTR) continue; break; }
        off += (size_t) w;
    }
    free(req.p);
    if (off < req.n) { snprintf(err, errlen, "%s: send: %s", server_base, strerror(errno)); close(fd); return NULL; }

    buf_t res = {0};
    char chunk[8192];
    ssize_t r;
    while ((r = recv(fd, chunk, sizeof chunk, 0)) != 0) {
        if (r < 0) {
            if (errno == EINTR) continue;
            snprintf(err, errlen, "%s: recv: %s", server_base,
                     errno == EAGAIN || errno == EWOULDBLOCK ? "timed out" : strerror(errno));
            close(fd); free(res.p); return NULL;
        }
        buf_add(&res, chunk, (size_t) r);
    }
    close(fd);
    char *sep = res.p ? strstr(res.p, "\r\n\r\n") : NULL;
    int status = 0;
    if (sep == NULL || sscanf(res.p, "HTTP/%*s %d", &status) != 1) {
        snprintf(err, errlen, "%s: malformed reply", server_base);
        free(res.p); return NULL;
    }
    *sep = 0;
    char *bodyp = sep + 4;
    size_t blen = res.n - (size_t) (bodyp - res.p);
    if (strcasestr(res.p, "transfer-encoding: chunked")) {   /* de-chunk in place */
        char *in = bodyp, *end = bodyp + blen, *o = bodyp;
        for (;;) {
            unsigned long n = strtoul(in, NULL, 16);
            char *nl = strstr(in, "\r\n");
            if (n == 0 || nl == NULL || nl + 2 + n > end) break;
            memmove(o, nl + 2, n);
            o += n;
            in = nl + 2 + n + 2;
        }
        blen = (size_t) (o - bodyp);
    }
    while (blen > 0 && (bodyp[blen - 1] == '\n' || bodyp[blen - 1] == '\r' || bodyp[blen - 1] == ' ')) blen--;
    if (status != 200 && (blen == 0 || bodyp[0] != '{')) {
        snprintf(err, errlen, "%s answered HTTP %d%s%.*s", server_base, status, blen ? ": " : "",
                 (int) (blen > 200 ? 200 : blen), bodyp);
        free(res.p); return NULL;
    }
    char *out = malloc(blen + 1);
    memcpy(out, bodyp, blen);
    out[blen] = 0;
    *len = blen;
    free(res.p);
    return out;
}

/* ---- Hot update: stage a copy of this very library as dataDir/core_hot/liblvguo_core.so ---- */

static const char *own_path(void) {
    Dl_info info;
    if (dladdr((void *) &own_path, &info) && info.dli_fname) return info.dli_fname;
    return NULL;
}

static void hot_path(char *out, size_t n, const char *name) {
    snprintf(out, n, "%s/core_hot%s%s", data_dir, *name ? "/" : "", name);
}

static void stage_hot_copy(void) {
    char dst[1200], tmp[1300];
    const char *src = own_path();
    if (src == NULL || !*data_dir) return;
    pthread_mutex_lock(&hot_lock);
    hot_path(dst, sizeof dst, "liblvguo_core.so");
    if (access(dst, F_OK) != 0) {
        hot_path(tmp, sizeof tmp, "");
        mkdir(tmp, 0700);
        snprintf(tmp, sizeof tmp, "%s.tmp", dst);
        int in = open(src, O_RDONLY | O_CLOEXEC);
        int out = open(tmp, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0700);
        int ok = in >= 0 && out >= 0;
        char b[8192];
        ssize_t r;
        while (ok && (r = read(in, b, sizeof b)) > 0) ok = write(out, b, (size_t) r) == r;
        if (in >= 0) close(in);
        if (out >= 0 && close(out) != 0) ok = 0;
        if (!ok || rename(tmp, dst) != 0) unlink(tmp);
    }
    pthread_mutex_unlock(&hot_lock);
}

/* A rollback drops the staged core; without version.txt CoreLoader also discards a leftover file. */
static void drop_hot_copy(void) {
    char p[1200];
    if (!*data_dir) return;
    pthread_mutex_lock(&hot_lock);
    hot_path(p, sizeof p, "liblvguo_core.so");
    unlink(p);
    hot_path(p, sizeof p, "version.txt");
    unlink(p);
    pthread_mutex_unlock(&hot_lock);
}

/* The built-in copy reports CORE_VERSION; a copy loaded from core_hot is the staged build. */
static const char *core_version(void) {
    if (*own_version) return own_version;
    snprintf(own_version, sizeof own_version, "%s", CORE_VERSION);
    const char *path = own_path();
    const char *slash = path ? strrchr(path, '/') : NULL;
    if (slash && slash - path >= 9 && strncmp(slash - 9, "/core_hot", 9) == 0) {
        char vf[1200];
        snprintf(vf, sizeof vf, "%.*s/version.txt", (int) (slash - path), path);
        FILE *f = fopen(vf, "r");
        char v[64];
        if (f && fgets(v, sizeof v, f)) {
            v[strcspn(v, " \t\r\n")] = 0;
            if (*v) snprintf(own_version, sizeof own_version, "%s", v);
        }
        if (f) fclose(f);
    }
    return own_version;
}

static char *call_action(const char *action, const char *params, size_t *len) {
    char path[300], err[1024];
    snprintf(path, sizeof path, "/core/%s", action);
    char *body = http_post(path, params && *params ? params : "{}", err, sizeof err, len);
    if (body == NULL) {
        buf_t b = {0};
        buf_str(&b, "{\"ok\":false,\"error\":\"core server unreachable: ");
        buf_json(&b, err);
        buf_str(&b, "\"}");
        *len = b.n;
        return b.p;
    }
    if (strncmp(action, "core.update.", 12) == 0) {
        const char *ok = json_value(body, "ok");
        if (ok == NULL || strncmp(ok, "true", 4) != 0) return body;
        char *staged = json_str(body, "stagedVersion");
        if (staged && *staged) stage_hot_copy();
        else if (strcmp(action, "core.update.rollback") == 0) drop_hot_copy();
        free(staged);
    }
    return body;
}

/* ---- Natives of ink.pengfei.lvguo.core.CoreBridge ---- */

JNIEXPORT jint JNICALL Java_ink_pengfei_lvguo_core_CoreBridge_nativeAbiVersion(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return 1;
}

JNIEXPORT jstring JNICALL Java_ink_pengfei_lvguo_core_CoreBridge_nativeInit(JNIEnv *env, jclass cls, jstring options) {
    (void) cls;
    char *opts = jstr_utf8(env, options);
    char *dir = json_str(opts, "dataDir");
    snprintf(data_dir, sizeof data_dir, "%s", dir ? dir : "");
    free(dir);

    const char *server = NULL;
    char *prop = NULL;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "lvguo.server");
    jstring val = (jstring) (*env)->CallStaticObjectMethod(env, sys, gp, key);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    else if (val != NULL) server = prop = jstr_utf8(env, val);
    if (server == NULL || !*server) server = getenv("LVGUO_SERVER");
    if (server == NULL || !*server) server = DEFAULT_SERVER;
    snprintf(server_base, sizeof server_base, "%s", server);
    free(prop);
    size_t sl = strlen(server_base);
    while (sl > 0 && server_base[sl - 1] == '/') server_base[--sl] = 0;

    /* The saved update channel is handed to the core at init: pass it on to the server. */
    char *mode = json_str(opts, "updateMode");
    char *url = json_str(opts, "customUpdateUrl");
    if ((mode && *mode) || (url && *url)) {
        buf_t p = {0};
        buf_str(&p, "{\"mode\":\"");
        buf_json(&p, mode ? mode : "default");
        buf_str(&p, "\",\"customUrl\":\"");
        buf_json(&p, url ? url : "");
        buf_str(&p, "\"}");
        size_t n;
        free(call_action("core.update.channel", p.p, &n));
        free(p.p);
    }
    free(mode);
    free(url);
    free(opts);

    buf_t b = {0};
    buf_str(&b, "{\"ok\":true,\"data\":{\"version\":\"");
    buf_json(&b, core_version());
    buf_str(&b, "\",\"target\":\"" CORE_ARCH "-linux\",\"mediaBaseUrl\":\"");
    buf_json(&b, server_base);
    buf_str(&b, "\"}}");
    jstring out = utf8_jstr(env, b.p, b.n);
    free(b.p);
    return out;
}

JNIEXPORT jstring JNICALL Java_ink_pengfei_lvguo_core_CoreBridge_nativeCall(JNIEnv *env, jclass cls, jstring action, jstring params) {
    (void) cls;
    char *a = jstr_utf8(env, action);
    char *p = jstr_utf8(env, params);
    size_t n = 0;
    char *body = call_action(a ? a : "", p, &n);
    jstring out = utf8_jstr(env, body, n);
    free(body);
    free(a);
    free(p);
    return out;
}

JNIEXPORT jstring JNICALL Java_ink_pengfei_lvguo_core_CoreBridge_nativeVersion(JNIEnv *env, jclass cls) {
    (void) cls;
    return (*env)->NewStringUTF(env, core_version());
}

JNIEXPORT void JNICALL Java_ink_pengfei_lvguo_core_CoreBridge_nativeShutdown(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
}
