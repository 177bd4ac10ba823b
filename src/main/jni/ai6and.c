/*
 * libAI6And: the native part of the engine, loaded by GameEngine (System.loadLibrary("AI6And")).
 * It holds the decoders of common/LzDecode and the pixel operations of layer/Layer.
 *
 * LZ FORMAT (every packed stream: archive entries, .akb and .a16 pixel and mask streams).
 * LZSS without a preset window; stubs/lz.py writes the same.
 *   The stream is a run of groups. A group is one flag byte followed by up to 8 items; bit i of
 *   the flag byte (LSB first, i = 0..7) describes item i:
 *     1: a literal, one byte, copied to the output.
 *     0: a back-reference, two bytes b0 b1:
 *          distance = 1 + (b0 | (b1 >> 4) << 8)   (1..4096, counted back from the output end)
 *          length   = (b1 & 0x0F) + 3              (3..18)
 *        the bytes are copied one at a time from output[pos - distance], so a reference may
 *        overlap the bytes it writes (distance 1, length 18 repeats the last byte 18 times).
 *   Decoding stops when the wanted output size is reached or the input runs out; unused bits of
 *   the last flag byte are 0 and ignored. A reference reaching before the output start is an error.
 *
 * DECODERS (LzDecode). Offsets and strides into the Java pixel arrays are in BYTES, as Layer's
 * getFullColorIndex / getByteSize / getHighColorRowOffset / getHighColorByteSize / getMaskRowOffset
 * give them (element index = byte offset / element size).
 *   DecodeBuffer(buf, offset, size, sizeBits, bufferSize): the packed bytes are buf[offset ..
 *     offset+size), the output goes to buf[0 .. bufferSize); sizeBits is unused (always 0).
 *     Returns the number of bytes written, or -1 for a bad stream or buffer.
 *   DecodeLayerNN(buf, offset, available, dest, destOffset, destV, top, destH[, bits]): the stream
 *     buf[offset .. offset+available) holds destH rows of `top` pixels (top is the row WIDTH, as
 *     TiledLayerImage and LzLayerImage pass it), stored bottom row first: stream row r goes to
 *     byte offset destOffset + r * destV (destV is the signed row step, negative = bottom-up).
 *     Pixel bytes in the stream:
 *       32: 4 bytes B, G, R, A  (the ARGB int in little-endian order)
 *       24: 3 bytes B, G, R; alpha = bits (the low byte of the .akb flags; 0xFF = opaque)
 *       16: 2 bytes, a little-endian RGB565 short
 *        8: 1 byte, alpha
 *     Rows that would fall outside dest are skipped; a short stream leaves its missing pixels 0.
 *
 * LAYERS. Format 1 = int[] ARGB (fullColorPixels); format 2 = short[] RGB565 (highColorPixels)
 * plus byte[] alpha (highColorMask). Every operation works on ARGB values: a format-2 pixel reads
 * as its 565 colour widened to 8 bits with its mask byte as alpha, and writes back narrowed; the
 * two layers of an operation may have different formats. Rects are clipped to both layers.
 * lerp(x, y, a) = (x * (255 - a) + y * a) / 255 per colour channel.
 *   Clear        d = 0
 *   Paint        overwrite: d = colour; else d.rgb = colour.rgb (d.a kept)
 *   Filter       d.rgb = lerp(d.rgb, c.rgb, c.a), d.a kept
 *   LayerPaint   d = c OVER d (alpha compositing, below)
 *   Half         d.rgb = d.rgb / 2, d.a kept
 *   MaskSet      d.a = value
 *   Copy         overwrite: d = s; else d.rgb = s.rgb (d.a kept)
 *   Blend        d.rgb = lerp(d.rgb, s.rgb, value), d.a kept
 *   Mask         d.rgb = lerp(d.rgb, s.rgb, s.a), d.a kept   (draw through the source's alpha)
 *   BlendMask    as Mask with s.a * value / 255
 *   Layer        d = s OVER d
 *   LayerBlend   as Layer with s.a * value / 255
 *   Trans        d = s unless s's colour equals the key colour (RGB only; compared as RGB565
 *                when the source is format 2)
 *   OVER: oa = sa + da * (255 - sa) / 255; o.c = min(255, (s.c * sa * 255 + d.c * da * (255 - sa)) / (oa * 255))
 *   CopyAlphaBuffer: dst[i] = image[i] >>> 24; SetAlphaBuffer: image[i] alpha = buffer[i].
 *   MaskSetBinaryTrans (rule transition step on this layer's alpha, rect l, t, w, h):
 *     r = rule[(t+y) * lower + l+x] (0..255), a0 = saved[(t+y) * width + l+x] (the layer's alpha
 *     saved by copyAlphaBytes), k = clamp(level - r, 0, 256) with level = m (0..512);
 *     invert: a = a0 * k / 256 (the layer appears), else a = a0 * (256 - k) / 256 (it vanishes).
 *     n and l (the callers' spread and step) are not needed by this formula.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* ---------------------------------------------------------------- LZ */

