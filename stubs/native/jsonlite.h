/* Part of the native engine stand-in (stubs/native): a small JSON reader, enough for the pad list
 * the app hands to NewPlayer.updatePadList. */
#ifndef JSONLITE_H
#define JSONLITE_H

enum json_type { JSON_NULL, JSON_BOOL, JSON_NUMBER, JSON_STRING, JSON_ARRAY, JSON_OBJECT };

typedef struct json_node {
    enum json_type type;
    char *key;                  /* member name when the parent is an object */
    char *string;               /* JSON_STRING: the decoded text; JSON_NUMBER: its literal */
    double number;
    int boolean;
    struct json_node *child;    /* first element / member */
    struct json_node *next;     /* next sibling */
} json_node;

/* Parses text; NULL when it is not valid JSON. */
json_node *json_parse(const char *text);
void json_free(json_node *node);
/* The member of an object with that name, or NULL. */
json_node *json_get(const json_node *object, const char *key);
/* A member's value as text (strings as they are, numbers as written), or NULL. */
const char *json_text(const json_node *object, const char *key);

#endif
