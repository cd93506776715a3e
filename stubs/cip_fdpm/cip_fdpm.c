/*
 * Stand-in for libcip_fdpm, the native IKEv2/IPsec engine that vpn.SafeMoveFdpm loads. It is NOT
 * that engine: it negotiates no IKE and carries no traffic. It only lets the app's code run: it
 * reads a few attributes from the policy file, makes SafeMoveFdpm's upcalls that set up the tunnel
 * and serves the status protocol that vpn.f.CipClient reads, until stopCip.
 *
 * Policy attributes read (name="value", anywhere in the file; all optional):
 *   gateway  peer the IKE socket is connected to (port 500)
 *   address  tunnel address given to EstablishVpn (default 10.0.0.2)
 *   mtu      tunnel MTU (default 1400)
 *   route    "net/prefix", repeatable, added after the default route CreateVpnBuilder adds
 *   dns      DNS server, repeatable
 * Status: "tunnels" once the upcalls succeeded, "error" (VpnBackend.ERROR_STATUS) when the policy
 * can't be read or an upcall failed, "stopping" when stopCip is called.
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define MAX_CLIENTS 8

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int stop_pipe[2] = {-1, -1};
static volatile int stop_requested = 0;

/* Clears a pending Java exception (printing it); returns 1 if there was one. */
static int failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* SafeMoveFdpm's upcalls, looked up when startCip begins. */
static jmethodID create_builder, add_route, add_dns, protect, establish, set_uids;

static int lookup(JNIEnv *env, jobject thiz)
{
    jclass c = (*env)->GetObjectClass(env, thiz);
    create_builder = (*env)->GetMethodID(env, c, "CreateVpnBuilder", "()V");
    add_route = create_builder ? (*env)->GetMethodID(env, c, "AddVpnRoute", "(Ljava/lang/String;I)V") : NULL;
    add_dns = add_route ? (*env)->GetMethodID(env, c, "AddDnsServer", "(Ljava/lang/String;)V") : NULL;
    protect = add_dns ? (*env)->GetMethodID(env, c, "protect", "(I)Z") : NULL;
    establish = protect ? (*env)->GetMethodID(env, c, "EstablishVpn", "(Ljava/lang/String;I)I") : NULL;
    set_uids = establish ? (*env)->GetMethodID(env, c, "SetTunnelAppsUidFromConfigFile", "()I") : NULL;
    (*env)->DeleteLocalRef(env, c);
    return failed(env) ? -1 : 0;
}

static char *read_file(const char *path)
{
    FILE *f = fopen(path, "r");
    char *buf;
    size_t n;
    if (f == NULL)
        return NULL;
    buf = malloc(262145);
    n = fread(buf, 1, 262144, f);
    buf[n] = '\0';
    fclose(f);
    return buf;
}

/* Finds the next attribute name="value" from *at on, copies its value to out. */
static int attr(const char *buf, const char **at, const char *name, char *out, size_t n)
{
    size_t len = strlen(name);
    const char *p = *at, *e;
    while ((p = strstr(p, name)) != NULL) {
        p += len;
        if (p - len > buf && isspace((unsigned char)p[-len - 1]) && p[0] == '=' && p[1] == '"'
                && (e = strchr(p + 2, '"')) != NULL) {
            snprintf(out, n, "%.*s", (int)(e - p - 2), p + 2);
            *at = e;
            return 1;
        }
    }
    return 0;
}

