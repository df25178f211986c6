/*
 * Stand-in for the app's native MLS core (libgalletra_mls_core.so) on the JVM: tests and host runs
 * load it through JNA with the uniffi binding in uniffi.galletra_mls_core (contract version 30).
 * It is NOT MLS and not the app's real library. It runs a plain group-key scheme that keeps the
 * app's flows real: per-epoch group keys, commits that move members to the next epoch, Welcomes
 * that only the addressed key package's join session can open, AES-256-GCM application messages
 * and snapshots sealed under the caller's snapshot secret (OpenSSL libcrypto).
 *
 * Build: gcc -shared -fPIC -O2 -o libgalletra_mls_core.so galletra_mls_core.c -lcrypto -lpthread
 *
 * Scheme
 * - Identity: user + device; the credential fingerprint is SHA-256 over both (hex), so a later
 *   process gets the same fingerprint back from init_identity.
 * - Key package: b64("GKP1", ciphersuite, userId, deviceId, fingerprint, X25519 public key). Its
 *   join session (id, owner, X25519 private key) lives in memory and, as joinSessionState
 *   ("gjs1:" + b64), in the app's store for restore_join_session in a later process.
 * - Group: random group id, epoch, the keys of the last MAX_EPOCH_KEYS epochs (each with the id
 *   of the commit that created it), member list, sender generation. One live copy per member
 *   (groupId, userId, deviceId) in process memory, so several members can share one process.
 * - Commit (add_members): new random epoch key and the added members, sealed under the current
 *   epoch key; the committer merges it at once. Welcome: the new epoch key and member list, per
 *   key package sealed under X25519(ephemeral, key package key) and addressed by a key package
 *   reference, so only that join session can open it.
 * - Application message: b64(header || nonce || AES-GCM ciphertext || tag) under a key derived
 *   from the epoch key and the sender generation; the header (group id, epoch, sender,
 *   generation) is the associated data.
 * - Snapshot: JSON {schemaVersion, groupId, epoch, userId, deviceId, encryptedState,
 *   integrityTag}; encryptedState = b64(nonce || AES-GCM(state) || tag) under a key derived from
 *   snapshotSecretB64, integrityTag = b64(HMAC-SHA256) over the header and encryptedState.
 *
 * Errors go back through the call status: code 1 with the MlsCoreError buffer (int32 variant
 * 1 InvalidInput, 2 SnapshotDecode, 3 MlsOperation + int32 length + UTF-8 text). Every operation
 * runs under one process-wide mutex.
 */
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

/* Everything not marked EXPORT stays out of the dynamic symbol table. */
#pragma GCC visibility push(hidden)
#define EXPORT __attribute__((visibility("default")))

#define SCHEMA_VERSION 1u
#define CIPHERSUITE "GALLETRA_STUB_X25519_AES256GCM_SHA256"
#define WIRE_FORMAT "mls-private-message-v1"
#define JOIN_STATE_PREFIX "gjs1:"
#define MAX_EPOCH_KEYS 64
#define KEY_LEN 32
#define COMMIT_ID_LEN 16
#define NONCE_LEN 12
#define TAG_LEN 16

enum { E_INVALID_INPUT = 1, E_SNAPSHOT_DECODE = 2, E_MLS_OPERATION = 3 };
enum { STATE_GROUP = 1, STATE_PREJOIN = 2 };

/* ---- uniffi C types ---- */

typedef struct {
    uint64_t capacity;
    uint64_t len;
    uint8_t *data;
} RustBuffer;

typedef struct {
    int32_t len;
    const uint8_t *data;
} ForeignBytes;

typedef struct {
    int8_t code;
    RustBuffer error_buf;
} RustCallStatus;

typedef void (*RustFutureContinuation)(uint64_t data, int8_t poll_result);

/* ---- errors ---- */

typedef struct {
    int variant;
    char msg[768];
} err_t;

static int fail(err_t *e, int variant, const char *fmt, ...) __attribute__((format(printf, 3, 4)));
static int fail(err_t *e, int variant, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    e->variant = variant;
    vsnprintf(e->msg, sizeof e->msg, fmt, ap);
    va_end(ap);
    return -1;
}

/* ---- growable byte buffer (big-endian writers, as the uniffi converters read) ---- */

typedef struct {
    uint8_t *p;
    size_t len, cap;
    int oom;
} wbuf;

static void wb_reserve(wbuf *b, size_t extra) {
    if (b->oom) return;
    if (b->len + extra <= b->cap && b->p) return;
    size_t cap = b->cap ? b->cap : 64;
    while (cap < b->len + extra) cap *= 2;
    uint8_t *p = realloc(b->p, cap);
    if (!p) {
        b->oom = 1;
        return;
    }
    b->p = p;
    b->cap = cap;
}

static void wb_raw(wbuf *b, const void *d, size_t n) {
    wb_reserve(b, n);
    if (b->oom) return;
    if (n) memcpy(b->p + b->len, d, n);
    b->len += n;
}

static void wb_u8(wbuf *b, uint8_t v) { wb_raw(b, &v, 1); }

static void wb_u32(wbuf *b, uint32_t v) {
    uint8_t t[4] = {(uint8_t)(v >> 24), (uint8_t)(v >> 16), (uint8_t)(v >> 8), (uint8_t)v};
    wb_raw(b, t, 4);
}

static void wb_u64(wbuf *b, uint64_t v) {
    wb_u32(b, (uint32_t)(v >> 32));
    wb_u32(b, (uint32_t)v);
}

/* A string inside a record: int32 byte length + UTF-8. */
static void wb_str(wbuf *b, const char *s) {
    size_t n = strlen(s);
    wb_u32(b, (uint32_t)n);
    wb_raw(b, s, n);
}

static void wb_bytes(wbuf *b, const uint8_t *d, size_t n) {
    wb_u32(b, (uint32_t)n);
    wb_raw(b, d, n);
}

static void wb_free(wbuf *b) {
    free(b->p);
    b->p = NULL;
    b->len = b->cap = 0;
}

/* ---- reader; any overrun or bad field sets bad ---- */

typedef struct {
    const uint8_t *p;
    size_t len, pos;
    int bad;
} rbuf;

static const uint8_t *rd_span(rbuf *r, size_t n) {
    if (r->bad || n > r->len - r->pos) {
        r->bad = 1;
        return NULL;
    }
    const uint8_t *s = r->p + r->pos;
    r->pos += n;
    return s;
}

static uint8_t rd_u8(rbuf *r) {
    const uint8_t *s = rd_span(r, 1);
    return s ? s[0] : 0;
}

static uint32_t rd_u32(rbuf *r) {
    const uint8_t *s = rd_span(r, 4);
    return s ? ((uint32_t)s[0] << 24) | ((uint32_t)s[1] << 16) | ((uint32_t)s[2] << 8) | s[3] : 0;
}

static uint64_t rd_u64(rbuf *r) {
    uint64_t hi = rd_u32(r);
    return (hi << 32) | rd_u32(r);
}

static int rd_raw(rbuf *r, void *out, size_t n) {
    const uint8_t *s = rd_span(r, n);
    if (!s) return -1;
    memcpy(out, s, n);
    return 0;
}

/* int32 length + UTF-8, copied NUL-terminated; an embedded NUL is rejected. */
static char *rd_str(rbuf *r) {
    uint32_t n = rd_u32(r);
    const uint8_t *s = rd_span(r, n);
    if (!s) return NULL;
    if (memchr(s, 0, n)) {
        r->bad = 1;
        return NULL;
    }
    char *out = malloc((size_t)n + 1);
    if (!out) {
        r->bad = 1;
        return NULL;
    }
    memcpy(out, s, n);
    out[n] = 0;
    return out;
}

static const uint8_t *rd_bytes(rbuf *r, size_t *n) {
    *n = rd_u32(r);
    return rd_span(r, *n);
}

/* ---- RustBuffer helpers ---- */

/* data is never NULL, even for size 0 (the Kotlin runtime rejects a NULL pointer). */
static RustBuffer rbuf_alloc(uint64_t size) {
    RustBuffer b = {0, 0, NULL};
    b.data = malloc(size ? (size_t)size : 1);
    if (b.data) b.capacity = b.len = size;
    return b;
}

static RustBuffer rbuf_from(const void *d, size_t n) {
    RustBuffer b = rbuf_alloc(n);
    if (b.data && n) memcpy(b.data, d, n);
    return b;
}

static RustBuffer rbuf_take(wbuf *w) {
    RustBuffer b = rbuf_from(w->p, w->len);
    wb_free(w);
    return b;
}

static const RustBuffer RBUF_NONE = {0, 0, NULL};

static void status_ok(RustCallStatus *st) {
    if (st) st->code = 0;
}

static void status_error(RustCallStatus *st, const err_t *e) {
    if (!st) return;
    size_t n = strlen(e->msg);
    wbuf w = {0};
    wb_u32(&w, (uint32_t)e->variant);
    wb_u32(&w, (uint32_t)n);
    wb_raw(&w, e->msg, n);
    if (w.oom) {
        wb_free(&w);
        st->code = 2;
        st->error_buf = RBUF_NONE;
        return;
    }
    st->code = 1;
    st->error_buf = rbuf_take(&w);
}

/* Top-level String argument: the whole buffer is UTF-8 (no prefix). Takes ownership of b. */
static char *arg_string(RustBuffer b, err_t *e, const char *name) {
    char *s = NULL;
    if (b.len && !b.data) {
        fail(e, E_INVALID_INPUT, "%s: missing data", name);
    } else if (b.len && memchr(b.data, 0, (size_t)b.len)) {
        fail(e, E_INVALID_INPUT, "%s contains a NUL character", name);
    } else if ((s = malloc((size_t)b.len + 1)) == NULL) {
        fail(e, E_MLS_OPERATION, "out of memory");
    } else {
        if (b.len) memcpy(s, b.data, (size_t)b.len);
        s[b.len] = 0;
    }
    free(b.data);
    return s;
}

/* ---- base64 (standard alphabet, padded; decoding also takes URL-safe and skips whitespace) ---- */

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static char *b64_encode(const uint8_t *d, size_t n) {
    char *out = malloc(4 * ((n + 2) / 3) + 1);
    if (!out) return NULL;
    size_t o = 0;
    for (size_t i = 0; i < n; i += 3) {
        uint32_t v = (uint32_t)d[i] << 16;
        if (i + 1 < n) v |= (uint32_t)d[i + 1] << 8;
        if (i + 2 < n) v |= d[i + 2];
        out[o++] = B64[(v >> 18) & 63];
        out[o++] = B64[(v >> 12) & 63];
        out[o++] = i + 1 < n ? B64[(v >> 6) & 63] : '=';
        out[o++] = i + 2 < n ? B64[v & 63] : '=';
    }
    out[o] = 0;
    return out;
}

static int b64_value(char c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+' || c == '-') return 62;
    if (c == '/' || c == '_') return 63;
    return -1;
}

/* Returns a malloc'd buffer (never NULL on success, even when empty) or NULL when malformed. */
static uint8_t *b64_decode(const char *s, size_t *out_len) {
    size_t n = strlen(s);
    uint8_t *out = malloc(n / 4 * 3 + 4);
    if (!out) return NULL;
    uint32_t acc = 0;
    int bits = 0, pad = 0;
    size_t o = 0;
    for (size_t i = 0; i < n; i++) {
        char c = s[i];
        if (c == ' ' || c == '\n' || c == '\r' || c == '\t') continue;
        if (c == '=') {
            pad++;
            continue;
        }
        int v = b64_value(c);
        if (v < 0 || pad) {
            free(out);
            return NULL;
        }
        acc = (acc << 6) | (uint32_t)v;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[o++] = (uint8_t)(acc >> bits);
        }
    }
    /* 6 leftover bits cannot come from whole bytes; more than two '=' is not base64 */
    if (bits >= 6 || pad > 2) {
        free(out);
        return NULL;
    }
    *out_len = o;
    return out;
}

static void hex_encode(const uint8_t *d, size_t n, char *out) {
    static const char H[] = "0123456789abcdef";
    for (size_t i = 0; i < n; i++) {
        out[2 * i] = H[d[i] >> 4];
        out[2 * i + 1] = H[d[i] & 15];
    }
    out[2 * n] = 0;
}

