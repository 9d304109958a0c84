/*
 * Stand-in for the native streaming engine libredfinger2.0 (class com.gc.new_brivitor.NewPlayer),
 * built with gcc by build.sh. It does what the Java side needs and no more:
 *  - play() looks the pad up in the pad list the app gave updatePadList, connects to the pad's
 *    control node (controlIp:controlPort), greets it with a PLAY line and answers 8192; a thread
 *    it attaches to the JVM then sends the size event (480x800), plain frames of that size (RGBA,
 *    5 a second, with a mark where a finger is down), silent PCM audio when asked, control-mode
 *    and latency events through NewPlayer's onEvent/onEventII/onEventPI callbacks.
 *  - touches, keys and quality choices go to the control node as text lines, so the backend can
 *    see them: "TOUCH type count x0 y0 x1 y1 x2 y2 x3 y3", "KEY flags scancode",
 *    "QUALITY q auto", "PING t" (the node answers "PONG t": the latency event), "STOP".
 *    The node may answer "SCREEN rrggbb" (the colour the pad's screen shows: the frames take it)
 *    and push "EVENT code" or "EVENT code arg1 arg2"; its closing the connection is the engine's
 *    "play failed" event (0x8400) with the code 0x3400, then the "control disconnected" event
 *    (0x3400). A control node that play() can't connect to is "play failed" with play's result.
 *  - connectControlTest()/telnet() make a real TCP connect to the address given (0 = connected).
 * Result and error codes are the ones NewPlayer and PlayFragment name.
 */
#include <jni.h>

#include <pthread.h>
#include <poll.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#include "jsonlite.h"
#include "netutil.h"

#define CONTROL_SERVICE_CONNECT_SUCCESS 0x2000
#define CONTROL_SERVICE_WRONG_PAD_INFO 0x2001
#define CONTROL_SERVICE_WRONG_SERVER_INFO 0x2002
#define CONTROL_SERVICE_SOCKET_ERROR 0x2003
#define CONTROL_SERVICE_HOSTNAME_UNKNOWN 0x2004
#define CONTROL_SERVICE_CONNECT_FAILED 0x2005
#define CHECK_CONTROL_CREATE_SOCKET_ERROR 0x3002
#define CHECK_CONTROL_CONNECT_FAILED 0x3004
#define PLAYING_SERVICE_INIT_ERROR 0x4002
#define PLAYING_SERVICE_ALREADY_PLAYING 0x4003

#define EVENT_CONTROL_CONNECT_FAILED 0x3400
#define EVENT_CONTROL_MODE 0x4411
#define EVENT_CONTROL_DELAY 0x4417
#define EVENT_VIDEO_UPDATE_INFO_W_H 0x5410
#define EVENT_VIDEO_UPDATE_DATA 0x5411
#define EVENT_VIDEO_QUALITY_SET 0x5415
#define EVENT_AUDIO_UPDATE_DATA 0xB410
#define EVENT_PLAY_FAILED 0x8400

#define FRAME_WIDTH 480
#define FRAME_HEIGHT 800
#define FRAME_INTERVAL_US 200000LL
#define AUDIO_INTERVAL_US 100000LL
#define AUDIO_BYTES (44100 * 2 * 2 / 10)   /* 100 ms of 44.1 kHz stereo PCM16 */
#define PING_INTERVAL_US 2000000LL
#define CONNECT_TIMEOUT_MS 3000
#define MAX_SESSIONS 8
#define MAX_NODES 8

typedef struct session {
    char pad[128];
    jobject player;              /* global ref to the NewPlayer that called play */
    int fd;                      /* the control node connection */
    pthread_t thread;
    volatile int running;
    pthread_mutex_t wlock;       /* one writer at a time on fd */
    volatile int quality, autoq, audio;
    volatile int quality_changed;
    volatile int delay_ms;
    volatile int touch_x, touch_y, touching;
    volatile int screen_rgb;     /* the node's SCREEN colour, -1 until it names one */
} session_t;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_pad_list;
static char g_log_dir[512];
static int g_user_id;
static char g_user_name[256];
static char g_session_id[256];
static session_t *g_sessions[MAX_SESSIONS];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static void copy_jstring(JNIEnv *env, jstring s, char *into, size_t size) {
    char *c = dup_jstring(env, s);
    snprintf(into, size, "%s", c ? c : "");
    free(c);
}

