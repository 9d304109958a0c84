/*
 * Stand-in for the native network test library libnetwork_test (class com.gc.NetWork), built with
 * gcc by build.sh. It runs the probes on this machine and writes them the way the Java parsers
 * read them:
 *  - ping(host): 4 ICMP echoes (an unprivileged ICMP socket, else a raw one; where neither may be
 *    opened, TCP connects to port 80 stand in for the echoes and the header says so), ending in
 *    "N packets transmitted, M received, P% packet loss, time Tms" as Linux ping does.
 *  - tcPing(host, port): 20 TCP connects, ending in "S successful, F failed."; a name that does
 *    not resolve gives "Could not find host".
 *  - traceroute(host): UDP probes with a growing TTL, the hops read from the ICMP errors the
 *    kernel queues (IP_RECVERR), one line a hop.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <linux/errqueue.h>
#include <netinet/in.h>
#include <netinet/ip.h>
#include <netinet/ip_icmp.h>
#include <poll.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/uio.h>
#include <unistd.h>

#include "netutil.h"

#define PING_COUNT 4
#define PING_TIMEOUT_MS 1000
#define TCPING_COUNT 20
#define TCPING_TIMEOUT_MS 1000
#define TRACE_MAX_HOPS 15
#define TRACE_TIMEOUT_MS 700

typedef struct { char *text; size_t len, cap; } out_t;

static void out_printf(out_t *o, const char *fmt, ...) {
    va_list args;
    for (;;) {
        size_t room = o->cap - o->len;
        va_start(args, fmt);
        int n = o->text ? vsnprintf(o->text + o->len, room, fmt, args) : -1;
        va_end(args);
        if (n >= 0 && (size_t) n < room) { o->len += (size_t) n; return; }
        size_t cap = o->cap ? o->cap * 2 : 1024;
        while (n >= 0 && cap - o->len <= (size_t) n) cap *= 2;
        char *grown = realloc(o->text, cap);
        if (!grown) return;
        o->text = grown;
        o->cap = cap;
    }
}

static jstring out_string(JNIEnv *env, out_t *o) {
    jstring s = (*env)->NewStringUTF(env, o->text ? o->text : "");
    free(o->text);
    return s;
}

static unsigned short checksum(const void *data, size_t len) {
    const unsigned char *p = data;
    unsigned long sum = 0;
    for (; len > 1; len -= 2, p += 2) sum += (unsigned) (p[0] << 8 | p[1]);
    if (len) sum += (unsigned) (p[0] << 8);
    while (sum >> 16) sum = (sum & 0xFFFF) + (sum >> 16);
    return htons((unsigned short) ~sum);
}

/* One echo; the round trip in microseconds, or -1. */
static long icmp_echo(int fd, int raw, const struct sockaddr_in *to, unsigned short id, unsigned short seq, int *ttl) {
    unsigned char packet[64];
    memset(packet, 0, sizeof(packet));
    struct icmphdr *h = (struct icmphdr *) packet;
    h->type = ICMP_ECHO;
    h->un.echo.id = htons(id);
    h->un.echo.sequence = htons(seq);
    for (size_t i = sizeof(*h); i < sizeof(packet); i++) packet[i] = (unsigned char) i;
    h->checksum = checksum(packet, sizeof(packet));
    long long start = net_now_us();
    if (sendto(fd, packet, sizeof(packet), 0, (const struct sockaddr *) to, sizeof(*to)) < 0) return -1;
    for (;;) {
        long left = PING_TIMEOUT_MS - (long) ((net_now_us() - start) / 1000);
        if (left <= 0) return -1;
        struct pollfd p = { fd, POLLIN, 0 };
        if (poll(&p, 1, (int) left) <= 0) return -1;
        unsigned char reply[1500];
        struct sockaddr_in from;
        socklen_t fromlen = sizeof(from);
        ssize_t n = recvfrom(fd, reply, sizeof(reply), 0, (struct sockaddr *) &from, &fromlen);
        if (n <= 0) continue;
        unsigned char *icmp = reply;
        *ttl = 64;
        if (raw) {
            struct iphdr *ip = (struct iphdr *) reply;
            size_t header = (size_t) ip->ihl * 4;
            if ((size_t) n < header + sizeof(struct icmphdr)) continue;
            *ttl = ip->ttl;
            icmp = reply + header;
            n -= (ssize_t) header;
        }
        struct icmphdr *r = (struct icmphdr *) icmp;
        if ((size_t) n < sizeof(*r) || r->type != ICMP_ECHOREPLY) continue;
        if (from.sin_addr.s_addr != to->sin_addr.s_addr || ntohs(r->un.echo.sequence) != seq) continue;
        if (raw && ntohs(r->un.echo.id) != id) continue;   /* a datagram socket gets its own only */
        return (long) (net_now_us() - start);
    }
}

