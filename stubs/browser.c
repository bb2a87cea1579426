/*
 * Stand-in for the browser's side of the native plugin code: no browser runs
 * here.  It answers ActivatorCookieHandler.findCookieForURL from the cookie
 * file that the environment variable JAVAPLUGIN_COOKIES names.  One cookie a
 * line, "domain path name=value", separated by blanks.  A cookie goes with a
 * URL when the URL's host ends with its domain and the URL's path ("/" when it
 * has none) starts with its path.  Matches are joined by "; " in file order;
 * with no match, no file or no variable the answer is null.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL
Java_sun_plugin_ActivatorCookieHandler_findCookieForURL(JNIEnv *env, jobject self, jstring jurl)
{
    const char *name = getenv("JAVAPLUGIN_COOKIES");
    FILE *file = name ? fopen(name, "r") : NULL;
    const char *url, *host, *end, *path;
    char line[4096], domain[1024], prefix[2048], cookie[2048], *result = NULL;
    size_t hostlen, pathlen, len = 0;
    jstring answer = NULL;

    if (file == NULL)
        return NULL;
    url = (*env)->GetStringUTFChars(env, jurl, NULL);

    /* The host runs from after "://" to the port, the path, the query or the end. */
    host = strstr(url, "://");
    host = host ? host + 3 : url;
    hostlen = strcspn(host, ":/?#");
    end = host + hostlen;
    path = end + strcspn(end, "/?#");
    pathlen = *path == '/' ? strcspn(path, "?#") : 0;
    if (pathlen == 0) {
        path = "/";
        pathlen = 1;
    }

    while (fgets(line, sizeof line, file) != NULL) {
        size_t dlen, plen, clen;
        if (sscanf(line, "%1023s %2047s %2047s", domain, prefix, cookie) != 3)
            continue;
        dlen = strlen(domain);
        plen = strlen(prefix);
        if (dlen > hostlen || strncmp(host + hostlen - dlen, domain, dlen) != 0
            || plen > pathlen || strncmp(path, prefix, plen) != 0)
            continue;
        clen = strlen(cookie);
        result = realloc(result, len + clen + 3);
        if (len > 0) {
            memcpy(result + len, "; ", 2);
            len += 2;
        }
        memcpy(result + len, cookie, clen + 1);
        len += clen;
    }
    fclose(file);
    (*env)->ReleaseStringUTFChars(env, jurl, url);

    if (result != NULL) {
        answer = (*env)->NewStringUTF(env, result);
        free(result);
    }
    return answer;
}
