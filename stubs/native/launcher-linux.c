// Stand-in for the maker's native JVM launcher for Linux: loads the JVM named in the settings burned into it and runs launcher.jar's main class.
#include <dlfcn.h>
#include <jni.h>
#include <libgen.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include "burned_in.h"

// Burned in: NUL-terminated strings, the JVM library's path relative to this executable's directory, the JVM options, then an empty string.
BURNED_IN_BLOCK(LAUNCHER_TOKEN);

int main(int argc, char **argv) {
    char exe[PATH_MAX] = {0}, lib[PATH_MAX * 2], dirOption[PATH_MAX + 32];
    if (readlink("/proc/self/exe", exe, sizeof exe - 1) < 0 || !memchr(burned_in_data, 0, sizeof burned_in_data)) {
        fprintf(stderr, "No launcher settings are burned into %s\n", argv[0]);
        return 1;
    }
    const char *dir = dirname(exe), *p = burned_in_data;
    snprintf(lib, sizeof lib, "%s/%s", dir, p);
    snprintf(dirOption, sizeof dirOption, "-Dlauncher.dir=%s", dir);
    JavaVMOption options[256] = {{dirOption}};
    int count = 1;
    for (p += strlen(p) + 1; *p && count < 256; p += strlen(p) + 1) options[count++].optionString = (char *) p;

    void *jvm = dlopen(lib, RTLD_NOW);
    jint (*create)(JavaVM **, void **, void *) = jvm ? dlsym(jvm, "JNI_CreateJavaVM") : NULL;
    JavaVMInitArgs args = {JNI_VERSION_10, count, options, JNI_FALSE};
    JavaVM *vm;
    JNIEnv *env;
    if (!create || create(&vm, (void **) &env, &args) != JNI_OK) {
        fprintf(stderr, "Could not start the JVM at %s\n", lib);
        return 1;
    }
    jclass launcher = (*env)->FindClass(env, "hydraulic/launcher/Launcher");
    jmethodID main = launcher ? (*env)->GetStaticMethodID(env, launcher, "main", "([Ljava/lang/String;)V") : NULL;
    jobjectArray jargs = main ? (*env)->NewObjectArray(env, argc - 1, (*env)->FindClass(env, "java/lang/String"), NULL) : NULL;
    for (int i = 1; jargs && i < argc; i++) (*env)->SetObjectArrayElement(env, jargs, i - 1, (*env)->NewStringUTF(env, argv[i]));
    if (jargs) (*env)->CallStaticVoidMethod(env, launcher, main, jargs);
    int failed = (*env)->ExceptionCheck(env);
    if (failed) (*env)->ExceptionDescribe(env);
    (*vm)->DestroyJavaVM(vm);
    return failed;
}
