/* Part of the native engine stand-in (stubs/native): a small JSON reader (see jsonlite.h). */
#include "jsonlite.h"

#include <stdlib.h>
#include <string.h>

typedef struct { const char *p; } cursor;

static json_node *parse_value(cursor *c, int depth);

static void skip_ws(cursor *c) {
    while (*c->p == ' ' || *c->p == '\t' || *c->p == '\n' || *c->p == '\r') c->p++;
}

static json_node *new_node(enum json_type type) {
    json_node *n = calloc(1, sizeof(json_node));
    if (n) n->type = type;
    return n;
}

static void put_utf8(char **out, unsigned code) {
    char *o = *out;
    if (code < 0x80) {
        *o++ = (char) code;
    } else if (code < 0x800) {
        *o++ = (char) (0xC0 | (code >> 6));
        *o++ = (char) (0x80 | (code & 0x3F));
    } else if (code < 0x10000) {
        *o++ = (char) (0xE0 | (code >> 12));
        *o++ = (char) (0x80 | ((code >> 6) & 0x3F));
        *o++ = (char) (0x80 | (code & 0x3F));
    } else {
        *o++ = (char) (0xF0 | (code >> 18));
        *o++ = (char) (0x80 | ((code >> 12) & 0x3F));
        *o++ = (char) (0x80 | ((code >> 6) & 0x3F));
        *o++ = (char) (0x80 | (code & 0x3F));
    }
    *out = o;
}

static int hex4(const char *p, unsigned *value) {
    unsigned v = 0;
    for (int i = 0; i < 4; i++) {
        char ch = p[i];
        v <<= 4;
        if (ch >= '0' && ch <= '9') v |= (unsigned) (ch - '0');
        else if (ch >= 'a' && ch <= 'f') v |= (unsigned) (ch - 'a' + 10);
        else if (ch >= 'A' && ch <= 'F') v |= (unsigned) (ch - 'A' + 10);
        else return 0;
    }
    *value = v;
    return 1;
}

/* c->p is at the opening quote. */
static char *parse_string(cursor *c) {
    const char *start = ++c->p;
    size_t len = 0;
    while (start[len] && start[len] != '"') {
        if (start[len] == '\\' && start[len + 1]) len++;
        len++;
    }
    if (start[len] != '"') return NULL;
    char *out = malloc(len * 2 + 1), *o = out;  /* escapes never grow the text beyond this */
    if (!out) return NULL;
    const char *p = start;
    while (*p != '"') {
        if (*p != '\\') { *o++ = *p++; continue; }
        p++;
        switch (*p) {
            case 'n': *o++ = '\n'; p++; break;
            case 't': *o++ = '\t'; p++; break;
            case 'r': *o++ = '\r'; p++; break;
            case 'b': *o++ = '\b'; p++; break;
            case 'f': *o++ = '\f'; p++; break;
            case 'u': {
                unsigned code;
                if (!hex4(p + 1, &code)) { free(out); return NULL; }
                p += 5;
                if (code >= 0xD800 && code < 0xDC00 && p[0] == '\\' && p[1] == 'u') {
                    unsigned low;
                    if (hex4(p + 2, &low) && low >= 0xDC00 && low < 0xE000) {
                        code = 0x10000 + ((code - 0xD800) << 10) + (low - 0xDC00);
                        p += 6;
                    }
                }
                put_utf8(&o, code);
                break;
            }
            default: *o++ = *p++; break;  /* \" \\ \/ */
        }
    }
    *o = 0;
    c->p = p + 1;
    return out;
}

static json_node *parse_container(cursor *c, int depth, int object) {
    json_node *node = new_node(object ? JSON_OBJECT : JSON_ARRAY), *last = NULL;
    if (!node) return NULL;
    c->p++;
    skip_ws(c);
    if (*c->p == (object ? '}' : ']')) { c->p++; return node; }
    for (;;) {
        char *key = NULL;
        skip_ws(c);
        if (object) {
            if (*c->p != '"' || !(key = parse_string(c))) goto fail;
            skip_ws(c);
            if (*c->p != ':') { free(key); goto fail; }
            c->p++;
        }
        json_node *value = parse_value(c, depth + 1);
        if (!value) { free(key); goto fail; }
        value->key = key;
        if (last) last->next = value; else node->child = value;
        last = value;
        skip_ws(c);
        if (*c->p == ',') { c->p++; continue; }
        if (*c->p == (object ? '}' : ']')) { c->p++; return node; }
        goto fail;
    }
fail:
    json_free(node);
    return NULL;
}

static json_node *parse_value(cursor *c, int depth) {
    if (depth > 64) return NULL;
    skip_ws(c);
    char ch = *c->p;
    if (ch == '{') return parse_container(c, depth, 1);
    if (ch == '[') return parse_container(c, depth, 0);
    if (ch == '"') {
        char *s = parse_string(c);
        if (!s) return NULL;
        json_node *n = new_node(JSON_STRING);
        if (!n) { free(s); return NULL; }
        n->string = s;
        return n;
    }
    if (!strncmp(c->p, "true", 4) || !strncmp(c->p, "false", 5)) {
        json_node *n = new_node(JSON_BOOL);
        if (!n) return NULL;
        n->boolean = ch == 't';
        c->p += n->boolean ? 4 : 5;
        return n;
    }
    if (!strncmp(c->p, "null", 4)) {
        c->p += 4;
        return new_node(JSON_NULL);
    }
    if (ch == '-' || (ch >= '0' && ch <= '9')) {
        char *end;
        double v = strtod(c->p, &end);
        if (end == c->p) return NULL;
        json_node *n = new_node(JSON_NUMBER);
        if (!n) return NULL;
        n->number = v;
        n->string = strndup(c->p, (size_t) (end - c->p));
        c->p = end;
        return n;
    }
    return NULL;
}

json_node *json_parse(const char *text) {
    if (!text) return NULL;
    cursor c = { text };
    json_node *root = parse_value(&c, 0);
    if (!root) return NULL;
    skip_ws(&c);
    if (*c.p) { json_free(root); return NULL; }
    return root;
}

void json_free(json_node *node) {
    while (node) {
        json_node *next = node->next;
        json_free(node->child);
        free(node->key);
        free(node->string);
        free(node);
        node = next;
    }
}

json_node *json_get(const json_node *object, const char *key) {
    if (!object || object->type != JSON_OBJECT) return NULL;
    for (json_node *m = object->child; m; m = m->next) {
        if (m->key && !strcmp(m->key, key)) return m;
    }
    return NULL;
}

const char *json_text(const json_node *object, const char *key) {
    json_node *m = json_get(object, key);
    if (!m || (m->type != JSON_STRING && m->type != JSON_NUMBER)) return NULL;
    return m->string;
}