/* Appends a line to engine.log in the log folder onInit named, when that folder exists. */
static void log_line(const char *fmt, ...) {
    char path[600];
    pthread_mutex_lock(&g_lock);
    if (!g_log_dir[0]) { pthread_mutex_unlock(&g_lock); return; }
    size_t n = strlen(g_log_dir);
    snprintf(path, sizeof(path), "%s%sengine.log", g_log_dir, g_log_dir[n - 1] == '/' ? "" : "/");
    pthread_mutex_unlock(&g_lock);
    FILE *f = fopen(path, "a");
    if (!f) return;
    time_t now = time(NULL);
    struct tm tm;
    localtime_r(&now, &tm);
    fprintf(f, "%04d-%02d-%02d %02d:%02d:%02d ", tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday,
            tm.tm_hour, tm.tm_min, tm.tm_sec);
    va_list args;
    va_start(args, fmt);
    vfprintf(f, fmt, args);
    va_end(args);
    fputc('\n', f);
    fclose(f);
}

typedef struct { char ip[128]; int port; } node_t;

/* The control nodes of a pad from the stored pad list: their count, -1 for an unknown pad, -2
 * when the pad names no known control. Called with g_lock held. */
static int find_nodes(const char *pad, node_t *nodes, int max) {
    json_node *root = json_parse(g_pad_list);
    json_node *info = json_get(root, "resultInfo");
    json_node *pads = json_get(info, "padList"), *controls = json_get(info, "controlList");
    const char *control_code = NULL;
    int count = -1;
    for (json_node *p = pads ? pads->child : NULL; p; p = p->next) {
        const char *code = json_text(p, "padCode");
        if (code && !strcmp(code, pad)) {
            control_code = json_text(p, "controlCode");
            count = -2;
            break;
        }
    }
    for (json_node *c = controls && control_code ? controls->child : NULL; c; c = c->next) {
        const char *code = json_text(c, "controlCode");
        if (!code || strcmp(code, control_code)) continue;
        json_node *list = json_get(c, "controlInfoList");
        count = 0;
        for (json_node *i = list ? list->child : NULL; i && count < max; i = i->next) {
            const char *ip = json_text(i, "controlIp"), *port = json_text(i, "controlPort");
            snprintf(nodes[count].ip, sizeof(nodes[count].ip), "%s", ip ? ip : "");
            nodes[count].port = port ? atoi(port) : 0;
            count++;
        }
        break;
    }
    json_free(root);
    return count;
}

/* Called with g_lock held. */
static int find_session(const char *pad) {
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (g_sessions[i] && !strcmp(g_sessions[i]->pad, pad)) return i;
    }
    return -1;
}

/* Sends one line to the pad's control node; 0 when it went out. */
static int send_line(JNIEnv *env, jstring jpad, const char *fmt, ...) {
    char line[256], *pad = dup_jstring(env, jpad);
    int rc = -1;
    if (!pad) return rc;
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof(line) - 1, fmt, args);
    va_end(args);
    strcat(line, "\n");
    pthread_mutex_lock(&g_lock);
    int i = find_session(pad);
    if (i >= 0) {
        session_t *s = g_sessions[i];
        pthread_mutex_lock(&s->wlock);
        rc = net_write_all(s->fd, line, strlen(line));
        pthread_mutex_unlock(&s->wlock);
    }
    pthread_mutex_unlock(&g_lock);
    free(pad);
    return rc;
}

/* ---- callbacks into NewPlayer, from the engine thread ---- */