static long lz_decode(const uint8_t *in, size_t in_len, uint8_t *out, size_t out_cap)
{
    size_t ip = 0, op = 0;
    while (op < out_cap && ip < in_len) {
        unsigned flags = in[ip++];
        for (int bit = 0; bit < 8 && op < out_cap; bit++) {
            if (flags & (1u << bit)) {
                if (ip >= in_len)
                    return (long) op;
                out[op++] = in[ip++];
            } else {
                if (ip + 1 >= in_len)
                    return (long) op;
                size_t dist = 1 + (in[ip] | ((size_t) (in[ip + 1] >> 4) << 8));
                size_t len = (in[ip + 1] & 0x0F) + 3;
                ip += 2;
                if (dist > op)
                    return -1;
                while (len-- > 0 && op < out_cap) {
                    out[op] = out[op - dist];
                    op++;
                }
            }
        }
    }
    return (long) op;
}

/* The bytes of a ByteBuffer: a direct buffer's memory, or a heap buffer's array (pinned). */
typedef struct {
    uint8_t *base;
    size_t len;
    jbyteArray array;
    jbyte *elems;
} Bytes;

static int bytes_get(JNIEnv *env, jobject buffer, Bytes *b)
{
    memset(b, 0, sizeof *b);
    if (buffer == NULL)
        return 0;
    b->base = (*env)->GetDirectBufferAddress(env, buffer);
    if (b->base != NULL) {
        jlong cap = (*env)->GetDirectBufferCapacity(env, buffer);
        b->len = cap > 0 ? (size_t) cap : 0;
        return 1;
    }
    jclass cls = (*env)->GetObjectClass(env, buffer);
    jmethodID hasArray = (*env)->GetMethodID(env, cls, "hasArray", "()Z");
    jmethodID array = (*env)->GetMethodID(env, cls, "array", "()[B");
    jmethodID arrayOffset = (*env)->GetMethodID(env, cls, "arrayOffset", "()I");
    if (hasArray == NULL || array == NULL || arrayOffset == NULL
            || !(*env)->CallBooleanMethod(env, buffer, hasArray) || (*env)->ExceptionCheck(env))
        return 0;
    b->array = (*env)->CallObjectMethod(env, buffer, array);
    if ((*env)->ExceptionCheck(env) || b->array == NULL)
        return 0;
    jint start = (*env)->CallIntMethod(env, buffer, arrayOffset);
    if ((*env)->ExceptionCheck(env))
        return 0;
    jsize n = (*env)->GetArrayLength(env, b->array);
    b->elems = (*env)->GetByteArrayElements(env, b->array, NULL);
    if (b->elems == NULL || start < 0 || start > n)
        return 0;
    b->base = (uint8_t *) b->elems + start;
    b->len = (size_t) (n - start);
    return 1;
}

