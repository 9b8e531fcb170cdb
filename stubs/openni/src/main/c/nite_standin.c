/*
 * Stand-in for the native hand and skeleton tracking library (libNiTE2.jni.so) that
 * com.ixvolix.nite.NativeMethods loads. There is no depth camera here: a small scene file, named by
 * the system property nite.scene or else the environment variable NITE_SCENE (read at
 * niteInitialize), says where users and hands are in each frame; everything returned is derived
 * from it. Camera at the origin looking along +z; x right, y up, millimetres.
 *
 * Scene file, one directive a line, '#' starts a comment:
 *   size W H          depth image size in pixels (default 320 240)
 *   fov H V           horizontal and vertical field of view in degrees (default 58 45)
 *   floor Y           floor height (without it the floor confidence is 0)
 *   rate FPS          frame-ready callbacks per second, 0 for none (default 30)
 *   frame ITEM...     one frame; each readFrame of a tracker takes its next one, the last repeats:
 *     user ID X Y Z HX HY HZ      a user: centre of mass and the half-size of their box
 *     hand X Y Z                  a hand; the k-th hand of every frame line is the same hand
 *     pose ID PSI|CROSSED_HANDS   user ID holds that pose
 * The user map holds one little-endian 16-bit user id per pixel (0 = background).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { OK, ERR, BAD_USER, OUT_OF_FLOW };                  /* status codes */
enum { USER_VISIBLE = 1, USER_NEW = 2, USER_LOST = 4 };
enum { POSE_DETECTING = 1, POSE_IN = 2, POSE_ENTER = 4, POSE_EXIT = 8 };
enum { GEST_IN_PROGRESS = 2, GEST_COMPLETED = 4 };
enum { HAND_LOST = 0, HAND_NEW = 1, HAND_TRACKED = 2, HAND_TOUCHING_FOV = 4 };
enum { SKEL_NONE, SKEL_CALIBRATING, SKEL_TRACKED };
enum { WAVE, CLICK, HAND_RAISE };

#define MAXU 8          /* users per frame and per tracker */
#define MAXH 8          /* hands per frame and per tracker */
#define NJ 15           /* joints */
#define NP 2            /* pose types */
#define NEAR 200.0f     /* how far a tracked hand may move between frames */
#define WAVE_STEP 50.0f /* x movement that counts as a turn of a wave */
#define WAVE_TURNS 3
#define CLICK_DEPTH 100.0f
#define RAISE 250.0f
#define EDGE 0.05f      /* share of the image near its border that counts as touching it */
#define DELIM " \t\r\n"

/* joint offsets from the centre of mass, in half-sizes of the user's box */
static const float JOINT[NJ][3] = {
	{0, .85f, 0}, {0, .65f, 0}, {-.45f, .6f, 0}, {.45f, .6f, 0}, {-.7f, .3f, 0}, {.7f, .3f, 0},
	{-.9f, 0, -.3f}, {.9f, 0, -.3f}, {0, .2f, 0}, {-.25f, -.05f, 0}, {.25f, -.05f, 0},
	{-.25f, -.5f, 0}, {.25f, -.5f, 0}, {-.25f, -.95f, 0}, {.25f, -.95f, 0}};

typedef struct { int id; float c[3], h[3]; } SUser;
typedef struct { int nu, nh, np; SUser u[MAXU]; float hand[MAXH][3]; int poseUser[MAXU * NP], poseType[MAXU * NP]; } SFrame;
static struct { int w, h, rate, hasFloor, n; float kx, ky, floorY; SFrame *f; } scene;

typedef struct { int id, skel, skelFrames, poseReq, inPose; float c[3], h[3], j[NJ][3]; } TUser;
typedef struct { int id, stop, frames; float p[3]; } THand;
typedef struct { int present, wdir, turns, pushed; float wx, zref, y0; } TGest;
typedef struct Tracker {
	jlong handle, cookie;
	int hand, reads, nextHand, gestReq;
	float smooth;
	TUser u[MAXU];
	THand hs[MAXH];
	TGest g[MAXH];
	struct Tracker *next;
} Tracker;
typedef struct Frame { jlong handle, tracker; int refs; struct Frame *next; } Frame;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static int initialized;
static jlong lastHandle; /* trackers, cookies and frames share one counter: no handle is reused */
static Tracker *trackers;
static Frame *frames;

static jclass cOutArg, cFloat, cShort, cList, cVersion, cUT, cHT, cUFrame, cHFrame, cUser, cBox, cSkel,
	cJoint, cPose, cMap, cPlane, cHand, cGest, cVideo, cSystem, cBuffer, cNative;
static jfieldID fValue, fUTHandle, fUTCookie, fHTHandle, fHTCookie, fUDepth, fUMap, fUPlane, fUFloor,
	fUIndex, fUTime, fUUsers, fHTime, fHIndex, fHDepth, fHHands, fHGest;
static jmethodID mFloatOf, mShortOf, mAdd, mVersion, mUTReady, mHTReady, mUFrame, mHFrame, mUser, mBox,
	mSkel, mJoint, mPose, mMap, mPlane, mHand, mGest, mVideo, mGetProp, mAlloc;

/* ---- scene ---- */

static int nextf(char **save, float *v) {
	char *t = strtok_r(NULL, DELIM, save), *end;
	if (!t) return 0;
	*v = strtof(t, &end);
	return *end == 0;
}