typedef struct {
    JNIEnv *env;
    jobject player;
    jmethodID on_event, on_event_ii, on_event_pi;
    int reported;
} callbacks_t;

/* Looks up NewPlayer's callbacks on player, to be called from env's thread. */
static callbacks_t callbacks_of(JNIEnv *env, jobject player) {
    callbacks_t cb = { env, player, NULL, NULL, NULL, 0 };
    jclass cls = (*env)->GetObjectClass(env, player);
    cb.on_event = (*env)->GetMethodID(env, cls, "onEvent", "(I)V");
    cb.on_event_ii = (*env)->GetMethodID(env, cls, "onEventII", "(III)V");
    cb.on_event_pi = (*env)->GetMethodID(env, cls, "onEventPI", "(ILjava/nio/ByteBuffer;I)V");
    (*env)->DeleteLocalRef(env, cls);
    return cb;
}

static void check(callbacks_t *cb) {
    JNIEnv *env = cb->env;
    if ((*env)->ExceptionCheck(env)) {
        if (!cb->reported) {   /* the first one of a session is shown, the rest only cleared */
            cb->reported = 1;
            (*env)->ExceptionDescribe(env);
        }
        (*env)->ExceptionClear(env);
    }
}

static void event(callbacks_t *cb, int code) {
    (*cb->env)->CallVoidMethod(cb->env, cb->player, cb->on_event, code);
    check(cb);
}

static void event_ii(callbacks_t *cb, int code, int arg1, int arg2) {
    (*cb->env)->CallVoidMethod(cb->env, cb->player, cb->on_event_ii, code, arg1, arg2);
    check(cb);
}

static void event_pi(callbacks_t *cb, int code, jobject buffer, int size) {
    (*cb->env)->CallVoidMethod(cb->env, cb->player, cb->on_event_pi, code, buffer, size);
    check(cb);
}

/* Quality the engine settles on: the one asked for, or for "auto" one that suits the latency. */
static int effective_quality(session_t *s) {
    if (!s->autoq) return s->quality;
    int d = s->delay_ms;
    return d < 100 ? 0 : d < 200 ? 1 : d < 400 ? 2 : 3;
}

/* A plain frame: the pad's screen colour (until the node names it, one that changes every few
 * seconds), a white square under a finger. */
static void render(unsigned char *buf, long frame, session_t *s) {
    static const unsigned char palette[][3] = {
        {21, 101, 192}, {46, 125, 50}, {106, 27, 154}, {239, 108, 0}, {0, 131, 143}, {173, 20, 87}
    };
    int rgb = s->screen_rgb;
    unsigned char own[3] = { (unsigned char) (rgb >> 16), (unsigned char) (rgb >> 8), (unsigned char) rgb };
    const unsigned char *c = rgb >= 0 ? own : palette[(frame / 25) % 6];
    for (int x = 0; x < FRAME_WIDTH; x++) {
        buf[x * 4] = c[0];
        buf[x * 4 + 1] = c[1];
        buf[x * 4 + 2] = c[2];
        buf[x * 4 + 3] = 0xFF;
    }
    for (int y = 1; y < FRAME_HEIGHT; y++) {
        memcpy(buf + (size_t) y * FRAME_WIDTH * 4, buf, FRAME_WIDTH * 4);
    }
    if (s->touching) {
        int tx = s->touch_x, ty = s->touch_y;
        for (int y = ty - 12; y < ty + 12; y++) {
            if (y < 0 || y >= FRAME_HEIGHT) continue;
            for (int x = tx - 12; x < tx + 12; x++) {
                if (x < 0 || x >= FRAME_WIDTH) continue;
                memset(buf + ((size_t) y * FRAME_WIDTH + x) * 4, 0xFF, 4);
            }
        }
    }
}