/* ---- crypto (libcrypto) ---- */

static int random_bytes(uint8_t *out, size_t n) { return RAND_bytes(out, (int)n) == 1 ? 0 : -1; }

static void hmac256(const uint8_t *key, size_t kl, const uint8_t *d, size_t dl, uint8_t out[32]) {
    unsigned int ol = 32;
    static const uint8_t zero = 0;
    HMAC(EVP_sha256(), key, (int)kl, dl ? d : &zero, dl, out, &ol);
}

/* HMAC-SHA256(key, label || 0x00 || ctx): one derivation step for every key in this file. */
static int kdf(const uint8_t *key, size_t kl, const char *label, const uint8_t *ctx, size_t cl,
               uint8_t out[32]) {
    wbuf w = {0};
    wb_raw(&w, label, strlen(label));
    wb_u8(&w, 0);
    wb_raw(&w, ctx, cl);
    if (w.oom) {
        wb_free(&w);
        return -1;
    }
    hmac256(key, kl, w.p, w.len, out);
    wb_free(&w);
    return 0;
}

/* Appends nonce || ciphertext || tag to out. */
static int gcm_seal(const uint8_t key[KEY_LEN], const uint8_t *aad, size_t al, const uint8_t *pt,
                    size_t pl, wbuf *out) {
    uint8_t nonce[NONCE_LEN], tag[TAG_LEN];
    if (random_bytes(nonce, sizeof nonce)) return -1;
    uint8_t *ct = malloc(pl + 16);
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int ok = ct && c, l = 0, total = 0;
    ok = ok && EVP_EncryptInit_ex(c, EVP_aes_256_gcm(), NULL, NULL, NULL) == 1;
    ok = ok && EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_IVLEN, NONCE_LEN, NULL) == 1;
    ok = ok && EVP_EncryptInit_ex(c, NULL, NULL, key, nonce) == 1;
    if (ok && al) ok = EVP_EncryptUpdate(c, NULL, &l, aad, (int)al) == 1;
    if (ok && pl) {
        ok = EVP_EncryptUpdate(c, ct, &l, pt, (int)pl) == 1;
        total = l;
    }
    ok = ok && EVP_EncryptFinal_ex(c, ct + total, &l) == 1;
    total += ok ? l : 0;
    ok = ok && EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag) == 1;
    if (ok) {
        wb_raw(out, nonce, NONCE_LEN);
        wb_raw(out, ct, (size_t)total);
        wb_raw(out, tag, TAG_LEN);
        ok = !out->oom;
    }
    EVP_CIPHER_CTX_free(c);
    free(ct);
    return ok ? 0 : -1;
}

/* Opens nonce || ciphertext || tag; -1 when too short or not authentic. *pt is malloc'd. */
static int gcm_open(const uint8_t key[KEY_LEN], const uint8_t *aad, size_t al, const uint8_t *in,
                    size_t il, uint8_t **pt, size_t *pl) {
    if (il < NONCE_LEN + TAG_LEN) return -1;
    size_t cl = il - NONCE_LEN - TAG_LEN;
    uint8_t *out = malloc(cl + 16);
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    uint8_t tag[TAG_LEN];
    memcpy(tag, in + il - TAG_LEN, TAG_LEN);
    int ok = out && c, l = 0, total = 0;
    ok = ok && EVP_DecryptInit_ex(c, EVP_aes_256_gcm(), NULL, NULL, NULL) == 1;
    ok = ok && EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_IVLEN, NONCE_LEN, NULL) == 1;
    ok = ok && EVP_DecryptInit_ex(c, NULL, NULL, key, in) == 1;
    if (ok && al) ok = EVP_DecryptUpdate(c, NULL, &l, aad, (int)al) == 1;
    if (ok && cl) {
        ok = EVP_DecryptUpdate(c, out, &l, in + NONCE_LEN, (int)cl) == 1;
        total = l;
    }
    ok = ok && EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, TAG_LEN, tag) == 1;
    ok = ok && EVP_DecryptFinal_ex(c, out + total, &l) == 1;
    EVP_CIPHER_CTX_free(c);
    if (!ok) {
        if (out) OPENSSL_cleanse(out, cl + 16);
        free(out);
        return -1;
    }
    *pt = out;
    *pl = (size_t)total + (size_t)l;
    return 0;
}

static int x25519_keygen(uint8_t priv[32], uint8_t pub[32]) {
    EVP_PKEY *k = NULL;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_id(EVP_PKEY_X25519, NULL);
    size_t l1 = 32, l2 = 32;
    int ok = c && EVP_PKEY_keygen_init(c) == 1 && EVP_PKEY_keygen(c, &k) == 1;
    ok = ok && EVP_PKEY_get_raw_private_key(k, priv, &l1) == 1 && l1 == 32;
    ok = ok && EVP_PKEY_get_raw_public_key(k, pub, &l2) == 1 && l2 == 32;
    EVP_PKEY_free(k);
    EVP_PKEY_CTX_free(c);
    return ok ? 0 : -1;
}

static int x25519_public(const uint8_t priv[32], uint8_t pub[32]) {
    EVP_PKEY *k = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, priv, 32);
    size_t l = 32;
    int ok = k && EVP_PKEY_get_raw_public_key(k, pub, &l) == 1 && l == 32;
    EVP_PKEY_free(k);
    return ok ? 0 : -1;
}

static int x25519_derive(const uint8_t priv[32], const uint8_t peer[32], uint8_t out[32]) {
    EVP_PKEY *k = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, priv, 32);
    EVP_PKEY *p = EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, NULL, peer, 32);
    EVP_PKEY_CTX *c = k ? EVP_PKEY_CTX_new(k, NULL) : NULL;
    size_t l = 32;
    int ok = k && p && c && EVP_PKEY_derive_init(c) == 1 && EVP_PKEY_derive_set_peer(c, p) == 1 &&
             EVP_PKEY_derive(c, out, &l) == 1 && l == 32;
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(p);
    EVP_PKEY_free(k);
    return ok ? 0 : -1;
}

/* ---- snapshot record and its JSON text ---- */

typedef struct {
    uint32_t schema;
    char *group_id;
    uint64_t epoch;
    char *user, *device, *enc, *tag;
} snap_t;

static void snap_free(snap_t *s) {
    free(s->group_id);
    free(s->user);
    free(s->device);
    free(s->enc);
    free(s->tag);
    memset(s, 0, sizeof *s);
}

/* GroupSnapshot record: u32, String, u64, String x4 (FfiConverterTypeGroupSnapshot order). */
static void rec_put_snapshot(wbuf *w, const snap_t *s) {
    wb_u32(w, s->schema);
    wb_str(w, s->group_id);
    wb_u64(w, s->epoch);
    wb_str(w, s->user);
    wb_str(w, s->device);
    wb_str(w, s->enc);
    wb_str(w, s->tag);
}

static int rec_get_snapshot(rbuf *r, snap_t *s) {
    s->schema = rd_u32(r);
    s->group_id = rd_str(r);
    s->epoch = rd_u64(r);
    s->user = rd_str(r);
    s->device = rd_str(r);
    s->enc = rd_str(r);
    s->tag = rd_str(r);
    return r->bad ? -1 : 0;
}

static void json_put_string(wbuf *w, const char *s) {
    wb_u8(w, '"');
    for (const unsigned char *p = (const unsigned char *)s; *p; p++) {
        if (*p == '"' || *p == '\\') {
            wb_u8(w, '\\');
            wb_u8(w, *p);
        } else if (*p < 0x20) {
            char t[8];
            snprintf(t, sizeof t, "\\u%04x", *p);
            wb_raw(w, t, 6);
        } else {
            wb_u8(w, *p);
        }
    }
    wb_u8(w, '"');
}

static char *snap_to_json(const snap_t *s) {
    wbuf w = {0};
    char num[32];
    wb_raw(&w, "{\"schemaVersion\":", 17);
    snprintf(num, sizeof num, "%u", s->schema);
    wb_raw(&w, num, strlen(num));
    wb_raw(&w, ",\"groupId\":", 11);
    json_put_string(&w, s->group_id);
    wb_raw(&w, ",\"epoch\":", 9);
    snprintf(num, sizeof num, "%llu", (unsigned long long)s->epoch);
    wb_raw(&w, num, strlen(num));
    wb_raw(&w, ",\"userId\":", 10);
    json_put_string(&w, s->user);
    wb_raw(&w, ",\"deviceId\":", 12);
    json_put_string(&w, s->device);
    wb_raw(&w, ",\"encryptedState\":", 18);
    json_put_string(&w, s->enc);
    wb_raw(&w, ",\"integrityTag\":", 16);
    json_put_string(&w, s->tag);
    wb_raw(&w, "}", 2); /* includes the terminating NUL */
    if (w.oom) {
        wb_free(&w);
        return NULL;
    }
    return (char *)w.p;
}

typedef struct {
    const char *s;
    size_t n, i;
} jparse;

static void j_ws(jparse *j) {
    while (j->i < j->n && (j->s[j->i] == ' ' || j->s[j->i] == '\t' || j->s[j->i] == '\n' ||
                           j->s[j->i] == '\r'))
        j->i++;
}

static int j_hex4(jparse *j, uint32_t *v) {
    *v = 0;
    for (int k = 0; k < 4; k++) {
        if (j->i >= j->n) return -1;
        char c = j->s[j->i++];
        int d = c >= '0' && c <= '9' ? c - '0'
              : c >= 'a' && c <= 'f' ? c - 'a' + 10
              : c >= 'A' && c <= 'F' ? c - 'A' + 10
                                     : -1;
        if (d < 0) return -1;
        *v = (*v << 4) | (uint32_t)d;
    }
    return 0;
}

static void utf8_put(wbuf *w, uint32_t cp) {
    if (cp < 0x80) {
        wb_u8(w, (uint8_t)cp);
    } else if (cp < 0x800) {
        wb_u8(w, (uint8_t)(0xC0 | (cp >> 6)));
        wb_u8(w, (uint8_t)(0x80 | (cp & 63)));
    } else if (cp < 0x10000) {
        wb_u8(w, (uint8_t)(0xE0 | (cp >> 12)));
        wb_u8(w, (uint8_t)(0x80 | ((cp >> 6) & 63)));
        wb_u8(w, (uint8_t)(0x80 | (cp & 63)));
    } else {
        wb_u8(w, (uint8_t)(0xF0 | (cp >> 18)));
        wb_u8(w, (uint8_t)(0x80 | ((cp >> 12) & 63)));
        wb_u8(w, (uint8_t)(0x80 | ((cp >> 6) & 63)));
        wb_u8(w, (uint8_t)(0x80 | (cp & 63)));
    }
}

/* Parses a JSON string at j->i; with out == NULL it only skips it. */
static int j_string(jparse *j, char **out) {
    if (j->i >= j->n || j->s[j->i] != '"') return -1;
    j->i++;
    wbuf w = {0};
    while (j->i < j->n && j->s[j->i] != '"') {
        unsigned char c = (unsigned char)j->s[j->i++];
        if (c < 0x20) goto bad;
        if (c != '\\') {
            wb_u8(&w, c);
            continue;
        }
        if (j->i >= j->n) goto bad;
        char e = j->s[j->i++];
        uint32_t cp;
        switch (e) {
            case '"': wb_u8(&w, '"'); break;
            case '\\': wb_u8(&w, '\\'); break;
            case '/': wb_u8(&w, '/'); break;
            case 'b': wb_u8(&w, '\b'); break;
            case 'f': wb_u8(&w, '\f'); break;
            case 'n': wb_u8(&w, '\n'); break;
            case 'r': wb_u8(&w, '\r'); break;
            case 't': wb_u8(&w, '\t'); break;
            case 'u':
                if (j_hex4(j, &cp)) goto bad;
                if (cp >= 0xD800 && cp < 0xDC00) {
                    uint32_t lo;
                    if (j->i + 2 > j->n || j->s[j->i] != '\\' || j->s[j->i + 1] != 'u') goto bad;
                    j->i += 2;
                    if (j_hex4(j, &lo) || lo < 0xDC00 || lo > 0xDFFF) goto bad;
                    cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
                } else if (cp >= 0xDC00 && cp < 0xE000) {
                    goto bad;
                }
                if (cp == 0) goto bad; /* no NUL inside our C strings */
                utf8_put(&w, cp);
                break;
            default: goto bad;
        }
    }
    if (j->i >= j->n) goto bad;
    j->i++;
    wb_u8(&w, 0);
    if (w.oom) goto bad;
    if (out)
        *out = (char *)w.p;
    else
        wb_free(&w);
    return 0;
bad:
    wb_free(&w);
    return -1;
}

