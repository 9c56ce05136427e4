/* The native methods of EraserActivity: the auto tool's flood fill and the extractor's watershed. */
#include <jni.h>
#include <stdlib.h>

#define KEEP ((jint) 0xFF0000FF)
#define REMOVE ((jint) 0xFFFF0000)
#define LEVELS 256

/* The largest difference of one colour channel (red, green or blue) between two ARGB colours. */
static int colorDistance(jint c1, jint c2) {
    int max = 0;
    for (int shift = 0; shift < 24; shift += 8) {
        int d = abs(((c1 >> shift) & 0xFF) - ((c2 >> shift) & 0xFF));
        if (d > max) {
            max = d;
        }
    }
    return max;
}

/* The 4 neighbours of pixel p, left, right, up and down; -1 for those outside the image. */
static void neighboursOf(int p, int width, int height, int neighbours[4]) {
    int x = p % width;
    int y = p / width;
    neighbours[0] = x > 0 ? p - 1 : -1;
    neighbours[1] = x < width - 1 ? p + 1 : -1;
    neighbours[2] = y > 0 ? p - width : -1;
    neighbours[3] = y < height - 1 ? p + width : -1;
}

/*
 * Clears to 0 the 4-connected pixels, from the cursor on, whose colour is within the activity's
 * autoThreshold of the cursor's colour. Transparent pixels stop the fill.
 */
JNIEXPORT void JNICALL Java_com_calrirel_arrmnke_yxbfbg_EraserActivity_nativeFloodFill(
        JNIEnv *env, jobject thiz, jintArray pixelArray, jint width, jint height, jint cursorX, jint cursorY) {
    jfieldID thresholdField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "autoThreshold", "D");
    int threshold = (int) (*env)->GetDoubleField(env, thiz, thresholdField);
    jint *pixels = (*env)->GetIntArrayElements(env, pixelArray, NULL);
    int *stack = malloc(sizeof(int) * width * height);
    int top = 0;
    jint seed = pixels[cursorY * width + cursorX];
    if ((seed >> 24) & 0xFF) {
        stack[top++] = cursorY * width + cursorX;
        pixels[cursorY * width + cursorX] = 0;
    }
    while (top > 0) {
        int p = stack[--top];
        int neighbours[4];
        neighboursOf(p, width, height, neighbours);
        for (int i = 0; i < 4; i++) {
            int q = neighbours[i];
            if (q >= 0 && ((pixels[q] >> 24) & 0xFF) && colorDistance(pixels[q], seed) <= threshold) {
                pixels[q] = 0;
                stack[top++] = q;
            }
        }
    }
    free(stack);
    (*env)->ReleaseIntArrayElements(env, pixelArray, pixels, 0);
}

/* A queue of pixels by level (the colour step to reach them), first in first out within a level. */
typedef struct {
    int *pixel;  /* the pixel, or ~pixel when it is reached from a remove marker */
    int *next;
    int count;
    int capacity;
    int head[LEVELS];
    int tail[LEVELS];
    int level;
} Queue;

static void push(Queue *queue, int pixel, int level) {
    if (queue->count == queue->capacity) {
        queue->capacity *= 2;
        queue->pixel = realloc(queue->pixel, sizeof(int) * queue->capacity);
        queue->next = realloc(queue->next, sizeof(int) * queue->capacity);
    }
    int e = queue->count++;
    queue->pixel[e] = pixel;
    queue->next[e] = -1;
    if (queue->head[level] < 0) {
        queue->head[level] = e;
    } else {
        queue->next[queue->tail[level]] = e;
    }
    queue->tail[level] = e;
    if (level < queue->level) {
        queue->level = level;
    }
}

/* Takes the entry of the cheapest level; returns 0 when the queue is empty. */
static int pop(Queue *queue, int *pixel) {
    while (queue->level < LEVELS && queue->head[queue->level] < 0) {
        queue->level++;
    }
    if (queue->level == LEVELS) {
        return 0;
    }
    int e = queue->head[queue->level];
    queue->head[queue->level] = queue->next[e];
    *pixel = queue->pixel[e];
    return 1;
}

/*
 * Grows the keep (blue) and remove (red) markers of resultPixels over the image in originalPixels,
 * the cheapest colour step first, and makes every pixel that remove wins transparent. Without at
 * least one marker of each kind it changes nothing and returns false.
 */
JNIEXPORT jboolean JNICALL Java_com_calrirel_arrmnke_yxbfbg_EraserActivity_nativeWaterShed(
        JNIEnv *env, jobject thiz, jintArray originalArray, jintArray resultArray, jint width, jint height) {
    int n = width * height;
    jint *original = (*env)->GetIntArrayElements(env, originalArray, NULL);
    jint *markers = (*env)->GetIntArrayElements(env, resultArray, NULL);
    Queue queue = { malloc(sizeof(int) * 2 * n), malloc(sizeof(int) * 2 * n), 0, 2 * n, {0}, {0}, 0 };
    for (int level = 0; level < LEVELS; level++) {
        queue.head[level] = -1;
    }
    int keeps = 0;
    int removes = 0;
    for (int p = 0; p < n; p++) {
        if (markers[p] == KEEP) {
            push(&queue, p, 0);
            keeps++;
        } else if (markers[p] == REMOVE) {
            push(&queue, ~p, 0);
            removes++;
        }
    }
    jboolean cut = keeps > 0 && removes > 0;
    if (cut) {
        /* 0: not reached yet, 1: keep, 2: remove. A pixel goes to the first marker that pops it. */
        unsigned char *label = calloc(n, 1);
        int entry;
        while (pop(&queue, &entry)) {
            int p = entry < 0 ? ~entry : entry;
            if (label[p]) {
                continue;
            }
            label[p] = entry < 0 ? 2 : 1;
            int neighbours[4];
            neighboursOf(p, width, height, neighbours);
            for (int i = 0; i < 4; i++) {
                int q = neighbours[i];
                if (q >= 0 && !label[q]) {
                    push(&queue, entry < 0 ? ~q : q, colorDistance(original[p], original[q]));
                }
            }
        }
        for (int p = 0; p < n; p++) {
            if (label[p] == 2) {
                original[p] = 0;
            }
        }
        free(label);
    }
    free(queue.pixel);
    free(queue.next);
    (*env)->ReleaseIntArrayElements(env, resultArray, markers, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, originalArray, original, cut ? 0 : JNI_ABORT);
    return cut;
}
