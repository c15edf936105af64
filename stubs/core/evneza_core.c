/*
 * Stand-in for libevneza_emulator.so, the native emulator cores of the app: the NES core behind
 * EmulatorWrapper and the libretro cores behind LibretroWrapper, named by path: SNES
 * (libbsnes_libretro.so) and GBA (libmgba_libretro.so, through GbaEmulatorWrapper, which adds the
 * battery RAM), which this one library serves. It emulates no
 * console. It keeps the ROM bytes, a small RAM, the frame count, the input bits of each port and
 * the cheats. Each frame moves one sprite per D-pad (players 1 and 2), stirs RAM with ROM bytes and
 * writes the battery half of RAM while an action button is held; the picture, the sound, the save
 * states and the battery RAM all follow from that.
 *
 * Built by tools/android-prepare.sh with gcc and the JDK's JNI headers into target/native/.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { KIND_NES, KIND_SNES, KIND_GBA };

#define RAM_SIZE 2048
#define SRAM_OFFSET 1024 /* the upper half of RAM is battery-backed */
#define SRAM_SIZE (RAM_SIZE - SRAM_OFFSET)
#define MAX_CHEATS 64
#define PORTS 8
#define STATE_SIZE (4 + 1 + 4 + RAM_SIZE)
#define DPAD 0xF0

typedef struct {
    int enabled, addr, value;
} Cheat;

typedef struct {
    int kind, width, height, rate;
    unsigned char *rom;
    long rom_len;
    unsigned char ram[RAM_SIZE];
    uint32_t frame;
    int input[PORTS];
    Cheat cheats[MAX_CHEATS];
    short audio[2 * 1024]; /* stereo samples of the last frame */
    int audio_len;
    char error[256];
} Core;

static Core *core_new(int kind) {
    Core *c = calloc(1, sizeof(Core));
    if (!c) return NULL;
    c->kind = kind;
    c->width = kind == KIND_GBA ? 240 : 256;
    c->height = kind == KIND_NES ? 240 : kind == KIND_SNES ? 224 : 160;
    c->rate = kind == KIND_NES ? 44100 : kind == KIND_SNES ? 32040 : 32768;
    return c;
}

static void core_free(Core *c) {
    if (!c) return;
    free(c->rom);
    free(c);
}

static void power_on(Core *c) {
    memset(c->ram, 0, SRAM_OFFSET);
    c->ram[0] = 64; /* player 1 at the left, player 2 at the right, both half way down */
    c->ram[1] = 128;
    c->ram[2] = 192;
    c->ram[3] = 128;
    c->frame = 0;
    c->audio_len = 0;
}

static int set_rom(Core *c, const void *data, long len) {
    if (len <= 0) {
        snprintf(c->error, sizeof c->error, "Empty ROM");
        return 0;
    }
    free(c->rom);
    c->rom = malloc(len);
    if (!c->rom) {
        c->rom_len = 0;
        snprintf(c->error, sizeof c->error, "Out of memory");
        return 0;
    }
    memcpy(c->rom, data, len);
    c->rom_len = len;
    memset(c->ram, 0, RAM_SIZE);
    power_on(c);
    return 1;
}

static int load_rom_file(Core *c, const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) {
        snprintf(c->error, sizeof c->error, "Cannot open ROM: %s", path);
        return 0;
    }
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    fseek(f, 0, SEEK_SET);
    void *data = len > 0 ? malloc(len) : NULL;
    int ok = data ? fread(data, 1, len, f) == (size_t)len && set_rom(c, data, len) : set_rom(c, NULL, 0);
    free(data);
    fclose(f);
    return ok;
}

static void make_audio(Core *c) {
    int n = c->rate / 60;
    int held = c->input[0] | c->input[1];
    /* A square wave while any button is held; player 1's position sets its pitch. */
    int half_period = 20 + (c->ram[0] & 63);
    for (int i = 0; i < n; i++) {
        long t = (long)c->frame * n + i;
        short s = held ? ((t / half_period) % 2 ? 3000 : -3000) : 0;
        c->audio[2 * i] = s;
        c->audio[2 * i + 1] = s;
    }
    c->audio_len = 2 * n;
}

