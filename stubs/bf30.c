/*
 * Stand-in for the app's native engine (libbf30), which cannot be had here. It is built by the
 * Maven build into target/native with an empty libgnustl_shared beside it, and answers bfApp's two
 * static natives from their input:
 *  - init remembers the working directory and the data path;
 *  - exec for a url holding "downloadpackage" takes the request object's "url" as a package archive
 *    on this machine and remembers it with the object's "package" (answering "Download Started..."),
 *    and answers a later "view" with statuscode 1, "src" and "dest", or -1 when the archive is gone;
 *  - exec for any other url answers an object echoing the url, the request and the working
 *    directory.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static char working_dir[4096];
static char data_path[4096];
static char archive[4096];
static char package[1024];

/* Copies the string value of "key" in json into out (empty when absent), undoing simple escapes. */
static void json_string(const char *json, const char *key, char *out, size_t size)
{
    char quoted[256];
    const char *p;
    size_t n = 0;

    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    out[0] = '\0';
    p = strstr(json, quoted);
    if (p == NULL)
        return;
    p += strlen(quoted);
    while (*p == ' ' || *p == ':')
        p++;
    if (*p++ != '"')
        return;
    while (*p && *p != '"' && n + 1 < size) {
        if (*p == '\\' && p[1])
            p++;
        out[n++] = *p++;
    }
    out[n] = '\0';
}

/* Writes s as the body of a JSON string. */
static char *escape(const char *s)
{
    char *out = malloc(2 * strlen(s) + 1), *q = out;

    for (; *s; s++) {
        if (*s == '"' || *s == '\\')
            *q++ = '\\';
        *q++ = *s;
    }
    *q = '\0';
    return out;
}

JNIEXPORT void JNICALL Java_com_prilatia_ibass2_bfApp_init(JNIEnv *env, jclass cls, jint heapSize,
        jstring workingDir, jstring dataPath, jstring domainKey)
{
    const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
    const char *wd = workingDir == NULL ? NULL : (*env)->GetStringUTFChars(env, workingDir, NULL);

    snprintf(working_dir, sizeof working_dir, "%s", wd == NULL ? "" : wd);
    if (wd != NULL)
        (*env)->ReleaseStringUTFChars(env, workingDir, wd);
    snprintf(data_path, sizeof data_path, "%s", path);
    (*env)->ReleaseStringUTFChars(env, dataPath, path);
}

JNIEXPORT jstring JNICALL Java_com_prilatia_ibass2_bfApp_exec(JNIEnv *env, jclass cls, jstring url,
        jstring json)
{
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    const char *j = (*env)->GetStringUTFChars(env, json, NULL);
    char action[256];
    char *answer, *a, *b, *c;
    size_t size = strlen(u) * 2 + strlen(j) + 2 * sizeof archive + 2 * sizeof data_path
            + 2 * sizeof working_dir + 256;

    answer = malloc(size);
    if (strstr(u, "downloadpackage") != NULL) {
        json_string(j, "action", action, sizeof action);
        if (strcmp(action, "view") != 0) {
            json_string(j, "url", archive, sizeof archive);
            json_string(j, "package", package, sizeof package);
            a = escape(package);
            snprintf(answer, size, "{\"status\":\"Download Started...\",\"package\":\"%s\",\"statuscode\":0}", a);
            free(a);
        } else if (archive[0] != '\0' && access(archive, R_OK) == 0) {
            size_t len = strlen(data_path);
            const char *sep = (len > 0 && data_path[len - 1] == '/') ? "" : "/";
            a = escape(package);
            b = escape(archive);
            c = escape(data_path);
            snprintf(answer, size, "{\"status\":\"Downloaded\",\"package\":\"%s\",\"statuscode\":1,"
                    "\"src\":\"%s\",\"dest\":\"%s%s%s\"}", a, b, c, sep, a);
            free(a);
            free(b);
            free(c);
        } else {
            a = escape(package);
            b = escape(archive);
            snprintf(answer, size, "{\"status\":\"Package archive not found: %s\",\"package\":\"%s\",\"statuscode\":-1}", b, a);
            free(a);
            free(b);
        }
    } else {
        a = escape(u);
        b = escape(working_dir);
        snprintf(answer, size, "{\"url\":\"%s\",\"request\":%s,\"workingDir\":\"%s\"}", a, j[0] ? j : "null", b);
        free(a);
        free(b);
    }
    (*env)->ReleaseStringUTFChars(env, url, u);
    (*env)->ReleaseStringUTFChars(env, json, j);
    {
        jstring result = (*env)->NewStringUTF(env, answer);
        free(answer);
        return result;
    }
}