static void handle_node_line(callbacks_t *cb, session_t *s, char *line) {
    long long t;
    int code, a1, a2;
    unsigned rgb;
    if (sscanf(line, "SCREEN %6x", &rgb) == 1) {
        s->screen_rgb = (int) (rgb & 0xFFFFFF);
    } else if (sscanf(line, "PONG %lld", &t) == 1) {
        int d = (int) ((net_now_us() - t + 999) / 1000);
        s->delay_ms = d;
        event_ii(cb, EVENT_CONTROL_DELAY, d, 0);
    } else if (sscanf(line, "EVENT %d %d %d", &code, &a1, &a2) == 3) {
        event_ii(cb, code, a1, a2);
    } else if (sscanf(line, "EVENT %d", &code) == 1) {
        event(cb, code);
    }
}

static void *engine_thread(void *arg) {
    session_t *s = arg;
    JNIEnv *env;
    JavaVMAttachArgs attach = { JNI_VERSION_1_6, "engine-stand-in", NULL };
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, &attach) != JNI_OK) return NULL;

    callbacks_t cb = callbacks_of(env, s->player);
    size_t frame_bytes = (size_t) FRAME_WIDTH * FRAME_HEIGHT * 4;
    unsigned char *frame = malloc(frame_bytes);
    unsigned char *audio = calloc(1, AUDIO_BYTES);
    jobject frame_buffer = NULL, audio_buffer = NULL;
    if (cb.on_event && cb.on_event_ii && cb.on_event_pi && frame && audio) {
        frame_buffer = (*env)->NewDirectByteBuffer(env, frame, (jlong) frame_bytes);
        audio_buffer = (*env)->NewDirectByteBuffer(env, audio, AUDIO_BYTES);
    }
    if (!frame_buffer || !audio_buffer) {
        (*env)->ExceptionClear(env);
        log_line("play %s: could not set up the callbacks", s->pad);
        s->running = 0;
    } else {
        event_ii(&cb, EVENT_CONTROL_MODE, 1, 0);
        event_ii(&cb, EVENT_VIDEO_UPDATE_INFO_W_H, FRAME_WIDTH, FRAME_HEIGHT);
        event_ii(&cb, EVENT_CONTROL_DELAY, s->delay_ms, 0);
    }

    char in[2048];
    size_t have = 0;
    long frames = 0;
    long long now = net_now_us();
    long long next_frame = now, next_audio = now, next_ping = now + PING_INTERVAL_US;
    /* the first frame waits (up to a second) for the node's answer to PLAY */
    long long answer_by = now + 1000000LL;
    int answered = 0;
    while (s->running) {
        struct pollfd p = { s->fd, POLLIN, 0 };
        int wait_ms = answered ? 20 : (int) ((answer_by - net_now_us()) / 1000);
        if (poll(&p, 1, wait_ms > 0 ? wait_ms : 0) > 0) {
            answered = 1;
            ssize_t n = recv(s->fd, in + have, sizeof(in) - 1 - have, 0);
            if (n <= 0) {
                if (s->running) {
                    log_line("play %s: the control node closed the connection", s->pad);
                    event_ii(&cb, EVENT_PLAY_FAILED, EVENT_CONTROL_CONNECT_FAILED, 0);
                    event(&cb, EVENT_CONTROL_CONNECT_FAILED);
                }
                break;
            }
            have += (size_t) n;
            in[have] = 0;
            char *line = in, *end;
            while ((end = strchr(line, '\n'))) {
                *end = 0;
                handle_node_line(&cb, s, line);
                line = end + 1;
            }
            have = strlen(line);
            if (have == sizeof(in) - 1) have = 0;   /* an overlong line is dropped */
            memmove(in, line, have);
        }
        if (!s->running) break;
        now = net_now_us();
        if (!answered && now < answer_by) continue;
        answered = 1;
        if (s->quality_changed) {
            s->quality_changed = 0;
            event_ii(&cb, EVENT_VIDEO_QUALITY_SET, effective_quality(s), 0);
        }
        if (now >= next_frame) {
            render(frame, frames++, s);
            event_pi(&cb, EVENT_VIDEO_UPDATE_DATA, frame_buffer, (int) frame_bytes);
            next_frame += FRAME_INTERVAL_US;
            if (next_frame < now) next_frame = now + FRAME_INTERVAL_US;
        }
        if (s->audio && now >= next_audio) {
            event_pi(&cb, EVENT_AUDIO_UPDATE_DATA, audio_buffer, AUDIO_BYTES);
            next_audio += AUDIO_INTERVAL_US;
            if (next_audio < now) next_audio = now + AUDIO_INTERVAL_US;
        }
        if (now >= next_ping) {
            char line[64];
            snprintf(line, sizeof(line), "PING %lld\n", now);
            pthread_mutex_lock(&s->wlock);
            net_write_all(s->fd, line, strlen(line));
            pthread_mutex_unlock(&s->wlock);
            next_ping = now + PING_INTERVAL_US;
        }
    }
    if (frame_buffer) (*env)->DeleteLocalRef(env, frame_buffer);
    if (audio_buffer) (*env)->DeleteLocalRef(env, audio_buffer);
    free(frame);
    free(audio);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* ---- NewPlayer natives ---- */