JNIEXPORT jstring JNICALL Java_com_gc_NetWork_ping(JNIEnv *env, jclass cls, jstring jhost) {
    (void) cls;
    out_t o = {0};
    char *host = dup_jstring(env, jhost);
    struct sockaddr_in addr;
    if (!host || net_resolve(host, 0, &addr) != NET_OK) {
        out_printf(&o, "ping: %s: Name or service not known\n", host ? host : "(null)");
        free(host);
        return out_string(env, &o);
    }
    char ip[INET_ADDRSTRLEN];
    inet_ntop(AF_INET, &addr.sin_addr, ip, sizeof(ip));
    int raw = 0;
    int fd = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, IPPROTO_ICMP);
    if (fd < 0) {
        raw = 1;
        fd = socket(AF_INET, SOCK_RAW | SOCK_CLOEXEC, IPPROTO_ICMP);
    }
    if (fd >= 0) {
        out_printf(&o, "PING %s (%s) 56(84) bytes of data.\n", host, ip);
    } else {
        out_printf(&o, "PING %s (%s): no ICMP socket allowed, TCP connects to port 80 instead.\n", host, ip);
    }
    int received = 0;
    long min = 0, max = 0, sum = 0;
    long long start = net_now_us();
    unsigned short id = (unsigned short) (getpid() ^ (int) (start & 0xFFFF));
    for (int seq = 1; seq <= PING_COUNT; seq++) {
        long us;
        int ttl = 64;
        if (fd >= 0) {
            us = icmp_echo(fd, raw, &addr, id, (unsigned short) seq, &ttl);
        } else {
            struct sockaddr_in web = addr;
            web.sin_port = htons(80);
            long elapsed;
            us = net_connect_addr(&web, PING_TIMEOUT_MS, NULL, &elapsed) == NET_OK ? elapsed : -1;
        }
        if (us >= 0) {
            received++;
            if (received == 1 || us < min) min = us;
            if (us > max) max = us;
            sum += us;
            out_printf(&o, "64 bytes from %s: icmp_seq=%d ttl=%d time=%.3f ms\n", ip, seq, ttl, us / 1000.0);
        }
        if (seq < PING_COUNT) usleep(200000);
    }
    if (fd >= 0) close(fd);
    long total = (long) ((net_now_us() - start) / 1000);
    out_printf(&o, "\n--- %s ping statistics ---\n", host);
    out_printf(&o, "%d packets transmitted, %d received, %d%% packet loss, time %ldms\n", PING_COUNT, received,
               (PING_COUNT - received) * 100 / PING_COUNT, total);
    if (received > 0) {
        out_printf(&o, "rtt min/avg/max = %.3f/%.3f/%.3f ms\n", min / 1000.0, sum / 1000.0 / received, max / 1000.0);
    }
    free(host);
    return out_string(env, &o);
}

JNIEXPORT jstring JNICALL Java_com_gc_NetWork_tcPing(JNIEnv *env, jclass cls, jstring jhost, jint port) {
    (void) cls;
    out_t o = {0};
    char *host = dup_jstring(env, jhost);
    struct sockaddr_in addr;
    if (!host || net_resolve(host, port, &addr) != NET_OK) {
        out_printf(&o, "Could not find host - %s, aborting\n", host ? host : "(null)");
        free(host);
        return out_string(env, &o);
    }
    char ip[INET_ADDRSTRLEN];
    inet_ntop(AF_INET, &addr.sin_addr, ip, sizeof(ip));
    int ok = 0;
    for (int i = 0; i < TCPING_COUNT; i++) {
        long elapsed = 0;
        long long start = net_now_us();
        if (net_connect_addr(&addr, TCPING_TIMEOUT_MS, NULL, &elapsed) == NET_OK) {
            ok++;
            out_printf(&o, "Probing %s:%d/tcp - Port is open - time=%.3fms\n", ip, port, elapsed / 1000.0);
        } else {
            out_printf(&o, "Probing %s:%d/tcp - No response - time=%.3fms\n", ip, port, (net_now_us() - start) / 1000.0);
        }
        if (i < TCPING_COUNT - 1) usleep(50000);
    }
    out_printf(&o, "\nPing statistics for %s:%d\n     %d probes sent.\n     %d successful, %d failed.  (%.2f%% fail)\n",
               ip, port, TCPING_COUNT, ok, TCPING_COUNT - ok, (TCPING_COUNT - ok) * 100.0 / TCPING_COUNT);
    free(host);
    return out_string(env, &o);
}