static int j_value_skip(jparse *j, int depth);

static int j_number_u64(jparse *j, uint64_t *v) {
    size_t start = j->i;
    uint64_t acc = 0;
    while (j->i < j->n && j->s[j->i] >= '0' && j->s[j->i] <= '9') {
        uint64_t d = (uint64_t)(j->s[j->i] - '0');
        if (acc > (UINT64_MAX - d) / 10) return -1;
        acc = acc * 10 + d;
        j->i++;
    }
    if (j->i == start) return -1;
    if (j->i < j->n && (j->s[j->i] == '.' || j->s[j->i] == 'e' || j->s[j->i] == 'E')) return -1;
    *v = acc;
    return 0;
}

static int j_value_skip(jparse *j, int depth) {
    if (depth > 32) return -1;
    j_ws(j);
    if (j->i >= j->n) return -1;
    char c = j->s[j->i];
    if (c == '"') return j_string(j, NULL);
    if (c == '{' || c == '[') {
        char close = c == '{' ? '}' : ']';
        j->i++;
        j_ws(j);
        if (j->i < j->n && j->s[j->i] == close) {
            j->i++;
            return 0;
        }
        for (;;) {
            if (c == '{') {
                j_ws(j);
                if (j_string(j, NULL)) return -1;
                j_ws(j);
                if (j->i >= j->n || j->s[j->i] != ':') return -1;
                j->i++;
            }
            if (j_value_skip(j, depth + 1)) return -1;
            j_ws(j);
            if (j->i >= j->n) return -1;
            if (j->s[j->i] == ',') {
                j->i++;
                continue;
            }
            if (j->s[j->i] == close) {
                j->i++;
                return 0;
            }
            return -1;
        }
    }
    static const char *lits[] = {"true", "false", "null"};
    for (int k = 0; k < 3; k++) {
        size_t l = strlen(lits[k]);
        if (j->n - j->i >= l && memcmp(j->s + j->i, lits[k], l) == 0) {
            j->i += l;
            return 0;
        }
    }
    if (c == '-') j->i++;
    size_t start = j->i;
    while (j->i < j->n && strchr("0123456789.eE+-", j->s[j->i])) j->i++;
    return j->i > start ? 0 : -1;
}

/* Parses the stored snapshot text; camelCase keys (snake_case accepted too), unknown keys skipped. */
static int snap_from_json(const char *text, snap_t *s, err_t *e) {
    jparse j = {text, strlen(text), 0};
    uint64_t schema = 0;
    int have_schema = 0, have_epoch = 0;
    memset(s, 0, sizeof *s);
    j_ws(&j);
    if (j.i >= j.n || j.s[j.i] != '{') goto bad;
    j.i++;
    j_ws(&j);
    if (j.i < j.n && j.s[j.i] == '}') {
        j.i++;
    } else {
        for (;;) {
            char *key = NULL;
            j_ws(&j);
            if (j_string(&j, &key)) goto bad;
            j_ws(&j);
            if (j.i >= j.n || j.s[j.i] != ':') {
                free(key);
                goto bad;
            }
            j.i++;
            j_ws(&j);
            char **target = NULL;
            int rc = 0;
            if (!strcmp(key, "schemaVersion") || !strcmp(key, "schema_version")) {
                rc = j_number_u64(&j, &schema);
                have_schema = 1;
            } else if (!strcmp(key, "epoch")) {
                rc = j_number_u64(&j, &s->epoch);
                have_epoch = 1;
            } else if (!strcmp(key, "groupId") || !strcmp(key, "group_id")) {
                target = &s->group_id;
            } else if (!strcmp(key, "userId") || !strcmp(key, "user_id")) {
                target = &s->user;
            } else if (!strcmp(key, "deviceId") || !strcmp(key, "device_id")) {
                target = &s->device;
            } else if (!strcmp(key, "encryptedState") || !strcmp(key, "encrypted_state")) {
                target = &s->enc;
            } else if (!strcmp(key, "integrityTag") || !strcmp(key, "integrity_tag")) {
                target = &s->tag;
            } else {
                rc = j_value_skip(&j, 0);
            }
            free(key);
            if (target) {
                free(*target);
                *target = NULL;
                rc = j_string(&j, target);
            }
            if (rc) goto bad;
            j_ws(&j);
            if (j.i < j.n && j.s[j.i] == ',') {
                j.i++;
                continue;
            }
            if (j.i < j.n && j.s[j.i] == '}') {
                j.i++;
                break;
            }
            goto bad;
        }
    }
    j_ws(&j);
    if (j.i != j.n) goto bad;
    if (!have_schema || !have_epoch || !s->group_id || !s->user || !s->device || !s->enc || !s->tag) {
        snap_free(s);
        return fail(e, E_SNAPSHOT_DECODE, "invalid snapshot: a required field is missing");
    }
    if (schema != SCHEMA_VERSION) {
        snap_free(s);
        return fail(e, E_SNAPSHOT_DECODE, "invalid snapshot: unsupported schemaVersion %llu",
                    (unsigned long long)schema);
    }
    s->schema = (uint32_t)schema;
    size_t l1, l2;
    uint8_t *d1 = b64_decode(s->enc, &l1), *d2 = b64_decode(s->tag, &l2);
    int shapes_ok = d1 && d2 && l1 >= NONCE_LEN + TAG_LEN && l2 == 32;
    free(d1);
    free(d2);
    if (!shapes_ok) {
        snap_free(s);
        return fail(e, E_SNAPSHOT_DECODE, "invalid snapshot: encryptedState or integrityTag is malformed");
    }
    return 0;
bad:
    snap_free(s);
    return fail(e, E_SNAPSHOT_DECODE, "invalid snapshot: not a snapshot JSON object");
}

/* ---- process state: identities, join sessions, live groups (guarded by g_lock) ---- */

typedef struct identity {
    char *user, *device, fingerprint[65];
    struct identity *next;
} identity_t;

typedef struct session {
    char *id, *user, *device, *fingerprint;
    uint8_t priv[32], pub[32], kp_ref[32];
    struct session *next;
} session_t;

typedef struct {
    uint64_t epoch;
    uint8_t key[KEY_LEN];
    uint8_t commit_id[COMMIT_ID_LEN]; /* all zero: epoch not created by a commit (group creation) */
} epoch_key_t;

typedef struct {
    char *user, *device;
} member_t;

typedef struct group {
    char *conv, *group_id, *user, *device; /* user/device: the member this copy belongs to */
    uint64_t epoch;
    uint32_t generation; /* own sender generation in the current epoch */
    epoch_key_t *keys;
    size_t nkeys;
    member_t *members;
    size_t nmembers;
    struct group *next;
} group_t;

typedef struct {
    char *conv, *session_id, *user, *device;
} prejoin_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static identity_t *g_identities;
static session_t *g_sessions;
static group_t *g_groups;

static char *xstrdup(const char *s) {
    size_t n = strlen(s) + 1;
    char *d = malloc(n);
    if (d) memcpy(d, s, n);
    return d;
}

static void fingerprint_of(const char *user, const char *device, char out[65]) {
    wbuf w = {0};
    uint8_t h[32];
    wb_raw(&w, "galletra-stub/credential/v1", 27);
    wb_str(&w, user);
    wb_str(&w, device);
    SHA256(w.p ? w.p : (const uint8_t *)"", w.len, h);
    wb_free(&w);
    hex_encode(h, 32, out);
}

static void session_free(session_t *s) {
    if (!s) return;
    free(s->id);
    free(s->user);
    free(s->device);
    free(s->fingerprint);
    OPENSSL_cleanse(s->priv, sizeof s->priv);
    free(s);
}

static session_t *session_find(const char *id) {
    for (session_t *s = g_sessions; s; s = s->next)
        if (!strcmp(s->id, id)) return s;
    return NULL;
}

static void prejoin_free(prejoin_t *p) {
    free(p->conv);
    free(p->session_id);
    free(p->user);
    free(p->device);
    memset(p, 0, sizeof *p);
}

static void group_free(group_t *g) {
    if (!g) return;
    free(g->conv);
    free(g->group_id);
    free(g->user);
    free(g->device);
    if (g->keys) OPENSSL_cleanse(g->keys, g->nkeys * sizeof *g->keys);
    free(g->keys);
    for (size_t i = 0; i < g->nmembers; i++) {
        free(g->members[i].user);
        free(g->members[i].device);
    }
    free(g->members);
    free(g);
}

static group_t *group_find(const char *gid, const char *user, const char *device) {
    for (group_t *g = g_groups; g; g = g->next)
        if (!strcmp(g->group_id, gid) && !strcmp(g->user, user) && !strcmp(g->device, device))
            return g;
    return NULL;
}

/* Puts g in the cache in place of the copy for the same member, which is freed. */
static void group_store(group_t *g) {
    for (group_t **pp = &g_groups; *pp; pp = &(*pp)->next) {
        group_t *o = *pp;
        if (o != g && !strcmp(o->group_id, g->group_id) && !strcmp(o->user, g->user) &&
            !strcmp(o->device, g->device)) {
            *pp = o->next;
            group_free(o);
            break;
        }
    }
    g->next = g_groups;
    g_groups = g;
}

static epoch_key_t *group_key(group_t *g, uint64_t epoch) {
    for (size_t i = 0; i < g->nkeys; i++)
        if (g->keys[i].epoch == epoch) return &g->keys[i];
    return NULL;
}

/* Adds the key of an epoch, dropping the oldest beyond MAX_EPOCH_KEYS. */
static int group_add_key(group_t *g, uint64_t epoch, const uint8_t key[KEY_LEN],
                         const uint8_t commit_id[COMMIT_ID_LEN]) {
    if (g->nkeys == MAX_EPOCH_KEYS) {
        size_t oldest = 0;
        for (size_t i = 1; i < g->nkeys; i++)
            if (g->keys[i].epoch < g->keys[oldest].epoch) oldest = i;
        OPENSSL_cleanse(&g->keys[oldest], sizeof g->keys[oldest]);
        g->keys[oldest] = g->keys[g->nkeys - 1];
        g->nkeys--;
    }
    epoch_key_t *k = realloc(g->keys, (g->nkeys + 1) * sizeof *k);
    if (!k) return -1;
    g->keys = k;
    k[g->nkeys].epoch = epoch;
    memcpy(k[g->nkeys].key, key, KEY_LEN);
    memcpy(k[g->nkeys].commit_id, commit_id, COMMIT_ID_LEN);
    g->nkeys++;
    return 0;
}

static int group_has_member(const group_t *g, const char *user, const char *device) {
    for (size_t i = 0; i < g->nmembers; i++)
        if (!strcmp(g->members[i].user, user) && !strcmp(g->members[i].device, device)) return 1;
    return 0;
}

/* Adds a member once (a device that is added again keeps its single entry). */
static int group_add_member(group_t *g, const char *user, const char *device) {
    if (group_has_member(g, user, device)) return 0;
    member_t *m = realloc(g->members, (g->nmembers + 1) * sizeof *m);
    if (!m) return -1;
    g->members = m;
    m[g->nmembers].user = xstrdup(user);
    m[g->nmembers].device = xstrdup(device);
    if (!m[g->nmembers].user || !m[g->nmembers].device) {
        free(m[g->nmembers].user);
        free(m[g->nmembers].device);
        return -1;
    }
    g->nmembers++;
    return 0;
}

static void group_encode(wbuf *w, const group_t *g) {
    wb_u8(w, STATE_GROUP);
    wb_str(w, g->conv);
    wb_str(w, g->group_id);
    wb_str(w, g->user);
    wb_str(w, g->device);
    wb_u64(w, g->epoch);
    wb_u32(w, g->generation);
    wb_u32(w, (uint32_t)g->nkeys);
    for (size_t i = 0; i < g->nkeys; i++) {
        wb_u64(w, g->keys[i].epoch);
        wb_raw(w, g->keys[i].key, KEY_LEN);
        wb_raw(w, g->keys[i].commit_id, COMMIT_ID_LEN);
    }
    wb_u32(w, (uint32_t)g->nmembers);
    for (size_t i = 0; i < g->nmembers; i++) {
        wb_str(w, g->members[i].user);
        wb_str(w, g->members[i].device);
    }
}