/* Makes the tunnel setup upcalls from the policy; returns 0 when the tunnel is established. */
static int setup(JNIEnv *env, jobject thiz, const char *path, int ike_port, int *tun, int *ike)
{
    char *pol = read_file(path), v[256], *slash;
    const char *at;
    struct sockaddr_in local;
    struct addrinfo hints, *peer = NULL;
    jstring s;
    jboolean ok;
    int rc = -1;

    if (pol == NULL) {
        fprintf(stderr, "cip_fdpm stand-in: cannot read policy %s: %s\n", path, strerror(errno));
        return -1;
    }
    (*env)->CallVoidMethod(env, thiz, create_builder);
    if (failed(env))
        goto out;
    for (at = pol; attr(pol, &at, "route", v, sizeof v); ) {
        slash = strchr(v, '/');
        if (slash != NULL)
            *slash++ = '\0';
        s = (*env)->NewStringUTF(env, v);
        (*env)->CallVoidMethod(env, thiz, add_route, s, slash != NULL ? atoi(slash) : 32);
        (*env)->DeleteLocalRef(env, s);
        if (failed(env))
            goto out;
    }
    for (at = pol; attr(pol, &at, "dns", v, sizeof v); ) {
        s = (*env)->NewStringUTF(env, v);
        (*env)->CallVoidMethod(env, thiz, add_dns, s);
        (*env)->DeleteLocalRef(env, s);
        if (failed(env))
            goto out;
    }

    /* The IKE socket: bound to the local IKE port, kept out of the tunnel by protect. */
    *ike = socket(AF_INET, SOCK_DGRAM, 0);
    memset(&local, 0, sizeof local);
    local.sin_family = AF_INET;
    local.sin_port = htons(ike_port);
    if (*ike < 0 || bind(*ike, (struct sockaddr *)&local, sizeof local) < 0) {
        fprintf(stderr, "cip_fdpm stand-in: IKE port %d: %s\n", ike_port, strerror(errno));
        goto out;
    }
    at = pol;
    if (attr(pol, &at, "gateway", v, sizeof v)) {
        memset(&hints, 0, sizeof hints);
        hints.ai_family = AF_INET;
        hints.ai_socktype = SOCK_DGRAM;
        if (getaddrinfo(v, "500", &hints, &peer) != 0 || connect(*ike, peer->ai_addr, peer->ai_addrlen) < 0) {
            fprintf(stderr, "cip_fdpm stand-in: gateway %s unreachable\n", v);
            goto out;
        }
    }
    ok = (*env)->CallBooleanMethod(env, thiz, protect, *ike);
    if (failed(env) || !ok)
        goto out;

    at = pol;
    s = (*env)->NewStringUTF(env, attr(pol, &at, "address", v, sizeof v) ? v : "10.0.0.2");
    at = pol;
    *tun = (*env)->CallIntMethod(env, thiz, establish, s, attr(pol, &at, "mtu", v, sizeof v) ? atoi(v) : 1400);
    if (!failed(env) && *tun >= 0)
        rc = 0;
out:
    if (peer != NULL)
        freeaddrinfo(peer);
    free(pol);
    return rc;
}

static void send_status(int fd, const char *state)
{
    char b[160];
    int sas = strcmp(state, "tunnels") == 0;
    int n = snprintf(b, sizeof b, "state=%s\nike_sas=%d\nipsec_sas=%d\nflows=0\nmbps=0.0\n", state, sas, sas);
    send(fd, b, n, MSG_NOSIGNAL);
}

