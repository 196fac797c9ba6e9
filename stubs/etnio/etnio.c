/*
 * Stand-in of the native library "etnio" that com.elneza.io.IoFile loads (the real one is not part of ITS):
 * positioned reads and writes on file descriptors with the POSIX calls. Built by the Maven build with gcc
 * into target/native/libetnio.so (run with -Djava.library.path=target/native).
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_elneza_io_IoFile_open(JNIEnv *env, jclass c, jbyteArray param, jint flag)
{
	jsize n = (*env)->GetArrayLength(env, param);
	char *path = calloc(n + 1, 1);
	(*env)->GetByteArrayRegion(env, param, 0, n, (jbyte *) path);
	int fd = open(path, flag, 0644);
	free(path);
	return fd;
}

JNIEXPORT jint JNICALL Java_com_elneza_io_IoFile_writeAt(JNIEnv *env, jclass c, jint fd, jlong offset, jint b)
{
	unsigned char o = (unsigned char) b;
	return pwrite(fd, &o, 1, offset);
}

JNIEXPORT jint JNICALL Java_com_elneza_io_IoFile_writeBytesAt(JNIEnv *env, jclass c, jint fd, jlong offset,
	jbyteArray buffer, jint pos, jint length)
{
	jbyte *b = malloc(length > 0 ? length : 1);
	(*env)->GetByteArrayRegion(env, buffer, pos, length, b);
	int n = pwrite(fd, b, length, offset);
	free(b);
	return n;
}

JNIEXPORT jint JNICALL Java_com_elneza_io_IoFile_readAt(JNIEnv *env, jclass c, jint fd, jlong offset)
{
	unsigned char o;
	return pread(fd, &o, 1, offset) == 1 ? o : -1;
}

JNIEXPORT jint JNICALL Java_com_elneza_io_IoFile_readBytesAt(JNIEnv *env, jclass c, jint fd, jlong offset,
	jbyteArray buffer, jint pos, jint length)
{
	jbyte *b = malloc(length > 0 ? length : 1);
	int n = pread(fd, b, length, offset);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, buffer, pos, n, b);
	free(b);
	return n;
}

JNIEXPORT void JNICALL Java_com_elneza_io_IoFile_close(JNIEnv *env, jclass c, jint fd)
{
	close(fd);
}

JNIEXPORT jlong JNICALL Java_com_elneza_io_IoFile_seek(JNIEnv *env, jclass c, jint fd, jlong offset, jint whence)
{
	return lseek(fd, offset, whence);
}
