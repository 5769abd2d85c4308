/*
 * Stand-in for the native half of the serial port library (libserial_port): opens the device
 * file raw at the baud rate, with reads that return after about 100 ms when nothing arrives.
 */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

static speed_t speed_of(jint baudrate)
{
	switch (baudrate) {
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 921600: return B921600;
	default: return 0;
	}
}

JNIEXPORT jobject JNICALL
Java_android_1serialport_1api_SerialPort_open(JNIEnv *env, jclass cls, jstring path, jint baudrate, jint flags)
{
	speed_t speed = speed_of(baudrate);
	if (speed == 0)
		return NULL;

	const char *device = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(device, O_RDWR | O_NOCTTY | flags);
	(*env)->ReleaseStringUTFChars(env, path, device);
	if (fd < 0)
		return NULL;

	struct termios cfg;
	if (tcgetattr(fd, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speed);
	cfsetospeed(&cfg, speed);
	cfg.c_cc[VMIN] = 0;
	cfg.c_cc[VTIME] = 1;
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		close(fd);
		return NULL;
	}

	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject fileDescriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
	(*env)->SetIntField(env, fileDescriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
	return fileDescriptor;
}

JNIEXPORT void JNICALL
Java_android_1serialport_1api_SerialPort_close(JNIEnv *env, jobject serialPort)
{
	jclass portClass = (*env)->GetObjectClass(env, serialPort);
	jobject fileDescriptor = (*env)->GetObjectField(env, serialPort,
		(*env)->GetFieldID(env, portClass, "mFd", "Ljava/io/FileDescriptor;"));
	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	jfieldID fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
	close((*env)->GetIntField(env, fileDescriptor, fdField));
	(*env)->SetIntField(env, fileDescriptor, fdField, -1);
}
