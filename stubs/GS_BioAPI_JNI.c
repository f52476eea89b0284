/*
 * Stand-in for the native BioAPI wrapper GS_BioAPI_JNI, with one BSP and its fingerprint sensor.
 * The real library, the BioAPI framework behind it, its BSP and the sensor are not on these
 * machines; this file implements the ten native methods of com.gs.bioapi.win32, and nothing else,
 * so that every call of win32 runs.
 *
 * The sensor: a capture reads the file named by the environment variable BIOAPI_SAMPLE, and its
 * bytes are the finger. A template's data has this stand-in's own layout: "GSFP", the sample's
 * length, the sample, the payload's length, the payload (lengths as 4 bytes, big-endian).
 * The matcher tells only an equal sample from another: an equal one is accepted at a FAR of 0, any
 * other at a FAR of one (0x7FFFFFFF), so a verify accepts it when MaxFARRequested is that high.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* as com.gs.bioapi.errors declares them */
#define BioAPI_OK 0
#define BioAPIERR_H_FRAMEWORK_MEMORY_ERROR 0x002
#define BioAPIERR_H_FRAMEWORK_INVALID_UUID 0x00C
#define BioAPIERR_H_FRAMEWORK_INVALID_MODULE_HANDLE 0x101
#define BioAPIERR_H_FRAMEWORK_NOT_INITIALIZED 0x102
#define BioAPIERR_H_FRAMEWORK_MODULE_NOT_LOADED 0x11E
#define BioAPIERR_BSP_INVALID_DB_HANDLE 0x104A
#define BioAPIERR_BSP_UNABLE_TO_CAPTURE 0x1101
#define BioAPIERR_BSP_TOO_MANY_HANDLES 0x1102
#define BioAPIERR_BSP_INVALID_BIR 0x1104
#define BioAPIERR_BSP_NO_INPUT_BIRS 0x1108

/* as com.gs.bioapi.type declares them */
#define BioAPI_DATABASE_ID_INPUT 0x01
#define BioAPI_BIR_HANDLE_INPUT 0x02
#define BioAPI_FULLBIR_INPUT 0x03

#define BioAPI_FACTOR_FINGERPRINT 0x08
#define BioAPI_BIR_DATA_TYPE_PROCESSED 0x04
#define BioAPI_QUALITY_NOT_SUPPORTED (-1)
#define BIR_HEADER_LENGTH 16
#define OPERATIONS_ENROLL_VERIFY (0x200 | 0x400)
#define FRAMEWORK_MAJOR 1
#define FRAMEWORK_MINOR 1
#define BSP_MAJOR 1
#define BSP_MINOR 0
#define BSP_FORMAT_OWNER 0x0F0F
#define BSP_FORMAT_ID 0x0001
#define TEMPLATE_TAG "GSFP"
#define MAX_HANDLES 64

static const jbyte BSP_UUID[16] = {
    0x5b, 0x1e, 0x6a, 0x0c, 0x2f, 0x43, 0x4d, 0x91, 0xa7, 0x38, 0x0e, 0x6d, 0x54, 0xc2, 0x19, 0x7f
};

static int initialized, loaded, lastHandle;
static int modules[MAX_HANDLES];        /* attached module handles; 0 is a free slot */
static struct template {
    int handle, module;                 /* 0 is a free slot */
    jint purpose;
    jsize length;
    jbyte *data;
} templates[MAX_HANDLES];

static jint get_int(JNIEnv *env, jobject obj, const char *name)
{
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"));
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint value)
{
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"), value);
}

static jobject get_object(JNIEnv *env, jobject obj, const char *name, const char *signature)
{
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, signature));
}

/* Sets the first element of an int[], or the first two of the int[] at index 0 of an int[][] */
static void set_first(JNIEnv *env, jintArray array, jint value)
{
    (*env)->SetIntArrayRegion(env, array, 0, 1, &value);
}

static void set_pair(JNIEnv *env, jobjectArray arrays, jint first, jint second)
{
    jint pair[2] = { first, second };
    (*env)->SetIntArrayRegion(env, (*env)->GetObjectArrayElement(env, arrays, 0), 0, 2, pair);
}