JNIEXPORT jstring JNICALL Java_com_gc_NetWork_traceroute(JNIEnv *env, jclass cls, jstring jhost) {
    (void) cls;
    out_t o = {0};
    char *host = dup_jstring(env, jhost);
    struct sockaddr_in addr;
    if (!host || net_resolve(host, 0, &addr) != NET_OK) {
        out_printf(&o, "traceroute: %s: Name or service not known\n", host ? host : "(null)");
        free(host);
        return out_string(env, &o);
    }
    char ip[INET_ADDRSTRLEN];
    inet_ntop(AF_INET, &addr.sin_addr, ip, sizeof(ip));
    out_printf(&o, "traceroute to %s (%s), %d hops max\n", host, ip, TRACE_MAX_HOPS);
    int fd = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    int on = 1;
    if (fd < 0 || setsockopt(fd, SOL_IP, IP_RECVERR, &on, sizeof(on)) != 0) {
        out_printf(&o, "traceroute: cannot open a probe socket (%s)\n", strerror(errno));
        if (fd >= 0) close(fd);
        free(host);
        return out_string(env, &o);
    }
    for (int ttl = 1; ttl <= TRACE_MAX_HOPS; ttl++) {
        setsockopt(fd, SOL_IP, IP_TTL, &ttl, sizeof(ttl));
        struct sockaddr_in to = addr;
        to.sin_port = htons((unsigned short) (33434 + ttl));
        long long start = net_now_us();
        if (sendto(fd, "probe", 5, 0, (struct sockaddr *) &to, sizeof(to)) < 0 && errno != EHOSTUNREACH
                && errno != ECONNREFUSED) {
            out_printf(&o, "%2d  * (%s)\n", ttl, strerror(errno));
            break;
        }
        int reached = 0, answered = 0;
        while (!answered) {
            long left = TRACE_TIMEOUT_MS - (long) ((net_now_us() - start) / 1000);
            struct pollfd p = { fd, POLLERR | POLLIN, 0 };
            if (left <= 0 || poll(&p, 1, (int) left) <= 0) break;
            char data[64], control[512];
            struct sockaddr_in from;
            struct iovec iov = { data, sizeof(data) };
            struct msghdr msg;
            memset(&msg, 0, sizeof(msg));
            msg.msg_name = &from;
            msg.msg_namelen = sizeof(from);
            msg.msg_iov = &iov;
            msg.msg_iovlen = 1;
            msg.msg_control = control;
            msg.msg_controllen = sizeof(control);
            if (recvmsg(fd, &msg, MSG_ERRQUEUE) < 0) {
                if (p.revents & POLLIN) {   /* a reply from the destination port itself */
                    recv(fd, data, sizeof(data), 0);
                    out_printf(&o, "%2d  %s  %.3f ms\n", ttl, ip, (net_now_us() - start) / 1000.0);
                    answered = reached = 1;
                }
                continue;
            }
            for (struct cmsghdr *c = CMSG_FIRSTHDR(&msg); c; c = CMSG_NXTHDR(&msg, c)) {
                if (c->cmsg_level != SOL_IP || c->cmsg_type != IP_RECVERR) continue;
                struct sock_extended_err *e = (struct sock_extended_err *) CMSG_DATA(c);
                if (e->ee_origin != SO_EE_ORIGIN_ICMP) continue;
                struct sockaddr_in *hop = (struct sockaddr_in *) SO_EE_OFFENDER(e);
                char hop_ip[INET_ADDRSTRLEN];
                inet_ntop(AF_INET, &hop->sin_addr, hop_ip, sizeof(hop_ip));
                out_printf(&o, "%2d  %s  %.3f ms\n", ttl, hop_ip, (net_now_us() - start) / 1000.0);
                answered = 1;
                reached = e->ee_type == ICMP_DEST_UNREACH;
            }
        }
        if (!answered) out_printf(&o, "%2d  *\n", ttl);
        if (reached) break;
    }
    close(fd);
    free(host);
    return out_string(env, &o);
}
