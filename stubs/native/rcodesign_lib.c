// Stand-in for the maker's signing library rcodesign_lib (mac/LibRCodeSign.kt): it does NO Mach-O code signing or stapling; each call logs so. Signing returns NULL, which the caller reads as success; stapling answers NOT_FOUND, as when no notarization ticket is found.
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void (*log_callback)(const char *level, const char *message);

static char *did_nothing(const char *what, const char *path) {
    char message[4096];
    snprintf(message, sizeof message, "The stand-in signing library does not %s: %s is left unchanged.", what, path);
    if (log_callback) log_callback("WARN", message);
    return NULL;
}

void conveyor_init_log(void (*callback)(const char *level, const char *message)) { log_callback = callback; }

char *conveyor_sign(const char *path, const char *entitlements_xml, const char *cert, int cert_len, const char *key, int key_len) {
    return did_nothing("sign", path);
}

char *conveyor_staple(const char *path) {
    did_nothing("staple", path);
    return strdup("NOT_FOUND: the stand-in signing library has no notarization ticket to staple");
}

void free_string(char *s) { free(s); }