static int check_bsp(JNIEnv *env, jbyteArray uuid)
{
    jbyte id[16];
    if (!initialized)
        return BioAPIERR_H_FRAMEWORK_NOT_INITIALIZED;
    if (uuid == NULL || (*env)->GetArrayLength(env, uuid) != 16)
        return BioAPIERR_H_FRAMEWORK_INVALID_UUID;
    (*env)->GetByteArrayRegion(env, uuid, 0, 16, id);
    return memcmp(id, BSP_UUID, 16) == 0 ? BioAPI_OK : BioAPIERR_H_FRAMEWORK_INVALID_UUID;
}

static int module_slot(int handle)
{
    for (int i = 0; i < MAX_HANDLES; i++)
        if (modules[i] == handle)
            return i;
    return -1;
}

static int check_module(int handle)
{
    if (!initialized)
        return BioAPIERR_H_FRAMEWORK_NOT_INITIALIZED;
    return handle > 0 && module_slot(handle) >= 0 ? BioAPI_OK : BioAPIERR_H_FRAMEWORK_INVALID_MODULE_HANDLE;
}

/* The template under that BIR handle of that module, or with both 0 a free slot */
static struct template *template_of(int module, int handle)
{
    for (int i = 0; i < MAX_HANDLES; i++)
        if (templates[i].module == module && templates[i].handle == handle)
            return &templates[i];
    return NULL;
}

static void free_template(struct template *t)
{
    free(t->data);
    memset(t, 0, sizeof *t);
}

static void put_length(jbyte *p, jsize n)
{
    p[0] = (jbyte) (n >> 24);
    p[1] = (jbyte) (n >> 16);
    p[2] = (jbyte) (n >> 8);
    p[3] = (jbyte) n;
}

static uint32_t get_length(const jbyte *p)
{
    const unsigned char *u = (const unsigned char *) p;
    return (uint32_t) u[0] << 24 | (uint32_t) u[1] << 16 | (uint32_t) u[2] << 8 | u[3];
}

/* Finds the sample (at data + 8) and payload (after it) in template data; 0 when not in this layout */
static int unpack(const jbyte *data, jsize length, jsize *sampleLength, jsize *payloadLength)
{
    uint32_t sample, payload;
    if (length < 12 || memcmp(data, TEMPLATE_TAG, 4) != 0)
        return 0;
    sample = get_length(data + 4);
    if (sample > (uint32_t) length - 12)
        return 0;
    payload = get_length(data + 8 + sample);
    if (payload != (uint32_t) length - 12 - sample)
        return 0;
    *sampleLength = (jsize) sample;
    *payloadLength = (jsize) payload;
    return 1;
}

/* The sensor: reads the finger from the file BIOAPI_SAMPLE names into *sample, which the caller frees */
static int capture(jbyte **sample, jsize *length)
{
    const char *path = getenv("BIOAPI_SAMPLE");
    FILE *f = path != NULL ? fopen(path, "rb") : NULL;
    long size = f != NULL && fseek(f, 0, SEEK_END) == 0 ? ftell(f) : 0;
    int rc = BioAPIERR_BSP_UNABLE_TO_CAPTURE;

    *sample = NULL;
    if (size > 0 && size < 0x7FFFFF00 && fseek(f, 0, SEEK_SET) == 0 && (*sample = malloc(size)) != NULL
            && fread(*sample, 1, size, f) == (size_t) size) {
        *length = (jsize) size;
        rc = BioAPI_OK;
    }
    if (f != NULL)
        fclose(f);
    if (rc != BioAPI_OK) {
        free(*sample);
        *sample = NULL;
    }
    return rc;
}

JNIEXPORT jint JNICALL Java_com_gs_bioapi_win32_BioAPI_1Init(JNIEnv *env, jclass cls,
        jintArray MajorVersion, jintArray MinorVersion)
{
    initialized = 1;
    set_first(env, MajorVersion, FRAMEWORK_MAJOR);
    set_first(env, MinorVersion, FRAMEWORK_MINOR);
    return BioAPI_OK;
}

