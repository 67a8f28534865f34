/*
 * Stand-in for the native document engine and the device daemons behind libdocgenerator.so
 * (the document renderer, and the frame-buffer, audio and input servers of a device).
 *
 * The renderer is not rebuilt. picselDocumentLoad counts pages: the page objects of a PDF,
 * TEXT_LINES_PER_PAGE lines a page for a text file, one page for the other supported types.
 * picselGenThumb writes each asked page as a plain white page (A4 portrait fitted into the box)
 * that carries its page number in block digits, as a JPEG. The frame-buffer, audio and input
 * calls answer as on a device without such servers or input devices. NoMask and the NV21 mirror
 * and rotation do the real work.
 */
#include <jni.h>
#include <jpeglib.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#define TEXT_LINES_PER_PAGE 50

/* 2 idle or finalised, 0 busy, 1 loaded and the last render done. */
#define STATE_BUSY 0
#define STATE_READY 1
#define STATE_IDLE 2

static pthread_mutex_t engine_lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int engine_state = STATE_IDLE;
static int loaded_pages = 0;

/* ---- document engine ---- */

static const char *extension_of(const char *path)
{
  const char *slash = strrchr(path, '/');
  const char *dot = strrchr(path, '.');
  if (dot == NULL || (slash != NULL && dot < slash))
    return "";
  return dot + 1;
}

