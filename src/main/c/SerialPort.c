/*
 * serial_port: the native half of android.serialport.api.SerialPort. open() sets a serial device up
 * as a raw line and hands it to Java as a FileDescriptor; close() closes the descriptor in mFd.
 */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

/* B0 stands for a baud rate the line doesn't know */
static speed_t toSpeed(jint baudrate) {
    switch (baudrate) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return B0;
    }
}

static tcflag_t toCharSize(jint dataBits) {
    switch (dataBits) {
    case 5: return CS5;
    case 6: return CS6;
    case 7: return CS7;
    default: return CS8;
    }
}

/*
 * Returns null when the device can't be opened or set up, or the baud rate is unknown. Flow control
 * stays off on the line: XON and XOFF reach the reader, which handles them (FlowControlListener).
 */
JNIEXPORT jobject JNICALL Java_android_serialport_api_SerialPort_open(JNIEnv *env, jclass type, jstring path,
        jint baudrate, jint flags, jint dataBits, jint stopBits, jint timeout, jint flowcontrol) {
    speed_t speed = toSpeed(baudrate);
    if (speed == B0) {
        return NULL;
    }
    const char *device = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(device, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, device);
    if (fd < 0) {
        return NULL;
    }

    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    /* Raw: no echo, no signal characters, no byte translated or dropped */
    cfmakeraw(&cfg);
    cfg.c_iflag &= ~(IXON | IXOFF | IXANY);
    cfg.c_cflag &= ~(CSIZE | CSTOPB | CRTSCTS);
    cfg.c_cflag |= CLOCAL | CREAD | toCharSize(dataBits) | (stopBits == 2 ? CSTOPB : 0);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    /* A read returns what came within timeout ms (in tenths of a second), so the read loop can stop */
    cfg.c_cc[VMIN] = 0;
    cfg.c_cc[VTIME] = timeout < 100 ? 1 : (timeout > 25500 ? 255 : timeout / 100);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    jclass descriptorClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, descriptorClass,
            (*env)->GetMethodID(env, descriptorClass, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, descriptorClass, "fd", "I"), fd);
    return descriptor;
}

JNIEXPORT void JNICALL Java_android_serialport_api_SerialPort_close(JNIEnv *env, jobject thiz) {
    jclass portClass = (*env)->GetObjectClass(env, thiz);
    jobject descriptor = (*env)->GetObjectField(env, thiz,
            (*env)->GetFieldID(env, portClass, "mFd", "Ljava/io/FileDescriptor;"));
    jclass descriptorClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    close((*env)->GetIntField(env, descriptor, (*env)->GetFieldID(env, descriptorClass, "fd", "I")));
}