JNIEXPORT jint JNICALL
Java_net_fenrirel_android_cip_vpn_SafeMoveFdpm_startCip(JNIEnv *env, jobject thiz, jstring cwd, jint argc,
        jobjectArray argv, jintArray fds)
{
    char policy[4096] = "", line[MAX_CLIENTS][256];
    int user = 0, ike_port = 0, tun = -1, ike = -1, ls, i, j, n;
    int cl[MAX_CLIENTS], sub[MAX_CLIENTS], len[MAX_CLIENTS], uids_sent = 0;
    struct pollfd pf[2 + MAX_CLIENTS];
    struct sockaddr_in a;
    const char *state;

    /* argv: "--ike-ports=100NN:45NN" (NN the Android user id) and "-f<policy file>" are used. */
    for (i = 0; i < argc && i < (*env)->GetArrayLength(env, argv); i++) {
        jstring js = (*env)->GetObjectArrayElement(env, argv, i);
        const char *u = (*env)->GetStringUTFChars(env, js, NULL);
        if (strncmp(u, "--ike-ports=100", 15) == 0) {
            user = atoi(u + 15);
            ike_port = atoi(u + 12);
        } else if (strncmp(u, "-f", 2) == 0) {
            snprintf(policy, sizeof policy, "%s", u + 2);
        }
        (*env)->ReleaseStringUTFChars(env, js, u);
        (*env)->DeleteLocalRef(env, js);
    }

    /* The status server CipClient connects to. */
    ls = socket(AF_INET, SOCK_STREAM, 0);
    i = 1;
    setsockopt(ls, SOL_SOCKET, SO_REUSEADDR, &i, sizeof i);
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons(4200 + user);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(ls, (struct sockaddr *)&a, sizeof a) < 0 || listen(ls, 4) < 0) {
        fprintf(stderr, "cip_fdpm stand-in: status port %d: %s\n", 4200 + user, strerror(errno));
        close(ls);
        return -1;
    }
    pthread_mutex_lock(&lock);
    if (pipe(stop_pipe) < 0)
        stop_pipe[0] = stop_pipe[1] = -1;
    pthread_mutex_unlock(&lock);

    state = lookup(env, thiz) == 0 && setup(env, thiz, policy, ike_port, &tun, &ike) == 0 ? "tunnels" : "error";

    for (i = 0; i < MAX_CLIENTS; i++)
        cl[i] = -1;
    while (!stop_requested) {
        pf[0].fd = stop_pipe[0];
        pf[1].fd = ls;
        for (i = 0; i < 2 + MAX_CLIENTS; i++) {
            if (i >= 2)
                pf[i].fd = cl[i - 2];
            pf[i].events = POLLIN;
            pf[i].revents = 0;
        }
        n = poll(pf, 2 + MAX_CLIENTS, 1000);
        if (n == 0) { /* once a second: the status to every subscriber */
            for (i = 0; i < MAX_CLIENTS; i++)
                if (cl[i] >= 0 && sub[i])
                    send_status(cl[i], state);
            continue;
        }
        if (n < 0 || pf[0].revents)
            continue;
        if (pf[1].revents & POLLIN) {
            int c = accept(ls, NULL, NULL);
            for (i = 0; i < MAX_CLIENTS && cl[i] >= 0; i++)
                ;
            if (i < MAX_CLIENTS) {
                cl[i] = c;
                sub[i] = len[i] = 0;
            } else if (c >= 0) {
                close(c);
            }
        }
        /* Commands, one a line: "subscribe status"; others (e.g. "uid a,b") are only logged. */
        for (i = 0; i < MAX_CLIENTS; i++) {
            if (cl[i] < 0 || !pf[2 + i].revents)
                continue;
            n = recv(cl[i], line[i] + len[i], sizeof line[i] - 1 - len[i], 0);
            if (n <= 0) {
                close(cl[i]);
                cl[i] = -1;
                continue;
            }
            len[i] += n;
            line[i][len[i]] = '\0';
            char *nl;
            while ((nl = strchr(line[i], '\n')) != NULL) {
                *nl = '\0';
                if (strcmp(line[i], "subscribe status") == 0) {
                    sub[i] = 1;
                    send_status(cl[i], state);
                    /* The tunnel apps are sent as a "uid" command once a client is connected. */
                    if (set_uids != NULL && !uids_sent++) {
                        (*env)->CallIntMethod(env, thiz, set_uids);
                        failed(env);
                    }
                } else {
                    fprintf(stderr, "cip_fdpm stand-in: command ignored: %s\n", line[i]);
                }
                j = nl + 1 - line[i];
                memmove(line[i], nl + 1, len[i] - j + 1);
                len[i] -= j;
            }
            if (len[i] == sizeof line[i] - 1)
                len[i] = 0;
        }
    }

    for (i = 0; i < MAX_CLIENTS; i++) {
        if (cl[i] >= 0) {
            if (sub[i])
                send_status(cl[i], "stopping");
            close(cl[i]);
        }
    }
    if (tun >= 0)
        close(tun);
    if (ike >= 0)
        close(ike);
    close(ls);
    pthread_mutex_lock(&lock);
    close(stop_pipe[0]);
    close(stop_pipe[1]);
    stop_pipe[0] = stop_pipe[1] = -1;
    stop_requested = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_net_fenrirel_android_cip_vpn_SafeMoveFdpm_stopCip(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    stop_requested = 1;
    if (stop_pipe[1] >= 0)
        write(stop_pipe[1], "x", 1);
    pthread_mutex_unlock(&lock);
    return 0;
}

/* The stand-in has no IKE SAs to move to a new interface; the Java side ignores the result. */
JNIEXPORT jint JNICALL
Java_net_fenrirel_android_cip_vpn_SafeMoveFdpm_informInterface(JNIEnv *env, jobject thiz)
{
    return 0;
}