static void bytes_release(JNIEnv *env, Bytes *b, int changed)
{
    if (b->elems != NULL)
        (*env)->ReleaseByteArrayElements(env, b->array, b->elems, changed ? 0 : JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_jp_evdavio_jokei3trial_common_LzDecode_DecodeBuffer(JNIEnv *env, jclass cls,
        jobject source, jint offset, jint size, jint sizeBits, jint bufferSize)
{
    (void) cls;
    (void) sizeBits;
    Bytes b;
    long result = -1;
    if (bytes_get(env, source, &b) && offset >= 0 && size >= 0 && bufferSize >= 0
            && (size_t) offset <= b.len) {
        size_t in_len = (size_t) size;
        if (in_len > b.len - (size_t) offset)
            in_len = b.len - (size_t) offset;
        size_t out_cap = (size_t) bufferSize < b.len ? (size_t) bufferSize : b.len;
        /* The packed bytes are copied out first, so the output may cover them. */
        uint8_t *in = malloc(in_len ? in_len : 1);
        if (in != NULL) {
            memcpy(in, b.base + offset, in_len);
            result = lz_decode(in, in_len, b.base, out_cap);
            free(in);
        }
    }
    bytes_release(env, &b, result >= 0);
    return (jint) result;
}

/* Decodes rows * width * bpp bytes of the stream into a zeroed buffer (caller frees). */
static uint8_t *decode_pixels(JNIEnv *env, jobject source, jint offset, jint available, jint width, jint rows,
        int bpp)
{
    if (width <= 0 || rows <= 0 || offset < 0 || available < 0)
        return NULL;
    Bytes b;
    uint8_t *pixels = NULL;
    if (bytes_get(env, source, &b) && (size_t) offset <= b.len) {
        size_t in_len = (size_t) available;
        if (in_len > b.len - (size_t) offset)
            in_len = b.len - (size_t) offset;
        size_t out_len = (size_t) width * (size_t) rows * (size_t) bpp;
        pixels = calloc(out_len, 1);
        if (pixels != NULL)
            lz_decode(b.base + offset, in_len, pixels, out_len);
    }
    bytes_release(env, &b, 0);
    return pixels;
}

/* Element index of stream row r, or -1 when the row doesn't fit in an array of n elements. */
static long row_start(jint destOffset, jint destV, int r, int esize, jint width, jsize n)
{
    long long byteOffset = (long long) destOffset + (long long) r * destV;
    if (byteOffset < 0)
        return -1;
    long long index = byteOffset / esize;
    return index + width <= n ? (long) index : -1;
}

static void decode_layer(JNIEnv *env, jobject source, jint offset, jint available, jarray dest, jint destOffset,
        jint destV, jint width, jint rows, int bpp, int esize, int alpha)
{
    if (dest == NULL)
        return;
    uint8_t *pixels = decode_pixels(env, source, offset, available, width, rows, bpp);
    if (pixels == NULL)
        return;
    jsize n = (*env)->GetArrayLength(env, dest);
    uint8_t *d = (*env)->GetPrimitiveArrayCritical(env, dest, NULL);
    if (d != NULL) {
        for (int r = 0; r < rows; r++) {
            long start = row_start(destOffset, destV, r, esize, width, n);
            if (start < 0)
                continue;
            const uint8_t *p = pixels + (size_t) r * width * bpp;
            for (int x = 0; x < width; x++, p += bpp) {
                switch (bpp) {
                case 4:
                    ((jint *) d)[start + x] = (jint) (p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24);
                    break;
                case 3:
                    ((jint *) d)[start + x] = (jint) (p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) alpha << 24);
                    break;
                case 2:
                    ((jshort *) d)[start + x] = (jshort) (p[0] | p[1] << 8);
                    break;
                default:
                    ((jbyte *) d)[start + x] = (jbyte) p[0];
                    break;
                }
            }
        }
        (*env)->ReleasePrimitiveArrayCritical(env, dest, d, 0);
    }
    free(pixels);
}

JNIEXPORT void JNICALL Java_jp_evdavio_jokei3trial_common_LzDecode_DecodeLayer32(JNIEnv *env, jclass cls,
        jobject source, jint offset, jint available, jintArray dest, jint destOffset, jint destV, jint top, jint destH)
{
    (void) cls;
    decode_layer(env, source, offset, available, dest, destOffset, destV, top, destH, 4, 4, 0);
}

JNIEXPORT void JNICALL Java_jp_evdavio_jokei3trial_common_LzDecode_DecodeLayer24(JNIEnv *env, jclass cls,
        jobject source, jint offset, jint available, jintArray dest, jint destOffset, jint destV, jint top, jint destH,
        jint bits)
{
    (void) cls;
    decode_layer(env, source, offset, available, dest, destOffset, destV, top, destH, 3, 4, bits & 0xFF);
}

JNIEXPORT void JNICALL Java_jp_evdavio_jokei3trial_common_LzDecode_DecodeLayer16(JNIEnv *env, jclass cls,
        jobject source, jint offset, jint available, jshortArray dest, jint destOffset, jint destV, jint top,
        jint destH)
{
    (void) cls;
    decode_layer(env, source, offset, available, dest, destOffset, destV, top, destH, 2, 2, 0);
}

JNIEXPORT void JNICALL Java_jp_evdavio_jokei3trial_common_LzDecode_DecodeLayer8(JNIEnv *env, jclass cls,
        jobject source, jint offset, jint available, jbyteArray dest, jint destOffset, jint destV, jint top, jint destH)
{
    (void) cls;
    decode_layer(env, source, offset, available, dest, destOffset, destV, top, destH, 1, 1, 0);
}

/* ---------------------------------------------------------------- Layer */

static jfieldID fWidth, fHeight, fFormat, fFull, fHigh, fMask;

JNIEXPORT jboolean JNICALL Java_jp_evdavio_jokei3trial_layer_Layer_nativeInitClass(JNIEnv *env, jclass cls)
{
    fWidth = (*env)->GetFieldID(env, cls, "width", "I");
    fHeight = (*env)->GetFieldID(env, cls, "height", "I");
    fFormat = (*env)->GetFieldID(env, cls, "format", "I");
    fFull = (*env)->GetFieldID(env, cls, "fullColorPixels", "[I");
    fHigh = (*env)->GetFieldID(env, cls, "highColorPixels", "[S");
    fMask = (*env)->GetFieldID(env, cls, "highColorMask", "[B");
    return fWidth && fHeight && fFormat && fFull && fHigh && fMask ? JNI_TRUE : JNI_FALSE;
}

typedef struct {
    int w, h, fmt;
    jarray pixels, mask;
    uint32_t *p32;
    uint16_t *p16;
    uint8_t *p8;
} Lyr;

/* Reads a layer's fields; 0 when it holds no usable pixels. */
static int lyr_open(JNIEnv *env, jobject obj, Lyr *L)
{
    memset(L, 0, sizeof *L);
    if (obj == NULL)
        return 0;
    L->w = (*env)->GetIntField(env, obj, fWidth);
    L->h = (*env)->GetIntField(env, obj, fHeight);
    L->fmt = (*env)->GetIntField(env, obj, fFormat);
    if (L->w <= 0 || L->h <= 0)
        return 0;
    jsize n = (jsize) L->w * L->h;
    if (L->fmt == 1) {
        L->pixels = (*env)->GetObjectField(env, obj, fFull);
        return L->pixels != NULL && (*env)->GetArrayLength(env, L->pixels) >= n;
    }
    if (L->fmt == 2) {
        L->pixels = (*env)->GetObjectField(env, obj, fHigh);
        L->mask = (*env)->GetObjectField(env, obj, fMask);
        return L->pixels != NULL && L->mask != NULL && (*env)->GetArrayLength(env, L->pixels) >= n
                && (*env)->GetArrayLength(env, L->mask) >= n;
    }
    return 0;
}

static int lyr_lock(JNIEnv *env, Lyr *L)
{
    if (L->fmt == 1) {
        L->p32 = (*env)->GetPrimitiveArrayCritical(env, L->pixels, NULL);
        return L->p32 != NULL;
    }
    L->p16 = (*env)->GetPrimitiveArrayCritical(env, L->pixels, NULL);
    if (L->p16 == NULL)
        return 0;
    L->p8 = (*env)->GetPrimitiveArrayCritical(env, L->mask, NULL);
    if (L->p8 == NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, L->pixels, L->p16, 0);
        return 0;
    }
    return 1;
}