JNIEXPORT jint JNICALL Java_com_gs_bioapi_win32_BioAPI_1Terminate(JNIEnv *env, jclass cls)
{
    if (!initialized)
        return BioAPIERR_H_FRAMEWORK_NOT_INITIALIZED;
    for (int i = 0; i < MAX_HANDLES; i++)
        free_template(&templates[i]);
    memset(modules, 0, sizeof modules);
    initialized = loaded = lastHandle = 0;
    return BioAPI_OK;
}

JNIEXPORT jint JNICALL Java_com_gs_bioapi_win32_BioAPI_1EnumModules(JNIEnv *env, jclass cls, jintArray count,
        jobjectArray ModuleId, jintArray DeviceId, jobjectArray BSPName, jobjectArray SpecVersion,
        jobjectArray ProductVersion, jobjectArray Vendor, jobjectArray BspSupportedFormats,
        jintArray NumSupportedFormats, jintArray FactorsMask, jintArray Operations, jintArray Options,
        jintArray PayloadPolicy, jintArray MaxPayloadSize, jintArray DefaultVerifyTimeout,
        jintArray DefaultIdentifyTimeout, jintArray DefaultCaptureTimeout, jintArray DefaultEnrollTimeout,
        jintArray MaxBspDbSize, jintArray MaxIdentify, jobjectArray Description, jobjectArray Path)
{
    Dl_info self;

    if (!initialized)
        return BioAPIERR_H_FRAMEWORK_NOT_INITIALIZED;
    (*env)->SetByteArrayRegion(env, (*env)->GetObjectArrayElement(env, ModuleId, 0), 0, 16, BSP_UUID);
    set_first(env, DeviceId, 0);
    (*env)->SetObjectArrayElement(env, BSPName, 0, (*env)->NewStringUTF(env, "Fingerprint BSP (stand-in)"));
    set_pair(env, SpecVersion, FRAMEWORK_MAJOR, FRAMEWORK_MINOR);
    set_pair(env, ProductVersion, BSP_MAJOR, BSP_MINOR);
    (*env)->SetObjectArrayElement(env, Vendor, 0, (*env)->NewStringUTF(env, "com.gs.bioapi stubs"));
    set_pair(env, (*env)->GetObjectArrayElement(env, BspSupportedFormats, 0), BSP_FORMAT_OWNER, BSP_FORMAT_ID);
    set_first(env, NumSupportedFormats, 1);
    set_first(env, FactorsMask, BioAPI_FACTOR_FINGERPRINT);
    set_first(env, Operations, OPERATIONS_ENROLL_VERIFY);
    set_first(env, Options, 0);
    set_first(env, PayloadPolicy, 0);            /* the payload is released on any match */
    set_first(env, MaxPayloadSize, 0x7FFFFFFF);  /* as large as a Java array */
    set_first(env, DefaultVerifyTimeout, 0);     /* the sensor answers at once */
    set_first(env, DefaultIdentifyTimeout, 0);
    set_first(env, DefaultCaptureTimeout, 0);
    set_first(env, DefaultEnrollTimeout, 0);
    set_first(env, MaxBspDbSize, 0);             /* no database */
    set_first(env, MaxIdentify, 0);              /* no identification */
    (*env)->SetObjectArrayElement(env, Description, 0,
            (*env)->NewStringUTF(env, "Enrols and verifies the finger read from the file BIOAPI_SAMPLE names"));
    (*env)->SetObjectArrayElement(env, Path, 0,
            (*env)->NewStringUTF(env, dladdr((void *) capture, &self) && self.dli_fname ? self.dli_fname : ""));
    set_first(env, count, 1);
    return BioAPI_OK;
}

JNIEXPORT jint JNICALL Java_com_gs_bioapi_win32_BioAPI_1ModuleLoad(JNIEnv *env, jclass cls, jbyteArray ModuleGuid)
{
    int rc = check_bsp(env, ModuleGuid);

    if (rc != BioAPI_OK)
        return rc;
    loaded = 1;
    return BioAPI_OK;
}