/* Decodes the rest of a STATE_GROUP state (after the kind byte). */
static group_t *group_decode(rbuf *r) {
    group_t *g = calloc(1, sizeof *g);
    if (!g) return NULL;
    g->conv = rd_str(r);
    g->group_id = rd_str(r);
    g->user = rd_str(r);
    g->device = rd_str(r);
    g->epoch = rd_u64(r);
    g->generation = rd_u32(r);
    uint32_t nk = rd_u32(r);
    if (r->bad || nk == 0 || nk > MAX_EPOCH_KEYS) goto bad;
    for (uint32_t i = 0; i < nk; i++) {
        uint64_t ep = rd_u64(r);
        uint8_t key[KEY_LEN], cid[COMMIT_ID_LEN];
        if (rd_raw(r, key, KEY_LEN) || rd_raw(r, cid, COMMIT_ID_LEN)) goto bad;
        if (group_add_key(g, ep, key, cid)) goto bad;
        OPENSSL_cleanse(key, sizeof key);
    }
    uint32_t nm = rd_u32(r);
    if (r->bad || nm > r->len) goto bad;
    for (uint32_t i = 0; i < nm; i++) {
        char *u = rd_str(r), *d = rd_str(r);
        int rc = r->bad || group_add_member(g, u, d);
        free(u);
        free(d);
        if (rc) goto bad;
    }
    if (r->bad || r->pos != r->len || !group_key(g, g->epoch)) goto bad;
    return g;
bad:
    group_free(g);
    return NULL;
}

/* ---- snapshot sealing ---- */

static int decode_secret(const char *b64, uint8_t **out, size_t *ol, err_t *e) {
    *out = b64_decode(b64, ol);
    if (!*out || *ol == 0) {
        free(*out);
        *out = NULL;
        return fail(e, E_INVALID_INPUT, "snapshotSecretB64 is empty or not base64");
    }
    return 0;
}

/* The snapshot header as associated data: everything outside encryptedState. */
static void snapshot_aad(wbuf *w, uint32_t schema, const char *gid, uint64_t epoch, const char *user,
                         const char *device) {
    wb_raw(w, "GSN1", 4);
    wb_u32(w, schema);
    wb_str(w, gid);
    wb_u64(w, epoch);
    wb_str(w, user);
    wb_str(w, device);
}

static void snapshot_tag(const uint8_t *secret, size_t sl, const wbuf *aad, const char *enc,
                         uint8_t out[32]) {
    uint8_t tag_key[32];
    wbuf w = {0};
    kdf(secret, sl, "galletra-stub/snapshot-tag/v1", NULL, 0, tag_key);
    wb_raw(&w, aad->p, aad->len);
    wb_str(&w, enc);
    hmac256(tag_key, 32, w.p, w.len, out);
    OPENSSL_cleanse(tag_key, sizeof tag_key);
    wb_free(&w);
}

/* Seals a state (kind byte first) into a snapshot record. */
static int seal_state(const char *secret_b64, const char *gid, uint64_t epoch, const char *user,
                      const char *device, const wbuf *state, snap_t *out, err_t *e) {
    uint8_t *secret = NULL, enc_key[32], tag[32];
    size_t sl = 0;
    wbuf aad = {0}, sealed = {0};
    memset(out, 0, sizeof *out);
    if (decode_secret(secret_b64, &secret, &sl, e)) return -1;
    if (state->oom) {
        free(secret);
        return fail(e, E_MLS_OPERATION, "out of memory");
    }
    snapshot_aad(&aad, SCHEMA_VERSION, gid, epoch, user, device);
    kdf(secret, sl, "galletra-stub/snapshot-key/v1", NULL, 0, enc_key);
    int rc = aad.oom || gcm_seal(enc_key, aad.p, aad.len, state->p, state->len, &sealed);
    if (!rc) {
        out->schema = SCHEMA_VERSION;
        out->group_id = xstrdup(gid);
        out->epoch = epoch;
        out->user = xstrdup(user);
        out->device = xstrdup(device);
        out->enc = b64_encode(sealed.p, sealed.len);
        if (out->enc) {
            snapshot_tag(secret, sl, &aad, out->enc, tag);
            out->tag = b64_encode(tag, 32);
        }
        rc = !out->group_id || !out->user || !out->device || !out->enc || !out->tag;
    }
    OPENSSL_cleanse(enc_key, sizeof enc_key);
    OPENSSL_cleanse(secret, sl);
    free(secret);
    wb_free(&aad);
    wb_free(&sealed);
    if (rc) {
        snap_free(out);
        return fail(e, E_MLS_OPERATION, "could not seal the snapshot state");
    }
    return 0;
}

/* Checks the tag and decrypts encryptedState; a wrong secret fails with "snapshot decryption failed". */
static int open_state(const snap_t *s, const char *secret_b64, uint8_t **pt, size_t *pl, err_t *e) {
    uint8_t *secret = NULL, enc_key[32], tag[32];
    size_t sl = 0, el = 0, tl = 0;
    if (decode_secret(secret_b64, &secret, &sl, e)) return -1;
    wbuf aad = {0};
    snapshot_aad(&aad, s->schema, s->group_id, s->epoch, s->user, s->device);
    uint8_t *enc = b64_decode(s->enc, &el), *given = b64_decode(s->tag, &tl);
    int rc = 0;
    if (aad.oom || !enc || !given) {
        rc = fail(e, E_SNAPSHOT_DECODE, "invalid snapshot: encryptedState or integrityTag is malformed");
    } else {
        snapshot_tag(secret, sl, &aad, s->enc, tag);
        if (tl != 32 || CRYPTO_memcmp(tag, given, 32) != 0) {
            rc = fail(e, E_SNAPSHOT_DECODE,
                      "snapshot decryption failed: integrity tag mismatch (wrong snapshot secret or altered snapshot)");
        } else {
            kdf(secret, sl, "galletra-stub/snapshot-key/v1", NULL, 0, enc_key);
            if (gcm_open(enc_key, aad.p, aad.len, enc, el, pt, pl))
                rc = fail(e, E_SNAPSHOT_DECODE, "snapshot decryption failed: encryptedState is not authentic");
            OPENSSL_cleanse(enc_key, sizeof enc_key);
        }
    }
    OPENSSL_cleanse(secret, sl);
    free(secret);
    free(enc);
    free(given);
    wb_free(&aad);
    return rc;
}

/*
 * Opens a snapshot. A group state is matched with the live copy of that member: the live copy
 * wins unless the snapshot is at a later epoch (then the snapshot replaces it). *g points into
 * the cache. A pre-join state fills *pj instead. Call with g_lock held.
 */
static int load_snapshot(const char *json, const char *secret_b64, int *kind, group_t **g, prejoin_t *pj,
                         err_t *e) {
    snap_t s;
    uint8_t *pt = NULL;
    size_t pl = 0;
    if (snap_from_json(json, &s, e)) return -1;
    if (open_state(&s, secret_b64, &pt, &pl, e)) {
        snap_free(&s);
        return -1;
    }
    rbuf r = {pt, pl, 0, 0};
    int rc = 0;
    *kind = rd_u8(&r);
    if (*kind == STATE_GROUP) {
        group_t *loaded = group_decode(&r);
        if (!loaded) {
            rc = fail(e, E_SNAPSHOT_DECODE, "invalid snapshot: group state is malformed");
        } else if (strcmp(loaded->group_id, s.group_id) || strcmp(loaded->user, s.user) ||
                   strcmp(loaded->device, s.device) || loaded->epoch != s.epoch) {
            group_free(loaded);
            rc = fail(e, E_SNAPSHOT_DECODE, "invalid snapshot: state does not match its header");
        } else {
            group_t *live = group_find(loaded->group_id, loaded->user, loaded->device);
            if (live && live->epoch >= loaded->epoch) {
                group_free(loaded);
                *g = live;
            } else {
                group_store(loaded);
                *g = loaded;
            }
        }
    } else if (*kind == STATE_PREJOIN) {
        memset(pj, 0, sizeof *pj);
        pj->conv = rd_str(&r);
        pj->session_id = rd_str(&r);
        pj->user = rd_str(&r);
        pj->device = rd_str(&r);
        if (r.bad || r.pos != r.len || strcmp(pj->user, s.user) || strcmp(pj->device, s.device)) {
            prejoin_free(pj);
            rc = fail(e, E_SNAPSHOT_DECODE, "invalid snapshot: join state is malformed");
        }
    } else {
        rc = fail(e, E_SNAPSHOT_DECODE, "invalid snapshot: unknown state kind");
    }
    OPENSSL_cleanse(pt, pl);
    free(pt);
    snap_free(&s);
    return rc;
}

static int load_group(const char *json, const char *secret_b64, group_t **g, err_t *e) {
    prejoin_t pj;
    int kind = 0;
    if (load_snapshot(json, secret_b64, &kind, g, &pj, e)) return -1;
    if (kind != STATE_GROUP) {
        prejoin_free(&pj);
        return fail(e, E_INVALID_INPUT, "snapshot is a pre-join snapshot; the device has not joined this group");
    }
    return 0;
}

/* Seals the live state of g and writes the GroupSnapshot record to out. */
static int emit_group(const group_t *g, const char *secret_b64, wbuf *out, err_t *e) {
    wbuf st = {0};
    snap_t s;
    group_encode(&st, g);
    int rc = seal_state(secret_b64, g->group_id, g->epoch, g->user, g->device, &st, &s, e);
    OPENSSL_cleanse(st.p, st.len);
    wb_free(&st);
    if (rc) return -1;
    rec_put_snapshot(out, &s);
    snap_free(&s);
    return 0;
}

static int emit_prejoin(const prejoin_t *p, const char *secret_b64, wbuf *out, err_t *e) {
    wbuf st = {0};
    snap_t s;
    char gid[512];
    snprintf(gid, sizeof gid, "join:%s", p->session_id);
    wb_u8(&st, STATE_PREJOIN);
    wb_str(&st, p->conv);
    wb_str(&st, p->session_id);
    wb_str(&st, p->user);
    wb_str(&st, p->device);
    int rc = seal_state(secret_b64, gid, 0, p->user, p->device, &st, &s, e);
    wb_free(&st);
    if (rc) return -1;
    rec_put_snapshot(out, &s);
    snap_free(&s);
    return 0;
}

/* ---- identities and key packages ---- */

typedef struct {
    char *user, *device, *fingerprint;
} ident_arg_t;

static void ident_free(ident_arg_t *i) {
    free(i->user);
    free(i->device);
    free(i->fingerprint);
    memset(i, 0, sizeof *i);
}

/* IdentityHandle record argument (3 Strings); takes ownership of b. */
static int arg_identity(RustBuffer b, ident_arg_t *out, err_t *e) {
    rbuf r = {b.data, b.data ? (size_t)b.len : 0, 0, 0};
    memset(out, 0, sizeof *out);
    out->user = rd_str(&r);
    out->device = rd_str(&r);
    out->fingerprint = rd_str(&r);
    int bad = r.bad || r.pos != r.len;
    free(b.data);
    if (bad) {
        ident_free(out);
        return fail(e, E_INVALID_INPUT, "identity record is malformed");
    }
    return 0;
}

static int register_identity(const char *user, const char *device, identity_t **out, err_t *e) {
    if (!*user) return fail(e, E_INVALID_INPUT, "userId must not be empty");
    if (!*device) return fail(e, E_INVALID_INPUT, "deviceId must not be empty");
    for (identity_t *i = g_identities; i; i = i->next)
        if (!strcmp(i->user, user) && !strcmp(i->device, device)) {
            *out = i;
            return 0;
        }
    identity_t *i = calloc(1, sizeof *i);
    if (!i || !(i->user = xstrdup(user)) || !(i->device = xstrdup(device))) {
        if (i) free(i->user);
        free(i);
        return fail(e, E_MLS_OPERATION, "out of memory");
    }
    fingerprint_of(user, device, i->fingerprint);
    i->next = g_identities;
    g_identities = i;
    *out = i;
    return 0;
}