static void lyr_unlock(JNIEnv *env, Lyr *L)
{
    if (L->fmt == 1) {
        (*env)->ReleasePrimitiveArrayCritical(env, L->pixels, L->p32, 0);
    } else {
        (*env)->ReleasePrimitiveArrayCritical(env, L->mask, L->p8, 0);
        (*env)->ReleasePrimitiveArrayCritical(env, L->pixels, L->p16, 0);
    }
}

static uint16_t to565(uint32_t c)
{
    return (uint16_t) (((c >> 19) & 0x1F) << 11 | ((c >> 10) & 0x3F) << 5 | ((c >> 3) & 0x1F));
}

static uint32_t get_px(const Lyr *L, size_t i)
{
    if (L->fmt == 1)
        return L->p32[i];
    uint32_t p = L->p16[i];
    uint32_t r = (p >> 11) & 0x1F, g = (p >> 5) & 0x3F, b = p & 0x1F;
    r = r << 3 | r >> 2;
    g = g << 2 | g >> 4;
    b = b << 3 | b >> 2;
    return (uint32_t) L->p8[i] << 24 | r << 16 | g << 8 | b;
}

static void put_px(Lyr *L, size_t i, uint32_t c)
{
    if (L->fmt == 1) {
        L->p32[i] = c;
    } else {
        L->p16[i] = to565(c);
        L->p8[i] = (uint8_t) (c >> 24);
    }
}