JNIEXPORT jint JNICALL Java_com_gc_new_1brivitor_NewPlayer_play(JNIEnv *env, jobject thiz, jstring jpad,
        jstring jwan, jint quality, jint autoq, jint play_flags, jint stream_type, jboolean vod) {
    (void) jwan; (void) stream_type; (void) vod;
    char *pad = dup_jstring(env, jpad);
    if (!pad || !*pad) { free(pad); return CONTROL_SERVICE_WRONG_PAD_INFO; }
    node_t nodes[MAX_NODES];
    pthread_mutex_lock(&g_lock);
    int playing = find_session(pad) >= 0;
    int count = playing ? 0 : find_nodes(pad, nodes, MAX_NODES);
    pthread_mutex_unlock(&g_lock);
    if (playing) { free(pad); return PLAYING_SERVICE_ALREADY_PLAYING; }
    if (count == -1) {
        log_line("play %s: not in the pad list", pad);
        free(pad);
        return CONTROL_SERVICE_WRONG_PAD_INFO;
    }
    if (count <= 0) {
        log_line("play %s: no control node", pad);
        free(pad);
        return CONTROL_SERVICE_WRONG_SERVER_INFO;
    }

    int fd = -1, result = CONTROL_SERVICE_WRONG_SERVER_INFO;
    long elapsed = 0;
    for (int i = 0; i < count && fd < 0; i++) {
        if (!nodes[i].ip[0] || nodes[i].port <= 0) continue;
        int rc = net_connect(nodes[i].ip, nodes[i].port, CONNECT_TIMEOUT_MS, &fd, &elapsed);
        if (rc == NET_ERR_HOST) result = CONTROL_SERVICE_HOSTNAME_UNKNOWN;
        else if (rc == NET_ERR_SOCKET) result = CONTROL_SERVICE_SOCKET_ERROR;
        else if (rc == NET_ERR_CONNECT) result = CONTROL_SERVICE_CONNECT_FAILED;
        log_line("play %s: control node %s:%d %s", pad, nodes[i].ip, nodes[i].port, rc == NET_OK ? "connected" : "failed");
    }
    if (fd < 0) {
        /* "play failed" goes out before play answers, while the player still plays this pad */
        callbacks_t cb = callbacks_of(env, thiz);
        if (cb.on_event_ii) event_ii(&cb, EVENT_PLAY_FAILED, result, 0);
        (*env)->ExceptionClear(env);
        free(pad);
        return result;
    }

    session_t *s = calloc(1, sizeof(session_t));
    if (!s) { close(fd); free(pad); return PLAYING_SERVICE_INIT_ERROR; }
    snprintf(s->pad, sizeof(s->pad), "%s", pad);
    free(pad);
    s->fd = fd;
    s->quality = quality;
    s->autoq = autoq;
    s->audio = (play_flags & 2) != 0;
    s->delay_ms = (int) ((elapsed + 999) / 1000);
    s->running = 1;
    s->screen_rgb = -1;
    pthread_mutex_init(&s->wlock, NULL);
    s->player = (*env)->NewGlobalRef(env, thiz);

    char hello[640];
    pthread_mutex_lock(&g_lock);
    snprintf(hello, sizeof(hello), "PLAY %s %d %s %d %d %d\n", s->pad, g_user_id,
             g_session_id[0] ? g_session_id : "-", quality, autoq, s->audio);
    pthread_mutex_unlock(&g_lock);
    int slot = -1;
    if (net_write_all(fd, hello, strlen(hello)) == 0) {
        pthread_mutex_lock(&g_lock);
        for (int i = 0; i < MAX_SESSIONS && slot < 0; i++) {
            if (!g_sessions[i]) slot = i;
        }
        if (slot >= 0 && pthread_create(&s->thread, NULL, engine_thread, s) == 0) {
            g_sessions[slot] = s;
        } else {
            slot = -1;
        }
        pthread_mutex_unlock(&g_lock);
    }
    if (slot < 0) {
        close(fd);
        (*env)->DeleteGlobalRef(env, s->player);
        pthread_mutex_destroy(&s->wlock);
        free(s);
        return PLAYING_SERVICE_INIT_ERROR;
    }
    return CONTROL_SERVICE_CONNECT_SUCCESS;
}