/* The handle must carry this user's and device's credential; a later process re-derives it. */
static int check_identity(const ident_arg_t *id, err_t *e) {
    identity_t *i;
    if (register_identity(id->user, id->device, &i, e)) return -1;
    if (strcmp(i->fingerprint, id->fingerprint))
        return fail(e, E_INVALID_INPUT, "credential fingerprint does not belong to %s/%s", id->user,
                    id->device);
    return 0;
}

static void key_package_bytes(wbuf *w, const char *user, const char *device, const char *fp,
                              const uint8_t pub[32]) {
    wb_raw(w, "GKP1", 4);
    wb_str(w, CIPHERSUITE);
    wb_str(w, user);
    wb_str(w, device);
    wb_str(w, fp);
    wb_raw(w, pub, 32);
}

static void key_package_ref(const uint8_t *kp, size_t n, uint8_t out[32]) {
    wbuf w = {0};
    wb_raw(&w, "galletra-stub/kp-ref/v1", 23);
    wb_raw(&w, kp, n);
    SHA256(w.p, w.len, out);
    wb_free(&w);
}

typedef struct {
    char *user, *device, *fingerprint;
    uint8_t pub[32], ref[32];
} key_package_t;

static void kp_free(key_package_t *k) {
    free(k->user);
    free(k->device);
    free(k->fingerprint);
    memset(k, 0, sizeof *k);
}

static int parse_key_package(const char *b64, key_package_t *k) {
    size_t n = 0;
    uint8_t *d = b64_decode(b64, &n);
    memset(k, 0, sizeof *k);
    if (!d) return -1;
    rbuf r = {d, n, 0, 0};
    const uint8_t *magic = rd_span(&r, 4);
    char *suite = NULL;
    int ok = magic && !memcmp(magic, "GKP1", 4);
    if (ok) {
        suite = rd_str(&r);
        k->user = rd_str(&r);
        k->device = rd_str(&r);
        k->fingerprint = rd_str(&r);
        ok = !rd_raw(&r, k->pub, 32) && !r.bad && r.pos == n && !strcmp(suite, CIPHERSUITE);
    }
    if (ok) key_package_ref(d, n, k->ref);
    free(suite);
    free(d);
    if (!ok) kp_free(k);
    return ok ? 0 : -1;
}

static int session_register(const char *id, const char *user, const char *device, const char *fp,
                            const uint8_t priv[32], const uint8_t pub[32], err_t *e) {
    if (session_find(id)) return 0;
    session_t *s = calloc(1, sizeof *s);
    if (!s) return fail(e, E_MLS_OPERATION, "out of memory");
    s->id = xstrdup(id);
    s->user = xstrdup(user);
    s->device = xstrdup(device);
    s->fingerprint = xstrdup(fp);
    memcpy(s->priv, priv, 32);
    memcpy(s->pub, pub, 32);
    wbuf kp = {0};
    key_package_bytes(&kp, user, device, fp, pub);
    if (!s->id || !s->user || !s->device || !s->fingerprint || kp.oom) {
        wb_free(&kp);
        session_free(s);
        return fail(e, E_MLS_OPERATION, "out of memory");
    }
    key_package_ref(kp.p, kp.len, s->kp_ref);
    wb_free(&kp);
    s->next = g_sessions;
    g_sessions = s;
    return 0;
}

static void uuid_v4(char out[37]) {
    uint8_t b[16];
    char hex[33];
    if (random_bytes(b, sizeof b)) memset(b, 0, sizeof b);
    b[6] = (uint8_t)((b[6] & 0x0F) | 0x40);
    b[8] = (uint8_t)((b[8] & 0x3F) | 0x80);
    hex_encode(b, 16, hex);
    snprintf(out, 37, "%.8s-%.4s-%.4s-%.4s-%.12s", hex, hex + 8, hex + 12, hex + 16, hex + 20);
}

/* ---- operations (called with g_lock held; out receives the uniffi return value) ---- */

static int op_init_identity(const char *user, const char *device, wbuf *out, err_t *e) {
    identity_t *i;
    if (register_identity(user, device, &i, e)) return -1;
    wb_str(out, i->user);
    wb_str(out, i->device);
    wb_str(out, i->fingerprint);
    return 0;
}

static int op_generate_key_package(const ident_arg_t *id, wbuf *out, err_t *e) {
    uint8_t priv[32], pub[32];
    char sid[37];
    if (check_identity(id, e)) return -1;
    if (x25519_keygen(priv, pub)) return fail(e, E_MLS_OPERATION, "key generation failed");
    uuid_v4(sid);
    int rc = session_register(sid, id->user, id->device, id->fingerprint, priv, pub, e);
    wbuf kp = {0}, st = {0};
    char *kp64 = NULL, *st64 = NULL, *state = NULL;
    if (!rc) {
        key_package_bytes(&kp, id->user, id->device, id->fingerprint, pub);
        wb_raw(&st, "GJS1", 4);
        wb_str(&st, sid);
        wb_str(&st, id->user);
        wb_str(&st, id->device);
        wb_str(&st, id->fingerprint);
        wb_raw(&st, priv, 32);
        kp64 = kp.oom ? NULL : b64_encode(kp.p, kp.len);
        st64 = st.oom ? NULL : b64_encode(st.p, st.len);
        if (st64 && (state = malloc(strlen(JOIN_STATE_PREFIX) + strlen(st64) + 1)))
            sprintf(state, "%s%s", JOIN_STATE_PREFIX, st64);
        if (!kp64 || !state) {
            rc = fail(e, E_MLS_OPERATION, "out of memory");
        } else {
            wb_str(out, kp64);
            wb_str(out, CIPHERSUITE);
            wb_str(out, id->fingerprint);
            wb_str(out, sid);
            wb_str(out, state);
        }
    }
    OPENSSL_cleanse(priv, sizeof priv);
    if (st.p) OPENSSL_cleanse(st.p, st.len);
    if (st64) OPENSSL_cleanse(st64, strlen(st64));
    if (state) OPENSSL_cleanse(state, strlen(state));
    wb_free(&kp);
    wb_free(&st);
    free(kp64);
    free(st64);
    free(state);
    return rc;
}

static int op_restore_join_session(const char *state, wbuf *out, err_t *e) {
    size_t plen = strlen(JOIN_STATE_PREFIX), n = 0;
    if (strncmp(state, JOIN_STATE_PREFIX, plen))
        return fail(e, E_INVALID_INPUT, "join session state is malformed");
    uint8_t *d = b64_decode(state + plen, &n);
    if (!d) return fail(e, E_INVALID_INPUT, "join session state is malformed");
    rbuf r = {d, n, 0, 0};
    const uint8_t *magic = rd_span(&r, 4);
    char *sid = NULL, *user = NULL, *device = NULL, *fp = NULL;
    uint8_t priv[32], pub[32];
    int rc;
    if (magic && !memcmp(magic, "GJS1", 4)) {
        sid = rd_str(&r);
        user = rd_str(&r);
        device = rd_str(&r);
        fp = rd_str(&r);
        rd_raw(&r, priv, 32);
    }
    if (!magic || r.bad || r.pos != n || !*sid || x25519_public(priv, pub)) {
        rc = fail(e, E_INVALID_INPUT, "join session state is malformed");
    } else {
        rc = session_register(sid, user, device, fp, priv, pub, e);
        if (!rc) wb_raw(out, sid, strlen(sid));
    }
    OPENSSL_cleanse(priv, sizeof priv);
    OPENSSL_cleanse(d, n);
    free(d);
    free(sid);
    free(user);
    free(device);
    free(fp);
    return rc;
}

static int op_remove_session(const char *id, int *existed) {
    *existed = 0;
    for (session_t **pp = &g_sessions; *pp; pp = &(*pp)->next) {
        if (!strcmp((*pp)->id, id)) {
            session_t *s = *pp;
            *pp = s->next;
            session_free(s);
            *existed = 1;
            break;
        }
    }
    return 0;
}

static int op_create_group(const char *conv, const ident_arg_t *creator, const char *secret, wbuf *out,
                           err_t *e) {
    uint8_t gid_raw[16], key[KEY_LEN], no_commit[COMMIT_ID_LEN] = {0};
    char gid[33];
    if (!*conv) return fail(e, E_INVALID_INPUT, "conversationId must not be empty");
    if (check_identity(creator, e)) return -1;
    if (random_bytes(gid_raw, sizeof gid_raw) || random_bytes(key, sizeof key))
        return fail(e, E_MLS_OPERATION, "random generator failed");
    hex_encode(gid_raw, 16, gid);
    group_t *g = calloc(1, sizeof *g);
    int rc = !g;
    if (g) {
        g->conv = xstrdup(conv);
        g->group_id = xstrdup(gid);
        g->user = xstrdup(creator->user);
        g->device = xstrdup(creator->device);
        rc = !g->conv || !g->group_id || !g->user || !g->device || group_add_key(g, 0, key, no_commit) ||
             group_add_member(g, creator->user, creator->device);
    }
    OPENSSL_cleanse(key, sizeof key);
    if (rc) {
        group_free(g);
        return fail(e, E_MLS_OPERATION, "out of memory");
    }
    group_store(g);
    return emit_group(g, secret, out, e);
}

static int op_create_join_snapshot(const char *conv, const ident_arg_t *joiner, const char *sid,
                                   const char *secret, wbuf *out, err_t *e) {
    if (!*conv) return fail(e, E_INVALID_INPUT, "conversationId must not be empty");
    if (check_identity(joiner, e)) return -1;
    session_t *s = session_find(sid);
    if (!s) return fail(e, E_MLS_OPERATION, "snapshot session is unknown or expired: %s", sid);
    if (strcmp(s->user, joiner->user) || strcmp(s->device, joiner->device))
        return fail(e, E_INVALID_INPUT, "join session %s belongs to another identity", sid);
    prejoin_t p = {(char *)conv, (char *)sid, joiner->user, joiner->device};
    return emit_prejoin(&p, secret, out, e);
}