static uint32_t ch(uint32_t c, int shift)
{
    return (c >> shift) & 0xFF;
}

/* Colour channels of lerp(d, s, a) with alpha `alpha`. */
static uint32_t mix(uint32_t d, uint32_t s, uint32_t a, uint32_t alpha)
{
    uint32_t out = alpha << 24;
    for (int sh = 0; sh < 24; sh += 8)
        out |= ((ch(d, sh) * (255 - a) + ch(s, sh) * a) / 255) << sh;
    return out;
}

/* s OVER d, where s counts with alpha sa. */
static uint32_t over(uint32_t d, uint32_t s, uint32_t sa)
{
    uint32_t da = d >> 24;
    uint32_t oa = sa + da * (255 - sa) / 255;
    if (oa == 0)
        return 0;
    uint32_t out = oa << 24;
    for (int sh = 0; sh < 24; sh += 8) {
        uint32_t c = (ch(s, sh) * sa * 255 + ch(d, sh) * da * (255 - sa)) / (oa * 255);
        out |= (c > 255 ? 255 : c) << sh;
    }
    return out;
}

enum { CLEAR, PAINT, PAINT_RGB, FILTER, LAYER_PAINT, HALF, MASK_SET, COPY, COPY_RGB, BLEND, MASK, BLEND_MASK,
        LAYER, LAYER_BLEND, TRANS, TRANS565 };

/* New value of destination pixel d; s is the source pixel or the colour, v the operation's value. */
static uint32_t combine(int op, uint32_t d, uint32_t s, uint32_t v)
{
    switch (op) {
    case CLEAR:
        return 0;
    case PAINT:
    case COPY:
        return s;
    case PAINT_RGB:
    case COPY_RGB:
        return (d & 0xFF000000u) | (s & 0xFFFFFF);
    case FILTER:
        return mix(d, s, s >> 24, d >> 24);
    case LAYER_PAINT:
    case LAYER:
        return over(d, s, s >> 24);
    case HALF:
        return (d & 0xFF000000u) | ((d >> 1) & 0x7F7F7F);
    case MASK_SET:
        return (d & 0xFFFFFF) | v << 24;
    case BLEND:
        return mix(d, s, v, d >> 24);
    case MASK:
        return mix(d, s, s >> 24, d >> 24);
    case BLEND_MASK:
        return mix(d, s, (s >> 24) * v / 255, d >> 24);
    case LAYER_BLEND:
        return over(d, s, (s >> 24) * v / 255);
    case TRANS:
        return (s & 0xFFFFFF) == (v & 0xFFFFFF) ? d : s;
    case TRANS565:
        return to565(s) == to565(v) ? d : s;
    }
    return d;
}

/* Clips a rect to 0..w, 0..h, moving a second origin (ox, oy) along with it. */
static void clip_rect(jint *l, jint *t, jint *w, jint *h, jint *ox, jint *oy, int lw, int lh)
{
    if (*l < 0) { *w += *l; *ox -= *l; *l = 0; }
    if (*t < 0) { *h += *t; *oy -= *t; *t = 0; }
    if (*l + *w > lw) *w = lw - *l;
    if (*t + *h > lh) *h = lh - *t;
}

/* A one-layer operation over this layer's rect, with colour or value c. */
static void apply1(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h, int op, uint32_t c)
{
    Lyr D;
    jint ox = 0, oy = 0;
    if (!lyr_open(env, thiz, &D))
        return;
    clip_rect(&l, &t, &w, &h, &ox, &oy, D.w, D.h);
    if (w <= 0 || h <= 0 || !lyr_lock(env, &D))
        return;
    for (int y = 0; y < h; y++) {
        size_t row = (size_t) (t + y) * D.w + l;
        for (int x = 0; x < w; x++)
            put_px(&D, row + x, combine(op, get_px(&D, row + x), c, c));
    }
    lyr_unlock(env, &D);
}