static int load_scene(const char *path) {
	FILE *in = fopen(path, "r");
	char line[2048], *s, *t;
	float a, b, hf = 58, vf = 45, v[7];
	int ok = 1, ln = 0, k;
	if (!in) {
		fprintf(stderr, "NiTE stand-in: cannot open scene file %s\n", path);
		return 0;
	}
	free(scene.f);
	memset(&scene, 0, sizeof scene);
	scene.w = 320, scene.h = 240, scene.rate = 30;
	while (ok && fgets(line, sizeof line, in)) {
		ln++;
		if ((t = strchr(line, '#'))) *t = 0;
		if (!(t = strtok_r(line, DELIM, &s))) continue;
		if (!strcmp(t, "size") && (ok = nextf(&s, &a) && nextf(&s, &b) && a >= 1 && b >= 1)) scene.w = a, scene.h = b;
		else if (!strcmp(t, "fov") && (ok = nextf(&s, &a) && nextf(&s, &b) && a > 0 && a < 180 && b > 0 && b < 180)) hf = a, vf = b;
		else if (!strcmp(t, "floor") && (ok = nextf(&s, &a))) scene.floorY = a, scene.hasFloor = 1;
		else if (!strcmp(t, "rate") && (ok = nextf(&s, &a) && a >= 0)) scene.rate = a;
		else if (!strcmp(t, "frame")) {
			SFrame *f;
			scene.f = realloc(scene.f, (scene.n + 1) * sizeof(SFrame));
			f = &scene.f[scene.n++];
			memset(f, 0, sizeof *f);
			while (ok && (t = strtok_r(NULL, DELIM, &s))) {
				if (!strcmp(t, "user") && f->nu < MAXU) {
					SUser *u = &f->u[f->nu++];
					for (k = 0; k < 7 && ok; k++) ok = nextf(&s, &v[k]);
					u->id = v[0];
					memcpy(u->c, v + 1, sizeof u->c);
					memcpy(u->h, v + 4, sizeof u->h);
					ok = ok && u->id > 0 && u->id < 32768;
				} else if (!strcmp(t, "hand") && f->nh < MAXH) {
					for (k = 0; k < 3 && ok; k++) ok = nextf(&s, &f->hand[f->nh][k]);
					f->nh++;
				} else if (!strcmp(t, "pose") && f->np < MAXU * NP && nextf(&s, &a) && (t = strtok_r(NULL, DELIM, &s))) {
					f->poseUser[f->np] = a;
					f->poseType[f->np] = !strcmp(t, "PSI") ? 0 : !strcmp(t, "CROSSED_HANDS") ? 1 : -1;
					ok = f->poseType[f->np++] >= 0;
				} else ok = 0;
			}
		} else ok = 0;
	}
	fclose(in);
	if (!ok) fprintf(stderr, "NiTE stand-in: %s:%d: cannot read this line\n", path, ln);
	if (!scene.n) scene.f = calloc(1, sizeof(SFrame)), scene.n = 1;
	scene.kx = 2 * tanf(hf * (float)M_PI / 360);
	scene.ky = 2 * tanf(vf * (float)M_PI / 360);
	return ok;
}

static int project(const float *p, float *u, float *v) {
	if (p[2] <= 0) return 0;
	*u = (p[0] / (p[2] * scene.kx) + 0.5f) * scene.w;
	*v = (0.5f - p[1] / (p[2] * scene.ky)) * scene.h;
	return 1;
}

/* ---- trackers and frames (all under mu) ---- */

/* status of a call on a tracker: 3 before initialisation, 1 for an unknown handle */
static int get(jlong handle, int hand, Tracker **t) {
	if (!initialized) return OUT_OF_FLOW;
	for (*t = trackers; *t; *t = (*t)->next)
		if ((*t)->handle == handle && (*t)->hand == hand) return OK;
	return ERR;
}

static TUser *user(Tracker *t, int id) {
	int i;
	for (i = 0; i < MAXU; i++)
		if (t->u[i].id == id) return &t->u[i];
	return NULL;
}

static SFrame *next_scene_frame(Tracker *t) {
	int i = t->reads < scene.n ? t->reads : scene.n - 1;  /* the last frame repeats */
	t->reads++;
	return &scene.f[i];
}

static jlong new_frame(jlong tracker) {
	Frame *f = calloc(1, sizeof *f);
	f->handle = ++lastHandle, f->tracker = tracker, f->refs = 1, f->next = frames;
	frames = f;
	return f->handle;
}

static int frame_ref(jlong tracker, jlong handle, int delta) {
	Frame **p, *f;
	int st = ERR;
	pthread_mutex_lock(&mu);
	for (p = &frames; (f = *p); p = &f->next)
		if (f->handle == handle && f->tracker == tracker) {
			if ((f->refs += delta) == 0) *p = f->next, free(f);
			st = OK;
			break;
		}
	pthread_mutex_unlock(&mu);
	return st;
}

/* ---- Java helpers ---- */

static int set_float(JNIEnv *e, jobject out, float v) {
	jobject box = (*e)->CallStaticObjectMethod(e, cFloat, mFloatOf, v);
	if ((*e)->ExceptionCheck(e)) return ERR;
	(*e)->SetObjectField(e, out, fValue, box);
	return OK;
}

