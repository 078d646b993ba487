/* Stand-in for the game engine's library tenchu_pc: only the natives that LauncherActivity and
 * GameActivity declare. It reads CUE sheets, unpacks disc archives and checks artwork archives
 * with libarchive; the engine's own calls (back, submitText) print one line on System.err.
 * It does not run the game and does not check which game a disc holds. */
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_TRACKS 100

static void fail(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

static void say(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject err = (*env)->GetStaticObjectField(env, system,
        (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

/* Reads the names of a CUE's FILE lines into tracks; returns their count, or -1 when the file
 * cannot be read. */
static int cue_tracks(const char *cue, char tracks[][256]) {
    FILE *file = fopen(cue, "r");
    if (!file) return -1;
    char line[1024];
    int count = 0;
    while (count < MAX_TRACKS && fgets(line, sizeof line, file)) {
        char *p = line + strspn(line, " \t");
        if (strncasecmp(p, "FILE", 4) != 0 || (p[4] != ' ' && p[4] != '\t')) continue;
        p += 4 + strspn(p + 4, " \t");
        size_t length = *p == '"' ? strcspn(++p, "\"\r\n") : strcspn(p, " \t\r\n");
        if (length == 0 || length > 255) continue;
        memcpy(tracks[count], p, length);
        tracks[count++][length] = 0;
    }
    fclose(file);
    return count;
}

static const char *tracks_error(int count) {
    return count < 0 ? "Cannot read the CUE file" : count == 0 ? "The CUE file names no tracks" : NULL;
}

static jobjectArray strings(JNIEnv *env, int count, const char **values) {
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, values[i]));
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_org_ixvabex_port_LauncherActivity_discFiles(JNIEnv *env, jclass type, jstring cuePath) {
    char tracks[MAX_TRACKS][256];
    const char *cue = (*env)->GetStringUTFChars(env, cuePath, NULL);
    int count = cue_tracks(cue, tracks);
    (*env)->ReleaseStringUTFChars(env, cuePath, cue);
    if (tracks_error(count)) { fail(env, tracks_error(count)); return NULL; }
    const char *names[MAX_TRACKS];
    for (int i = 0; i < count; i++) names[i] = tracks[i];
    return strings(env, count, names);
}

/* Checks that every track of the CUE lies in its folder; returns an error text or NULL. */
static const char *check_tracks(const char *cue, char *missing) {
    char tracks[MAX_TRACKS][256], path[4096];
    int count = cue_tracks(cue, tracks);
    if (tracks_error(count)) return tracks_error(count);
    const char *slash = strrchr(cue, '/');
    int folder = slash ? (int) (slash - cue) : 0;
    for (int i = 0; i < count; i++) {
        snprintf(path, sizeof path, "%.*s/%s", folder, cue, tracks[i]);
        if (access(path, R_OK) != 0) {
            snprintf(missing, 512, "Missing BIN file: %s", tracks[i]);
            return missing;
        }
    }
    return NULL;
}

static void remove_folder(const char *folder) {
    DIR *dir = opendir(folder);
    char path[4096];
    if (dir) {
        for (struct dirent *entry; (entry = readdir(dir));) {
            if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0) continue;
            snprintf(path, sizeof path, "%s/%s", folder, entry->d_name);
            unlink(path);
        }
        closedir(dir);
    }
    rmdir(folder);
}

static int ends_with(const char *text, const char *suffix) {
    size_t a = strlen(text), b = strlen(suffix);
    return a >= b && strcasecmp(text + a - b, suffix) == 0;
}

static int unsafe_name(const char *name) {
    if (name[0] == '/') return 1;
    for (const char *p = name; (p = strstr(p, "..")); p += 2)
        if ((p == name || p[-1] == '/') && (p[2] == 0 || p[2] == '/')) return 1;
    return 0;
}

/* Unpacks the archive flat into folder and writes the path of its one CUE to cue; returns an
 * error text or NULL. */
static const char *unpack(const char *archivePath, const char *folder, char *cue, char *error) {
    struct archive *in = archive_read_new();
    struct archive_entry *entry;
    archive_read_support_filter_all(in);
    archive_read_support_format_all(in);
    const char *result = NULL;
    int cues = 0;
    if (archive_read_open_filename(in, archivePath, 1 << 16) != ARCHIVE_OK) {
        snprintf(error, 512, "Cannot open the archive: %s", archive_error_string(in));
        result = error;
    }
    while (!result) {
        int status = archive_read_next_header(in, &entry);
        if (status == ARCHIVE_EOF) break;
        if (status < ARCHIVE_WARN) { snprintf(error, 512, "Cannot read the archive: %s", archive_error_string(in)); result = error; break; }
        const char *name = archive_entry_pathname(entry);
        if (archive_entry_filetype(entry) != AE_IFREG) continue;
        if (unsafe_name(name)) { snprintf(error, 512, "The archive holds an unsafe path: %s", name); result = error; break; }
        const char *base = strrchr(name, '/') ? strrchr(name, '/') + 1 : name;
        char path[4096];
        snprintf(path, sizeof path, "%s/%s", folder, base);
        if (ends_with(base, ".cue")) { cues++; strcpy(cue, path); }
        FILE *out = fopen(path, "wb");
        if (!out) { result = "Cannot write the unpacked disc"; break; }
        const void *block;
        size_t size;
        la_int64_t offset;
        while ((status = archive_read_data_block(in, &block, &size, &offset)) == ARCHIVE_OK) fwrite(block, 1, size, out);
        if (fclose(out) != 0 || status != ARCHIVE_EOF) {
            snprintf(error, 512, "Cannot unpack %s: %s", name, archive_error_string(in));
            result = error;
        }
    }
    archive_read_free(in);
    if (!result && cues != 1) result = cues ? "The archive holds more than one CUE file" : "The archive holds no CUE file";
    return result ? result : check_tracks(cue, error);
}

JNIEXPORT jobjectArray JNICALL Java_org_ixvabex_port_LauncherActivity_prepareDisc(JNIEnv *env, jclass type, jstring filesDir, jstring path, jboolean tenchu2) {
    char disc[4096], error[512];
    const char *files = (*env)->GetStringUTFChars(env, filesDir, NULL), *source = (*env)->GetStringUTFChars(env, path, NULL);
    const char *result[] = { disc, tenchu2 ? "tenchu2-disc-path" : "disc-path" }, *message;
    if (ends_with(source, ".cue")) {
        snprintf(disc, sizeof disc, "%s", source);
        message = check_tracks(disc, error);
    } else {
        struct timeval now;
        gettimeofday(&now, NULL);
        char folder[4096];
        snprintf(folder, sizeof folder, "%s/%sdisc-%lld", files, tenchu2 ? "tenchu2-" : "",
            (long long) now.tv_sec * 1000 + now.tv_usec / 1000);
        if (mkdir(folder, 0700) != 0) message = "Cannot create disc directory";
        else if ((message = unpack(source, folder, disc, error))) remove_folder(folder);
    }
    (*env)->ReleaseStringUTFChars(env, filesDir, files);
    (*env)->ReleaseStringUTFChars(env, path, source);
    if (message) { fail(env, message); return NULL; }
    return strings(env, 2, result);
}

JNIEXPORT jstring JNICALL Java_org_ixvabex_port_LauncherActivity_prepareArtwork(JNIEnv *env, jclass type, jstring filesDir, jstring archivePath) {
    const char *path = (*env)->GetStringUTFChars(env, archivePath, NULL);
    struct archive *in = archive_read_new();
    struct archive_entry *entry;
    archive_read_support_filter_zstd(in);
    archive_read_support_format_tar(in);
    char error[512] = "";
    int entries = 0, status = archive_read_open_filename(in, path, 1 << 16);
    while (status == ARCHIVE_OK && (status = archive_read_next_header(in, &entry)) == ARCHIVE_OK) {
        if (archive_filter_code(in, 0) != ARCHIVE_FILTER_ZSTD) break;
        entries++;
        status = archive_read_data_skip(in);
    }
    if (status != ARCHIVE_EOF || archive_filter_code(in, 0) != ARCHIVE_FILTER_ZSTD)
        snprintf(error, sizeof error, "The artwork is not a zstd-compressed TAR archive: %s",
            archive_error_string(in) ? archive_error_string(in) : "other compression");
    else if (entries == 0) snprintf(error, sizeof error, "The artwork archive holds no files");
    archive_read_free(in);
    (*env)->ReleaseStringUTFChars(env, archivePath, path);
    return *error ? (*env)->NewStringUTF(env, error) : NULL;
}

JNIEXPORT void JNICALL Java_org_ixvabex_port_GameActivity_back(JNIEnv *env, jclass type) {
    say(env, "engine: back");
}

JNIEXPORT void JNICALL Java_org_ixvabex_port_GameActivity_submitText(JNIEnv *env, jclass type, jboolean applied, jstring text) {
    const char *value = (*env)->GetStringUTFChars(env, text, NULL);
    char line[4096];
    snprintf(line, sizeof line, "engine: submitText %s %s", applied ? "true" : "false", value);
    (*env)->ReleaseStringUTFChars(env, text, value);
    say(env, line);
}
