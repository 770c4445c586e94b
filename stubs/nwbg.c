/*
 * Stand-in for the server's native library nwbg, for running off the server: the natives of
 * SetBG, Png, Xpm and the stand-in NToolkit, on an X display (DISPLAY), with libX11, libXpm and
 * libpng. Loading it makes NToolkit the default AWT toolkit, as the server's JVM had it.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <X11/Xlib.h>
#include <X11/xpm.h>
#include <png.h>

static Display *dpy;
static png_image png;
static png_bytep pngPixels;
static XpmImage xpm;

static Display *display(void) {
    if (dpy == NULL)
        dpy = XOpenDisplay(NULL);
    return dpy;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK)
        return JNI_ERR;
    jclass toolkit = (*env)->FindClass(env, "java/awt/Toolkit");
    jobject platform = (*env)->CallStaticObjectMethod(env, toolkit,
        (*env)->GetStaticMethodID(env, toolkit, "getDefaultToolkit", "()Ljava/awt/Toolkit;"));
    jclass ntoolkit = (*env)->FindClass(env, "com/novell/awt/nawt/NToolkit");
    jobject ours = ntoolkit == NULL ? NULL : (*env)->NewObject(env, ntoolkit,
        (*env)->GetMethodID(env, ntoolkit, "<init>", "(Ljava/awt/Toolkit;)V"), platform);
    if ((*env)->ExceptionCheck(env)) { /* no X display: the library can't be used */
        (*env)->ExceptionClear(env);
        return JNI_ERR;
    }
    (*env)->SetStaticObjectField(env, toolkit,
        (*env)->GetStaticFieldID(env, toolkit, "toolkit", "Ljava/awt/Toolkit;"), ours);
    return JNI_VERSION_1_8;
}

/* The pixel of a colour name or #RRGGBB on the default colormap; black if it can't be had. */
static unsigned long colorPixel(JNIEnv *env, Display *d, jstring name) {
    XColor c;
    Colormap map = DefaultColormap(d, DefaultScreen(d));
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    int ok = XParseColor(d, map, s, &c) && XAllocColor(d, map, &c);
    (*env)->ReleaseStringUTFChars(env, name, s);
    return ok ? c.pixel : BlackPixel(d, DefaultScreen(d));
}

JNIEXPORT jint JNICALL Java_SetBG_paintBG(JNIEnv *env, jclass cls, jboolean imageNameSet,
                                          jboolean center, jint pixmap, jstring borderColor) {
    Display *d = display();
    if (d == NULL)
        return -1;
    int scr = DefaultScreen(d);
    Window root = RootWindow(d, scr);
    if (!imageNameSet) {
        XSetWindowBackground(d, root, colorPixel(env, d, borderColor));
    } else if (!center) {
        XSetWindowBackgroundPixmap(d, root, pixmap);
    } else {
        Window r;
        int x, y;
        unsigned int w, h, bw, depth;
        int sw = DisplayWidth(d, scr), sh = DisplayHeight(d, scr);
        XGetGeometry(d, pixmap, &r, &x, &y, &w, &h, &bw, &depth);
        Pixmap screen = XCreatePixmap(d, root, sw, sh, DefaultDepth(d, scr));
        GC gc = XCreateGC(d, screen, 0, NULL);
        XSetForeground(d, gc, colorPixel(env, d, borderColor));
        XFillRectangle(d, screen, gc, 0, 0, sw, sh);
        XCopyArea(d, pixmap, screen, gc, 0, 0, w, h, (sw - (int) w) / 2, (sh - (int) h) / 2);
        XFreeGC(d, gc);
        XSetWindowBackgroundPixmap(d, root, screen);
        XFreePixmap(d, screen);
    }
    XClearWindow(d, root);
    XSync(d, False);
    return 0;
}

JNIEXPORT jint JNICALL Java_SetBG_getOSLanguageID(JNIEnv *env, jclass cls) {
    const char *id = getenv("LANGUAGE_ID");
    return id ? atoi(id) : 4;
}

JNIEXPORT jstring JNICALL Java_SetBG_getJavaHomeEnv(JNIEnv *env, jclass cls) {
    const char *home = getenv("JAVA_HOME");
    return home ? (*env)->NewStringUTF(env, home) : NULL;
}