JNIEXPORT jint JNICALL Java_com_gs_bioapi_win32_BioAPI_1ModuleUnload(JNIEnv *env, jclass cls, jbyteArray ModuleGuid)
{
    int rc = check_bsp(env, ModuleGuid);

    if (rc != BioAPI_OK)
        return rc;
    if (!loaded)
        return BioAPIERR_H_FRAMEWORK_MODULE_NOT_LOADED;
    loaded = 0;
    return BioAPI_OK;
}

JNIEXPORT jint JNICALL Java_com_gs_bioapi_win32_BioAPI_1ModuleAttach(JNIEnv *env, jclass cls,
        jbyteArray ModuleGuid, jintArray ver, jintArray ModuleHandle)
{
    jint version[2] = { BSP_MAJOR, BSP_MINOR };
    int slot = module_slot(0), rc = check_bsp(env, ModuleGuid);

    if (rc != BioAPI_OK)
        return rc;
    if (!loaded)
        return BioAPIERR_H_FRAMEWORK_MODULE_NOT_LOADED;
    if (slot < 0)
        return BioAPIERR_H_FRAMEWORK_MEMORY_ERROR;
    modules[slot] = ++lastHandle;
    set_first(env, ModuleHandle, modules[slot]);
    (*env)->SetIntArrayRegion(env, ver, 0, 2, version);
    return BioAPI_OK;
}

JNIEXPORT jint JNICALL Java_com_gs_bioapi_win32_BioAPI_1ModuleDetach(JNIEnv *env, jclass cls, jint ModuleHandle)
{
    int rc = check_module(ModuleHandle);

    if (rc != BioAPI_OK)
        return rc;
    for (int i = 0; i < MAX_HANDLES; i++)
        if (templates[i].module == ModuleHandle)
            free_template(&templates[i]);
    modules[module_slot(ModuleHandle)] = 0;
    return BioAPI_OK;
}

JNIEXPORT jint JNICALL Java_com_gs_bioapi_win32_BioAPI_1Enroll(JNIEnv *env, jclass cls, jint ModuleHandle,
        jint Purpose, jobject StoredTemplate, jintArray NewTemplateHandle, jbyteArray Payload, jint Timeout)
{
    jsize payloadLength = Payload != NULL ? (*env)->GetArrayLength(env, Payload) : 0, sampleLength;
    jbyte *sample;
    struct template *t = template_of(0, 0);
    int rc = check_module(ModuleHandle);

    if (rc != BioAPI_OK)
        return rc;
    if (t == NULL)
        return BioAPIERR_BSP_TOO_MANY_HANDLES;
    if ((rc = capture(&sample, &sampleLength)) != BioAPI_OK)
        return rc;
    if ((t->data = malloc(12 + (size_t) sampleLength + payloadLength)) == NULL) {
        free(sample);
        return BioAPIERR_H_FRAMEWORK_MEMORY_ERROR;
    }
    t->length = 12 + sampleLength + payloadLength;
    memcpy(t->data, TEMPLATE_TAG, 4);
    put_length(t->data + 4, sampleLength);
    memcpy(t->data + 8, sample, sampleLength);
    put_length(t->data + 8 + sampleLength, payloadLength);
    if (payloadLength > 0)
        (*env)->GetByteArrayRegion(env, Payload, 0, payloadLength, t->data + 12 + sampleLength);
    free(sample);
    t->handle = ++lastHandle;
    t->module = ModuleHandle;
    t->purpose = Purpose;
    set_first(env, NewTemplateHandle, t->handle);
    return BioAPI_OK;
}

