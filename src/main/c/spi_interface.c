/*
 * JNI library "spi_interface" for com.example.evplayv1.canbus.SPIInterface:
 * opens a Linux spidev device and runs full-duplex transfers on it (the MCP2515 CAN controller).
 */
#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <string.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <linux/spi/spidev.h>

static int spi_fd = -1;
static uint32_t spi_speed = 1000000; /* 1 MHz, within the MCP2515's 10 MHz limit */

static void throw_io(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

JNIEXPORT jboolean JNICALL
Java_com_example_evplayv1_canbus_SPIInterface_openDevice(JNIEnv *env, jobject thiz, jstring devicePath) {
    const char *path = (*env)->GetStringUTFChars(env, devicePath, NULL);
    if (path == NULL) return JNI_FALSE;
    if (spi_fd >= 0) close(spi_fd);
    spi_fd = open(path, O_RDWR);
    (*env)->ReleaseStringUTFChars(env, devicePath, path);
    if (spi_fd < 0) return JNI_FALSE;

    uint8_t mode = SPI_MODE_0; /* the MCP2515 uses SPI mode 0,0 */
    uint8_t bits = 8;
    if (ioctl(spi_fd, SPI_IOC_WR_MODE, &mode) < 0 ||
        ioctl(spi_fd, SPI_IOC_WR_BITS_PER_WORD, &bits) < 0 ||
        ioctl(spi_fd, SPI_IOC_WR_MAX_SPEED_HZ, &spi_speed) < 0) {
        close(spi_fd);
        spi_fd = -1;
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_example_evplayv1_canbus_SPIInterface_closeDevice(JNIEnv *env, jobject thiz) {
    if (spi_fd >= 0) close(spi_fd);
    spi_fd = -1;
}

JNIEXPORT jbyteArray JNICALL
Java_com_example_evplayv1_canbus_SPIInterface_transfer(JNIEnv *env, jobject thiz, jbyteArray txData) {
    if (spi_fd < 0) {
        throw_io(env, "SPI device not open");
        return NULL;
    }
    jsize len = (*env)->GetArrayLength(env, txData);
    jbyte tx[len > 0 ? len : 1];
    jbyte rx[len > 0 ? len : 1];
    (*env)->GetByteArrayRegion(env, txData, 0, len, tx);
    memset(rx, 0, sizeof(rx));

    /* One message keeps chip select asserted for the whole command, as the MCP2515 requires. */
    struct spi_ioc_transfer tr;
    memset(&tr, 0, sizeof(tr));
    tr.tx_buf = (unsigned long) tx;
    tr.rx_buf = (unsigned long) rx;
    tr.len = (uint32_t) len;
    tr.speed_hz = spi_speed;
    tr.bits_per_word = 8;
    if (ioctl(spi_fd, SPI_IOC_MESSAGE(1), &tr) < 0) {
        throw_io(env, "SPI transfer failed");
        return NULL;
    }

    jbyteArray result = (*env)->NewByteArray(env, len);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, len, rx);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_example_evplayv1_canbus_SPIInterface_setSpeed(JNIEnv *env, jobject thiz, jint speedHz) {
    uint32_t speed = (uint32_t) speedHz;
    if (spi_fd < 0 || ioctl(spi_fd, SPI_IOC_WR_MAX_SPEED_HZ, &speed) < 0) return JNI_FALSE;
    spi_speed = speed;
    return JNI_TRUE;
}
