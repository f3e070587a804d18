/*
 * Stand-in for the capture card maker's native media library and the card behind it, so that
 * selbeVio Preview builds, starts and runs on a machine that has neither. It is not the real library:
 * it captures and renders nothing. It keeps each device's state, checks its input, and prints one line
 * on standard error for each call: what it got and what it answered (0 success, negative failure).
 * Its devices come from a text file, one a line: "video WIDTHxHEIGHT name", "audio name" (audio
 * capture) or "renderer name" (audio renderer). The path is in SELBEVIO_DEVICES, else stubs/devices.txt.
 */
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { OK = 0, NOT_READY = -1, BAD_ARGUMENT = -2, BAD_DEVICE = -3, BAD_STATE = -4, NO_WINDOW = -5 };

typedef struct { char szFriendlyDevName[128]; } DevInfo;
typedef struct { int videoWidth, videoHeight; } VideoFormat;
typedef struct { int left, top, right, bottom; } RECT;
typedef struct { int min, max, step, def, value; } Effect;

typedef struct
{
	int type, width, height;
	char name[128];
	int open, running, preview, mode, freeze, audio, renderer;
	void *window;
	RECT display, source; /* all 0: the whole area */
	Effect effect[6];
} Device;

/* brightness, contrast, hue, saturation, sharpness, gamma: min, max, step, default, value */
static const Effect effects[6] = { {-64, 64, 1, 0, 0}, {0, 95, 1, 32, 32}, {-180, 180, 1, 0, 0}, {0, 200, 1, 64, 64}, {0, 15, 1, 2, 2}, {72, 500, 1, 100, 100} };
static const char *kinds[3] = { "video", "audio", "renderer" };
static Device devices[64];
static int count, ready;

#define ANSWER(r, format, ...) do { int r_ = (r); fprintf(stderr, "selbeVio stub: %s(" format " -> %d\n", __func__, __VA_ARGS__, r_); return r_; } while (0)

/* the index-th device of a type, or -1 */
static int find(int type, int index)
{
	for (int i = 0; i < count && index >= 0; i++)
		if (devices[i].type == type && index-- == 0)
			return i;
	return -1;
}

static int check(int dev)
{
	return !ready ? NOT_READY : dev < 0 || dev >= count || devices[dev].type != 0 || !devices[dev].open ? BAD_DEVICE : OK;
}

static int check_rect(const RECT *rc, int width, int height)
{
	return !rc || (rc->left >= 0 && rc->top >= 0 && rc->left < rc->right && rc->top < rc->bottom
		&& (width == 0 || (rc->right <= width && rc->bottom <= height)));
}

int uvs_media_init(int flags)
{
	const char *path = getenv("SELBEVIO_DEVICES") ? getenv("SELBEVIO_DEVICES") : "stubs/devices.txt";
	FILE *f = fopen(path, "r");
	char line[256], kind[16];
	count = 0;
	while (f && count < 64 && fgets(line, sizeof line, f))
	{
		Device *d = &devices[count];
		int n = 0, m = 0;
		memset(d, 0, sizeof *d);
		line[strcspn(line, "\r\n")] = 0;
		if (sscanf(line, "%15s %n", kind, &n) < 1)
			continue;
		for (d->type = 0; d->type < 3 && strcmp(kind, kinds[d->type]); d->type++);
		if (d->type == 0 && sscanf(line + n, "%dx%d %n", &d->width, &d->height, &m) == 2)
			n += m;
		if (d->type == 3 || (d->type == 0 && (!m || d->width <= 0 || d->height <= 0)))
		{
			fprintf(stderr, "selbeVio stub: %s: line not understood: %s\n", path, line);
			continue;
		}
		snprintf(d->name, sizeof d->name, "%s", line + n);
		count++;
	}
	ready = f != NULL;
	if (f)
		fclose(f);
	ANSWER(ready ? OK : NOT_READY, "%d) %s: %d devices", flags, path, count);
}

int uvs_media_exit(void)
{
	int r = ready ? OK : NOT_READY;
	ready = count = 0;
	ANSWER(r, "%s)", "");
}

int uvs_enum_device(int type, DevInfo *info, int *num)
{
	int r = !ready ? NOT_READY : type < 0 || type > 2 || !info || !num || *num < 0 ? BAD_ARGUMENT : OK;
	int capacity = num ? *num : 0, found = 0;
	for (int i; r == OK && found < capacity && (i = find(type, found)) >= 0; found++)
		snprintf(info[found].szFriendlyDevName, sizeof info->szFriendlyDevName, "%s", devices[i].name);
	if (r == OK)
		*num = found;
	ANSWER(r, "type %d, capacity %d) count %d", type, capacity, found);
}

int uvs_dev_open(int video, int audio, int *dev)
{
	int i = find(0, video);
	int r = !ready ? NOT_READY : !dev || i < 0 || (audio != -1 && find(1, audio) < 0) ? BAD_ARGUMENT : devices[i].open ? BAD_STATE : OK;
	if (r == OK)
	{
		Device *d = &devices[i];
		memset(&d->open, 0, sizeof *d - offsetof(Device, open));
		memcpy(d->effect, effects, sizeof effects);
		d->open = 1;
		d->audio = audio;
		d->renderer = -1;
	}
	if (dev)
		*dev = r == OK ? i : -1;
	ANSWER(r, "video %d, audio %d) dev %d", video, audio, r == OK ? i : -1);
}