/* Welcome: "GWL1" | groupId | count | per key package: ref, ephemeral public key, sealed group info. */
static int op_join_group(const char *welcome, const char *join_snapshot, const char *secret, wbuf *out,
                         err_t *e) {
    prejoin_t pj;
    group_t *unused = NULL;
    int kind = 0;
    if (load_snapshot(join_snapshot, secret, &kind, &unused, &pj, e)) return -1;
    if (kind != STATE_PREJOIN)
        return fail(e, E_INVALID_INPUT, "join_group needs a snapshot from create_join_snapshot");
    int rc = 0;
    uint8_t *wd = NULL, *info = NULL;
    size_t wn = 0, infolen = 0;
    char *wgid = NULL;
    group_t *g = NULL;
    session_t *s = session_find(pj.session_id);
    if (!s) {
        rc = fail(e, E_MLS_OPERATION, "snapshot session is unknown or expired: %s", pj.session_id);
        goto done;
    }
    wd = b64_decode(welcome, &wn);
    rbuf r = {wd, wd ? wn : 0, 0, 0};
    const uint8_t *magic = rd_span(&r, 4);
    if (!wd || !magic || memcmp(magic, "GWL1", 4)) {
        rc = fail(e, E_INVALID_INPUT, "welcome is malformed");
        goto done;
    }
    wgid = rd_str(&r);
    uint32_t count = rd_u32(&r);
    const uint8_t *eph = NULL, *sealed = NULL;
    size_t sealed_len = 0;
    for (uint32_t i = 0; i < count && !r.bad; i++) {
        const uint8_t *ref = rd_span(&r, 32), *pub = rd_span(&r, 32);
        size_t l = 0;
        const uint8_t *body = rd_bytes(&r, &l);
        if (!r.bad && !CRYPTO_memcmp(ref, s->kp_ref, 32)) {
            eph = pub;
            sealed = body;
            sealed_len = l;
        }
    }
    if (r.bad || r.pos != r.len) {
        rc = fail(e, E_INVALID_INPUT, "welcome is malformed");
        goto done;
    }
    if (!sealed) {
        rc = fail(e, E_MLS_OPERATION, "welcome is not addressed to join session %s", pj.session_id);
        goto done;
    }
    uint8_t shared[32], key[32], ctx[64];
    memcpy(ctx, eph, 32);
    memcpy(ctx + 32, s->pub, 32);
    wbuf aad = {0};
    wb_raw(&aad, "GWL1", 4);
    wb_str(&aad, wgid);
    wb_raw(&aad, s->kp_ref, 32);
    int opened = !aad.oom && !x25519_derive(s->priv, eph, shared) &&
                 !kdf(shared, 32, "galletra-stub/welcome/v1", ctx, sizeof ctx, key) &&
                 !gcm_open(key, aad.p, aad.len, sealed, sealed_len, &info, &infolen);
    OPENSSL_cleanse(shared, sizeof shared);
    OPENSSL_cleanse(key, sizeof key);
    wb_free(&aad);
    if (!opened) {
        rc = fail(e, E_MLS_OPERATION, "welcome could not be opened with join session %s", pj.session_id);
        goto done;
    }
    /* group info: conv, groupId, epoch, key, commit id, members, recipient user/device */
    rbuf ir = {info, infolen, 0, 0};
    g = calloc(1, sizeof *g);
    if (!g) {
        rc = fail(e, E_MLS_OPERATION, "out of memory");
        goto done;
    }
    g->conv = rd_str(&ir);
    g->group_id = rd_str(&ir);
    g->epoch = rd_u64(&ir);
    uint8_t ekey[KEY_LEN], cid[COMMIT_ID_LEN];
    rd_raw(&ir, ekey, KEY_LEN);
    rd_raw(&ir, cid, COMMIT_ID_LEN);
    uint32_t nm = rd_u32(&ir);
    int bad = ir.bad || nm > infolen || group_add_key(g, g->epoch, ekey, cid);
    OPENSSL_cleanse(ekey, sizeof ekey);
    for (uint32_t i = 0; i < nm && !bad; i++) {
        char *u = rd_str(&ir), *d = rd_str(&ir);
        bad = ir.bad || group_add_member(g, u, d);
        free(u);
        free(d);
    }
    g->user = bad ? NULL : rd_str(&ir);
    g->device = bad ? NULL : rd_str(&ir);
    if (bad || ir.bad || ir.pos != ir.len || strcmp(g->group_id, wgid)) {
        rc = fail(e, E_INVALID_INPUT, "welcome group info is malformed");
        goto done;
    }
    if (strcmp(g->user, pj.user) || strcmp(g->device, pj.device)) {
        rc = fail(e, E_MLS_OPERATION, "welcome is for another device");
        goto done;
    }
    if (strcmp(g->conv, pj.conv)) {
        rc = fail(e, E_MLS_OPERATION, "welcome is for conversation %s, not %s", g->conv, pj.conv);
        goto done;
    }
    group_store(g);
    rc = emit_group(g, secret, out, e);
    g = NULL;
done:
    group_free(g);
    if (info) OPENSSL_cleanse(info, infolen);
    free(info);
    free(wd);
    free(wgid);
    prejoin_free(&pj);
    return rc;
}

static int op_add_members(const char *snapshot, char **kps, uint32_t nkps, const char *secret, wbuf *out,
                          err_t *e) {
    group_t *g;
    if (load_group(snapshot, secret, &g, e)) return -1;
    if (nkps == 0) return fail(e, E_INVALID_INPUT, "no key packages to add");
    key_package_t *kp = calloc(nkps, sizeof *kp);
    if (!kp) return fail(e, E_MLS_OPERATION, "out of memory");
    int rc = 0;
    uint32_t parsed = 0;
    for (; parsed < nkps; parsed++) {
        if (parse_key_package(kps[parsed], &kp[parsed])) {
            rc = fail(e, E_INVALID_INPUT, "key package %u is malformed", parsed);
            break;
        }
        if (!strcmp(kp[parsed].user, g->user) && !strcmp(kp[parsed].device, g->device)) {
            rc = fail(e, E_INVALID_INPUT, "key package %u is this device's own", parsed);
            parsed++;
            break;
        }
        char fp[65];
        fingerprint_of(kp[parsed].user, kp[parsed].device, fp);
        if (strcmp(fp, kp[parsed].fingerprint)) {
            rc = fail(e, E_INVALID_INPUT, "key package %u carries a foreign credential", parsed);
            parsed++;
            break;
        }
    }
    uint8_t new_key[KEY_LEN], cid[COMMIT_ID_LEN], ckey[32];
    wbuf hdr = {0}, body = {0}, commit = {0}, welcome = {0}, info = {0};
    char *commit64 = NULL, *welcome64 = NULL;
    group_t *next = NULL;
    if (rc) goto done;
    if (random_bytes(new_key, KEY_LEN) || random_bytes(cid, COMMIT_ID_LEN)) {
        rc = fail(e, E_MLS_OPERATION, "random generator failed");
        goto done;
    }
    uint64_t from = g->epoch, to = g->epoch + 1;
    epoch_key_t *cur = group_key(g, from);

    /* commit: header (associated data) + new epoch key and added members under the current key */
    wb_raw(&hdr, "GCM1", 4);
    wb_str(&hdr, g->group_id);
    wb_u64(&hdr, from);
    wb_u64(&hdr, to);
    wb_raw(&hdr, cid, COMMIT_ID_LEN);
    wb_str(&hdr, g->user);
    wb_str(&hdr, g->device);
    wb_raw(&body, new_key, KEY_LEN);
    wb_u32(&body, nkps);
    for (uint32_t i = 0; i < nkps; i++) {
        wb_str(&body, kp[i].user);
        wb_str(&body, kp[i].device);
    }
    kdf(cur->key, KEY_LEN, "galletra-stub/commit/v1", cid, COMMIT_ID_LEN, ckey);
    wb_raw(&commit, hdr.p, hdr.len);
    wbuf sealed = {0};
    rc = hdr.oom || body.oom || gcm_seal(ckey, hdr.p, hdr.len, body.p, body.len, &sealed);
    wb_bytes(&commit, sealed.p, sealed.len);
    wb_free(&sealed);
    if (rc || commit.oom) {
        rc = fail(e, E_MLS_OPERATION, "could not build the commit");
        goto done;
    }

    /* the member list after the commit, then one welcome entry per key package */
    next = calloc(1, sizeof *next);
    rc = !next;
    for (size_t i = 0; !rc && i < g->nmembers; i++)
        rc = group_add_member(next, g->members[i].user, g->members[i].device);
    for (uint32_t i = 0; !rc && i < nkps; i++) rc = group_add_member(next, kp[i].user, kp[i].device);
    if (rc) {
        rc = fail(e, E_MLS_OPERATION, "out of memory");
        goto done;
    }
    wb_raw(&welcome, "GWL1", 4);
    wb_str(&welcome, g->group_id);
    wb_u32(&welcome, nkps);
    for (uint32_t i = 0; i < nkps && !rc; i++) {
        uint8_t eph_priv[32], eph_pub[32], shared[32], wkey[32], ctx[64];
        wbuf aad = {0}, box = {0};
        info.len = 0;
        wb_str(&info, g->conv);
        wb_str(&info, g->group_id);
        wb_u64(&info, to);
        wb_raw(&info, new_key, KEY_LEN);
        wb_raw(&info, cid, COMMIT_ID_LEN);
        wb_u32(&info, (uint32_t)next->nmembers);
        for (size_t m = 0; m < next->nmembers; m++) {
            wb_str(&info, next->members[m].user);
            wb_str(&info, next->members[m].device);
        }
        wb_str(&info, kp[i].user);
        wb_str(&info, kp[i].device);
        wb_raw(&aad, "GWL1", 4);
        wb_str(&aad, g->group_id);
        wb_raw(&aad, kp[i].ref, 32);
        rc = info.oom || aad.oom || x25519_keygen(eph_priv, eph_pub) ||
             x25519_derive(eph_priv, kp[i].pub, shared);
        if (!rc) {
            memcpy(ctx, eph_pub, 32);
            memcpy(ctx + 32, kp[i].pub, 32);
            rc = kdf(shared, 32, "galletra-stub/welcome/v1", ctx, sizeof ctx, wkey) ||
                 gcm_seal(wkey, aad.p, aad.len, info.p, info.len, &box);
        }
        if (!rc) {
            wb_raw(&welcome, kp[i].ref, 32);
            wb_raw(&welcome, eph_pub, 32);
            wb_bytes(&welcome, box.p, box.len);
        }
        OPENSSL_cleanse(eph_priv, sizeof eph_priv);
        OPENSSL_cleanse(shared, sizeof shared);
        OPENSSL_cleanse(wkey, sizeof wkey);
        wb_free(&aad);
        wb_free(&box);
    }
    if (rc || welcome.oom) {
        rc = fail(e, E_MLS_OPERATION, "could not build the welcome");
        goto done;
    }
    commit64 = b64_encode(commit.p, commit.len);
    welcome64 = b64_encode(welcome.p, welcome.len);
    if (!commit64 || !welcome64) {
        rc = fail(e, E_MLS_OPERATION, "out of memory");
        goto done;
    }

    /* merge locally: the committer moves to the new epoch at once */
    if (group_add_key(g, to, new_key, cid)) {
        rc = fail(e, E_MLS_OPERATION, "out of memory");
        goto done;
    }
    member_t *tmp = g->members;
    size_t tmpn = g->nmembers;
    g->members = next->members;
    g->nmembers = next->nmembers;
    next->members = tmp;
    next->nmembers = tmpn;
    g->epoch = to;
    g->generation = 0;
    rc = emit_group(g, secret, out, e);
    if (!rc) {
        wb_str(out, commit64);
        wb_str(out, welcome64);
    }
done:
    OPENSSL_cleanse(new_key, sizeof new_key);
    OPENSSL_cleanse(ckey, sizeof ckey);
    if (info.p) OPENSSL_cleanse(info.p, info.len);
    if (body.p) OPENSSL_cleanse(body.p, body.len);
    wb_free(&hdr);
    wb_free(&body);
    wb_free(&commit);
    wb_free(&welcome);
    wb_free(&info);
    free(commit64);
    free(welcome64);
    group_free(next);
    for (uint32_t i = 0; i < nkps; i++) kp_free(&kp[i]);
    free(kp);
    return rc;
}