/* A two-layer operation: this layer's rect (l, t, w, h) takes src's rect at (sl, st). */
static void apply2(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h, jobject src, jint sl, jint st, int op,
        uint32_t v)
{
    Lyr D, S;
    if (!lyr_open(env, thiz, &D) || !lyr_open(env, src, &S))
        return;
    clip_rect(&l, &t, &w, &h, &sl, &st, D.w, D.h);
    clip_rect(&sl, &st, &w, &h, &l, &t, S.w, S.h);
    if (w <= 0 || h <= 0)
        return;
    if (op == TRANS && S.fmt == 2)
        op = TRANS565;
    /* The source rect is read out first, so src may be this same layer. */
    uint32_t *tmp = malloc((size_t) w * h * sizeof *tmp);
    if (tmp == NULL)
        return;
    if (lyr_lock(env, &S)) {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                tmp[(size_t) y * w + x] = get_px(&S, (size_t) (st + y) * S.w + sl + x);
        lyr_unlock(env, &S);
        if (lyr_lock(env, &D)) {
            for (int y = 0; y < h; y++) {
                size_t row = (size_t) (t + y) * D.w + l;
                for (int x = 0; x < w; x++)
                    put_px(&D, row + x, combine(op, get_px(&D, row + x), tmp[(size_t) y * w + x], v));
            }
            lyr_unlock(env, &D);
        }
    }
    free(tmp);
}

#define LAYER_FN(name) JNICALL Java_jp_evdavio_jokei3trial_layer_Layer_##name

JNIEXPORT void LAYER_FN(nativeClear)(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h)
{
    apply1(env, thiz, l, t, w, h, CLEAR, 0);
}

JNIEXPORT void LAYER_FN(nativePaint)(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h, jint color,
        jboolean overwrite)
{
    apply1(env, thiz, l, t, w, h, overwrite ? PAINT : PAINT_RGB, (uint32_t) color);
}

JNIEXPORT void LAYER_FN(nativeLayerPaint)(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h, jint color)
{
    apply1(env, thiz, l, t, w, h, LAYER_PAINT, (uint32_t) color);
}

JNIEXPORT void LAYER_FN(nativeFilter)(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h, jint color)
{
    apply1(env, thiz, l, t, w, h, FILTER, (uint32_t) color);
}

JNIEXPORT void LAYER_FN(nativeHalf)(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h)
{
    apply1(env, thiz, l, t, w, h, HALF, 0);
}

JNIEXPORT void LAYER_FN(nativeMaskSet)(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h, jint value)
{
    apply1(env, thiz, l, t, w, h, MASK_SET, (uint32_t) (value < 0 ? 0 : value > 255 ? 255 : value));
}

JNIEXPORT void LAYER_FN(nativeCopy)(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h, jobject src,
        jint sl, jint st, jboolean overwrite)
{
    apply2(env, thiz, l, t, w, h, src, sl, st, overwrite ? COPY : COPY_RGB, 0);
}

JNIEXPORT void LAYER_FN(nativeBlend)(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h, jobject src,
        jint sl, jint st, jint value)
{
    apply2(env, thiz, l, t, w, h, src, sl, st, BLEND, (uint32_t) (value < 0 ? 0 : value > 255 ? 255 : value));
}

JNIEXPORT void LAYER_FN(nativeMask)(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h, jobject src,
        jint sl, jint st)
{
    apply2(env, thiz, l, t, w, h, src, sl, st, MASK, 0);
}

JNIEXPORT void LAYER_FN(nativeBlendMask)(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h, jobject src,
        jint sl, jint st, jint value)
{
    apply2(env, thiz, l, t, w, h, src, sl, st, BLEND_MASK, (uint32_t) (value < 0 ? 0 : value > 255 ? 255 : value));
}

JNIEXPORT void LAYER_FN(nativeLayer)(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h, jobject src,
        jint sl, jint st)
{
    apply2(env, thiz, l, t, w, h, src, sl, st, LAYER, 0);
}