JNIEXPORT jint JNICALL Java_com_novell_awt_nawt_NToolkit_createPixmap(JNIEnv *env, jclass cls,
                                                                      jint w, jint h, jintArray rgb) {
    Display *d = display();
    if (d == NULL)
        return 0;
    int scr = DefaultScreen(d), depth = DefaultDepth(d, scr);
    Pixmap p = XCreatePixmap(d, RootWindow(d, scr), w, h, depth);
    XImage *img = XCreateImage(d, DefaultVisual(d, scr), depth, ZPixmap, 0, malloc((size_t) w * h * 4),
                               w, h, 32, 0);
    jint *px = (*env)->GetIntArrayElements(env, rgb, NULL);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            XPutPixel(img, x, y, px[y * w + x] & 0xffffff);
    (*env)->ReleaseIntArrayElements(env, rgb, px, JNI_ABORT);
    GC gc = XCreateGC(d, p, 0, NULL);
    XPutImage(d, p, gc, img, 0, 0, 0, 0, w, h);
    XFreeGC(d, gc);
    XDestroyImage(img);
    return (jint) p;
}

JNIEXPORT void JNICALL Java_com_novell_awt_nawt_NToolkit_freeNativePixmap(JNIEnv *env, jobject tk,
                                                                          jint pixmap) {
    if (display() != NULL)
        XFreePixmap(dpy, pixmap);
}

JNIEXPORT jint JNICALL Java_Png_pngInit(JNIEnv *env, jclass cls, jbyteArray file) {
    jbyte *name = (*env)->GetByteArrayElements(env, file, NULL);
    free(pngPixels);
    pngPixels = NULL;
    memset(&png, 0, sizeof png);
    png.version = PNG_IMAGE_VERSION;
    int ok = png_image_begin_read_from_file(&png, (const char *) name);
    (*env)->ReleaseByteArrayElements(env, file, name, JNI_ABORT);
    if (ok) {
        png.format = PNG_FORMAT_ARGB;
        pngPixels = malloc(PNG_IMAGE_SIZE(png));
        ok = png_image_finish_read(&png, NULL, pngPixels, 0, NULL);
    }
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_Png_getPngWidth(JNIEnv *env, jclass cls) {
    return png.width;
}

JNIEXPORT jint JNICALL Java_Png_getPngHeight(JNIEnv *env, jclass cls) {
    return png.height;
}

JNIEXPORT jint JNICALL Java_Png_getPngPixelData(JNIEnv *env, jclass cls, jintArray data) {
    jsize n = png.width * png.height;
    jint *argb = malloc(n * sizeof(jint));
    for (jsize i = 0; i < n; i++) {
        png_bytep p = pngPixels + 4 * i;
        argb[i] = (p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3];
    }
    (*env)->SetIntArrayRegion(env, data, 0, n, argb);
    free(argb);
    return 0;
}

JNIEXPORT jint JNICALL Java_Xpm_getXpmImage(JNIEnv *env, jclass cls, jbyteArray file) {
    jbyte *name = (*env)->GetByteArrayElements(env, file, NULL);
    int result = XpmReadFileToXpmImage((char *) name, &xpm, NULL);
    (*env)->ReleaseByteArrayElements(env, file, name, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL Java_Xpm_getXpmWidth(JNIEnv *env, jclass cls) {
    return xpm.width;
}

JNIEXPORT jint JNICALL Java_Xpm_getXpmHeight(JNIEnv *env, jclass cls) {
    return xpm.height;
}

JNIEXPORT jint JNICALL Java_Xpm_getXpmNumberOfColors(JNIEnv *env, jclass cls) {
    return xpm.ncolors;
}

JNIEXPORT jstring JNICALL Java_Xpm_getXpmIndexedColorStr(JNIEnv *env, jclass cls, jint index) {
    XpmColor *c = &xpm.colorTable[index];
    char *s = c->c_color ? c->c_color : c->g_color ? c->g_color : c->g4_color ? c->g4_color
            : c->m_color ? c->m_color : "None";
    return (*env)->NewStringUTF(env, s);
}

/* The colour as 0xRRGGBB in an Integer; 0 (black) for None or a name X doesn't know. */
JNIEXPORT jobject JNICALL Java_Xpm_getColorRGB(JNIEnv *env, jclass cls, jstring color) {
    XColor c;
    jint rgb = 0;
    const char *s = (*env)->GetStringUTFChars(env, color, NULL);
    if (display() != NULL && XParseColor(dpy, DefaultColormap(dpy, DefaultScreen(dpy)), s, &c))
        rgb = ((c.red >> 8) << 16) | ((c.green >> 8) << 8) | (c.blue >> 8);
    (*env)->ReleaseStringUTFChars(env, color, s);
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, integer,
        (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), rgb);
}

JNIEXPORT jint JNICALL Java_Xpm_getXpmPixelData(JNIEnv *env, jclass cls, jintArray data) {
    (*env)->SetIntArrayRegion(env, data, 0, xpm.width * xpm.height, (jint *) xpm.data);
    return 0;
}

JNIEXPORT void JNICALL Java_Xpm_freeXpmImage(JNIEnv *env, jclass cls) {
    XpmFreeXpmImage(&xpm);
}
