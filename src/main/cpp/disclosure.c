// Native checks of the app: root and hook manager apps, su files, root mounts and a tracer.
// Each detection is one line ending in <br>; nothing found is the empty string.
#include <jni.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define COUNT(a) (sizeof(a) / sizeof(*(a)))

static const char *MANAGERS[] = {
    "com.topjohnwu.magisk", "me.weishu.kernelsu", "me.bmax.apatch", "org.lsposed.manager",
};
static const char *SU_PATHS[] = {
    "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
    "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/data/local/tmp/su",
};
static const char *MOUNT_MARKS[] = {"magisk", "ksu", "apatch"};

static void report(char *out, size_t size, const char *what, const char *where) {
    size_t len = strlen(out);
    snprintf(out + len, size - len, "%s: %s<br>", what, where);
}

JNIEXPORT jstring JNICALL
Java_com_talretec_disclosure_MainActivity_runNonIsolatedNativeChecks(JNIEnv *env, jobject thiz,
                                                                     jobject context) {
    char out[16384] = "";
    jclass utils = (*env)->FindClass(env, "com/talretec/disclosure/PackageUtils");
    if (!utils) return NULL;
    jmethodID getDirs = (*env)->GetStaticMethodID(env, utils, "getAppDirectories",
                                                  "(Landroid/content/Context;)Ljava/util/List;");
    if (!getDirs) return NULL;
    jobject dirs = (*env)->CallStaticObjectMethod(env, utils, getDirs, context);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass list = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, list, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
    jint n = (*env)->CallIntMethod(env, dirs, size);
    for (jint i = 0; i < n; i++) {
        jstring dir = (*env)->CallObjectMethod(env, dirs, get, i);
        const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
        for (size_t m = 0; m < COUNT(MANAGERS); m++) {
            if (strstr(path, MANAGERS[m])) {
                report(out, sizeof out, MANAGERS[m], path);
                break;
            }
        }
        (*env)->ReleaseStringUTFChars(env, dir, path);
        (*env)->DeleteLocalRef(env, dir);
    }
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL
Java_com_talretec_disclosure_RootDetectionService_runIsolatedNativeChecks(JNIEnv *env, jobject thiz) {
    char out[16384] = "", line[2048], device[1024], mountPoint[1024];
    for (size_t i = 0; i < COUNT(SU_PATHS); i++) {
        if (access(SU_PATHS[i], F_OK) == 0) report(out, sizeof out, "su binary", SU_PATHS[i]);
    }
    FILE *mounts = fopen("/proc/self/mounts", "r");
    if (mounts) {
        while (fgets(line, sizeof line, mounts)) {
            for (size_t m = 0; m < COUNT(MOUNT_MARKS); m++) {
                if (strstr(line, MOUNT_MARKS[m]) &&
                    sscanf(line, "%1023s %1023s", device, mountPoint) == 2) {
                    report(out, sizeof out, "Root mount", mountPoint);
                    break;
                }
            }
        }
        fclose(mounts);
    }
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void JNICALL
Java_com_talretec_disclosure_MainActivity_debuggerCheck(JNIEnv *env, jobject thiz) {
    char line[256];
    int tracer = 0;
    FILE *status = fopen("/proc/self/status", "r");
    if (!status) return;
    while (fgets(line, sizeof line, status)) {
        if (sscanf(line, "TracerPid: %d", &tracer) == 1) break;
    }
    fclose(status);
    if (tracer != 0) kill(getpid(), SIGKILL);
}