/* Ends the pad's session; no callback comes after it returns. */
JNIEXPORT void JNICALL Java_com_gc_new_1brivitor_NewPlayer_stop(JNIEnv *env, jobject thiz, jstring jpad) {
    (void) thiz;
    char *pad = dup_jstring(env, jpad);
    if (!pad) return;
    session_t *s = NULL;
    pthread_mutex_lock(&g_lock);
    int i = find_session(pad);
    if (i >= 0) {
        s = g_sessions[i];
        g_sessions[i] = NULL;
    }
    pthread_mutex_unlock(&g_lock);
    free(pad);
    if (!s) return;
    s->running = 0;
    pthread_mutex_lock(&s->wlock);
    net_write_all(s->fd, "STOP\n", 5);
    pthread_mutex_unlock(&s->wlock);
    shutdown(s->fd, SHUT_RDWR);
    pthread_join(s->thread, NULL);
    close(s->fd);
    log_line("stop %s", s->pad);
    (*env)->DeleteGlobalRef(env, s->player);
    pthread_mutex_destroy(&s->wlock);
    free(s);
}

JNIEXPORT void JNICALL Java_com_gc_new_1brivitor_NewPlayer_sendPadTouchEvent(JNIEnv *env, jobject thiz,
        jstring jpad, jint type, jint count, jintArray jxs, jintArray jys, jfloatArray jpressures) {
    (void) thiz; (void) jpressures;
    jint xs[4] = {-1, -1, -1, -1}, ys[4] = {-1, -1, -1, -1};
    if (jxs) (*env)->GetIntArrayRegion(env, jxs, 0, (*env)->GetArrayLength(env, jxs) < 4 ? (*env)->GetArrayLength(env, jxs) : 4, xs);
    if (jys) (*env)->GetIntArrayRegion(env, jys, 0, (*env)->GetArrayLength(env, jys) < 4 ? (*env)->GetArrayLength(env, jys) : 4, ys);
    if (send_line(env, jpad, "TOUCH %d %d %d %d %d %d %d %d %d %d", type, count, xs[0], ys[0], xs[1], ys[1],
                  xs[2], ys[2], xs[3], ys[3]) != 0) return;
    char *pad = dup_jstring(env, jpad);
    pthread_mutex_lock(&g_lock);
    int i = pad ? find_session(pad) : -1;
    if (i >= 0) {
        session_t *s = g_sessions[i];
        s->touch_x = xs[0];
        s->touch_y = ys[0];
        s->touching = count > 0 && type != 16;
    }
    pthread_mutex_unlock(&g_lock);
    free(pad);
}