static void *callbacks(void *arg) {
	jlong handle = ((jlong *)arg)[0];
	int hand = ((jlong *)arg)[1], rate = ((jlong *)arg)[2], alive;
	JNIEnv *e;
	Tracker *t;
	free(arg);
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&e, NULL) != JNI_OK) return NULL;
	for (;;) {
		usleep(1000000 / rate);
		pthread_mutex_lock(&mu);
		alive = get(handle, hand, &t) == OK;
		pthread_mutex_unlock(&mu);
		if (!alive) break;
		(*e)->CallStaticVoidMethod(e, hand ? cHT : cUT, hand ? mHTReady : mUTReady, handle);
		if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static jint init_tracker(JNIEnv *e, jlong device, jobject jt, int hand) {
	Tracker *t = NULL;
	jlong *arg;
	pthread_t th;
	int rate = scene.rate;
	pthread_mutex_lock(&mu);
	if (!initialized || !device) {
		pthread_mutex_unlock(&mu);
		return initialized ? ERR : OUT_OF_FLOW;
	}
	t = calloc(1, sizeof *t);
	t->handle = ++lastHandle, t->cookie = ++lastHandle, t->hand = hand, t->nextHand = 1, t->next = trackers;
	trackers = t;
	(*e)->SetLongField(e, jt, hand ? fHTHandle : fUTHandle, t->handle);
	(*e)->SetLongField(e, jt, hand ? fHTCookie : fUTCookie, t->cookie);
	if (rate > 0) {
		arg = malloc(3 * sizeof(jlong));
		arg[0] = t->handle, arg[1] = hand, arg[2] = rate;
		if (pthread_create(&th, NULL, callbacks, arg) == 0) pthread_detach(th);
	}
	pthread_mutex_unlock(&mu);
	return OK;
}

static jint shutdown_tracker(jlong handle, jlong cookie, int hand) {
	Tracker *t, **p;
	int st;
	pthread_mutex_lock(&mu);
	if ((st = get(handle, hand, &t)) == OK && t->cookie != cookie) st = ERR;
	if (st == OK) {
		for (p = &trackers; *p != t; p = &(*p)->next);
		*p = t->next;
		free(t);
	}
	pthread_mutex_unlock(&mu);
	return st;
}

static jint set_smoothing(jlong handle, int hand, float factor) {
	Tracker *t;
	int st;
	pthread_mutex_lock(&mu);
	if ((st = get(handle, hand, &t)) == OK && (factor < 0 || factor > 1)) st = ERR;
	if (st == OK) t->smooth = factor;
	pthread_mutex_unlock(&mu);
	return st;
}

static jint get_smoothing(JNIEnv *e, jlong handle, int hand, jobject out) {
	Tracker *t;
	float f = 0;
	int st;
	pthread_mutex_lock(&mu);
	if ((st = get(handle, hand, &t)) == OK) f = t->smooth;
	pthread_mutex_unlock(&mu);
	return st ? st : set_float(e, out, f);
}

/* world to depth pixel when toDepth, else depth pixel (a, b) at depth c to world x, y */
static jint convert(JNIEnv *e, jlong handle, int hand, int toDepth, float a, float b, float c, jobject ox, jobject oy) {
	Tracker *t;
	float p[3] = {a, b, c}, x, y;
	int st;
	pthread_mutex_lock(&mu);
	st = get(handle, hand, &t);
	pthread_mutex_unlock(&mu);
	if (st) return st;
	if (toDepth && !project(p, &x, &y)) return ERR;
	if (!toDepth) {
		if (c <= 0) return ERR;
		x = (a / scene.w - 0.5f) * c * scene.kx;
		y = (0.5f - b / scene.h) * c * scene.ky;
	}
	return set_float(e, ox, x) || set_float(e, oy, y) ? ERR : OK;
}

/* ---- user tracker ---- */

typedef struct { int id, state, skel, pose[NP]; float c[3], h[3], j[NJ][3]; } OutUser;

static int holds(SFrame *f, int id, int type) {
	int i;
	for (i = 0; i < f->np; i++)
		if (f->poseUser[i] == id && f->poseType[i] == type) return 1;
	return 0;
}

static int in_frame(SFrame *f, int id) {
	int i;
	for (i = 0; i < f->nu; i++)
		if (f->u[i].id == id) return 1;
	return 0;
}

/* advances the tracker by one scene frame; users gone since the last frame are reported lost once */
static int step_users(Tracker *t, SFrame *f, OutUser *out) {
	int i, k, d, p, n = 0;
	for (i = 0; i < MAXU; i++) {
		if (!t->u[i].id || in_frame(f, t->u[i].id)) continue;
		memset(&out[n], 0, sizeof *out);
		out[n].id = t->u[i].id, out[n].state = USER_LOST;
		memcpy(out[n].c, t->u[i].c, sizeof out->c), memcpy(out[n++].h, t->u[i].h, sizeof out->h);
		memset(&t->u[i], 0, sizeof t->u[i]);
	}
	for (k = 0; k < f->nu; k++) {
		SUser *su = &f->u[k];
		TUser *s = user(t, su->id);
		OutUser *o = &out[n++];
		memset(o, 0, sizeof *o);
		o->id = su->id, o->state = USER_VISIBLE | (s ? 0 : USER_NEW);
		memcpy(o->c, su->c, sizeof o->c);
		memcpy(o->h, su->h, sizeof o->h);
		if (!s) (s = user(t, 0))->id = su->id;
		memcpy(s->c, su->c, sizeof s->c), memcpy(s->h, su->h, sizeof s->h);
		if (s->skel) o->skel = ++s->skelFrames == 1 ? SKEL_CALIBRATING : SKEL_TRACKED;
		if (o->skel == SKEL_TRACKED) {
			for (i = 0; i < NJ; i++)
				for (d = 0; d < 3; d++) {
					float raw = su->c[d] + JOINT[i][d] * su->h[d];
					o->j[i][d] = s->j[i][d] = s->skelFrames > 2 ? t->smooth * s->j[i][d] + (1 - t->smooth) * raw : raw;
				}
		}
		for (p = 0; p < NP; p++) {
			int held = holds(f, su->id, p), was = s->inPose >> p & 1;
			if (!(s->poseReq >> p & 1)) continue;
			o->pose[p] = POSE_DETECTING | (held ? POSE_IN : 0) | (held && !was ? POSE_ENTER : 0) | (!held && was ? POSE_EXIT : 0);
			s->inPose = held ? s->inPose | 1 << p : s->inPose & ~(1 << p);
		}
	}
	return n;
}

static jobject new_user(JNIEnv *e, OutUser *o) {
	jobject box, skel, user, obj;
	jobjectArray joints, poses;
	int i;
	if (!(box = (*e)->NewObject(e, cBox, mBox, o->c[0] - o->h[0], o->c[1] - o->h[1], o->c[2] - o->h[2],
			o->c[0] + o->h[0], o->c[1] + o->h[1], o->c[2] + o->h[2]))) return NULL;
	if (!(joints = (*e)->NewObjectArray(e, NJ, cJoint, NULL))) return NULL;
	for (i = 0; i < NJ; i++) {
		if (!(obj = (*e)->NewObject(e, cJoint, mJoint, i, o->j[i][0], o->j[i][1], o->j[i][2], o->skel == SKEL_TRACKED ? 1.0f : 0.0f))) return NULL;
		(*e)->SetObjectArrayElement(e, joints, i, obj);
		(*e)->DeleteLocalRef(e, obj);
	}
	if (!(skel = (*e)->NewObject(e, cSkel, mSkel, joints, o->skel))) return NULL;
	if (!(poses = (*e)->NewObjectArray(e, NP, cPose, NULL))) return NULL;
	for (i = 0; i < NP; i++) {
		if (!(obj = (*e)->NewObject(e, cPose, mPose, i, o->pose[i]))) return NULL;
		(*e)->SetObjectArrayElement(e, poses, i, obj);
		(*e)->DeleteLocalRef(e, obj);
	}
	user = (*e)->NewObject(e, cUser, mUser, (jshort)o->id, box, o->c[0], o->c[1], o->c[2], o->state, skel, poses);
	(*e)->DeleteLocalRef(e, box);
	(*e)->DeleteLocalRef(e, joints);
	(*e)->DeleteLocalRef(e, skel);
	(*e)->DeleteLocalRef(e, poses);
	return user;
}

/* each visible user's box, at the depth of their centre of mass, projected into the image;
   farther users are drawn first, so nearer ones cover them */
static jobject new_user_map(JNIEnv *e, OutUser *us, int n) {
	int i, k, x, y, x0, x1, y0, y1, stride = scene.w * 2, drawn[2 * MAXU] = {0};
	float lo[3], hi[3], u0, v0, u1, v1;
	jobject buf = (*e)->CallStaticObjectMethod(e, cBuffer, mAlloc, stride * scene.h);
	unsigned char *px;
	if ((*e)->ExceptionCheck(e) || !(px = (*e)->GetDirectBufferAddress(e, buf))) return NULL;
	while (n > 0) {
		OutUser *o;
		for (i = -1, k = 0; k < n; k++)
			if (!drawn[k] && (i < 0 || us[k].c[2] > us[i].c[2])) i = k;
		if (i < 0) break;
		drawn[i] = 1, o = &us[i];
		lo[0] = o->c[0] - o->h[0], lo[1] = o->c[1] + o->h[1], lo[2] = o->c[2];
		hi[0] = o->c[0] + o->h[0], hi[1] = o->c[1] - o->h[1], hi[2] = o->c[2];
		if (!(o->state & USER_VISIBLE) || !project(lo, &u0, &v0) || !project(hi, &u1, &v1)) continue;
		x0 = fmaxf(0, ceilf(u0 - .5f)), x1 = fminf(scene.w, ceilf(u1 - .5f)); /* pixel centres inside */
		y0 = fmaxf(0, ceilf(v0 - .5f)), y1 = fminf(scene.h, ceilf(v1 - .5f));
		for (y = y0; y < y1; y++)
			for (x = x0; x < x1; x++) px[y * stride + 2 * x] = o->id & 0xff, px[y * stride + 2 * x + 1] = o->id >> 8;
	}
	return (*e)->NewObject(e, cMap, mMap, buf, scene.w, scene.h, stride);
}

/* adds a new object to a Java list; 0 when it could not be made or added */
static int add(JNIEnv *e, jobject list, jobject obj) {
	if (!obj) return 0;
	(*e)->CallBooleanMethod(e, list, mAdd, obj);
	if ((*e)->ExceptionCheck(e)) return 0;
	(*e)->DeleteLocalRef(e, obj);
	return 1;
}

static jlong timestamp(int index) {
	return (jlong)index * 1000000 / (scene.rate > 0 ? scene.rate : 30);
}

static jint read_user_frame(JNIEnv *e, jclass c, jlong handle, jobject out) {
	OutUser us[2 * MAXU];
	Tracker *t;
	jobject frame, obj, list;
	jlong fh = 0;
	int st, n = 0, i, index = 0;
	pthread_mutex_lock(&mu);
	if ((st = get(handle, 0, &t)) == OK) {
		index = t->reads;
		n = step_users(t, next_scene_frame(t), us);
		fh = new_frame(handle);
	}
	pthread_mutex_unlock(&mu);
	if (st) return st;
	st = ERR;
	if (!(frame = (*e)->NewObject(e, cUFrame, mUFrame, handle, fh))) goto done;
	if (!(obj = (*e)->NewObject(e, cVideo, mVideo))) goto done;
	(*e)->SetObjectField(e, frame, fUDepth, obj);
	if (!(obj = new_user_map(e, us, n))) goto done;
	(*e)->SetObjectField(e, frame, fUMap, obj);
	if (!(obj = (*e)->NewObject(e, cPlane, mPlane, 0.0f, scene.floorY, 0.0f, 0.0f, 1.0f, 0.0f))) goto done;
	(*e)->SetObjectField(e, frame, fUPlane, obj);
	(*e)->SetFloatField(e, frame, fUFloor, scene.hasFloor ? 1.0f : 0.0f);
	(*e)->SetIntField(e, frame, fUIndex, index);
	(*e)->SetLongField(e, frame, fUTime, timestamp(index));
	list = (*e)->GetObjectField(e, frame, fUUsers);
	for (i = 0; i < n; i++)
		if (!add(e, list, new_user(e, &us[i]))) goto done;
	(*e)->SetObjectField(e, out, fValue, frame);
	st = OK;
done:
	frame_ref(handle, fh, -1);  /* the Java frame holds its own reference */
	return st;
}

static jint user_call(jlong handle, int id, int what, int arg) {
	Tracker *t;
	TUser *s = NULL;
	int st;
	pthread_mutex_lock(&mu);
	if ((st = get(handle, 0, &t)) == OK && !(id > 0 && (s = user(t, id)))) st = BAD_USER;
	if (st == OK) switch (what) {
		case 0: s->skel = 1, s->skelFrames = 0; break;                       /* start skeleton */
		case 1: s->skel = s->skelFrames = 0; break;                          /* stop skeleton */
		case 2: if (arg < 0 || arg >= NP) st = ERR; else s->poseReq |= 1 << arg; break;
		case 3: if (arg >= 0 && arg < NP) s->poseReq &= ~(1 << arg), s->inPose &= ~(1 << arg); break; /* stop pose */
	}
	pthread_mutex_unlock(&mu);
	return st;
}

/* ---- hand tracker ---- */

typedef struct { int id, state; float p[3]; } OutHand;
typedef struct { int type, state; float p[3]; } OutGest;

static int step_hands(Tracker *t, SFrame *f, OutHand *hs, int *nh, OutGest *gs) {
	int i, k, d, ng = 0, done[6];
	float u, v;
	*nh = 0;
	for (i = 0; i < MAXH; i++) {
		THand *s = &t->hs[i];
		OutHand *o = &hs[*nh];
		float best = NEAR * NEAR;
		int near = -1;
		if (!s->id) continue;
		for (k = 0; k < f->nh && !s->stop; k++) {
			float dd = 0;
			for (d = 0; d < 3; d++) dd += (f->hand[k][d] - s->p[d]) * (f->hand[k][d] - s->p[d]);
			if (dd <= best) best = dd, near = k;
		}
		o->id = s->id, ++*nh;
		if (near < 0) {  /* stopped, or no scene hand near where it was */
			o->state = HAND_LOST, memcpy(o->p, s->p, sizeof o->p), s->id = 0;
			continue;
		}
		for (d = 0; d < 3; d++) s->p[d] = s->frames ? t->smooth * s->p[d] + (1 - t->smooth) * f->hand[near][d] : f->hand[near][d];
		memcpy(o->p, s->p, sizeof o->p);
		o->state = s->frames++ ? HAND_TRACKED : HAND_NEW;
		if (!project(s->p, &u, &v) || u < EDGE * scene.w || u > (1 - EDGE) * scene.w || v < EDGE * scene.h || v > (1 - EDGE) * scene.h)
			o->state |= HAND_TOUCHING_FOV;
	}
	for (k = 0; k < MAXH; k++) {
		TGest *g = &t->g[k];
		float *p = f->hand[k], dx;
		int n = 0;
		if (k >= f->nh) { g->present = 0; continue; }
		if (!g->present) {
			memset(g, 0, sizeof *g);
			g->present = 1, g->wx = p[0], g->zref = p[2], g->y0 = p[1];
			continue;
		}
		/* wave: x turns back by WAVE_STEP or more, WAVE_TURNS times */
		dx = p[0] - g->wx;
		if (!g->wdir) {
			if (fabsf(dx) >= WAVE_STEP) g->wdir = dx > 0 ? 1 : -1, g->wx = p[0];
		} else if (dx * g->wdir > 0) g->wx = p[0];
		else if (-dx * g->wdir >= WAVE_STEP) {
			g->wdir = -g->wdir, g->wx = p[0];
			done[n++] = WAVE, done[n++] = ++g->turns >= WAVE_TURNS ? GEST_COMPLETED : GEST_IN_PROGRESS;
			if (g->turns >= WAVE_TURNS) g->turns = 0;
		}
		/* click: pushed CLICK_DEPTH toward the camera from its farthest point, then pulled back */
		if (!g->pushed) {
			if (p[2] > g->zref) g->zref = p[2];
			else if (p[2] <= g->zref - CLICK_DEPTH) g->pushed = 1, done[n++] = CLICK, done[n++] = GEST_IN_PROGRESS;
		} else if (p[2] >= g->zref - CLICK_DEPTH / 2) g->pushed = 0, g->zref = p[2], done[n++] = CLICK, done[n++] = GEST_COMPLETED;
		/* hand raise: RAISE above its lowest point */
		if (p[1] >= g->y0 + RAISE) g->y0 = p[1], done[n++] = HAND_RAISE, done[n++] = GEST_COMPLETED;
		else if (p[1] < g->y0) g->y0 = p[1];
		for (i = 0; i < n; i += 2)
			if (t->gestReq >> done[i] & 1) gs[ng].type = done[i], gs[ng].state = done[i + 1], memcpy(gs[ng++].p, p, sizeof gs->p);
	}
	return ng;
}

static jint read_hand_frame(JNIEnv *e, jclass c, jlong handle, jobject out) {
	OutHand hs[MAXH];
	OutGest gs[3 * MAXH];
	Tracker *t;
	jobject frame, obj, list;
	jlong fh = 0;
	int st, nh = 0, ng = 0, i, index = 0;
	pthread_mutex_lock(&mu);
	if ((st = get(handle, 1, &t)) == OK) {
		index = t->reads;
		ng = step_hands(t, next_scene_frame(t), hs, &nh, gs);
		fh = new_frame(handle);
	}
	pthread_mutex_unlock(&mu);
	if (st) return st;
	st = ERR;
	if (!(frame = (*e)->NewObject(e, cHFrame, mHFrame, handle, fh))) goto done;
	if (!(obj = (*e)->NewObject(e, cVideo, mVideo))) goto done;
	(*e)->SetObjectField(e, frame, fHDepth, obj);
	(*e)->SetIntField(e, frame, fHIndex, index);
	(*e)->SetLongField(e, frame, fHTime, timestamp(index));
	list = (*e)->GetObjectField(e, frame, fHHands);
	for (i = 0; i < nh; i++)
		if (!add(e, list, (*e)->NewObject(e, cHand, mHand, (jshort)hs[i].id, hs[i].p[0], hs[i].p[1], hs[i].p[2], hs[i].state))) goto done;
	list = (*e)->GetObjectField(e, frame, fHGest);
	for (i = 0; i < ng; i++)
		if (!add(e, list, (*e)->NewObject(e, cGest, mGest, gs[i].type, gs[i].p[0], gs[i].p[1], gs[i].p[2], gs[i].state))) goto done;
	(*e)->SetObjectField(e, out, fValue, frame);
	st = OK;
done:
	frame_ref(handle, fh, -1);
	return st;
}

/* what: 0 stop hand id, 1 start gesture, 2 stop gesture */
static jint hand_call(jlong handle, int what, int arg) {
	Tracker *t;
	int st, i;
	pthread_mutex_lock(&mu);
	if ((st = get(handle, 1, &t)) == OK) switch (what) {
		case 0:
			for (i = 0; i < MAXH; i++)
				if (t->hs[i].id && t->hs[i].id == arg) t->hs[i].stop = 1;
			break;
		case 1: if (arg < 0 || arg > HAND_RAISE) st = ERR; else t->gestReq |= 1 << arg; break;
		case 2: if (arg >= 0 && arg <= HAND_RAISE) t->gestReq &= ~(1 << arg); break;
	}
	pthread_mutex_unlock(&mu);
	return st;
}

static jint start_hand(JNIEnv *e, jclass c, jlong handle, jfloat x, jfloat y, jfloat z, jobject out) {
	Tracker *t;
	jobject id;
	int st, i, hid = 0;
	pthread_mutex_lock(&mu);
	if ((st = get(handle, 1, &t)) == OK) {
		for (i = 0; i < MAXH && t->hs[i].id; i++);
		if (i == MAXH) st = ERR;
		else {
			memset(&t->hs[i], 0, sizeof t->hs[i]);
			hid = t->hs[i].id = t->nextHand++;
			t->hs[i].p[0] = x, t->hs[i].p[1] = y, t->hs[i].p[2] = z;
		}
	}
	pthread_mutex_unlock(&mu);
	if (st) return st;
	id = (*e)->CallStaticObjectMethod(e, cShort, mShortOf, (jshort)hid);
	if ((*e)->ExceptionCheck(e)) return ERR;
	(*e)->SetObjectField(e, out, fValue, id);
	return OK;
}

/* ---- the natives ---- */

static jint initialize(JNIEnv *e, jclass c) {
	jstring key = (*e)->NewStringUTF(e, "nite.scene");
	jstring prop = key ? (*e)->CallStaticObjectMethod(e, cSystem, mGetProp, key) : NULL;
	const char *path;
	int ok = 0;
	if ((*e)->ExceptionCheck(e)) return ERR;
	path = prop ? (*e)->GetStringUTFChars(e, prop, NULL) : getenv("NITE_SCENE");
	if (!path) fprintf(stderr, "NiTE stand-in: no scene file (set -Dnite.scene=FILE or NITE_SCENE)\n");
	pthread_mutex_lock(&mu);
	if (path) ok = load_scene(path);
	initialized = ok;
	pthread_mutex_unlock(&mu);
	if (prop && path) (*e)->ReleaseStringUTFChars(e, prop, path);
	return ok ? OK : ERR;
}

static void shutdown_all(JNIEnv *e, jclass c) {
	Tracker *t;
	pthread_mutex_lock(&mu);
	while ((t = trackers)) trackers = t->next, free(t);  /* their callback threads see it and end */
	initialized = 0;
	pthread_mutex_unlock(&mu);
}

static jobject version(JNIEnv *e, jclass c) { return (*e)->NewObject(e, cVersion, mVersion, 2, 2, 0, 0); }
static jint initUT(JNIEnv *e, jclass c, jobject t) { return init_tracker(e, -1, t, 0); }
static jint initUTDev(JNIEnv *e, jclass c, jlong d, jobject t) { return init_tracker(e, d, t, 0); }
static jint shutUT(JNIEnv *e, jclass c, jlong h, jlong k) { return shutdown_tracker(h, k, 0); }
static jint startSkel(JNIEnv *e, jclass c, jlong h, jshort id) { return user_call(h, id, 0, 0); }
static void stopSkel(JNIEnv *e, jclass c, jlong h, jshort id) { user_call(h, id, 1, 0); }
static jint setSkelSmooth(JNIEnv *e, jclass c, jlong h, jfloat f) { return set_smoothing(h, 0, f); }
static jint getSkelSmooth(JNIEnv *e, jclass c, jlong h, jobject o) { return get_smoothing(e, h, 0, o); }
static jint startPose(JNIEnv *e, jclass c, jlong h, jshort id, jint p) { return user_call(h, id, 2, p); }
static void stopPose(JNIEnv *e, jclass c, jlong h, jshort id, jint p) { user_call(h, id, 3, p); }
static jint frameAddRef(JNIEnv *e, jclass c, jlong h, jlong f) { return frame_ref(h, f, 1); }
static jint frameRelease(JNIEnv *e, jclass c, jlong h, jlong f) { return frame_ref(h, f, -1); }
static jint initHT(JNIEnv *e, jclass c, jobject t) { return init_tracker(e, -1, t, 1); }
static jint initHTDev(JNIEnv *e, jclass c, jlong d, jobject t) { return init_tracker(e, d, t, 1); }
static jint shutHT(JNIEnv *e, jclass c, jlong h, jlong k) { return shutdown_tracker(h, k, 1); }
static void stopHand(JNIEnv *e, jclass c, jlong h, jshort id) { hand_call(h, 0, id); }
static jint setHandSmooth(JNIEnv *e, jclass c, jlong h, jfloat f) { return set_smoothing(h, 1, f); }
static jint getHandSmooth(JNIEnv *e, jclass c, jlong h, jobject o) { return get_smoothing(e, h, 1, o); }
static jint startGest(JNIEnv *e, jclass c, jlong h, jint g) { return hand_call(h, 1, g); }
static void stopGest(JNIEnv *e, jclass c, jlong h, jint g) { hand_call(h, 2, g); }
static jint jointToDepth(JNIEnv *e, jclass c, jlong h, jfloat x, jfloat y, jfloat z, jobject ox, jobject oy) { return convert(e, h, 0, 1, x, y, z, ox, oy); }
static jint depthToJoint(JNIEnv *e, jclass c, jlong h, jint x, jint y, jint d, jobject ox, jobject oy) { return convert(e, h, 0, 0, x, y, d, ox, oy); }
static jint handToDepth(JNIEnv *e, jclass c, jlong h, jfloat x, jfloat y, jfloat z, jobject ox, jobject oy) { return convert(e, h, 1, 1, x, y, z, ox, oy); }
static jint depthToHand(JNIEnv *e, jclass c, jlong h, jint x, jint y, jint d, jobject ox, jobject oy) { return convert(e, h, 1, 0, x, y, d, ox, oy); }

#define N "com/ixvolix/nite/"
#define P "L" N
#define OA P "OutArg;"
static JNINativeMethod natives[] = {
	{"niteInitialize", "()I", initialize},
	{"niteShutdown", "()V", shutdown_all},
	{"niteGetVersion", "()" P "Version;", version},
	{"niteInitializeUserTracker", "(" P "UserTracker;)I", initUT},
	{"niteInitializeUserTrackerByDevice", "(J" P "UserTracker;)I", initUTDev},
	{"niteShutdownUserTracker", "(JJ)I", shutUT},
	{"niteStartSkeletonTracking", "(JS)I", startSkel},
	{"niteStopSkeletonTracking", "(JS)V", stopSkel},
	{"niteSetSkeletonSmoothing", "(JF)I", setSkelSmooth},
	{"niteGetSkeletonSmoothing", "(J" OA ")I", getSkelSmooth},
	{"niteStartPoseDetection", "(JSI)I", startPose},
	{"niteStopPoseDetection", "(JSI)V", stopPose},
	{"niteReadUserTrackerFrame", "(J" OA ")I", read_user_frame},
	{"niteUserTrackerFrameAddRef", "(JJ)I", frameAddRef},
	{"niteUserTrackerFrameRelease", "(JJ)I", frameRelease},
	{"niteInitializeHandTracker", "(" P "HandTracker;)I", initHT},
	{"niteInitializeHandTrackerByDevice", "(J" P "HandTracker;)I", initHTDev},
	{"niteShutdownHandTracker", "(JJ)I", shutHT},
	{"niteStartHandTracking", "(JFFF" OA ")I", start_hand},
	{"niteStopHandTracking", "(JS)V", stopHand},
	{"niteSetHandSmoothingFactor", "(JF)I", setHandSmooth},
	{"niteGetHandSmoothingFactor", "(J" OA ")I", getHandSmooth},
	{"niteReadHandTrackerFrame", "(J" OA ")I", read_hand_frame},
	{"niteHandTrackerFrameAddRef", "(JJ)I", frameAddRef},
	{"niteHandTrackerFrameRelease", "(JJ)I", frameRelease},
	{"niteStartGestureDetection", "(JI)I", startGest},
	{"niteStopGestureDetection", "(JI)V", stopGest},
	{"niteConvertJointCoordinatesToDepth", "(JFFF" OA OA ")I", jointToDepth},
	{"niteConvertDepthCoordinatesToJoint", "(JIII" OA OA ")I", depthToJoint},
	{"niteConvertHandCoordinatesToDepth", "(JFFF" OA OA ")I", handToDepth},
	{"niteConvertDepthCoordinatesToHand", "(JIII" OA OA ")I", depthToHand},
};

static JNIEnv *env;
static jclass C(const char *name) {
	jclass l = env ? (*env)->FindClass(env, name) : NULL, g = l ? (*env)->NewGlobalRef(env, l) : NULL;
	if (!g) env = NULL;
	return g;
}
static jmethodID M(jclass c, const char *name, const char *sig) {
	jmethodID m = env ? (*env)->GetMethodID(env, c, name, sig) : NULL;
	if (!m) env = NULL;
	return m;
}
static jmethodID SM(jclass c, const char *name, const char *sig) {
	jmethodID m = env ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
	if (!m) env = NULL;
	return m;
}
static jfieldID F(jclass c, const char *name, const char *sig) {
	jfieldID f = env ? (*env)->GetFieldID(env, c, name, sig) : NULL;
	if (!f) env = NULL;
	return f;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	jvm = vm;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
	cOutArg = C(N "OutArg"), fValue = F(cOutArg, "mValue", "Ljava/lang/Object;");
	cFloat = C("java/lang/Float"), mFloatOf = SM(cFloat, "valueOf", "(F)Ljava/lang/Float;");
	cShort = C("java/lang/Short"), mShortOf = SM(cShort, "valueOf", "(S)Ljava/lang/Short;");
	cList = C("java/util/List"), mAdd = M(cList, "add", "(Ljava/lang/Object;)Z");
	cSystem = C("java/lang/System"), mGetProp = SM(cSystem, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	cBuffer = C("java/nio/ByteBuffer"), mAlloc = SM(cBuffer, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
	cVersion = C(N "Version"), mVersion = M(cVersion, "<init>", "(IIII)V");
	cUT = C(N "UserTracker"), mUTReady = SM(cUT, "onFrameReady", "(J)V");
	fUTHandle = F(cUT, "mUserTrackerHandle", "J"), fUTCookie = F(cUT, "mCookieHandle", "J");
	cHT = C(N "HandTracker"), mHTReady = SM(cHT, "onFrameReady", "(J)V");
	fHTHandle = F(cHT, "mHandTrackerHandle", "J"), fHTCookie = F(cHT, "mCookieHandle", "J");
	cUFrame = C(N "UserTrackerFrameRef"), mUFrame = M(cUFrame, "<init>", "(JJ)V");
	fUDepth = F(cUFrame, "mDepthFrame", "Lorg/openni/VideoFrameRef;"), fUMap = F(cUFrame, "mUserMap", P "UserMap;");
	fUPlane = F(cUFrame, "mPlane", P "Plane;"), fUFloor = F(cUFrame, "mFloorConfidence", "F");
	fUIndex = F(cUFrame, "mFrameIndex", "I"), fUTime = F(cUFrame, "mTimestamp", "J");
	fUUsers = F(cUFrame, "mUserData", "Ljava/util/List;");
	cHFrame = C(N "HandTrackerFrameRef"), mHFrame = M(cHFrame, "<init>", "(JJ)V");
	fHTime = F(cHFrame, "mTimestamp", "J"), fHIndex = F(cHFrame, "mFrameIndex", "I");
	fHDepth = F(cHFrame, "mDepthFrame", "Lorg/openni/VideoFrameRef;");
	fHHands = F(cHFrame, "mHands", "Ljava/util/List;"), fHGest = F(cHFrame, "mGestures", "Ljava/util/List;");
	cUser = C(N "UserData"), mUser = M(cUser, "<init>", "(S" P "BoundingBox;FFFI" P "Skeleton;[" P "PoseData;)V");
	cBox = C(N "BoundingBox"), mBox = M(cBox, "<init>", "(FFFFFF)V");
	cSkel = C(N "Skeleton"), mSkel = M(cSkel, "<init>", "([" P "SkeletonJoint;I)V");
	cJoint = C(N "SkeletonJoint"), mJoint = M(cJoint, "<init>", "(IFFFF)V");
	cPose = C(N "PoseData"), mPose = M(cPose, "<init>", "(II)V");
	cMap = C(N "UserMap"), mMap = M(cMap, "<init>", "(Ljava/nio/ByteBuffer;III)V");
	cPlane = C(N "Plane"), mPlane = M(cPlane, "<init>", "(FFFFFF)V");
	cHand = C(N "HandData"), mHand = M(cHand, "<init>", "(SFFFI)V");
	cGest = C(N "GestureData"), mGest = M(cGest, "<init>", "(IFFFI)V");
	cVideo = C("org/openni/VideoFrameRef"), mVideo = M(cVideo, "<init>", "()V");
	cNative = C(N "NativeMethods");
	if (!env || (*env)->RegisterNatives(env, cNative, natives, sizeof natives / sizeof *natives) != 0) return JNI_ERR;
	return JNI_VERSION_1_8;
}
