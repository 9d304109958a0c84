/* Part of the native engine stand-in (stubs/native): see netutil.h. */
#include "netutil.h"

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

long long net_now_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

int net_resolve(const char *host, int port, struct sockaddr_in *addr) {
    if (!host || !*host) return NET_ERR_HOST;
    memset(addr, 0, sizeof(*addr));
    addr->sin_family = AF_INET;
    addr->sin_port = htons((unsigned short) port);
    if (inet_pton(AF_INET, host, &addr->sin_addr) == 1) return NET_OK;
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, NULL, &hints, &res) != 0 || !res) return NET_ERR_HOST;
    addr->sin_addr = ((struct sockaddr_in *) res->ai_addr)->sin_addr;
    freeaddrinfo(res);
    return NET_OK;
}

int net_connect_addr(const struct sockaddr_in *addr, int timeout_ms, int *fd_out, long *elapsed_us) {
    long long start = net_now_us();
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) return NET_ERR_SOCKET;
    int flags = fcntl(fd, F_GETFL, 0);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    int rc = connect(fd, (const struct sockaddr *) addr, sizeof(*addr));
    if (rc != 0 && errno == EINPROGRESS) {
        struct pollfd p = { fd, POLLOUT, 0 };
        rc = poll(&p, 1, timeout_ms);
        if (rc == 1) {
            int err = 0;
            socklen_t len = sizeof(err);
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
            rc = err == 0 ? 0 : -1;
        } else {
            rc = -1;
        }
    }
    if (rc != 0) {
        close(fd);
        return NET_ERR_CONNECT;
    }
    fcntl(fd, F_SETFL, flags);
    if (elapsed_us) *elapsed_us = (long) (net_now_us() - start);
    if (fd_out) *fd_out = fd; else close(fd);
    return NET_OK;
}

int net_connect(const char *host, int port, int timeout_ms, int *fd_out, long *elapsed_us) {
    struct sockaddr_in addr;
    if (net_resolve(host, port, &addr) != NET_OK) return NET_ERR_HOST;
    return net_connect_addr(&addr, timeout_ms, fd_out, elapsed_us);
}

int net_write_all(int fd, const char *buf, size_t len) {
    while (len > 0) {
        ssize_t n = send(fd, buf, len, MSG_NOSIGNAL);
        if (n < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        buf += n;
        len -= (size_t) n;
    }
    return 0;
}

char *dup_jstring(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (!utf) return NULL;
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}