JNIEXPORT void JNICALL Java_com_gc_new_1brivitor_NewPlayer_sendKeyEvent(JNIEnv *env, jobject thiz, jstring jpad,
        jint flags, jint scancode) {
    (void) thiz;
    send_line(env, jpad, "KEY %d %d", flags, scancode);
}

JNIEXPORT void JNICALL Java_com_gc_new_1brivitor_NewPlayer_sendCharEvent(JNIEnv *env, jobject thiz, jstring jpad,
        jint unicode, jstring chars, jint modifiers) {
    (void) thiz; (void) chars;
    send_line(env, jpad, "CHAR %d %d", unicode, modifiers);
}

/* Before play there is no session: play itself carries the quality. */
JNIEXPORT void JNICALL Java_com_gc_new_1brivitor_NewPlayer_setupPlay(JNIEnv *env, jobject thiz, jstring jpad,
        jint quality, jint autoq) {
    (void) thiz;
    if (send_line(env, jpad, "QUALITY %d %d", quality, autoq) != 0) return;
    char *pad = dup_jstring(env, jpad);
    pthread_mutex_lock(&g_lock);
    int i = pad ? find_session(pad) : -1;
    if (i >= 0) {
        g_sessions[i]->quality = quality;
        g_sessions[i]->autoq = autoq;
        g_sessions[i]->quality_changed = 1;
    }
    pthread_mutex_unlock(&g_lock);
    free(pad);
}

JNIEXPORT void JNICALL Java_com_gc_new_1brivitor_NewPlayer_setPlayType(JNIEnv *env, jobject thiz, jstring jpad,
        jint type) {
    (void) thiz;
    if (send_line(env, jpad, "PLAYTYPE %d", type) != 0) return;
    char *pad = dup_jstring(env, jpad);
    pthread_mutex_lock(&g_lock);
    int i = pad ? find_session(pad) : -1;
    if (i >= 0) g_sessions[i]->audio = (type & 2) != 0;
    pthread_mutex_unlock(&g_lock);
    free(pad);
}

JNIEXPORT void JNICALL Java_com_gc_new_1brivitor_NewPlayer_RequestControlGrant(JNIEnv *env, jobject thiz,
        jstring jpad, jboolean permit) {
    (void) thiz;
    send_line(env, jpad, "GRANT %d", permit ? 1 : 0);
}

static jint test_connect(JNIEnv *env, jstring jip, jint port) {
    char *ip = dup_jstring(env, jip);
    if (!ip) return CONTROL_SERVICE_WRONG_SERVER_INFO;
    int rc = net_connect(ip, port, CONNECT_TIMEOUT_MS, NULL, NULL);
    log_line("connect test %s:%d %s", ip, port, rc == NET_OK ? "connected" : "failed");
    free(ip);
    switch (rc) {
        case NET_OK: return 0;
        case NET_ERR_HOST: return CONTROL_SERVICE_HOSTNAME_UNKNOWN;
        case NET_ERR_SOCKET: return CHECK_CONTROL_CREATE_SOCKET_ERROR;
        default: return CHECK_CONTROL_CONNECT_FAILED;
    }
}

JNIEXPORT jint JNICALL Java_com_gc_new_1brivitor_NewPlayer_connectControlTest(JNIEnv *env, jclass cls, jstring ip,
        jint port) {
    (void) cls;
    return test_connect(env, ip, port);
}

JNIEXPORT jint JNICALL Java_com_gc_new_1brivitor_NewPlayer_telnet(JNIEnv *env, jclass cls, jstring ip, jint port) {
    (void) cls;
    return test_connect(env, ip, port);
}

