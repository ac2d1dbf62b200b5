/*
 * The native half of com.SyreRix.serialPort.SerialPort: open puts a serial node in raw mode at
 * one of the SDK's baud rates and hands its descriptor back in a java.io.FileDescriptor; close
 * closes the descriptor held in the object's mFd.
 */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

static speed_t baudrate_of(jint baudrate)
{
    switch (baudrate) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    default: return 0;
    }
}

JNIEXPORT jobject JNICALL
Java_com_SyreRix_serialPort_SerialPort_open(JNIEnv *env, jclass clazz, jstring path,
                                             jint baudrate, jint flags)
{
    speed_t speed = baudrate_of(baudrate);
    if (speed == 0) {
        return NULL;
    }
    const char *node = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(node, O_RDWR | flags);
    (*env)->ReleaseStringUTFChars(env, path, node);
    if (fd < 0) {
        return NULL;
    }
    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
    jfieldID descriptor = (*env)->GetFieldID(env, fdClass, "fd", "I");
    jobject fileDescriptor = (*env)->NewObject(env, fdClass, init);
    (*env)->SetIntField(env, fileDescriptor, descriptor, fd);
    return fileDescriptor;
}

JNIEXPORT void JNICALL
Java_com_SyreRix_serialPort_SerialPort_close(JNIEnv *env, jobject thiz)
{
    jclass serialPortClass = (*env)->GetObjectClass(env, thiz);
    jfieldID mFd = (*env)->GetFieldID(env, serialPortClass, "mFd", "Ljava/io/FileDescriptor;");
    jobject fileDescriptor = (*env)->GetObjectField(env, thiz, mFd);
    if (fileDescriptor == NULL) {
        return;
    }
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID descriptor = (*env)->GetFieldID(env, fdClass, "fd", "I");
    close((*env)->GetIntField(env, fileDescriptor, descriptor));
}
