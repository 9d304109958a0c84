/* Part of the native engine stand-in (stubs/native): TCP connects with a time limit, name
 * lookup, a clock and a Java string copy, shared by the engine (libredfinger2.0) and the network
 * test library. */
#ifndef NETUTIL_H
#define NETUTIL_H

#include <jni.h>
#include <netinet/in.h>

enum { NET_OK = 0, NET_ERR_HOST = 1, NET_ERR_SOCKET = 2, NET_ERR_CONNECT = 3 };

/* Looks host up (IPv4 first); NET_OK or NET_ERR_HOST. */
int net_resolve(const char *host, int port, struct sockaddr_in *addr);
/* Connects within timeout_ms. On NET_OK *fd_out is a connected blocking socket; *elapsed_us is
 * the time the connect took (may be NULL). */
int net_connect(const char *host, int port, int timeout_ms, int *fd_out, long *elapsed_us);
int net_connect_addr(const struct sockaddr_in *addr, int timeout_ms, int *fd_out, long *elapsed_us);
/* A monotonic clock in microseconds. */
long long net_now_us(void);
/* Writes all of buf; 0 on success. */
int net_write_all(int fd, const char *buf, size_t len);
/* A malloc'd copy of the Java string (modified UTF-8); NULL for null. */
char *dup_jstring(JNIEnv *env, jstring s);

#endif