static char *read_file(const char *path, long *size)
{
  FILE *f = fopen(path, "rb");
  if (f == NULL)
    return NULL;
  char *data = NULL;
  long n = 0;
  if (fseek(f, 0, SEEK_END) == 0 && (n = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
    data = malloc(n + 1);
    if (data != NULL && fread(data, 1, n, f) != (size_t) n) {
      free(data);
      data = NULL;
    }
  }
  fclose(f);
  if (data != NULL) {
    data[n] = 0;
    *size = n;
  }
  return data;
}

/* Page objects: "/Type /Page" (any white space, none at all too), not "/Type /Pages". */
static int count_pdf_pages(const char *data, long size)
{
  int pages = 0;
  for (long i = 0; i + 5 <= size; i++) {
    if (memcmp(data + i, "/Type", 5) != 0)
      continue;
    long j = i + 5;
    while (j < size && strchr(" \t\r\n\f", data[j]) != NULL && data[j] != 0)
      j++;
    if (j + 5 <= size && memcmp(data + j, "/Page", 5) == 0) {
      char next = j + 5 < size ? data[j + 5] : ' ';
      if (!(next >= 'a' && next <= 'z') && !(next >= 'A' && next <= 'Z') && !(next >= '0' && next <= '9'))
        pages++;
    }
  }
  return pages;
}

static int count_text_pages(const char *data, long size)
{
  long lines = 0;
  for (long i = 0; i < size; i++)
    if (data[i] == '\n')
      lines++;
  if (size > 0 && data[size - 1] != '\n')
    lines++;
  int pages = (int) ((lines + TEXT_LINES_PER_PAGE - 1) / TEXT_LINES_PER_PAGE);
  return pages > 0 ? pages : 1;
}

static int count_pages(const char *path)
{
  static const char *one_page[] = { "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pps", NULL };
  const char *ext = extension_of(path);
  long size = 0;
  char *data = read_file(path, &size);
  if (data == NULL)
    return -1;
  int pages = -1;
  if (strcasecmp(ext, "pdf") == 0) {
    pages = count_pdf_pages(data, size);
    if (pages == 0)
      pages = 1; /* page objects hidden in compressed streams: the stand-in shows one page */
  } else if (strcasecmp(ext, "txt") == 0) {
    pages = count_text_pages(data, size);
  } else {
    for (int i = 0; one_page[i] != NULL; i++)
      if (strcasecmp(ext, one_page[i]) == 0)
        pages = 1;
  }
  free(data);
  return pages;
}

JNIEXPORT jint JNICALL Java_com_telverel_wifidocutil_PicselJniWrapper_picselDocumentLoad(
    JNIEnv *env, jclass cls, jstring jpath, jstring jfonts)
{
  if (jpath == NULL)
    return -1;
  pthread_mutex_lock(&engine_lock);
  engine_state = STATE_BUSY;
  const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
  int pages = path != NULL ? count_pages(path) : -1;
  if (path != NULL)
    (*env)->ReleaseStringUTFChars(env, jpath, path);
  loaded_pages = pages > 0 ? pages : 0;
  engine_state = pages > 0 ? STATE_READY : STATE_IDLE;
  pthread_mutex_unlock(&engine_lock);
  return pages;
}

/* 3x5 block digits, one row a string, '#' marks a block. */
static const char *DIGITS[10][5] = {
  { "###", "#.#", "#.#", "#.#", "###" }, { ".#.", "##.", ".#.", ".#.", "###" },
  { "###", "..#", "###", "#..", "###" }, { "###", "..#", "###", "..#", "###" },
  { "#.#", "#.#", "###", "..#", "..#" }, { "###", "#..", "###", "..#", "###" },
  { "###", "#..", "###", "#.#", "###" }, { "###", "..#", "..#", "..#", "..#" },
  { "###", "#.#", "###", "#.#", "###" }, { "###", "#.#", "###", "..#", "###" },
};

/* A white page with the page number in dark block digits across its top middle. */
static void draw_page(unsigned char *gray, int w, int h, int number)
{
  memset(gray, 255, (size_t) w * h);
  char text[16];
  int len = snprintf(text, sizeof text, "%d", number);
  int cells = len * 4 - 1; /* 3 cells a digit, 1 between digits */
  int block = (w * 6 / 10) / cells;
  if (block > h / 10)
    block = h / 10;
  if (block < 1)
    block = 1;
  int x0 = (w - cells * block) / 2;
  int y0 = h / 10;
  for (int d = 0; d < len; d++)
    for (int r = 0; r < 5; r++)
      for (int c = 0; c < 3; c++) {
        if (DIGITS[text[d] - '0'][r][c] != '#')
          continue;
        for (int y = y0 + r * block; y < y0 + (r + 1) * block && y < h; y++)
          for (int x = x0 + (d * 4 + c) * block; x < x0 + (d * 4 + c + 1) * block && x < w; x++)
            if (x >= 0 && y >= 0)
              gray[(size_t) y * w + x] = 32;
      }
}

static int write_jpeg(const char *path, const unsigned char *gray, int w, int h)
{
  FILE *f = fopen(path, "wb");
  if (f == NULL)
    return -1;
  struct jpeg_compress_struct cinfo;
  struct jpeg_error_mgr jerr;
  cinfo.err = jpeg_std_error(&jerr);
  jpeg_create_compress(&cinfo);
  jpeg_stdio_dest(&cinfo, f);
  cinfo.image_width = w;
  cinfo.image_height = h;
  cinfo.input_components = 1;
  cinfo.in_color_space = JCS_GRAYSCALE;
  jpeg_set_defaults(&cinfo);
  jpeg_set_quality(&cinfo, 85, TRUE);
  jpeg_start_compress(&cinfo, TRUE);
  while (cinfo.next_scanline < cinfo.image_height) {
    JSAMPROW row = (JSAMPROW) (gray + (size_t) cinfo.next_scanline * w);
    jpeg_write_scanlines(&cinfo, &row, 1);
  }
  jpeg_finish_compress(&cinfo);
  jpeg_destroy_compress(&cinfo);
  return fclose(f) == 0 ? 0 : -1;
}

/* Writes page i to outFolder + "page-%04d.jpg" through a temporary name, so it appears whole. */
static int render_page(const char *folder, int i, int boxW, int boxH)
{
  /* A4 portrait, 210 x 297, fitted into the box. */
  int w = boxW, h = (int) ((long) boxW * 297 / 210);
  if (h > boxH) {
    h = boxH;
    w = (int) ((long) boxH * 210 / 297);
  }
  if (w < 1)
    w = 1;
  if (h < 1)
    h = 1;
  size_t n = strlen(folder) + 64;
  char *path = malloc(n), *tmp = malloc(n);
  unsigned char *gray = malloc((size_t) w * h);
  int rc = -1;
  if (path != NULL && tmp != NULL && gray != NULL) {
    snprintf(path, n, "%spage-%04d.jpg", folder, i);
    snprintf(tmp, n, "%s.part-%ld", path, (long) getpid());
    draw_page(gray, w, h, i + 1);
    rc = write_jpeg(tmp, gray, w, h);
    if (rc == 0)
      rc = rename(tmp, path) == 0 ? 0 : -1;
    if (rc != 0)
      unlink(tmp);
  }
  free(path);
  free(tmp);
  free(gray);
  return rc;
}

JNIEXPORT jint JNICALL Java_com_telverel_wifidocutil_PicselJniWrapper_picselGenThumb(
    JNIEnv *env, jclass cls, jint scale, jint fromPage, jint toPage, jint w, jint h,
    jstring jfolder, jboolean big)
{
  if (jfolder == NULL)
    return -1;
  pthread_mutex_lock(&engine_lock);
  int rc = -1;
  if (loaded_pages > 0 && fromPage >= 0 && fromPage <= toPage && toPage < loaded_pages
      && w > 0 && h > 0) {
    engine_state = STATE_BUSY;
    const char *folder = (*env)->GetStringUTFChars(env, jfolder, NULL);
    rc = folder != NULL ? 0 : -1;
    for (int i = fromPage; rc == 0 && i <= toPage; i++)
      rc = render_page(folder, i, w, h);
    if (folder != NULL)
      (*env)->ReleaseStringUTFChars(env, jfolder, folder);
    engine_state = STATE_READY;
  }
  pthread_mutex_unlock(&engine_lock);
  return rc;
}

JNIEXPORT jint JNICALL Java_com_telverel_wifidocutil_PicselJniWrapper_getPicselState(
    JNIEnv *env, jclass cls)
{
  return engine_state;
}

JNIEXPORT void JNICALL Java_com_telverel_wifidocutil_PicselJniWrapper_picselFinalise(
    JNIEnv *env, jclass cls)
{
  pthread_mutex_lock(&engine_lock);
  loaded_pages = 0;
  engine_state = STATE_IDLE;
  pthread_mutex_unlock(&engine_lock);
}

/* Packs the rows of the inclusive rectangle to the start of buf; bpp is bits per pixel. */
JNIEXPORT void JNICALL Java_com_telverel_wifidocutil_PicselJniWrapper_NoMask(
    JNIEnv *env, jclass cls, jbyteArray jbuf, jint bmW, jint bmH, jint top, jint left,
    jint bottom, jint right, jint bpp)
{
  int bytes = bpp / 8;
  if (jbuf == NULL || bytes <= 0 || left < 0 || top < 0 || right < left || bottom < top
      || right >= bmW || bottom >= bmH)
    return;
  if ((*env)->GetArrayLength(env, jbuf) < (jsize) ((long) bmW * bmH * bytes))
    return;
  jbyte *buf = (*env)->GetPrimitiveArrayCritical(env, jbuf, NULL);
  if (buf == NULL)
    return;
  size_t rowBytes = (size_t) (right - left + 1) * bytes;
  for (int r = top; r <= bottom; r++)
    memmove(buf + (size_t) (r - top) * rowBytes, buf + ((size_t) r * bmW + left) * bytes, rowBytes);
  (*env)->ReleasePrimitiveArrayCritical(env, jbuf, buf, 0);
}

/* ---- device daemons: none on this machine ---- */

JNIEXPORT void JNICALL Java_com_telverel_util_FbJni_setFbServerType(JNIEnv *env, jclass cls, jint type)
{
}

JNIEXPORT void JNICALL Java_com_telverel_util_FbJni_setFbPath(JNIEnv *env, jclass cls, jstring path)
{
}

/* -4: no frame buffer and no capture server, give up. */
JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_initFb(JNIEnv *env, jclass cls)
{
  return -4;
}

JNIEXPORT void JNICALL Java_com_telverel_util_FbJni_cleanUpFb(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_telverel_util_FbJni_stopFbServer(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_telverel_util_AudioJni_stopAudioServer(JNIEnv *env, jclass cls)
{
}

/* No multi-touch input device. */
JNIEXPORT jint JNICALL Java_com_telverel_util_InputUtilJni_openMtEvent(JNIEnv *env, jclass cls)
{
  return -1;
}

JNIEXPORT void JNICALL Java_com_telverel_util_InputUtilJni_cleanUp(JNIEnv *env, jclass cls)
{
}

/* ---- NV21 frames: w x h luma, then h/2 rows of w/2 interleaved V,U pairs ---- */

JNIEXPORT void JNICALL Java_com_telverel_util_ImageUtilJni_mirrorYUV420(
    JNIEnv *env, jclass cls, jbyteArray jdata, jint w, jint h)
{
  if (jdata == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, jdata) < w * h * 3 / 2)
    return;
  jbyte *d = (*env)->GetPrimitiveArrayCritical(env, jdata, NULL);
  if (d == NULL)
    return;
  for (int y = 0; y < h; y++) {
    jbyte *row = d + (size_t) y * w;
    for (int a = 0, b = w - 1; a < b; a++, b--) {
      jbyte t = row[a];
      row[a] = row[b];
      row[b] = t;
    }
  }
  jbyte *uv = d + (size_t) w * h;
  for (int y = 0; y < h / 2; y++) {
    jbyte *row = uv + (size_t) y * w;
    for (int a = 0, b = w / 2 - 1; a < b; a++, b--) {
      jbyte v = row[2 * a], u = row[2 * a + 1];
      row[2 * a] = row[2 * b];
      row[2 * a + 1] = row[2 * b + 1];
      row[2 * b] = v;
      row[2 * b + 1] = u;
    }
  }
  (*env)->ReleasePrimitiveArrayCritical(env, jdata, d, 0);
}

/* Moves the element at (x, y) of a w x h grid to its place after a clockwise turn. */
static size_t turned(int x, int y, int w, int h, int degrees)
{
  switch (degrees) {
  case 90:
    return (size_t) x * h + (h - 1 - y);
  case 180:
    return (size_t) (h - 1 - y) * w + (w - 1 - x);
  default: /* 270 */
    return (size_t) (w - 1 - x) * h + y;
  }
}

JNIEXPORT void JNICALL Java_com_telverel_util_ImageUtilJni_rotateYUV420(
    JNIEnv *env, jclass cls, jbyteArray jdata, jint w, jint h, jint degrees)
{
  if (degrees != 90 && degrees != 180 && degrees != 270)
    return;
  size_t size = (size_t) w * h * 3 / 2;
  if (jdata == NULL || w <= 0 || h <= 0 || (size_t) (*env)->GetArrayLength(env, jdata) < size)
    return;
  jbyte *src = malloc(size);
  if (src == NULL)
    return;
  jbyte *d = (*env)->GetPrimitiveArrayCritical(env, jdata, NULL);
  if (d == NULL) {
    free(src);
    return;
  }
  memcpy(src, d, size);
  for (int y = 0; y < h; y++)
    for (int x = 0; x < w; x++)
      d[turned(x, y, w, h, degrees)] = src[(size_t) y * w + x];
  jbyte *uvSrc = src + (size_t) w * h, *uvDst = d + (size_t) w * h;
  for (int y = 0; y < h / 2; y++)
    for (int x = 0; x < w / 2; x++) {
      size_t to = turned(x, y, w / 2, h / 2, degrees) * 2, from = ((size_t) y * (w / 2) + x) * 2;
      uvDst[to] = uvSrc[from];
      uvDst[to + 1] = uvSrc[from + 1];
    }
  (*env)->ReleasePrimitiveArrayCritical(env, jdata, d, 0);
  free(src);
}