int uvs_dev_close(int dev)
{
	int r = check(dev);
	if (r == OK)
		devices[dev].open = devices[dev].running = devices[dev].preview = 0;
	ANSWER(r, "dev %d)", dev);
}

int uvs_dev_run(int dev)
{
	int r = check(dev);
	if (r == OK)
		devices[dev].running = 1;
	ANSWER(r, "dev %d)", dev);
}

int uvs_dev_stop(int dev)
{
	int r = check(dev);
	if (r == OK)
		devices[dev].running = 0;
	ANSWER(r, "dev %d)", dev);
}

int uvs_dev_set_audio(int dev, int type, int index)
{
	int r = check(dev);
	if (r == OK && ((type != 1 && type != 2) || find(type, index) < 0))
		r = BAD_ARGUMENT;
	if (r == OK)
		*(type == 1 ? &devices[dev].audio : &devices[dev].renderer) = index;
	ANSWER(r, "dev %d, type %d, index %d)", dev, type, index);
}

int uvs_dev_get_video_property(int dev, VideoFormat *format)
{
	int r = check(dev);
	if (r == OK && !format)
		r = BAD_ARGUMENT;
	if (r == OK)
	{
		format->videoWidth = devices[dev].width;
		format->videoHeight = devices[dev].height;
	}
	ANSWER(r, "dev %d) %dx%d", dev, r ? 0 : devices[dev].width, r ? 0 : devices[dev].height);
}

int uvs_dev_get_video_effect_range(int dev, int effect, int *min, int *max, int *step, int *def)
{
	int r = check(dev);
	if (r == OK && (effect < 0 || effect > 5 || !min || !max || !step || !def))
		r = BAD_ARGUMENT;
	if (r == OK)
	{
		Effect *e = &devices[dev].effect[effect];
		*min = e->min, *max = e->max, *step = e->step, *def = e->def;
	}
	ANSWER(r, "dev %d, effect %d) %d..%d step %d default %d", dev, effect, r ? 0 : *min, r ? 0 : *max, r ? 0 : *step, r ? 0 : *def);
}

int uvs_dev_get_video_effect(int dev, int effect, int *value)
{
	int r = check(dev);
	if (r == OK && (effect < 0 || effect > 5 || !value))
		r = BAD_ARGUMENT;
	if (r == OK)
		*value = devices[dev].effect[effect].value;
	ANSWER(r, "dev %d, effect %d) value %d", dev, effect, r ? 0 : *value);
}

int uvs_dev_set_video_effect(int dev, int effect, int value)
{
	int r = check(dev);
	Effect *e = r == OK && effect >= 0 && effect <= 5 ? &devices[dev].effect[effect] : NULL;
	if (r == OK && (!e || value < e->min || value > e->max || (value - e->min) % e->step))
		r = BAD_ARGUMENT;
	if (r == OK)
		e->value = value;
	ANSWER(r, "dev %d, effect %d, value %d)", dev, effect, value);
}

int uvs_preview_start(int dev, void *window, int mode)
{
	int r = check(dev);
	if (r == OK)
		r = !window ? NO_WINDOW : mode != 0 && mode != 1 ? BAD_ARGUMENT : devices[dev].preview ? BAD_STATE : OK;
	if (r == OK)
	{
		devices[dev].preview = 1;
		devices[dev].window = window;
		devices[dev].mode = mode;
	}
	ANSWER(r, "dev %d, window %p, mode %d)", dev, window, mode);
}

int uvs_preview_stop(int dev)
{
	int r = check(dev);
	if (r == OK && !devices[dev].preview)
		r = BAD_STATE;
	if (r == OK)
		devices[dev].preview = 0;
	ANSWER(r, "dev %d)", dev);
}

int uvs_preview_set_rect(int dev, RECT *display, RECT *source, int flags)
{
	int r = check(dev);
	RECT whole = {0, 0, 0, 0}, *d = display ? display : &whole, *s = source ? source : &whole;
	if (r == OK && (!check_rect(display, 0, 0) || !check_rect(source, devices[dev].width, devices[dev].height)))
		r = BAD_ARGUMENT;
	if (r == OK)
	{
		devices[dev].display = *d;
		devices[dev].source = *s;
	}
	ANSWER(r, "dev %d, display %d,%d,%d,%d, source %d,%d,%d,%d, flags %d)", dev, d->left, d->top, d->right, d->bottom,
		s->left, s->top, s->right, s->bottom, flags);
}

int uvs_preview_freeze(int dev, int freeze)
{
	int r = check(dev);
	if (r == OK)
		devices[dev].freeze = freeze != 0;
	ANSWER(r, "dev %d, freeze %d)", dev, freeze);
}

int uvs_preview_is_freeze(int dev, int *status)
{
	int r = check(dev);
	if (r == OK && !status)
		r = BAD_ARGUMENT;
	if (r == OK)
		*status = devices[dev].freeze;
	ANSWER(r, "dev %d) status %d", dev, r ? 0 : *status);
}