static void run_frame(Core *c) {
    if (!c->rom) return;
    c->frame++;
    for (int p = 0; p < 2; p++) {
        int b = c->input[p];
        unsigned char *x = &c->ram[2 * p], *y = &c->ram[2 * p + 1];
        if (b & 0x10) (*y)--;
        if (b & 0x20) (*y)++;
        if (b & 0x40) (*x)--;
        if (b & 0x80) (*x)++;
    }
    c->ram[4] = c->frame & 0xff;
    c->ram[5] = (c->frame >> 8) & 0xff;
    c->ram[6] = c->input[0] & 0xff;
    c->ram[7] = (c->input[0] >> 8) & 0xff;
    unsigned char rom_byte = c->rom[c->frame % c->rom_len];
    c->ram[8 + c->frame % 248] ^= rom_byte;
    int actions = c->input[0] & ~DPAD;
    if (actions) c->ram[SRAM_OFFSET + c->frame % SRAM_SIZE] = rom_byte ^ (actions & 0xff);
    for (int i = 0; i < MAX_CHEATS; i++)
        if (c->cheats[i].enabled) c->ram[c->cheats[i].addr % RAM_SIZE] = (unsigned char)c->cheats[i].value;
    make_audio(c);
}

static void draw_sprite(Core *c, jint *px, int sx, int sy, jint color) {
    int cx = sx * c->width / 256, cy = sy * c->height / 256;
    for (int y = cy - 6; y < cy + 6; y++)
        for (int x = cx - 6; x < cx + 6; x++)
            if (x >= 0 && y >= 0 && x < c->width && y < c->height) px[y * c->width + x] = color;
}

static int render(Core *c, jint *px, int len) {
    if (!c->rom || len < c->width * c->height) return 0;
    int tiles = c->width / 8;
    for (int y = 0; y < c->height; y++) {
        for (int x = 0; x < c->width; x++) {
            /* ROM bytes as 8x8 tiles scrolling with the frame count, tinted by RAM */
            unsigned t = c->rom[((y / 8) * tiles + x / 8 + c->frame / 4) % c->rom_len];
            unsigned m = c->ram[8 + (x / 8) % 248];
            unsigned r = t & 0xE0, g = (t << 3) & 0xE0, b = ((t << 6) & 0xC0) ^ (m & 0x3F);
            px[y * c->width + x] = (jint)(0xFF000000u | r << 16 | g << 8 | b);
        }
    }
    draw_sprite(c, px, c->ram[0], c->ram[1], (jint)0xFFFFFFFFu);
    draw_sprite(c, px, c->ram[2], c->ram[3], (jint)0xFFFF3030u);
    return 1;
}

static void state_write(Core *c, unsigned char *out) {
    memcpy(out, "EVST", 4);
    out[4] = (unsigned char)c->kind;
    for (int i = 0; i < 4; i++) out[5 + i] = (c->frame >> (8 * i)) & 0xff;
    memcpy(out + 9, c->ram, RAM_SIZE);
}

static int state_read(Core *c, const unsigned char *in, long len) {
    if (len != STATE_SIZE || memcmp(in, "EVST", 4) != 0 || in[4] != c->kind) {
        snprintf(c->error, sizeof c->error, "Not a save state of this core");
        return 0;
    }
    c->frame = 0;
    for (int i = 0; i < 4; i++) c->frame |= (uint32_t)in[5 + i] << (8 * i);
    memcpy(c->ram, in + 9, RAM_SIZE);
    return 1;
}

static int write_file(Core *c, const char *path, const void *data, size_t len) {
    FILE *f = fopen(path, "wb");
    int ok = f && fwrite(data, 1, len, f) == len;
    if (f && fclose(f) != 0) ok = 0;
    if (!ok) snprintf(c->error, sizeof c->error, "Cannot write %s", path);
    return ok;
}

/* Reads exactly len bytes; a file of another size is refused. */
static int read_file(Core *c, const char *path, void *data, size_t len) {
    FILE *f = fopen(path, "rb");
    int ok = f && fread(data, 1, len, f) == len && fgetc(f) == EOF;
    if (f) fclose(f);
    if (!ok) snprintf(c->error, sizeof c->error, "Cannot read %s", path);
    return ok;
}