static int op_apply_commit(const char *snapshot, const char *commit64, const char *secret, wbuf *out,
                           err_t *e) {
    group_t *g;
    if (load_group(snapshot, secret, &g, e)) return -1;
    size_t n = 0;
    uint8_t *d = b64_decode(commit64, &n);
    rbuf r = {d, d ? n : 0, 0, 0};
    const uint8_t *magic = rd_span(&r, 4);
    char *gid = NULL, *cuser = NULL, *cdevice = NULL;
    uint8_t cid[COMMIT_ID_LEN], ckey[32];
    uint8_t *body = NULL;
    size_t body_len = 0, sealed_len = 0;
    uint64_t from = 0, to = 0;
    int rc = 0;
    if (magic && !memcmp(magic, "GCM1", 4)) {
        gid = rd_str(&r);
        from = rd_u64(&r);
        to = rd_u64(&r);
        rd_raw(&r, cid, COMMIT_ID_LEN);
        cuser = rd_str(&r);
        cdevice = rd_str(&r);
    }
    size_t hdr_len = r.pos;
    const uint8_t *sealed = rd_bytes(&r, &sealed_len);
    if (!d || !magic || memcmp(magic, "GCM1", 4) || r.bad || r.pos != r.len || to != from + 1) {
        rc = fail(e, E_INVALID_INPUT, "commit is malformed");
        goto done;
    }
    if (strcmp(gid, g->group_id)) {
        rc = fail(e, E_MLS_OPERATION, "commit belongs to another group");
        goto done;
    }
    if (to <= g->epoch) {
        /* already merged (own commit, or the one whose Welcome this device joined by), or older */
        epoch_key_t *k = group_key(g, to);
        static const uint8_t none[COMMIT_ID_LEN] = {0};
        if (k && memcmp(k->commit_id, none, COMMIT_ID_LEN) && memcmp(k->commit_id, cid, COMMIT_ID_LEN)) {
            rc = fail(e, E_MLS_OPERATION, "commit conflicts with the group's epoch %llu", (unsigned long long)to);
            goto done;
        }
        rc = emit_group(g, secret, out, e);
        goto done;
    }
    if (from != g->epoch) {
        rc = fail(e, E_MLS_OPERATION, "commit is for epoch %llu but the group is at epoch %llu",
                  (unsigned long long)from, (unsigned long long)g->epoch);
        goto done;
    }
    if (!group_has_member(g, cuser, cdevice)) {
        rc = fail(e, E_MLS_OPERATION, "commit sender is not a member of the group");
        goto done;
    }
    kdf(group_key(g, from)->key, KEY_LEN, "galletra-stub/commit/v1", cid, COMMIT_ID_LEN, ckey);
    if (gcm_open(ckey, d, hdr_len, sealed, sealed_len, &body, &body_len)) {
        rc = fail(e, E_MLS_OPERATION, "commit could not be decrypted at epoch %llu", (unsigned long long)from);
        goto done;
    }
    rbuf br = {body, body_len, 0, 0};
    uint8_t new_key[KEY_LEN];
    rd_raw(&br, new_key, KEY_LEN);
    uint32_t added = rd_u32(&br);
    if (br.bad || added > body_len) {
        rc = fail(e, E_INVALID_INPUT, "commit body is malformed");
        goto done;
    }
    /* read everything before changing g, so a bad body leaves the live state untouched */
    size_t members_at = br.pos;
    for (uint32_t i = 0; i < added && !br.bad; i++) {
        free(rd_str(&br));
        free(rd_str(&br));
    }
    if (br.bad || br.pos != br.len) {
        rc = fail(e, E_INVALID_INPUT, "commit body is malformed");
        goto done;
    }
    br.pos = members_at;
    for (uint32_t i = 0; i < added && !rc; i++) {
        char *u = rd_str(&br), *dv = rd_str(&br);
        rc = group_add_member(g, u, dv);
        free(u);
        free(dv);
    }
    if (rc || group_add_key(g, to, new_key, cid)) {
        rc = fail(e, E_MLS_OPERATION, "out of memory");
        goto done;
    }
    OPENSSL_cleanse(new_key, sizeof new_key);
    g->epoch = to;
    g->generation = 0;
    rc = emit_group(g, secret, out, e);
done:
    OPENSSL_cleanse(ckey, sizeof ckey);
    if (body) OPENSSL_cleanse(body, body_len);
    free(body);
    free(d);
    free(gid);
    free(cuser);
    free(cdevice);
    return rc;
}

static void message_key(const uint8_t epoch_key[KEY_LEN], uint32_t generation, uint8_t out[32]) {
    uint8_t ctx[4] = {(uint8_t)(generation >> 24), (uint8_t)(generation >> 16), (uint8_t)(generation >> 8),
                      (uint8_t)generation};
    kdf(epoch_key, KEY_LEN, "galletra-stub/application/v1", ctx, 4, out);
}

static int op_encrypt(const char *snapshot, const char *plaintext, const char *secret, wbuf *out, err_t *e) {
    group_t *g;
    if (load_group(snapshot, secret, &g, e)) return -1;
    uint8_t key[32];
    uint32_t gen = g->generation;
    wbuf msg = {0};
    wb_raw(&msg, "GAM1", 4);
    wb_str(&msg, g->group_id);
    wb_u64(&msg, g->epoch);
    wb_str(&msg, g->user);
    wb_str(&msg, g->device);
    wb_u32(&msg, gen);
    message_key(group_key(g, g->epoch)->key, gen, key);
    int rc = msg.oom ||
             gcm_seal(key, msg.p, msg.len, (const uint8_t *)plaintext, strlen(plaintext), &msg);
    OPENSSL_cleanse(key, sizeof key);
    char *ct = rc ? NULL : b64_encode(msg.p, msg.len);
    wb_free(&msg);
    if (!ct) return fail(e, E_MLS_OPERATION, "encryption failed");
    g->generation = gen + 1; /* the sender ratchet: export_session_snapshot reflects it */
    wb_str(out, ct);
    wb_u64(out, g->epoch);
    wb_str(out, WIRE_FORMAT);
    wb_u8(out, 0); /* commit: none */
    wb_u8(out, 0); /* welcome: none */
    free(ct);
    return 0;
}

static int op_decrypt(const char *snapshot, const char *ciphertext, const char *secret, wbuf *out, err_t *e) {
    group_t *g;
    if (load_group(snapshot, secret, &g, e)) return -1;
    size_t n = 0;
    uint8_t *d = b64_decode(ciphertext, &n);
    rbuf r = {d, d ? n : 0, 0, 0};
    const uint8_t *magic = rd_span(&r, 4);
    char *gid = NULL, *suser = NULL, *sdevice = NULL;
    uint64_t epoch = 0;
    uint32_t gen = 0;
    uint8_t key[32], *pt = NULL;
    size_t pl = 0;
    int rc = 0;
    if (magic && !memcmp(magic, "GAM1", 4)) {
        gid = rd_str(&r);
        epoch = rd_u64(&r);
        suser = rd_str(&r);
        sdevice = rd_str(&r);
        gen = rd_u32(&r);
    }
    if (!d || !magic || memcmp(magic, "GAM1", 4) || r.bad) {
        rc = fail(e, E_INVALID_INPUT, "ciphertext is not an application message");
        goto done;
    }
    if (strcmp(gid, g->group_id)) {
        rc = fail(e, E_MLS_OPERATION, "message belongs to another group; this device is not a member");
        goto done;
    }
    if (!strcmp(suser, g->user) && !strcmp(sdevice, g->device)) {
        rc = fail(e, E_MLS_OPERATION, "cannot decrypt a message this device sent");
        goto done;
    }
    epoch_key_t *k = group_key(g, epoch);
    if (!k) {
        rc = fail(e, E_MLS_OPERATION, "no key for epoch %llu (the group is at epoch %llu)",
                  (unsigned long long)epoch, (unsigned long long)g->epoch);
        goto done;
    }
    if (!group_has_member(g, suser, sdevice)) {
        rc = fail(e, E_MLS_OPERATION, "message sender is not a member of the group");
        goto done;
    }
    message_key(k->key, gen, key);
    if (gcm_open(key, d, r.pos, d + r.pos, n - r.pos, &pt, &pl)) {
        rc = fail(e, E_MLS_OPERATION, "message authentication failed at epoch %llu", (unsigned long long)epoch);
        goto done;
    }
    wb_raw(out, pt, pl);
done:
    OPENSSL_cleanse(key, sizeof key);
    if (pt) OPENSSL_cleanse(pt, pl);
    free(pt);
    free(d);
    free(gid);
    free(suser);
    free(sdevice);
    return rc;
}

static int op_export(const char *snapshot, const char *secret, wbuf *out, err_t *e) {
    prejoin_t pj;
    group_t *g = NULL;
    int kind = 0;
    if (load_snapshot(snapshot, secret, &kind, &g, &pj, e)) return -1;
    if (kind == STATE_GROUP) return emit_group(g, secret, out, e);
    int rc = emit_prejoin(&pj, secret, out, e);
    prejoin_free(&pj);
    return rc;
}

static int op_deserialize(const char *text, wbuf *out, err_t *e) {
    snap_t s;
    if (snap_from_json(text, &s, e)) return -1;
    rec_put_snapshot(out, &s);
    snap_free(&s);
    return 0;
}

static int op_serialize(RustBuffer rec, wbuf *out, err_t *e) {
    snap_t s;
    memset(&s, 0, sizeof s);
    rbuf r = {rec.data, rec.data ? (size_t)rec.len : 0, 0, 0};
    if (rec_get_snapshot(&r, &s) || r.pos != r.len) {
        snap_free(&s);
        return fail(e, E_INVALID_INPUT, "snapshot record is malformed");
    }
    char *json = snap_to_json(&s);
    snap_free(&s);
    if (!json) return fail(e, E_MLS_OPERATION, "out of memory");
    wb_raw(out, json, strlen(json));
    free(json);
    return 0;
}

/* ---- exported uniffi scaffolding ---- */

/* Finishes a call: on success returns out as the RustBuffer, otherwise reports err. */
static RustBuffer finish(int rc, wbuf *out, err_t *e, RustCallStatus *st) {
    if (!rc && out->oom) rc = fail(e, E_MLS_OPERATION, "out of memory");
    if (rc) {
        wb_free(out);
        status_error(st, e);
        return RBUF_NONE;
    }
    status_ok(st);
    return rbuf_take(out);
}

/* Runs op under the lock on two string arguments and the snapshot secret; with wipe_b the second
 * argument is cleansed before it is freed. */
typedef int (*secret_op)(const char *, const char *, const char *, wbuf *, err_t *);
static RustBuffer call_with_secret(secret_op op, RustBuffer a, const char *a_name, RustBuffer b, const char *b_name,
                                   RustBuffer snapshot_secret_b64, int wipe_b, RustCallStatus *st) {
    err_t e;
    wbuf out = {0};
    int rc = -1;
    char *x = arg_string(a, &e, a_name);
    char *y = arg_string(b, &e, b_name);
    char *sec = arg_string(snapshot_secret_b64, &e, "snapshotSecretB64");
    if (x && y && sec) {
        pthread_mutex_lock(&g_lock);
        rc = op(x, y, sec, &out, &e);
        pthread_mutex_unlock(&g_lock);
    }
    if (wipe_b && y) OPENSSL_cleanse(y, strlen(y));
    free(x);
    free(y);
    free(sec);
    return finish(rc, &out, &e, st);
}

EXPORT RustBuffer uniffi_galletra_mls_core_fn_func_init_identity(RustBuffer user_id, RustBuffer device_id,
                                                                 RustCallStatus *st) {
    err_t e;
    wbuf out = {0};
    int rc = -1;
    char *u = arg_string(user_id, &e, "userId");
    char *d = arg_string(device_id, &e, "deviceId");
    if (u && d) {
        pthread_mutex_lock(&g_lock);
        rc = op_init_identity(u, d, &out, &e);
        pthread_mutex_unlock(&g_lock);
    }
    free(u);
    free(d);
    return finish(rc, &out, &e, st);
}

EXPORT RustBuffer uniffi_galletra_mls_core_fn_func_generate_key_package(RustBuffer identity, RustCallStatus *st) {
    err_t e;
    wbuf out = {0};
    ident_arg_t id;
    int rc = arg_identity(identity, &id, &e);
    if (!rc) {
        pthread_mutex_lock(&g_lock);
        rc = op_generate_key_package(&id, &out, &e);
        pthread_mutex_unlock(&g_lock);
        ident_free(&id);
    }
    return finish(rc, &out, &e, st);
}

EXPORT RustBuffer uniffi_galletra_mls_core_fn_func_restore_join_session(RustBuffer serialized_state,
                                                                        RustCallStatus *st) {
    err_t e;
    wbuf out = {0};
    int rc = -1;
    char *s = arg_string(serialized_state, &e, "serializedState");
    if (s) {
        pthread_mutex_lock(&g_lock);
        rc = op_restore_join_session(s, &out, &e);
        pthread_mutex_unlock(&g_lock);
        OPENSSL_cleanse(s, strlen(s));
    }
    free(s);
    return finish(rc, &out, &e, st);
}

EXPORT int8_t uniffi_galletra_mls_core_fn_func_remove_session(RustBuffer session_id, RustCallStatus *st) {
    err_t e;
    int existed = 0;
    char *s = arg_string(session_id, &e, "sessionId");
    if (!s) {
        status_error(st, &e);
        return 0;
    }
    pthread_mutex_lock(&g_lock);
    op_remove_session(s, &existed);
    pthread_mutex_unlock(&g_lock);
    free(s);
    status_ok(st);
    return existed ? 1 : 0;
}

EXPORT RustBuffer uniffi_galletra_mls_core_fn_func_create_group(RustBuffer conversation_id, RustBuffer creator,
                                                                RustBuffer snapshot_secret_b64, RustCallStatus *st) {
    err_t e;
    wbuf out = {0};
    ident_arg_t id;
    int rc = -1;
    char *c = arg_string(conversation_id, &e, "conversationId");
    int id_rc = arg_identity(creator, &id, &e);
    char *sec = arg_string(snapshot_secret_b64, &e, "snapshotSecretB64");
    if (c && !id_rc && sec) {
        pthread_mutex_lock(&g_lock);
        rc = op_create_group(c, &id, sec, &out, &e);
        pthread_mutex_unlock(&g_lock);
    }
    if (!id_rc) ident_free(&id);
    free(c);
    free(sec);
    return finish(rc, &out, &e, st);
}

