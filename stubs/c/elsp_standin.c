/*
 * Stand-in for the ELSP HS drive's JNI library (lib_ELSP_Updater_JNI_macosx_Library.jnilib): the
 * two native methods of zenvevo.Jni_macosx_functions on a disk image file, whose path the system
 * property standin.elsp.image gives. The information sector (1535) holds "PRIDAVAN", the
 * firmware revision (characters 8 to 16) and the bootloader revision (16 to 24), taken from what
 * was last written: a write of 16 sectors is a bootloader image, written from sector 0; any other
 * is a firmware image, its first 126 sectors written from sector 1536 and the rest from 2048.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define SECTOR_SIZE 512
#define INFORMATION_SECTOR 1535
#define FDS_START_SECTOR 1536
#define FIF_START_SECTOR 2048
#define FDS_SECTORS 126
#define BOOTLOADER_SECTORS 16

static FILE *open_image(JNIEnv *env, const char *mode)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "standin.elsp.image"));
    if (path == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *image = fopen(chars, mode);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return image;
}

static int write_at(FILE *image, long sector, const void *data, size_t size)
{
    return fseek(image, sector * SECTOR_SIZE, SEEK_SET) == 0 && fwrite(data, 1, size, image) == size;
}

JNIEXPORT jstring JNICALL Java_zenvevo_Jni_1macosx_1functions_read_1information_1sector(JNIEnv *env, jclass cls, jstring device_path)
{
    char sector[SECTOR_SIZE + 1];
    memset(sector, 0, sizeof(sector));
    FILE *image = open_image(env, "rb");
    if (image != NULL) {
        if (fseek(image, (long) INFORMATION_SECTOR * SECTOR_SIZE, SEEK_SET) != 0 || fread(sector, 1, SECTOR_SIZE, image) != SECTOR_SIZE) {
            sector[0] = 0;
        }
        fclose(image);
    }
    return (*env)->NewStringUTF(env, sector);
}

JNIEXPORT jint JNICALL Java_zenvevo_Jni_1macosx_1functions_update_1firmware(JNIEnv *env, jclass cls, jbyteArray buffer, jint sectors_to_write, jstring device_path)
{
    jsize length = (*env)->GetArrayLength(env, buffer);
    if (sectors_to_write <= 0 || length < sectors_to_write * SECTOR_SIZE) {
        return -1;
    }
    FILE *image = open_image(env, "r+b");
    if (image == NULL) {
        return -1;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    char info[SECTOR_SIZE];
    int ok = fseek(image, (long) INFORMATION_SECTOR * SECTOR_SIZE, SEEK_SET) == 0 && fread(info, 1, SECTOR_SIZE, image) == SECTOR_SIZE;
    if (sectors_to_write == BOOTLOADER_SECTORS) {
        ok = ok && write_at(image, 0, data, (size_t) BOOTLOADER_SECTORS * SECTOR_SIZE);
        memcpy(info + 16, data + 16, 8);
    } else {
        int fds = sectors_to_write < FDS_SECTORS ? sectors_to_write : FDS_SECTORS;
        ok = ok && write_at(image, FDS_START_SECTOR, data, (size_t) fds * SECTOR_SIZE)
            && write_at(image, FIF_START_SECTOR, data + fds * SECTOR_SIZE, (size_t) (sectors_to_write - fds) * SECTOR_SIZE);
        memcpy(info + 8, data + 8, 8);
    }
    ok = ok && write_at(image, INFORMATION_SECTOR, info, SECTOR_SIZE);
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    fclose(image);
    return ok ? 0 : -1;
}