static int save_state(Core *c, const char *path) {
    unsigned char buf[STATE_SIZE];
    state_write(c, buf);
    return write_file(c, path, buf, sizeof buf);
}

static int load_state(Core *c, const char *path) {
    unsigned char buf[STATE_SIZE];
    return read_file(c, path, buf, sizeof buf) && state_read(c, buf, sizeof buf);
}

static void set_cheat(Core *c, int index, int enabled, const char *code) {
    if (index < 0 || index >= MAX_CHEATS) return;
    unsigned addr, value;
    /* Codes are "ADDRESS:VALUE" in hex, e.g. "0010:63"; others are kept off. */
    if (sscanf(code, "%x:%x", &addr, &value) == 2) {
        c->cheats[index] = (Cheat){enabled, (int)addr, (int)value};
    } else {
        c->cheats[index].enabled = 0;
        snprintf(c->error, sizeof c->error, "Unsupported cheat code: %s", code);
    }
}

/* ---- JNI ---- */

#define CORE(h) ((Core *)(intptr_t)(h))
#define FN(ret, cls, name) JNIEXPORT ret JNICALL Java_com_evneza_app_emulator_##cls##_##name

static jboolean with_path(JNIEnv *env, jlong h, jstring path, int (*op)(Core *, const char *)) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    jboolean ok = p && op(CORE(h), p);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

static int save_sram(Core *c, const char *path) { return write_file(c, path, c->ram + SRAM_OFFSET, SRAM_SIZE); }
static int load_sram(Core *c, const char *path) {
    unsigned char buf[SRAM_SIZE];
    if (!read_file(c, path, buf, SRAM_SIZE)) return 0;
    memcpy(c->ram + SRAM_OFFSET, buf, SRAM_SIZE);
    return 1;
}

static jbyteArray save_state_memory(JNIEnv *env, jlong h) {
    unsigned char buf[STATE_SIZE];
    state_write(CORE(h), buf);
    jbyteArray out = (*env)->NewByteArray(env, STATE_SIZE);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, STATE_SIZE, (const jbyte *)buf);
    return out;
}

static jboolean load_state_memory(JNIEnv *env, jlong h, jbyteArray data) {
    jsize len = (*env)->GetArrayLength(env, data);
    if (len != STATE_SIZE) return state_read(CORE(h), NULL, len);
    unsigned char buf[STATE_SIZE];
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
    return state_read(CORE(h), buf, len);
}

static jboolean render_video(JNIEnv *env, jlong h, jintArray buffer) {
    jsize len = (*env)->GetArrayLength(env, buffer);
    jint *px = (*env)->GetIntArrayElements(env, buffer, NULL);
    if (!px) return JNI_FALSE;
    int ok = render(CORE(h), px, len);
    (*env)->ReleaseIntArrayElements(env, buffer, px, ok ? 0 : JNI_ABORT);
    return ok;
}

static void set_cheat_j(JNIEnv *env, jlong h, jint index, jboolean enabled, jstring code) {
    const char *s = (*env)->GetStringUTFChars(env, code, NULL);
    if (!s) return;
    set_cheat(CORE(h), index, enabled, s);
    (*env)->ReleaseStringUTFChars(env, code, s);
}

/* The calls all three wrappers share. */
#define COMMON(cls) \
    FN(void, cls, nativeDestroy)(JNIEnv *env, jobject o, jlong h) { core_free(CORE(h)); } \
    FN(void, cls, nativeRunFrame)(JNIEnv *env, jobject o, jlong h) { run_frame(CORE(h)); } \
    FN(void, cls, nativeSetInput)(JNIEnv *env, jobject o, jlong h, jint port, jint buttons) { \
        if (port >= 0 && port < PORTS) CORE(h)->input[port] = buttons; } \
    FN(jboolean, cls, nativeSaveState)(JNIEnv *env, jobject o, jlong h, jstring path) { return with_path(env, h, path, save_state); } \
    FN(jboolean, cls, nativeLoadState)(JNIEnv *env, jobject o, jlong h, jstring path) { return with_path(env, h, path, load_state); } \
    FN(jbyteArray, cls, nativeSaveStateMemory)(JNIEnv *env, jobject o, jlong h) { return save_state_memory(env, h); } \
    FN(jboolean, cls, nativeLoadStateMemory)(JNIEnv *env, jobject o, jlong h, jbyteArray d) { return load_state_memory(env, h, d); } \
    FN(jboolean, cls, nativeRenderVideo)(JNIEnv *env, jobject o, jlong h, jintArray b) { return render_video(env, h, b); } \
    FN(jint, cls, nativeGetVideoWidth)(JNIEnv *env, jobject o, jlong h) { return CORE(h)->width; } \
    FN(jint, cls, nativeGetVideoHeight)(JNIEnv *env, jobject o, jlong h) { return CORE(h)->height; } \
    FN(jstring, cls, nativeGetLastError)(JNIEnv *env, jobject o, jlong h) { return (*env)->NewStringUTF(env, CORE(h)->error); } \
    FN(void, cls, nativeSetCheat)(JNIEnv *env, jobject o, jlong h, jint i, jboolean en, jstring code) { set_cheat_j(env, h, i, en, code); } \
    FN(void, cls, nativeResetCheats)(JNIEnv *env, jobject o, jlong h) { memset(CORE(h)->cheats, 0, sizeof CORE(h)->cheats); }