JNIEXPORT jint JNICALL Java_com_gs_bioapi_win32_BioAPI_1GetBIRFromHandle(JNIEnv *env, jclass cls,
        jint ModuleHandle, jint BIRHandle, jobject bir)
{
    int rc = check_module(ModuleHandle);
    struct template *t = template_of(ModuleHandle, BIRHandle);
    jobject header, format;
    jbyteArray data;

    if (rc != BioAPI_OK)
        return rc;
    if (t == NULL)
        return BioAPIERR_BSP_INVALID_BIR;
    header = get_object(env, bir, "Header", "Lcom/gs/bioapi/BIR_HEADER;");
    format = get_object(env, header, "Format", "Lcom/gs/bioapi/BIR_BIOMETRIC_DATA_FORMAT;");
    set_int(env, header, "Length", BIR_HEADER_LENGTH + t->length);
    set_int(env, header, "HeaderVersion", 1);
    set_int(env, header, "Type", BioAPI_BIR_DATA_TYPE_PROCESSED);
    set_int(env, header, "Quality", BioAPI_QUALITY_NOT_SUPPORTED);
    set_int(env, header, "PurposeMask", t->purpose);
    set_int(env, header, "FactorsMask", BioAPI_FACTOR_FINGERPRINT);
    set_int(env, format, "FormatOwner", BSP_FORMAT_OWNER);
    set_int(env, format, "FormatID", BSP_FORMAT_ID);
    data = (*env)->NewByteArray(env, t->length);
    (*env)->SetByteArrayRegion(env, data, 0, t->length, t->data);
    (*env)->SetObjectField(env, bir, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, bir), "BiometricData", "[B"), data);
    free_template(t);
    return BioAPI_OK;
}

JNIEXPORT jint JNICALL Java_com_gs_bioapi_win32_BioAPI_1Verify(JNIEnv *env, jclass cls, jint ModuleHandle,
        jint MaxFARRequested, jint MaxFRRRequested, jint FARPrecedence, jobject StoredTemplate, jint AdaptedBIR,
        jintArray result, jint FARAchieved, jint FRRAchieved, jbyteArray Payload, jint Timeout)
{
    int rc = check_module(ModuleHandle);
    int form = StoredTemplate != NULL ? get_int(env, StoredTemplate, "Form") : 0;
    jbyteArray fullData = NULL;
    jbyte *data, *sample;
    jsize length, enrolledLength, payloadLength, sampleLength;
    jint match;

    if (rc != BioAPI_OK)
        return rc;
    if (form == BioAPI_DATABASE_ID_INPUT) {
        return BioAPIERR_BSP_INVALID_DB_HANDLE;     /* win32 offers no call that opens a database */
    } else if (form == BioAPI_BIR_HANDLE_INPUT) {
        struct template *t = template_of(ModuleHandle, get_int(env, StoredTemplate, "BIRinBSP"));
        if (t == NULL)
            return BioAPIERR_BSP_INVALID_BIR;
        data = t->data;
        length = t->length;
    } else if (form == BioAPI_FULLBIR_INPUT) {
        jobject bir = get_object(env, StoredTemplate, "BIR", "Lcom/gs/bioapi/BIR;");
        fullData = bir != NULL ? get_object(env, bir, "BiometricData", "[B") : NULL;
        if (fullData == NULL)
            return BioAPIERR_BSP_INVALID_BIR;
        length = (*env)->GetArrayLength(env, fullData);
        data = (*env)->GetByteArrayElements(env, fullData, NULL);
    } else
        return BioAPIERR_BSP_NO_INPUT_BIRS;

    if (!unpack(data, length, &enrolledLength, &payloadLength))
        rc = BioAPIERR_BSP_INVALID_BIR;
    else if ((rc = capture(&sample, &sampleLength)) == BioAPI_OK) {
        match = (sampleLength == enrolledLength && memcmp(sample, data + 8, sampleLength) == 0)
                || MaxFARRequested >= 0x7FFFFFFF;
        if (match && Payload != NULL) {
            jsize room = (*env)->GetArrayLength(env, Payload);
            (*env)->SetByteArrayRegion(env, Payload, 0, payloadLength < room ? payloadLength : room,
                    data + 12 + enrolledLength);
        }
        set_first(env, result, match);
        free(sample);
    }
    if (fullData != NULL)
        (*env)->ReleaseByteArrayElements(env, fullData, data, JNI_ABORT);
    return rc;
}
