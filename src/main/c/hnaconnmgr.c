/*
 * Native side of com.zenronix.hna.ConnectMgr (lib/libhnaconnmgr.so in the jar).
 * InitConnect keeps the ConnectMgr's settings; Send posts one interface message to ServiceAddress
 * (http://host[:port][/path]) over HTTP/1.0 and appends the reply's body to xmlOut.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int inited = 0;
static int systemId;
static char hpno[256], bingip[256], host[256], port[8], path[1024];

/* Copies the String field name of obj into buf ("" when null); returns 0 when it is null. */
static int getField(JNIEnv *env, jobject obj, const char *name, char *buf, size_t size)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
    jstring s = (jstring)(*env)->GetObjectField(env, obj, id);
    const char *c;
    buf[0] = 0;
    if (s == NULL)
        return 0;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return 1;
}

static int writeAll(int fd, const char *buf, size_t len)
{
    ssize_t n;
    for (; len > 0; buf += n, len -= n)
        if ((n = write(fd, buf, len)) <= 0)
            return -1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenronix_hna_ConnectMgr_InitConnect(JNIEnv *env, jobject self)
{
    char addr[1024], *h, *p, *c;
    inited = 0;
    systemId = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "SystemId", "I"));
    getField(env, self, "Hpno", hpno, sizeof hpno);
    getField(env, self, "Bingip", bingip, sizeof bingip);
    if (!getField(env, self, "ServiceAddress", addr, sizeof addr) || strncmp(addr, "http://", 7) != 0)
        return -1;
    h = addr + 7;
    p = strchr(h, '/');
    snprintf(path, sizeof path, "%s", p ? p : "/");
    if (p)
        *p = 0;
    if ((c = strchr(h, ':')) != NULL)
        *c++ = 0;
    if (*h == 0 || strlen(h) >= sizeof host
            || (c && (*c == 0 || strlen(c) >= sizeof port || strspn(c, "0123456789") != strlen(c))))
        return -1;
    strcpy(host, h);
    strcpy(port, c ? c : "80");
    inited = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenronix_hna_ConnectMgr_Send(JNIEnv *env, jobject self, jstring interfaceName,
        jstring xmlIn, jobject xmlOut)
{
    struct addrinfo hints = {0}, *ai, *a;
    int fd = -1, status = 0, failed;
    char *head = NULL, *resp = NULL, *body;
    const char *name, *xml;
    size_t got = 0, cap = 0;
    ssize_t n;

    hints.ai_socktype = SOCK_STREAM;
    if (!inited || getaddrinfo(host, port, &hints, &ai) != 0)
        return -1;
    for (a = ai; a != NULL && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(ai);
    if (fd < 0)
        return -1;

    name = (*env)->GetStringUTFChars(env, interfaceName, NULL);
    xml = (*env)->GetStringUTFChars(env, xmlIn, NULL);
    failed = asprintf(&head, "POST %s HTTP/1.0\r\nHost: %s\r\nInterfaceName: %s\r\nSystemId: %d\r\nHpno: %s\r\n"
            "Bingip: %s\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: %zu\r\n\r\n%s",
            path, host, name, systemId, hpno, bingip, strlen(xml), xml) < 0 || writeAll(fd, head, strlen(head)) != 0;
    (*env)->ReleaseStringUTFChars(env, interfaceName, name);
    (*env)->ReleaseStringUTFChars(env, xmlIn, xml);
    free(head);

    /* HTTP/1.0: the reply ends where the server closes the connection. */
    while (!failed && (got + 4097 <= cap || (resp = realloc(resp, cap += 65536)) != NULL)
            && (n = read(fd, resp + got, 4096)) > 0)
        got += n;
    close(fd);
    if (resp == NULL)
        return -1;
    resp[got] = 0;
    sscanf(resp, "HTTP/%*s %d", &status);
    if ((body = strstr(resp, "\r\n\r\n")) != NULL)
        (*env)->CallObjectMethod(env, xmlOut, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, xmlOut), "append",
                "(Ljava/lang/String;)Ljava/lang/StringBuilder;"), (*env)->NewStringUTF(env, body + 4));
    free(resp);
    return status == 200 ? 0 : 1;
}