/* The libretro host: the core is named by path (this library serves it), the ROM is a file. */
#define LIBRETRO(cls) \
    FN(jlong, cls, nativeCreate)(JNIEnv *env, jobject o, jstring corePath) { \
        const char *p = (*env)->GetStringUTFChars(env, corePath, NULL); \
        int kind = strstr(p, "mgba") ? KIND_GBA : KIND_SNES; \
        (*env)->ReleaseStringUTFChars(env, corePath, p); \
        return (jlong)(intptr_t)core_new(kind); } \
    FN(jboolean, cls, nativeLoadRom)(JNIEnv *env, jobject o, jlong h, jstring path) { return with_path(env, h, path, load_rom_file); } \
    FN(jint, cls, nativeGetSampleRate)(JNIEnv *env, jobject o, jlong h) { return CORE(h)->rate; } \
    FN(jint, cls, nativeGetAudio)(JNIEnv *env, jobject o, jlong h, jshortArray buffer) { \
        Core *c = CORE(h); \
        jsize n = (*env)->GetArrayLength(env, buffer); \
        if (n > c->audio_len) n = c->audio_len; \
        (*env)->SetShortArrayRegion(env, buffer, 0, n, c->audio); \
        c->audio_len = 0; \
        return n; }

COMMON(EmulatorWrapper)
COMMON(LibretroWrapper)
LIBRETRO(LibretroWrapper)

FN(jboolean, GbaEmulatorWrapper, nativeSaveBattery)(JNIEnv *env, jobject o, jlong h, jstring path) { return with_path(env, h, path, save_sram); }
FN(jboolean, GbaEmulatorWrapper, nativeLoadBattery)(JNIEnv *env, jobject o, jlong h, jstring path) { return with_path(env, h, path, load_sram); }

/* The NES core: the ROM comes as bytes and the audio as a new array. */
FN(jlong, EmulatorWrapper, nativeCreate)(JNIEnv *env, jobject o) { return (jlong)(intptr_t)core_new(KIND_NES); }
FN(void, EmulatorWrapper, nativeReset)(JNIEnv *env, jobject o, jlong h) { power_on(CORE(h)); }
FN(jboolean, EmulatorWrapper, nativeSaveBatteryRam)(JNIEnv *env, jobject o, jlong h, jstring path) { return with_path(env, h, path, save_sram); }
FN(jboolean, EmulatorWrapper, nativeLoadBatteryRam)(JNIEnv *env, jobject o, jlong h, jstring path) { return with_path(env, h, path, load_sram); }

FN(jboolean, EmulatorWrapper, nativeLoadRom)(JNIEnv *env, jobject o, jlong h, jbyteArray data) {
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (!bytes) return JNI_FALSE;
    int ok = set_rom(CORE(h), bytes, len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ok;
}

FN(jshortArray, EmulatorWrapper, nativeGetAudio)(JNIEnv *env, jobject o, jlong h) {
    Core *c = CORE(h);
    jshortArray out = (*env)->NewShortArray(env, c->audio_len);
    if (out) (*env)->SetShortArrayRegion(env, out, 0, c->audio_len, c->audio);
    c->audio_len = 0;
    return out;
}
