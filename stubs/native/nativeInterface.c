/*
 * Stand-in for the maker's native library "nativeInterface", which is not available.
 *
 * ReaderActivity, ReaderView and PdfRendererService call System.loadLibrary("nativeInterface")
 * in their static initializers. The PDF rendering that library did is now done in Java with
 * PdfBox-Android (com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainer), and no native
 * method remains: this library only exists so that the loadLibrary calls succeed. It registers
 * nothing.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *            -o libnativeInterface.so nativeInterface.c
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