JNIEXPORT void LAYER_FN(nativeLayerBlend)(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h, jobject src,
        jint sl, jint st, jint value)
{
    apply2(env, thiz, l, t, w, h, src, sl, st, LAYER_BLEND, (uint32_t) (value < 0 ? 0 : value > 255 ? 255 : value));
}

JNIEXPORT void LAYER_FN(nativeTrans)(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h, jobject src,
        jint sl, jint st, jint color)
{
    apply2(env, thiz, l, t, w, h, src, sl, st, TRANS, (uint32_t) color);
}

JNIEXPORT void LAYER_FN(nativeCopyAlphaBuffer)(JNIEnv *env, jclass cls, jbyteArray dst, jint length, jintArray image)
{
    (void) cls;
    if (dst == NULL || image == NULL)
        return;
    jsize n = (*env)->GetArrayLength(env, dst);
    jsize m = (*env)->GetArrayLength(env, image);
    if (length < n) n = length;
    if (m < n) n = m;
    if (n <= 0)
        return;
    uint8_t *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    if (d == NULL)
        return;
    uint32_t *p = (*env)->GetPrimitiveArrayCritical(env, image, NULL);
    if (p != NULL) {
        for (jsize i = 0; i < n; i++)
            d[i] = (uint8_t) (p[i] >> 24);
        (*env)->ReleasePrimitiveArrayCritical(env, image, p, JNI_ABORT);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
}

JNIEXPORT void LAYER_FN(nativeSetAlphaBuffer)(JNIEnv *env, jclass cls, jintArray image, jint length, jbyteArray buffer)
{
    (void) cls;
    if (image == NULL || buffer == NULL)
        return;
    jsize n = (*env)->GetArrayLength(env, image);
    jsize m = (*env)->GetArrayLength(env, buffer);
    if (length < n) n = length;
    if (m < n) n = m;
    if (n <= 0)
        return;
    uint32_t *p = (*env)->GetPrimitiveArrayCritical(env, image, NULL);
    if (p == NULL)
        return;
    uint8_t *b = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);
    if (b != NULL) {
        for (jsize i = 0; i < n; i++)
            p[i] = (p[i] & 0xFFFFFF) | (uint32_t) b[i] << 24;
        (*env)->ReleasePrimitiveArrayCritical(env, buffer, b, JNI_ABORT);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, image, p, 0);
}

JNIEXPORT void LAYER_FN(nativeMaskSetBinaryTrans)(JNIEnv *env, jobject thiz, jint l, jint t, jint w, jint h,
        jbyteArray saved, jbyteArray rule, jint lower, jfloat m, jfloat n, jfloat step, jboolean invert)
{
    (void) n;
    (void) step;
    Lyr D;
    jint ox = 0, oy = 0;
    if (saved == NULL || rule == NULL || lower <= 0 || !lyr_open(env, thiz, &D))
        return;
    clip_rect(&l, &t, &w, &h, &ox, &oy, D.w, D.h);
    if (l + w > lower)
        w = lower - l;
    jsize savedLen = (*env)->GetArrayLength(env, saved);
    jsize ruleLen = (*env)->GetArrayLength(env, rule);
    if (w <= 0 || h <= 0 || (long long) (t + h - 1) * lower + l + w > ruleLen
            || (long long) (t + h - 1) * D.w + l + w > savedLen)
        return;
    uint8_t *a0 = (*env)->GetPrimitiveArrayCritical(env, saved, NULL);
    if (a0 == NULL)
        return;
    uint8_t *r = (*env)->GetPrimitiveArrayCritical(env, rule, NULL);
    if (r != NULL) {
        if (lyr_lock(env, &D)) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    size_t i = (size_t) (t + y) * D.w + l + x;
                    float k = m - (float) r[(size_t) (t + y) * lower + l + x];
                    uint32_t ki = k <= 0 ? 0 : k >= 256 ? 256 : (uint32_t) k;
                    uint32_t a = a0[i] * (invert ? ki : 256 - ki) / 256;
                    put_px(&D, i, (get_px(&D, i) & 0xFFFFFF) | a << 24);
                }
            }
            lyr_unlock(env, &D);
        }
        (*env)->ReleasePrimitiveArrayCritical(env, rule, r, JNI_ABORT);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, saved, a0, JNI_ABORT);
}