EXPORT RustBuffer uniffi_galletra_mls_core_fn_func_create_join_snapshot(RustBuffer conversation_id, RustBuffer joiner,
                                                                        RustBuffer join_session_id,
                                                                        RustBuffer snapshot_secret_b64,
                                                                        RustCallStatus *st) {
    err_t e;
    wbuf out = {0};
    ident_arg_t id;
    int rc = -1;
    char *c = arg_string(conversation_id, &e, "conversationId");
    int id_rc = arg_identity(joiner, &id, &e);
    char *sid = arg_string(join_session_id, &e, "joinSessionId");
    char *sec = arg_string(snapshot_secret_b64, &e, "snapshotSecretB64");
    if (c && !id_rc && sid && sec) {
        pthread_mutex_lock(&g_lock);
        rc = op_create_join_snapshot(c, &id, sid, sec, &out, &e);
        pthread_mutex_unlock(&g_lock);
    }
    if (!id_rc) ident_free(&id);
    free(c);
    free(sid);
    free(sec);
    return finish(rc, &out, &e, st);
}

EXPORT RustBuffer uniffi_galletra_mls_core_fn_func_join_group(RustBuffer welcome, RustBuffer serialized_snapshot,
                                                              RustBuffer snapshot_secret_b64, RustCallStatus *st) {
    return call_with_secret(op_join_group, welcome, "welcome", serialized_snapshot, "serializedSnapshot",
                            snapshot_secret_b64, 0, st);
}

/* keyPackages: Seq<String> = int32 count + (int32 length + UTF-8) each. Takes ownership of b. */
static char **arg_string_seq(RustBuffer b, uint32_t *count, err_t *e) {
    rbuf r = {b.data, b.data ? (size_t)b.len : 0, 0, 0};
    uint32_t n = rd_u32(&r);
    char **v = NULL;
    *count = 0;
    if (r.bad || n > r.len) {
        fail(e, E_INVALID_INPUT, "keyPackages is malformed");
    } else if ((v = calloc(n ? n : 1, sizeof *v)) == NULL) {
        fail(e, E_MLS_OPERATION, "out of memory");
    } else {
        for (uint32_t i = 0; i < n; i++) v[i] = rd_str(&r);
        if (r.bad || r.pos != r.len) {
            for (uint32_t i = 0; i < n; i++) free(v[i]);
            free(v);
            v = NULL;
            fail(e, E_INVALID_INPUT, "keyPackages is malformed");
        } else {
            *count = n;
        }
    }
    free(b.data);
    return v;
}

EXPORT RustBuffer uniffi_galletra_mls_core_fn_func_add_members(RustBuffer serialized_snapshot, RustBuffer key_packages,
                                                               RustBuffer snapshot_secret_b64, RustCallStatus *st) {
    err_t e;
    wbuf out = {0};
    uint32_t n = 0;
    int rc = -1;
    char *s = arg_string(serialized_snapshot, &e, "serializedSnapshot");
    char **kps = arg_string_seq(key_packages, &n, &e);
    char *sec = arg_string(snapshot_secret_b64, &e, "snapshotSecretB64");
    if (s && kps && sec) {
        pthread_mutex_lock(&g_lock);
        rc = op_add_members(s, kps, n, sec, &out, &e);
        pthread_mutex_unlock(&g_lock);
    }
    for (uint32_t i = 0; kps && i < n; i++) free(kps[i]);
    free(kps);
    free(s);
    free(sec);
    return finish(rc, &out, &e, st);
}

EXPORT RustBuffer uniffi_galletra_mls_core_fn_func_apply_commit_message(RustBuffer serialized_snapshot,
                                                                        RustBuffer commit,
                                                                        RustBuffer snapshot_secret_b64,
                                                                        RustCallStatus *st) {
    return call_with_secret(op_apply_commit, serialized_snapshot, "serializedSnapshot", commit, "commit",
                            snapshot_secret_b64, 0, st);
}

EXPORT RustBuffer uniffi_galletra_mls_core_fn_func_encrypt_application_message(RustBuffer serialized_snapshot,
                                                                               RustBuffer plaintext,
                                                                               RustBuffer snapshot_secret_b64,
                                                                               RustCallStatus *st) {
    return call_with_secret(op_encrypt, serialized_snapshot, "serializedSnapshot", plaintext, "plaintext",
                            snapshot_secret_b64, 1, st);
}

EXPORT RustBuffer uniffi_galletra_mls_core_fn_func_decrypt_application_message(RustBuffer serialized_snapshot,
                                                                               RustBuffer ciphertext,
                                                                               RustBuffer snapshot_secret_b64,
                                                                               RustCallStatus *st) {
    return call_with_secret(op_decrypt, serialized_snapshot, "serializedSnapshot", ciphertext, "ciphertext",
                            snapshot_secret_b64, 0, st);
}

EXPORT RustBuffer uniffi_galletra_mls_core_fn_func_export_session_snapshot(RustBuffer serialized_snapshot,
                                                                           RustBuffer snapshot_secret_b64,
                                                                           RustCallStatus *st) {
    err_t e;
    wbuf out = {0};
    int rc = -1;
    char *s = arg_string(serialized_snapshot, &e, "serializedSnapshot");
    char *sec = arg_string(snapshot_secret_b64, &e, "snapshotSecretB64");
    if (s && sec) {
        pthread_mutex_lock(&g_lock);
        rc = op_export(s, sec, &out, &e);
        pthread_mutex_unlock(&g_lock);
    }
    free(s);
    free(sec);
    return finish(rc, &out, &e, st);
}

EXPORT RustBuffer uniffi_galletra_mls_core_fn_func_deserialize_snapshot(RustBuffer serialized_snapshot,
                                                                        RustCallStatus *st) {
    err_t e;
    wbuf out = {0};
    int rc = -1;
    char *s = arg_string(serialized_snapshot, &e, "serializedSnapshot");
    if (s) rc = op_deserialize(s, &out, &e);
    free(s);
    return finish(rc, &out, &e, st);
}

EXPORT RustBuffer uniffi_galletra_mls_core_fn_func_serialize_snapshot(RustBuffer snapshot, RustCallStatus *st) {
    err_t e;
    wbuf out = {0};
    int rc = op_serialize(snapshot, &out, &e);
    free(snapshot.data);
    return finish(rc, &out, &e, st);
}

/* ---- RustBuffer management ---- */

static void status_panic(RustCallStatus *st, const char *msg) {
    if (!st) return;
    st->code = 2;
    st->error_buf = rbuf_from(msg, strlen(msg));
}

EXPORT RustBuffer ffi_galletra_mls_core_rustbuffer_alloc(uint64_t size, RustCallStatus *st) {
    RustBuffer b = size > INT32_MAX ? RBUF_NONE : rbuf_alloc(size);
    if (!b.data) {
        status_panic(st, "rustbuffer_alloc: out of memory");
        return RBUF_NONE;
    }
    status_ok(st);
    return b;
}

EXPORT RustBuffer ffi_galletra_mls_core_rustbuffer_from_bytes(ForeignBytes bytes, RustCallStatus *st) {
    if (bytes.len < 0 || (bytes.len > 0 && !bytes.data)) {
        status_panic(st, "rustbuffer_from_bytes: invalid ForeignBytes");
        return RBUF_NONE;
    }
    RustBuffer b = rbuf_from(bytes.data, (size_t)bytes.len);
    if (!b.data) {
        status_panic(st, "rustbuffer_from_bytes: out of memory");
        return RBUF_NONE;
    }
    status_ok(st);
    return b;
}

EXPORT void ffi_galletra_mls_core_rustbuffer_free(RustBuffer buf, RustCallStatus *st) {
    free(buf.data);
    status_ok(st);
}

EXPORT RustBuffer ffi_galletra_mls_core_rustbuffer_reserve(RustBuffer buf, uint64_t additional, RustCallStatus *st) {
    uint64_t need = buf.len + additional;
    if (need > INT32_MAX || need < buf.len) {
        status_panic(st, "rustbuffer_reserve: size too large");
        return buf;
    }
    if (need > buf.capacity || !buf.data) {
        uint8_t *p = realloc(buf.data, need ? (size_t)need : 1);
        if (!p) {
            status_panic(st, "rustbuffer_reserve: out of memory");
            return buf;
        }
        buf.data = p;
        buf.capacity = need;
    }
    status_ok(st);
    return buf;
}

/* ---- futures: the library has no async functions; registration only needs the symbols ---- */

#define NO_FUTURES "galletra_mls_core stand-in: no async functions, so no futures exist"

#define FUTURE_COMMON(T)                                                                              \
    EXPORT void ffi_galletra_mls_core_rust_future_poll_##T(uint64_t handle, RustFutureContinuation cb, \
                                                           uint64_t data) {                          \
        (void)handle;                                                                                 \
        if (cb) cb(data, 0); /* READY, so a caller moves on to complete and gets the error */         \
    }                                                                                                 \
    EXPORT void ffi_galletra_mls_core_rust_future_cancel_##T(uint64_t handle) { (void)handle; }        \
    EXPORT void ffi_galletra_mls_core_rust_future_free_##T(uint64_t handle) { (void)handle; }

#define FUTURE(T, RT, ZERO)                                                                           \
    FUTURE_COMMON(T)                                                                                  \
    EXPORT RT ffi_galletra_mls_core_rust_future_complete_##T(uint64_t handle, RustCallStatus *st) {  \
        (void)handle;                                                                                 \
        status_panic(st, NO_FUTURES);                                                                 \
        return ZERO;                                                                                  \
    }

FUTURE(i8, int8_t, 0)
FUTURE(u8, uint8_t, 0)
FUTURE(i16, int16_t, 0)
FUTURE(u16, uint16_t, 0)
FUTURE(i32, int32_t, 0)
FUTURE(u32, uint32_t, 0)
FUTURE(i64, int64_t, 0)
FUTURE(u64, uint64_t, 0)
FUTURE(f32, float, 0.0f)
FUTURE(f64, double, 0.0)
FUTURE(rust_buffer, RustBuffer, RBUF_NONE)
FUTURE_COMMON(void)
EXPORT void ffi_galletra_mls_core_rust_future_complete_void(uint64_t handle, RustCallStatus *st) {
    (void)handle;
    status_panic(st, NO_FUTURES);
}

/* ---- contract version and checksums (the values the Kotlin binding expects) ---- */

EXPORT uint32_t ffi_galletra_mls_core_uniffi_contract_version(void) { return 30; }

EXPORT uint16_t uniffi_galletra_mls_core_checksum_func_add_members(void) { return 45258; }
EXPORT uint16_t uniffi_galletra_mls_core_checksum_func_apply_commit_message(void) { return 3814; }
EXPORT uint16_t uniffi_galletra_mls_core_checksum_func_create_group(void) { return 32351; }
EXPORT uint16_t uniffi_galletra_mls_core_checksum_func_create_join_snapshot(void) { return 30501; }
EXPORT uint16_t uniffi_galletra_mls_core_checksum_func_decrypt_application_message(void) { return 25965; }
EXPORT uint16_t uniffi_galletra_mls_core_checksum_func_deserialize_snapshot(void) { return 26527; }
EXPORT uint16_t uniffi_galletra_mls_core_checksum_func_encrypt_application_message(void) { return 27865; }
EXPORT uint16_t uniffi_galletra_mls_core_checksum_func_export_session_snapshot(void) { return 56828; }
EXPORT uint16_t uniffi_galletra_mls_core_checksum_func_generate_key_package(void) { return 58505; }
EXPORT uint16_t uniffi_galletra_mls_core_checksum_func_init_identity(void) { return 37969; }
EXPORT uint16_t uniffi_galletra_mls_core_checksum_func_join_group(void) { return 54153; }
EXPORT uint16_t uniffi_galletra_mls_core_checksum_func_remove_session(void) { return 65273; }
EXPORT uint16_t uniffi_galletra_mls_core_checksum_func_restore_join_session(void) { return 56605; }
EXPORT uint16_t uniffi_galletra_mls_core_checksum_func_serialize_snapshot(void) { return 61416; }

#pragma GCC visibility pop