JNIEXPORT jstring JNICALL Java_com_gc_new_1brivitor_NewPlayer_getErrMsg(JNIEnv *env, jclass cls, jint code) {
    (void) cls;
    const char *text;
    switch (code) {
        case 0x1001: text = "video service: invalid arguments"; break;
        case 0x1002: text = "video service: could not connect to the server"; break;
        case 0x1003: text = "video service: could not connect the video"; break;
        case 0x1004: text = "video service: no decoder found"; break;
        case 0x1005: text = "video service: reconnection needed"; break;
        case 0x1006: text = "video service: authentication failed"; break;
        case 0x2000: text = "control service: connected"; break;
        case 0x2001: text = "control service: wrong pad information"; break;
        case 0x2002: text = "control service: wrong server information"; break;
        case 0x2003: text = "control service: socket error"; break;
        case 0x2004: text = "control service: unknown host name"; break;
        case 0x2005: text = "control service: connection failed"; break;
        case 0x2008: text = "control service: initialisation failed"; break;
        case 0x3002: text = "control check: could not create the socket"; break;
        case 0x3004: text = "control check: connection failed"; break;
        case 0x3005: text = "control check: connection does not match"; break;
        case 0x3400: text = "control connection lost"; break;
        case 0x4001: text = "play: wrong pad information"; break;
        case 0x4002: text = "play: initialisation failed"; break;
        case 0x4003: text = "play: this pad is already playing"; break;
        case 0x4004: text = "play: every control connection failed"; break;
        default: text = "unknown error"; break;
    }
    char message[128];
    snprintf(message, sizeof(message), "%s (0x%x)", text, (unsigned) code);
    return (*env)->NewStringUTF(env, message);
}

/* Called again on every start of the main screen: it only (re)names the log folder. */
JNIEXPORT void JNICALL Java_com_gc_new_1brivitor_NewPlayer_onInit(JNIEnv *env, jclass cls, jstring log_dir,
        jstring pad_id) {
    (void) cls; (void) pad_id;
    char dir[512];
    copy_jstring(env, log_dir, dir, sizeof(dir));
    pthread_mutex_lock(&g_lock);
    snprintf(g_log_dir, sizeof(g_log_dir), "%s", dir);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_gc_new_1brivitor_NewPlayer_updateLoginData(JNIEnv *env, jclass cls, jint user_id,
        jstring name, jstring session) {
    (void) cls;
    char n[256], s[256];
    copy_jstring(env, name, n, sizeof(n));
    copy_jstring(env, session, s, sizeof(s));
    pthread_mutex_lock(&g_lock);
    g_user_id = user_id;
    snprintf(g_user_name, sizeof(g_user_name), "%s", n);
    snprintf(g_session_id, sizeof(g_session_id), "%s", s);
    pthread_mutex_unlock(&g_lock);
    log_line("login data for user %d (%s)", user_id, n);
}

/* Keeps the pad list; answers how many pads it holds, -1 when it is missing or not JSON. */
JNIEXPORT jint JNICALL Java_com_gc_new_1brivitor_NewPlayer_updatePadList(JNIEnv *env, jclass cls, jstring list) {
    (void) cls;
    char *text = dup_jstring(env, list);
    json_node *root = json_parse(text);
    int count = -1;
    if (root) {
        json_node *pads = json_get(json_get(root, "resultInfo"), "padList");
        count = 0;
        for (json_node *p = pads ? pads->child : NULL; p; p = p->next) count++;
        json_free(root);
        pthread_mutex_lock(&g_lock);
        free(g_pad_list);
        g_pad_list = text;
        pthread_mutex_unlock(&g_lock);
    } else {
        free(text);
    }
    log_line("pad list: %d pads", count);
    return count;
}

JNIEXPORT void JNICALL Java_com_gc_new_1brivitor_NewPlayer_showLog(JNIEnv *env, jclass cls, jstring text) {
    (void) cls;
    char *t = dup_jstring(env, text);
    log_line("%s", t ? t : "(null)");
    free(t);
}
