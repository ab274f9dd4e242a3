/*
 * agmss_jni: the native layer of the ODBC JDBC driver (com.syrorio.jdbc.mss.odbc.AgOdbc) over an
 * ODBC 3 driver manager (unixODBC).
 *
 * The Java side keeps environment, connection and statement handles as ints: they are numbers of
 * slots in the tables below, each slot holding the ODBC handle and the buffers bound to it
 * (parameters and columns must stay in place until the statement runs). Values the Java side reads
 * back after a call (m_wasNull, m_bytesRead, m_hSTMT, m_hENV, m_param, m_info_int,
 * m_vendorErrorCode) are written into the AgOdbc object's fields.
 *
 * Text goes as SQL_C_CHAR in UTF-8 (AgOdbc.m_MBCS, the default) or ISO-8859-1, or as SQL_C_WCHAR
 * (UTF-16) on a connection set to Unicode (sql_setCharacterEncodingToUNICODE).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sql.h>
#include <sqlext.h>

/* ---------------------------------------------------------------- handle tables ------------ */

typedef struct {            /* a bound parameter or column and its buffer */
    void *data;
    SQLLEN len;             /* buffer length */
    SQLLEN ind;             /* length / indicator */
    SQLSMALLINT ctype;
} bound_t;

typedef struct {
    SQLHDBC h;
    int connected;
    int unicode;
    int diag;               /* next diagnostic record for sql_error */
} dbc_t;

typedef struct {
    SQLHSTMT h;
    int dbc;
    bound_t **params;
    int nparams;
    bound_t **cols;
    int ncols;
    SQLUSMALLINT rowstatus;
    int diag;
} stmt_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static SQLHENV g_env = SQL_NULL_HENV;
static int g_envdiag = 1;
static dbc_t **g_dbcs;
static int g_ndbcs;
static stmt_t **g_stmts;
static int g_nstmts;

/* Puts p in the first free slot (from 1) of a table, growing it; returns the slot number. */
static int slot_add(void ***table, int *n, void *p)
{
    int i;
    pthread_mutex_lock(&g_lock);
    for (i = 1; i < *n && (*table)[i] != NULL; i++)
        ;
    if (i >= *n) {
        int m = (*n < 16) ? 16 : *n * 2;
        void **t = realloc(*table, m * sizeof(void *));
        if (t == NULL) {
            pthread_mutex_unlock(&g_lock);
            return -1;
        }
        memset(t + *n, 0, (m - *n) * sizeof(void *));
        *table = t;
        if (*n == 0)
            i = 1;
        *n = m;
    }
    (*table)[i] = p;
    pthread_mutex_unlock(&g_lock);
    return i;
}

static void *slot_get(void **table, int n, int i)
{
    void *p;
    pthread_mutex_lock(&g_lock);
    p = (i > 0 && i < n) ? table[i] : NULL;
    pthread_mutex_unlock(&g_lock);
    return p;
}

static void slot_free(void **table, int n, int i)
{
    pthread_mutex_lock(&g_lock);
    if (i > 0 && i < n)
        table[i] = NULL;
    pthread_mutex_unlock(&g_lock);
}

/* The connection or statement of a call; its diagnostics start again from the first record. */
static dbc_t *D(int i)
{
    dbc_t *d = slot_get((void **)g_dbcs, g_ndbcs, i);
    if (d != NULL)
        d->diag = 1;
    return d;
}

static stmt_t *S(int i)
{
    stmt_t *s = slot_get((void **)g_stmts, g_nstmts, i);
    if (s != NULL)
        s->diag = 1;
    return s;
}

static SQLHSTMT SH(int i)
{
    stmt_t *s = S(i);
    return (s == NULL) ? SQL_NULL_HSTMT : s->h;
}

static SQLHDBC DH(int i)
{
    dbc_t *d = D(i);
    return (d == NULL) ? SQL_NULL_HDBC : d->h;
}

static int unicode_of(stmt_t *s)
{
    dbc_t *d = (s == NULL) ? NULL : slot_get((void **)g_dbcs, g_ndbcs, s->dbc);
    return d != NULL && d->unicode;
}

/* Binds (or rebinds) slot i of a statement's parameters or columns, with a buffer of len bytes. */
static bound_t *bound(bound_t ***list, int *n, int i, SQLLEN len)
{
    bound_t *b;
    if (i < 1)
        return NULL;
    if (i >= *n) {
        int m = i + 8;
        bound_t **l = realloc(*list, m * sizeof(bound_t *));
        if (l == NULL)
            return NULL;
        memset(l + *n, 0, (m - *n) * sizeof(bound_t *));
        *list = l;
        *n = m;
    }
    b = (*list)[i];
    if (b == NULL) {
        b = calloc(1, sizeof(bound_t));
        if (b == NULL)
            return NULL;
        (*list)[i] = b;
    }
    free(b->data);
    b->data = calloc(1, len > 0 ? len : 1);
    b->len = len;
    b->ind = 0;
    return b;
}

static void unbind(bound_t ***list, int *n)
{
    int i;
    for (i = 0; i < *n; i++) {
        if ((*list)[i] != NULL) {
            free((*list)[i]->data);
            free((*list)[i]);
        }
    }
    free(*list);
    *list = NULL;
    *n = 0;
}

/* ---------------------------------------------------------------- Java helpers ------------- */

static void set_int(JNIEnv *env, jobject o, const char *field, jint v)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, field, "I");
    if (f != NULL)
        (*env)->SetIntField(env, o, f, v);
}

/* The charset of SQL_C_CHAR text: UTF-8 with AgOdbc.m_MBCS, else ISO-8859-1. */
static jstring charset(JNIEnv *env, jobject o)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetStaticFieldID(env, c, "m_MBCS", "Z");
    jboolean mbcs = (f == NULL) ? JNI_TRUE : (*env)->GetStaticBooleanField(env, c, f);
    return (*env)->NewStringUTF(env, mbcs ? "UTF-8" : "ISO-8859-1");
}

/* The bytes of a Java string in the text charset, NUL-terminated (free them); NULL for null. */
static char *cstr(JNIEnv *env, jobject o, jstring s, jsize *lenp)
{
    jclass sc;
    jmethodID m;
    jbyteArray a;
    jsize n;
    char *r;
    if (s == NULL)
        return NULL;
    sc = (*env)->FindClass(env, "java/lang/String");
    m = (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B");
    a = (jbyteArray)(*env)->CallObjectMethod(env, s, m, charset(env, o));
    if (a == NULL)
        return NULL;
    n = (*env)->GetArrayLength(env, a);
    r = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)r);
    r[n] = 0;
    if (lenp != NULL)
        *lenp = n;
    return r;
}

/* A Java string of n bytes of text in the text charset. */
static jstring jstr(JNIEnv *env, jobject o, const char *b, jsize n)
{
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jmethodID m = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)b);
    return (jstring)(*env)->NewObject(env, sc, m, a, charset(env, o));
}

/* A value of java.sql.Date, Time or Timestamp made by its valueOf(String). */
static jobject value_of(JNIEnv *env, const char *cls, const char *text)
{
    char sig[80];
    jclass c = (*env)->FindClass(env, cls);
    snprintf(sig, sizeof sig, "(Ljava/lang/String;)L%s;", cls);
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", sig),
                                          (*env)->NewStringUTF(env, text));
}

static jobject boxed(JNIEnv *env, const char *cls, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", sig);
    va_list ap;
    jobject r;
    va_start(ap, sig);
    r = (*env)->NewObjectV(env, c, m, ap);
    va_end(ap);
    return r;
}

#define SUCCEEDED(rc) ((rc) == SQL_SUCCESS || (rc) == SQL_SUCCESS_WITH_INFO)
#define JNI(name) JNIEXPORT jint JNICALL Java_com_syrorio_jdbc_mss_odbc_AgOdbc_##name
#define JNIO(type, name) JNIEXPORT type JNICALL Java_com_syrorio_jdbc_mss_odbc_AgOdbc_##name

/* ---------------------------------------------------------------- environment, connections ---- */

JNIO(jboolean, connection_1init)(JNIEnv *env, jobject o, jint retries, jint maxconn)
{
    return JNI_TRUE;
}

JNI(sql_1alloc_1env)(JNIEnv *env, jobject o, jint henv)
{
    SQLRETURN rc = SQL_SUCCESS;
    pthread_mutex_lock(&g_lock);
    if (g_env == SQL_NULL_HENV) {
        rc = SQLAllocHandle(SQL_HANDLE_ENV, SQL_NULL_HANDLE, &g_env);
        if (SUCCEEDED(rc))
            rc = SQLSetEnvAttr(g_env, SQL_ATTR_ODBC_VERSION, (SQLPOINTER)SQL_OV_ODBC3, 0);
    }
    pthread_mutex_unlock(&g_lock);
    if (SUCCEEDED(rc))
        set_int(env, o, "m_hENV", 1);
    return SUCCEEDED(rc) ? SQL_SUCCESS : rc;
}

/* The environment stays while connections use it. */
JNI(sql_1free_1env)(JNIEnv *env, jobject o, jint henv)
{
    int i, used = 0;
    SQLRETURN rc = SQL_SUCCESS;
    pthread_mutex_lock(&g_lock);
    for (i = 1; i < g_ndbcs; i++)
        used |= (g_dbcs[i] != NULL);
    if (!used && g_env != SQL_NULL_HENV) {
        rc = SQLFreeHandle(SQL_HANDLE_ENV, g_env);
        g_env = SQL_NULL_HENV;
    }
    pthread_mutex_unlock(&g_lock);
    return rc;
}

JNI(sql_1alloc_1connect)(JNIEnv *env, jobject o)
{
    dbc_t *d = calloc(1, sizeof(dbc_t));
    if (d == NULL || g_env == SQL_NULL_HENV || !SUCCEEDED(SQLAllocHandle(SQL_HANDLE_DBC, g_env, &d->h))) {
        free(d);
        return -1;
    }
    d->diag = 1;
    return slot_add((void ***)&g_dbcs, &g_ndbcs, d);
}

JNI(sql_1get_1connection_1option)(JNIEnv *env, jobject o, jint hdbc, jint option)
{
    SQLULEN v = 0;
    SQLRETURN rc = SQLGetConnectAttr(DH(hdbc), option, &v, 0, NULL);
    return SUCCEEDED(rc) ? (jint)v : rc;
}

JNI(sql_1set_1connection_1option)(JNIEnv *env, jobject o, jint hdbc, jint option, jint value)
{
    return SQLSetConnectAttr(DH(hdbc), option, (SQLPOINTER)(SQLLEN)value, 0);
}

JNIO(jstring, sql_1get_1connection_1option_1string)(JNIEnv *env, jobject o, jint hdbc, jint option)
{
    char buf[1024];
    SQLINTEGER len = 0;
    SQLRETURN rc = SQLGetConnectAttr(DH(hdbc), option, buf, sizeof buf, &len);
    if (!SUCCEEDED(rc))
        return NULL;
    return jstr(env, o, buf, (jsize)strnlen(buf, sizeof buf));
}

JNI(sql_1set_1connection_1option_1string)(JNIEnv *env, jobject o, jint hdbc, jint option, jstring value)
{
    char *v = cstr(env, o, value, NULL);
    SQLRETURN rc = SQLSetConnectAttr(DH(hdbc), option, v, SQL_NTS);
    free(v);
    return rc;
}

/* A connection that is not connected has nothing to disconnect. */
JNI(sql_1disconnect)(JNIEnv *env, jobject o, jint hdbc)
{
    dbc_t *d = D(hdbc);
    SQLRETURN rc;
    if (d == NULL)
        return SQL_INVALID_HANDLE;
    if (!d->connected)
        return SQL_SUCCESS;
    rc = SQLDisconnect(d->h);
    if (SUCCEEDED(rc))
        d->connected = 0;
    return rc;
}

JNI(sql_1freeconnect)(JNIEnv *env, jobject o, jint hdbc)
{
    dbc_t *d = D(hdbc);
    SQLRETURN rc;
    if (d == NULL)
        return SQL_INVALID_HANDLE;
    rc = SQLFreeHandle(SQL_HANDLE_DBC, d->h);
    if (SUCCEEDED(rc)) {
        slot_free((void **)g_dbcs, g_ndbcs, hdbc);
        free(d);
    }
    return rc;
}

JNI(sql_1browseconnect)(JNIEnv *env, jobject o, jint hdbc, jstring in, jbyteArray out)
{
    jsize n = (*env)->GetArrayLength(env, out);
    char *s = cstr(env, o, in, NULL);
    char *buf = calloc(1, n + 1);
    SQLSMALLINT len = 0;
    SQLRETURN rc = SQLBrowseConnect(DH(hdbc), (SQLCHAR *)s, SQL_NTS, (SQLCHAR *)buf, (SQLSMALLINT)n, &len);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize)strnlen(buf, n), (jbyte *)buf);
    free(s);
    free(buf);
    return rc;
}

JNIO(void, sql_1setCharacterEncodingToUNICODE)(JNIEnv *env, jobject o, jint hdbc, jboolean unicode)
{
    dbc_t *d = D(hdbc);
    if (d != NULL)
        d->unicode = unicode;
}

JNI(sql_1driverconnect)(JNIEnv *env, jobject o, jint hdbc, jstring in)
{
    dbc_t *d = D(hdbc);
    char *s = cstr(env, o, in, NULL);
    SQLCHAR out[1024];
    SQLSMALLINT len;
    SQLRETURN rc = (d == NULL) ? SQL_INVALID_HANDLE
        : SQLDriverConnect(d->h, NULL, (SQLCHAR *)s, SQL_NTS, out, sizeof out, &len, SQL_DRIVER_NOPROMPT);
    free(s);
    if (SUCCEEDED(rc))
        d->connected = 1;
    return rc;
}

JNI(sql_1transact)(JNIEnv *env, jobject o, jint henv, jint hdbc, jint option)
{
    return SQLEndTran(SQL_HANDLE_DBC, DH(hdbc), (SQLSMALLINT)option);
}

JNIO(jstring, sql_1native_1sql)(JNIEnv *env, jobject o, jint hdbc, jstring in)
{
    jsize n;
    char *s = cstr(env, o, in, &n);
    SQLINTEGER cap = 2 * n + 256, len = 0;
    char *buf = calloc(1, cap);
    jstring r = NULL;
    if (SUCCEEDED(SQLNativeSql(DH(hdbc), (SQLCHAR *)s, SQL_NTS, (SQLCHAR *)buf, cap, &len)))
        r = jstr(env, o, buf, (jsize)strnlen(buf, cap));
    free(s);
    free(buf);
    return r;
}

JNI(sql_1get_1info)(JNIEnv *env, jobject o, jint hdbc, jint type, jint unused)
{
    SQLULEN v = 0;      /* 16- and 32-bit answers land in its low bytes */
    SQLRETURN rc = SQLGetInfo(DH(hdbc), (SQLUSMALLINT)type, &v, sizeof v, NULL);
    if (SUCCEEDED(rc))
        set_int(env, o, "m_info_int", (jint)(SQLUINTEGER)v);
    return rc;
}

JNI(sql_1get_1info_1string)(JNIEnv *env, jobject o, jint hdbc, jint type, jint len, jbyteArray bytes)
{
    char *buf = calloc(1, len + 1);
    SQLSMALLINT n = 0;
    SQLRETURN rc = SQLGetInfo(DH(hdbc), (SQLUSMALLINT)type, buf, (SQLSMALLINT)len, &n);
    if (SUCCEEDED(rc))
        (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)strnlen(buf, len), (jbyte *)buf);
    free(buf);
    return rc;
}

/* Each call hands out the next diagnostic record of the handle chosen by errlevel ("X" marks the
 * environment, connection or statement position); records restart after any other call. */
JNI(sql_1error)(JNIEnv *env, jobject o, jint henv, jint hdbc, jint hstmt, jbyteArray state, jbyteArray msg, jstring level)
{
    const char *lv = (*env)->GetStringUTFChars(env, level, NULL);
    SQLSMALLINT type;
    SQLHANDLE h = SQL_NULL_HANDLE;
    int *next = &g_envdiag;
    SQLCHAR st[6], text[1024];
    SQLINTEGER native = 0;
    SQLSMALLINT len = 0;
    SQLRETURN rc;
    if (lv[2] == 'X') {
        stmt_t *s = slot_get((void **)g_stmts, g_nstmts, hstmt);
        type = SQL_HANDLE_STMT;
        if (s != NULL) { h = s->h; next = &s->diag; }
    } else if (lv[1] == 'X') {
        dbc_t *d = slot_get((void **)g_dbcs, g_ndbcs, hdbc);
        type = SQL_HANDLE_DBC;
        if (d != NULL) { h = d->h; next = &d->diag; }
    } else {
        type = SQL_HANDLE_ENV;
        h = g_env;
    }
    (*env)->ReleaseStringUTFChars(env, level, lv);
    if (h == SQL_NULL_HANDLE)
        return SQL_INVALID_HANDLE;
    memset(st, 0, sizeof st);
    memset(text, 0, sizeof text);
    rc = SQLGetDiagRec(type, h, (SQLSMALLINT)*next, st, &native, text, sizeof text, &len);
    if (!SUCCEEDED(rc))
        return SQL_NO_DATA;
    (*next)++;
    (*env)->SetByteArrayRegion(env, state, 0, 5, (jbyte *)st);
    len = (SQLSMALLINT)strnlen((char *)text, sizeof text);
    if (len > (*env)->GetArrayLength(env, msg))
        len = (SQLSMALLINT)(*env)->GetArrayLength(env, msg);
    (*env)->SetByteArrayRegion(env, msg, 0, len, (jbyte *)text);
    set_int(env, o, "m_vendorErrorCode", native);
    return SQL_SUCCESS;
}

/* ---------------------------------------------------------------- statements --------------- */

JNI(sql_1allocstmt)(JNIEnv *env, jobject o, jint hdbc, jint hstmt)
{
    stmt_t *s = calloc(1, sizeof(stmt_t));
    SQLRETURN rc;
    int id;
    if (s == NULL)
        return SQL_ERROR;
    rc = SQLAllocHandle(SQL_HANDLE_STMT, DH(hdbc), &s->h);
    if (!SUCCEEDED(rc)) {
        free(s);
        return rc;
    }
    s->dbc = hdbc;
    s->diag = 1;
    SQLSetStmtAttr(s->h, SQL_ATTR_ROW_STATUS_PTR, &s->rowstatus, 0);
    id = slot_add((void ***)&g_stmts, &g_nstmts, s);
    set_int(env, o, "m_hSTMT", id);
    return rc;
}

/* SQL_DROP frees the handle and its buffers; SQL_UNBIND and SQL_RESET_PARAMS free theirs. */
JNI(sql_1freestmt)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint option)
{
    stmt_t *s = S(hstmt);
    SQLRETURN rc;
    if (s == NULL)
        return SQL_INVALID_HANDLE;
    if (option == SQL_DROP) {
        rc = SQLFreeHandle(SQL_HANDLE_STMT, s->h);
        slot_free((void **)g_stmts, g_nstmts, hstmt);
        unbind(&s->params, &s->nparams);
        unbind(&s->cols, &s->ncols);
        free(s);
        return rc;
    }
    rc = SQLFreeStmt(s->h, (SQLUSMALLINT)option);
    if (option == SQL_UNBIND)
        unbind(&s->cols, &s->ncols);
    else if (option == SQL_RESET_PARAMS)
        unbind(&s->params, &s->nparams);
    return rc;
}

JNI(sql_1fetch)(JNIEnv *env, jobject o, jint hdbc, jint hstmt)
{
    return SQLFetch(SH(hstmt));
}

JNI(sql_1fetch_1scroll)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint direction, jint offset)
{
    return SQLFetchScroll(SH(hstmt), (SQLSMALLINT)direction, offset);
}

JNI(sql_1cancel)(JNIEnv *env, jobject o, jint hdbc, jint hstmt)
{
    return SQLCancel(SH(hstmt));
}

JNI(sql_1prepare)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jstring sql)
{
    char *s = cstr(env, o, sql, NULL);
    SQLRETURN rc = SQLPrepare(SH(hstmt), (SQLCHAR *)s, SQL_NTS);
    free(s);
    return rc;
}

JNI(sql_1exec_1direct)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jstring sql)
{
    char *s = cstr(env, o, sql, NULL);
    SQLRETURN rc = SQLExecDirect(SH(hstmt), (SQLCHAR *)s, SQL_NTS);
    free(s);
    return rc;
}

/* The statement comes as bytes ending in zeros. */
JNI(AG_1sql_1exec_1direct)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jbyteArray sql)
{
    jsize n = (*env)->GetArrayLength(env, sql);
    char *s = calloc(1, n + 1);
    SQLRETURN rc;
    (*env)->GetByteArrayRegion(env, sql, 0, n, (jbyte *)s);
    rc = SQLExecDirect(SH(hstmt), (SQLCHAR *)s, SQL_NTS);
    free(s);
    return rc;
}

JNI(sql_1execute)(JNIEnv *env, jobject o, jint hdbc, jint hstmt)
{
    return SQLExecute(SH(hstmt));
}

JNI(sql_1rowcount)(JNIEnv *env, jobject o, jint hdbc, jint hstmt)
{
    SQLLEN n = -1;
    SQLRowCount(SH(hstmt), &n);
    return (jint)n;
}

/* A count, or the (negative) return code of a failure. */
JNI(sql_1num_1result_1cols)(JNIEnv *env, jobject o, jint hdbc, jint hstmt)
{
    SQLSMALLINT n = 0;
    SQLRETURN rc = SQLNumResultCols(SH(hstmt), &n);
    return SUCCEEDED(rc) ? n : rc;
}

JNI(sql_1numparams)(JNIEnv *env, jobject o, jint hdbc, jint hstmt)
{
    SQLSMALLINT n = 0;
    SQLRETURN rc = SQLNumParams(SH(hstmt), &n);
    return SUCCEEDED(rc) ? n : rc;
}

/* Sets m_param to the parameter that needs data next, or 0 once all data is there. */
JNI(sql_1param_1data)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint unused)
{
    SQLPOINTER token = NULL;
    SQLRETURN rc = SQLParamData(SH(hstmt), &token);
    if (rc == SQL_NEED_DATA)
        set_int(env, o, "m_param", (jint)(SQLLEN)token);
    else if (SUCCEEDED(rc))
        set_int(env, o, "m_param", 0);
    return rc;
}

JNI(sql_1put_1data)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jbyteArray chunk, jint len)
{
    jbyte *b = malloc(len > 0 ? len : 1);
    SQLRETURN rc;
    (*env)->GetByteArrayRegion(env, chunk, 0, len, b);
    rc = SQLPutData(SH(hstmt), b, len);
    free(b);
    return rc;
}

JNI(sql_1more_1results)(JNIEnv *env, jobject o, jint hdbc, jint hstmt)
{
    return SQLMoreResults(SH(hstmt));
}

/* An option's value, or the (negative) return code of a failure. */
JNI(sql_1get_1stmt_1option)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint option)
{
    SQLULEN v = 0;
    SQLRETURN rc = SQLGetStmtAttr(SH(hstmt), option, &v, 0, NULL);
    return SUCCEEDED(rc) ? (jint)v : rc;
}

JNI(sql_1get_1stmt_1attr)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint attr)
{
    SQLULEN v = 0;
    SQLRETURN rc = SQLGetStmtAttr(SH(hstmt), attr, &v, 0, NULL);
    return SUCCEEDED(rc) ? (jint)v : rc;
}

JNI(sql_1set_1stmt_1attr)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint attr, jint value, jint len)
{
    return SQLSetStmtAttr(SH(hstmt), attr, (SQLPOINTER)(SQLLEN)value, len);
}

JNI(sql_1set_1stmt_1option)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint option, jint value)
{
    return SQLSetStmtAttr(SH(hstmt), option, (SQLPOINTER)(SQLLEN)value, 0);
}

JNI(sql_1set_1cursor_1name)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jstring name)
{
    char *s = cstr(env, o, name, NULL);
    SQLRETURN rc = SQLSetCursorName(SH(hstmt), (SQLCHAR *)s, SQL_NTS);
    free(s);
    return rc;
}

JNIO(jstring, sql_1get_1cursor_1name)(JNIEnv *env, jobject o, jint hdbc, jint hstmt)
{
    char buf[256];
    SQLSMALLINT len = 0;
    if (!SUCCEEDED(SQLGetCursorName(SH(hstmt), (SQLCHAR *)buf, sizeof buf, &len)))
        return NULL;
    return jstr(env, o, buf, (jsize)strnlen(buf, sizeof buf));
}

/* ---------------------------------------------------------------- catalog ------------------ */

#define NAMES3(a, b, c) char *A = cstr(env, o, a, NULL), *B = cstr(env, o, b, NULL), *C = cstr(env, o, c, NULL)
#define LEN(x) ((x) == NULL ? 0 : SQL_NTS)
#define NAME(x) (SQLCHAR *)(x), LEN(x)
#define FREE3 free(A); free(B); free(C)

typedef SQLRETURN (SQL_API *names3_t)(SQLHSTMT, SQLCHAR *, SQLSMALLINT, SQLCHAR *, SQLSMALLINT, SQLCHAR *, SQLSMALLINT);
typedef SQLRETURN (SQL_API *names4_t)(SQLHSTMT, SQLCHAR *, SQLSMALLINT, SQLCHAR *, SQLSMALLINT, SQLCHAR *, SQLSMALLINT,
                                      SQLCHAR *, SQLSMALLINT);

/* Runs a catalog function of three names (f3) or four (f4); a null string is passed as NULL. */
static jint catalog(JNIEnv *env, jobject o, jint hstmt, names3_t f3, names4_t f4, jstring a, jstring b, jstring c, jstring d)
{
    NAMES3(a, b, c);
    char *D4 = cstr(env, o, d, NULL);
    SQLRETURN rc = (f3 != NULL) ? f3(SH(hstmt), NAME(A), NAME(B), NAME(C)) : f4(SH(hstmt), NAME(A), NAME(B), NAME(C), NAME(D4));
    FREE3;
    free(D4);
    return rc;
}

JNI(sql_1get_1type_1info)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint type)
{
    return SQLGetTypeInfo(SH(hstmt), (SQLSMALLINT)type);
}

JNI(sql_1tables)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jstring q, jstring own, jstring name, jstring types)
{
    return catalog(env, o, hstmt, NULL, SQLTables, q, own, name, types);
}

JNI(sql_1columns)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jstring q, jstring own, jstring name, jstring col)
{
    return catalog(env, o, hstmt, NULL, SQLColumns, q, own, name, col);
}

JNI(sql_1column_1privileges)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jstring q, jstring own, jstring name, jstring col)
{
    return catalog(env, o, hstmt, NULL, SQLColumnPrivileges, q, own, name, col);
}

JNI(sql_1procedure_1columns)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jstring q, jstring own, jstring name, jstring col)
{
    return catalog(env, o, hstmt, NULL, SQLProcedureColumns, q, own, name, col);
}

JNI(sql_1table_1privileges)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jstring q, jstring own, jstring name)
{
    return catalog(env, o, hstmt, SQLTablePrivileges, NULL, q, own, name, NULL);
}

JNI(sql_1procedures)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jstring q, jstring own, jstring name)
{
    return catalog(env, o, hstmt, SQLProcedures, NULL, q, own, name, NULL);
}

JNI(sql_1primary_1keys)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jstring q, jstring own, jstring name)
{
    return catalog(env, o, hstmt, SQLPrimaryKeys, NULL, q, own, name, NULL);
}

JNI(sql_1special_1columns)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint type, jstring q, jstring own, jstring name, jint scope, jint nullable)
{
    NAMES3(q, own, name);
    SQLRETURN rc = SQLSpecialColumns(SH(hstmt), (SQLUSMALLINT)type, NAME(A), NAME(B), NAME(C), (SQLUSMALLINT)scope,
                                     (SQLUSMALLINT)nullable);
    FREE3;
    return rc;
}

JNI(sql_1foreign_1keys)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jstring pq, jstring pown, jstring pname,
                        jstring fq, jstring fown, jstring fname)
{
    NAMES3(pq, pown, pname);
    char *X = cstr(env, o, fq, NULL), *Y = cstr(env, o, fown, NULL), *Z = cstr(env, o, fname, NULL);
    SQLRETURN rc = SQLForeignKeys(SH(hstmt), NAME(A), NAME(B), NAME(C), NAME(X), NAME(Y), NAME(Z));
    FREE3;
    free(X); free(Y); free(Z);
    return rc;
}

JNI(sql_1statistics)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jstring q, jstring own, jstring name, jint unique, jint accuracy)
{
    NAMES3(q, own, name);
    SQLRETURN rc = SQLStatistics(SH(hstmt), NAME(A), NAME(B), NAME(C), (SQLUSMALLINT)unique, (SQLUSMALLINT)accuracy);
    FREE3;
    return rc;
}

/* A numeric attribute of a result column, or -1. */
JNI(sql_1col_1attributes)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint attr)
{
    SQLLEN v = 0;
    SQLRETURN rc = SQLColAttributes(SH(hstmt), (SQLUSMALLINT)col, (SQLUSMALLINT)attr, NULL, 0, NULL, &v);
    return SUCCEEDED(rc) ? (jint)v : -1;
}

/* A text attribute of a result column; returns its length in bytes (0 on failure). */
JNI(sql_1col_1string_1attributes)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint attr, jint len, jbyteArray bytes)
{
    char *buf = calloc(1, len + 1);
    SQLSMALLINT n = 0;
    jint r = 0;
    if (SUCCEEDED(SQLColAttributes(SH(hstmt), (SQLUSMALLINT)col, (SQLUSMALLINT)attr, buf, (SQLSMALLINT)len, &n, NULL))) {
        r = (jint)strnlen(buf, len);
        (*env)->SetByteArrayRegion(env, bytes, 0, r, (jbyte *)buf);
    }
    free(buf);
    return r;
}

/* ---------------------------------------------------------------- reading values ----------- */

/* Reads a fixed-size value; sets m_wasNull to 1 for NULL, -1 for a failure, else 0. */
static int get_fixed(JNIEnv *env, jobject o, jint hstmt, jint col, SQLSMALLINT ctype, void *v, SQLLEN size)
{
    SQLLEN ind = 0;
    SQLRETURN rc = SQLGetData(SH(hstmt), (SQLUSMALLINT)col, ctype, v, size, &ind);
    int isnull = !SUCCEEDED(rc) ? -1 : (ind == SQL_NULL_DATA);
    set_int(env, o, "m_wasNull", isnull);
    return isnull == 0;
}

JNI(sql_1get_1data_1integer)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint unused)
{
    SQLINTEGER v = 0;
    return get_fixed(env, o, hstmt, col, SQL_C_SLONG, &v, sizeof v) ? v : 0;
}

JNIO(jobject, sql_1get_1data_1float)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint unused)
{
    SQLREAL v = 0;
    return get_fixed(env, o, hstmt, col, SQL_C_FLOAT, &v, sizeof v) ? boxed(env, "java/lang/Float", "(F)V", (jdouble)v) : NULL;
}

JNIO(jobject, sql_1get_1data_1double)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint unused)
{
    SQLDOUBLE v = 0;
    return get_fixed(env, o, hstmt, col, SQL_C_DOUBLE, &v, sizeof v) ? boxed(env, "java/lang/Double", "(D)V", v) : NULL;
}

/* A date, time or timestamp of the C type as java.sql.Date, Time or Timestamp. */
static jobject datetime(JNIEnv *env, SQLSMALLINT ctype, const void *v)
{
    char t[48];
    const SQL_TIMESTAMP_STRUCT *ts = v;
    const SQL_TIME_STRUCT *tm = v;
    if (ctype == SQL_C_TYPE_DATE) {
        snprintf(t, sizeof t, "%04d-%02d-%02d", ts->year, ts->month, ts->day);
        return value_of(env, "java/sql/Date", t);
    }
    if (ctype == SQL_C_TYPE_TIME) {
        snprintf(t, sizeof t, "%02d:%02d:%02d", tm->hour, tm->minute, tm->second);
        return value_of(env, "java/sql/Time", t);
    }
    snprintf(t, sizeof t, "%04d-%02d-%02d %02d:%02d:%02d.%09u", ts->year, ts->month, ts->day, ts->hour, ts->minute,
             ts->second, (unsigned)ts->fraction);
    return value_of(env, "java/sql/Timestamp", t);
}

static jobject get_datetime(JNIEnv *env, jobject o, jint hstmt, jint col, SQLSMALLINT ctype)
{
    SQL_TIMESTAMP_STRUCT v;     /* room for any of the three */
    return get_fixed(env, o, hstmt, col, ctype, &v, sizeof v) ? datetime(env, ctype, &v) : NULL;
}

JNIO(jobject, sql_1get_1data_1date)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint unused)
{
    return get_datetime(env, o, hstmt, col, SQL_C_TYPE_DATE);
}

JNIO(jobject, sql_1get_1data_1time)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint unused)
{
    return get_datetime(env, o, hstmt, col, SQL_C_TYPE_TIME);
}

JNIO(jobject, sql_1get_1data_1timestamp)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint unused)
{
    return get_datetime(env, o, hstmt, col, SQL_C_TYPE_TIMESTAMP);
}

/* Reads the whole text of a column in chunks of bufLen, as SQL_C_CHAR or (Unicode) SQL_C_WCHAR. */
JNIO(jstring, sql_1get_1data_1string)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint bufLen, jint unused)
{
    stmt_t *s = S(hstmt);
    int wide = unicode_of(s);
    int unit = wide ? sizeof(SQLWCHAR) : 1;
    SQLLEN chunk = (bufLen < 64 ? 64 : bufLen) * unit, ind = 0, size = 0, cap = chunk;
    char *all = malloc(cap), *buf = malloc(chunk);
    SQLRETURN rc;
    int first = 1, state = 0;
    jstring r = NULL;
    while (1) {
        rc = SQLGetData(s == NULL ? SQL_NULL_HSTMT : s->h, (SQLUSMALLINT)col, wide ? SQL_C_WCHAR : SQL_C_CHAR, buf, chunk, &ind);
        if (rc == SQL_NO_DATA && !first)
            break;
        if (!SUCCEEDED(rc)) {
            state = -1;
            break;
        }
        if (ind == SQL_NULL_DATA) {
            state = 1;
            break;
        }
        first = 0;
        {   /* what came in this chunk, without its terminator */
            SQLLEN n = (ind == SQL_NO_TOTAL || ind >= chunk) ? chunk - unit : ind;
            if (size + n > cap) {
                cap = 2 * (size + n);
                all = realloc(all, cap);
            }
            memcpy(all + size, buf, n);
            size += n;
        }
        if (rc == SQL_SUCCESS)
            break;
    }
    set_int(env, o, "m_wasNull", state);
    if (state == 0)
        r = wide ? (*env)->NewString(env, (const jchar *)all, (jsize)(size / unit)) : jstr(env, o, all, (jsize)size);
    free(all);
    free(buf);
    return r;
}

/* Reads up to len bytes of a column into bytes[offset..]; sets m_bytesRead to the count read. */
static jint get_binary(JNIEnv *env, jobject o, jint hstmt, jint col, jint ctype, jbyteArray bytes, jint offset, jint len)
{
    char *buf = malloc(len > 0 ? len + 1 : 1);
    SQLLEN ind = 0, n = 0;
    SQLRETURN rc = SQLGetData(SH(hstmt), (SQLUSMALLINT)col, (SQLSMALLINT)ctype, buf, len, &ind);
    if (SUCCEEDED(rc)) {
        if (ind == SQL_NULL_DATA)
            n = 0;
        else {
            SQLLEN room = (ctype == SQL_C_CHAR) ? len - 1 : len;
            n = (ind == SQL_NO_TOTAL || ind > room) ? room : ind;
        }
        (*env)->SetByteArrayRegion(env, bytes, offset, (jsize)n, (jbyte *)buf);
        set_int(env, o, "m_bytesRead", (jint)n);
        set_int(env, o, "m_wasNull", ind == SQL_NULL_DATA);
    }
    free(buf);
    return rc;
}

JNI(sql_1get_1data_1binary)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint ctype, jbyteArray bytes,
                            jint len, jint total, jint unused)
{
    return get_binary(env, o, hstmt, col, ctype, bytes, 0, len);
}

JNI(sql_1get_1data_1binary_1offset)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint ctype, jbyteArray bytes,
                                    jint offset, jint len, jint total, jint unused)
{
    return get_binary(env, o, hstmt, col, ctype, bytes, offset, len);
}

/* ---------------------------------------------------------------- parameters --------------- */

/* The SQL type a C type is sent as. */
static SQLSMALLINT sql_type_of(int ctype, int unicode)
{
    switch (ctype) {
    case SQL_C_BINARY: return SQL_LONGVARBINARY;
    case SQL_C_STINYINT: case SQL_C_TINYINT: return SQL_TINYINT;
    case SQL_C_SSHORT: case SQL_C_SHORT: return SQL_SMALLINT;
    case SQL_C_SLONG: case SQL_C_LONG: return SQL_INTEGER;
    case SQL_C_SBIGINT: return SQL_BIGINT;
    case SQL_C_FLOAT: return SQL_REAL;
    case SQL_C_DOUBLE: return SQL_DOUBLE;
    case SQL_C_DATE: case SQL_C_TYPE_DATE: return SQL_TYPE_DATE;
    case SQL_C_TIME: case SQL_C_TYPE_TIME: return SQL_TYPE_TIME;
    case SQL_C_TIMESTAMP: case SQL_C_TYPE_TIMESTAMP: return SQL_TYPE_TIMESTAMP;
    default: return unicode ? SQL_WVARCHAR : SQL_VARCHAR;
    }
}

/* The ODBC 3 code of an ODBC 2 date, time or timestamp C type. */
static SQLSMALLINT c_type(int ctype)
{
    return (ctype == SQL_C_DATE || ctype == SQL_C_TIME || ctype == SQL_C_TIMESTAMP) ? ctype + 82 : ctype;
}

static SQLRETURN bind_param(stmt_t *s, int parm, SQLSMALLINT io, bound_t *b, SQLSMALLINT sqltype, SQLULEN size,
                            SQLSMALLINT scale, SQLPOINTER value)
{
    return SQLBindParameter(s->h, (SQLUSMALLINT)parm, io, b->ctype, sqltype, size, scale,
                            value != NULL ? value : b->data, b->len, &b->ind);
}

/* Text, in the connection's text form. */
JNI(sql_1bind_1parameter_1string)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint parm, jint ctype, jint precision,
                                  jint scale, jstring value)
{
    stmt_t *s = S(hstmt);
    bound_t *b;
    jsize n;
    if (s == NULL)
        return SQL_INVALID_HANDLE;
    if (unicode_of(s)) {
        n = (*env)->GetStringLength(env, value);
        b = bound(&s->params, &s->nparams, parm, (n + 1) * sizeof(SQLWCHAR));
        (*env)->GetStringRegion(env, value, 0, n, (jchar *)b->data);
        b->ctype = SQL_C_WCHAR;
        b->ind = n * sizeof(SQLWCHAR);
        return bind_param(s, parm, SQL_PARAM_INPUT, b, SQL_WVARCHAR, n > precision ? n : precision, scale, NULL);
    } else {
        char *v = cstr(env, o, value, &n);
        b = bound(&s->params, &s->nparams, parm, n + 1);
        memcpy(b->data, v, n + 1);
        free(v);
        b->ctype = SQL_C_CHAR;
        b->ind = n;
        return bind_param(s, parm, SQL_PARAM_INPUT, b, SQL_VARCHAR, n > precision ? n : precision, scale, NULL);
    }
}

/* A fixed-size input value of the given C type. */
static jint bind_fixed(jint hstmt, jint parm, SQLSMALLINT ctype, SQLSMALLINT sqltype, const void *v, SQLLEN size)
{
    stmt_t *s = S(hstmt);
    bound_t *b;
    if (s == NULL)
        return SQL_INVALID_HANDLE;
    b = bound(&s->params, &s->nparams, parm, size);
    memcpy(b->data, v, size);
    b->ctype = ctype;
    b->ind = size;
    return bind_param(s, parm, SQL_PARAM_INPUT, b, sqltype, 0, 0, NULL);
}

JNI(sql_1bind_1parameter_1int)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint parm, jint type, jint i)
{
    SQLINTEGER v = i;
    return bind_fixed(hstmt, parm, SQL_C_SLONG, (type == SQL_C_SLONG) ? SQL_INTEGER : (SQLSMALLINT)type, &v, sizeof v);
}

JNI(sql_1bind_1parameter_1long)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint parm, jint type, jlong l)
{
    SQLBIGINT v = l;
    return bind_fixed(hstmt, parm, SQL_C_SBIGINT, SQL_BIGINT, &v, sizeof v);
}

JNI(sql_1bind_1parameter_1float)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint parm, jint type, jint scale, jfloat f)
{
    SQLREAL v = f;
    return bind_fixed(hstmt, parm, SQL_C_FLOAT, SQL_REAL, &v, sizeof v);
}

JNI(sql_1bind_1parameter_1double)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint parm, jint type, jint scale, jdouble d)
{
    SQLDOUBLE v = d;
    return bind_fixed(hstmt, parm, SQL_C_DOUBLE, SQL_DOUBLE, &v, sizeof v);
}

JNI(sql_1bind_1parameter_1date)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint parm, jint year, jint month, jint day)
{
    SQL_DATE_STRUCT v = { (SQLSMALLINT)year, (SQLUSMALLINT)month, (SQLUSMALLINT)day };
    return bind_fixed(hstmt, parm, SQL_C_TYPE_DATE, SQL_TYPE_DATE, &v, sizeof v);
}

JNI(sql_1bind_1parameter_1time)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint parm, jint hour, jint minute, jint second)
{
    SQL_TIME_STRUCT v = { (SQLUSMALLINT)hour, (SQLUSMALLINT)minute, (SQLUSMALLINT)second };
    return bind_fixed(hstmt, parm, SQL_C_TYPE_TIME, SQL_TYPE_TIME, &v, sizeof v);
}

JNI(sql_1bind_1parameter_1timestamp)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint parm, jint year, jint month,
                                     jint day, jint hour, jint minute, jint second, jint nano)
{
    SQL_TIMESTAMP_STRUCT v = { (SQLSMALLINT)year, (SQLUSMALLINT)month, (SQLUSMALLINT)day, (SQLUSMALLINT)hour,
                               (SQLUSMALLINT)minute, (SQLUSMALLINT)second, (SQLUINTEGER)nano };
    stmt_t *s = S(hstmt);
    bound_t *b;
    if (s == NULL)
        return SQL_INVALID_HANDLE;
    b = bound(&s->params, &s->nparams, parm, sizeof v);
    memcpy(b->data, &v, sizeof v);
    b->ctype = SQL_C_TYPE_TIMESTAMP;
    b->ind = sizeof v;
    return bind_param(s, parm, SQL_PARAM_INPUT, b, SQL_TYPE_TIMESTAMP, 29, 9, NULL);
}

JNI(sql_1bind_1parameter_1null)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint parm, jint ctype)
{
    stmt_t *s = S(hstmt);
    bound_t *b;
    if (s == NULL)
        return SQL_INVALID_HANDLE;
    b = bound(&s->params, &s->nparams, parm, 16);
    b->ctype = c_type(ctype);
    b->ind = SQL_NULL_DATA;
    return bind_param(s, parm, SQL_PARAM_INPUT, b, sql_type_of(ctype, unicode_of(s)), 1, 0, NULL);
}

/* Bytes; an empty value is bound with the length the caller gives. */
JNI(sql_1bind_1parameter_1binary)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint parm, jint ctype, jbyteArray bytes, jint len)
{
    stmt_t *s = S(hstmt);
    bound_t *b;
    jsize n = (*env)->GetArrayLength(env, bytes);
    if (s == NULL)
        return SQL_INVALID_HANDLE;
    b = bound(&s->params, &s->nparams, parm, len > n ? len : n);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)b->data);
    b->ctype = SQL_C_BINARY;
    b->ind = n;
    return bind_param(s, parm, SQL_PARAM_INPUT, b, SQL_LONGVARBINARY, len, 0, NULL);
}

/* Data supplied at execution (SQLParamData, SQLPutData); the parameter number is the token. */
JNI(sql_1bind_1parameter_1at_1exec)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint parm, jint type, jint len)
{
    stmt_t *s = S(hstmt);
    bound_t *b;
    if (s == NULL)
        return SQL_INVALID_HANDLE;
    b = bound(&s->params, &s->nparams, parm, 0);
    b->ctype = (type == SQL_C_BINARY) ? SQL_C_BINARY : SQL_C_CHAR;
    b->len = 0;
    b->ind = SQL_LEN_DATA_AT_EXEC(len);
    return bind_param(s, parm, SQL_PARAM_INPUT, b, (type == SQL_C_BINARY) ? SQL_LONGVARBINARY : SQL_LONGVARCHAR,
                      len, 0, (SQLPOINTER)(SQLLEN)parm);
}

/* An output buffer: text (also for DECIMAL and NUMERIC, and BIGINT as 2), bytes, numbers, dates. */
JNI(sql_1bind_1output_1parameter)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint parm, jint outtype, jint len, jint scale)
{
    stmt_t *s = S(hstmt);
    bound_t *b;
    SQLSMALLINT ctype, sqltype;
    if (s == NULL)
        return SQL_INVALID_HANDLE;
    switch (outtype) {
    case SQL_NUMERIC: case SQL_DECIMAL: ctype = SQL_C_CHAR; sqltype = (SQLSMALLINT)outtype; break;
    case SQL_C_BINARY: ctype = SQL_C_BINARY; sqltype = SQL_LONGVARBINARY; break;
    case SQL_C_CHAR: ctype = SQL_C_CHAR; sqltype = SQL_VARCHAR; break;
    default: ctype = c_type(outtype); sqltype = sql_type_of(outtype, 0); break;
    }
    b = bound(&s->params, &s->nparams, parm, len > 32 ? len : 32);
    b->ctype = ctype;
    b->ind = 0;
    return bind_param(s, parm, SQL_PARAM_OUTPUT, b, sqltype, len, (SQLSMALLINT)scale, NULL);
}

static bound_t *output(jint hstmt, jint parm)
{
    stmt_t *s = S(hstmt);
    return (s == NULL || parm < 1 || parm >= s->nparams) ? NULL : s->params[parm];
}

/* The length the driver reported for an output parameter; m_wasNull is 1 for NULL. */
JNI(sql_1get_1parm_1len)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint parm, jint unused)
{
    bound_t *b = output(hstmt, parm);
    SQLLEN ind = (b == NULL) ? SQL_NULL_DATA : b->ind;
    set_int(env, o, "m_wasNull", ind == SQL_NULL_DATA);
    return (jint)ind;
}

/* An output parameter as the Java object of outtype (the C type asked for). */
JNIO(jobject, sql_1get_1output_1parm_1obj)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint parm, jint outtype, jint unused)
{
    bound_t *b = output(hstmt, parm);
    if (b == NULL || b->ind == SQL_NULL_DATA) {
        set_int(env, o, "m_wasNull", 1);
        return NULL;
    }
    set_int(env, o, "m_wasNull", 0);
    switch (b->ctype) {
    case SQL_C_BINARY: {
        jsize n = (jsize)(b->ind > b->len ? b->len : b->ind);
        jbyteArray a = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)b->data);
        return a;
    }
    case SQL_C_TYPE_DATE:
    case SQL_C_TYPE_TIME:
    case SQL_C_TYPE_TIMESTAMP:
        return datetime(env, b->ctype, b->data);
    case SQL_C_CHAR:
        if (outtype == SQL_C_SLONG)
            return boxed(env, "java/lang/Integer", "(I)V", (jint)atol(b->data));
        if (outtype == SQL_C_DOUBLE)
            return boxed(env, "java/lang/Double", "(D)V", atof(b->data));
        return jstr(env, o, b->data, (jsize)strnlen(b->data, b->len));
    case SQL_C_FLOAT:
        return boxed(env, "java/lang/Float", "(F)V", (jdouble)*(SQLREAL *)b->data);
    case SQL_C_DOUBLE:
        return boxed(env, "java/lang/Double", "(D)V", *(SQLDOUBLE *)b->data);
    case SQL_C_STINYINT:
        return boxed(env, "java/lang/Integer", "(I)V", (jint)*(SQLSCHAR *)b->data);
    case SQL_C_SSHORT:
        return boxed(env, "java/lang/Integer", "(I)V", (jint)*(SQLSMALLINT *)b->data);
    default:
        return boxed(env, "java/lang/Integer", "(I)V", (jint)*(SQLINTEGER *)b->data);
    }
}

/* ---------------------------------------------------------------- row updates (SQLSetPos) -- */

static jint bind_col(jint hstmt, jint col, SQLSMALLINT ctype, const void *v, SQLLEN size, SQLLEN ind)
{
    stmt_t *s = S(hstmt);
    bound_t *b;
    if (s == NULL)
        return SQL_INVALID_HANDLE;
    b = bound(&s->cols, &s->ncols, col, size);
    if (v != NULL)
        memcpy(b->data, v, size);
    b->ctype = ctype;
    b->ind = ind;
    return SQLBindCol(s->h, (SQLUSMALLINT)col, ctype, b->data, b->len, &b->ind);
}

JNI(sql_1bind_1col_1int)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint type, jint i)
{
    if (type == SQL_C_STINYINT) {
        SQLSCHAR v = (SQLSCHAR)i;
        return bind_col(hstmt, col, SQL_C_STINYINT, &v, sizeof v, sizeof v);
    }
    if (type == SQL_C_SSHORT) {
        SQLSMALLINT v = (SQLSMALLINT)i;
        return bind_col(hstmt, col, SQL_C_SSHORT, &v, sizeof v, sizeof v);
    }
    {
        SQLINTEGER v = i;
        return bind_col(hstmt, col, SQL_C_SLONG, &v, sizeof v, sizeof v);
    }
}

JNI(sql_1bind_1col_1float)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint type, jfloat f)
{
    SQLREAL v = f;
    return bind_col(hstmt, col, SQL_C_FLOAT, &v, sizeof v, sizeof v);
}

JNI(sql_1bind_1col_1double)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint type, jdouble d)
{
    SQLDOUBLE v = d;
    return bind_col(hstmt, col, SQL_C_DOUBLE, &v, sizeof v, sizeof v);
}

JNI(sql_1bind_1col_1string)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint type, jstring value)
{
    jsize n;
    char *v = cstr(env, o, value, &n);
    jint rc = bind_col(hstmt, col, SQL_C_CHAR, v, n + 1, n);
    free(v);
    return rc;
}

JNI(sql_1bind_1col_1null)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col)
{
    return bind_col(hstmt, col, SQL_C_CHAR, NULL, 1, SQL_NULL_DATA);
}

JNI(sql_1bind_1col_1datetime)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint type, jint year, jint month,
                              jint day, jint hour, jint minute, jint second, jint nano)
{
    SQL_TIMESTAMP_STRUCT v = { (SQLSMALLINT)year, (SQLUSMALLINT)month, (SQLUSMALLINT)day, (SQLUSMALLINT)hour,
                               (SQLUSMALLINT)minute, (SQLUSMALLINT)second, (SQLUINTEGER)nano };
    if (type == SQL_C_DATE) {
        SQL_DATE_STRUCT d = { v.year, v.month, v.day };
        return bind_col(hstmt, col, SQL_C_TYPE_DATE, &d, sizeof d, sizeof d);
    }
    if (type == SQL_C_TIME) {
        SQL_TIME_STRUCT t = { v.hour, v.minute, v.second };
        return bind_col(hstmt, col, SQL_C_TYPE_TIME, &t, sizeof t, sizeof t);
    }
    return bind_col(hstmt, col, SQL_C_TYPE_TIMESTAMP, &v, sizeof v, sizeof v);
}

JNI(sql_1bind_1col_1binary)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint col, jint type, jbyteArray bytes, jint len)
{
    jbyte *v = malloc(len > 0 ? len : 1);
    jint rc;
    (*env)->GetByteArrayRegion(env, bytes, 0, len, v);
    rc = bind_col(hstmt, col, SQL_C_BINARY, v, len, len);
    free(v);
    return rc;
}

JNI(sql_1set_1pos)(JNIEnv *env, jobject o, jint hdbc, jint hstmt, jint row, jint operation, jint lock)
{
    return SQLSetPos(SH(hstmt), (SQLSETPOSIROW)row, (SQLUSMALLINT)operation, (SQLUSMALLINT)lock);
}

/* The status of the current row (SQL_ROW_UPDATED, SQL_ROW_DELETED, SQL_ROW_ADDED, ...). */
JNI(get_1row_1status)(JNIEnv *env, jobject o, jint hdbc, jint hstmt)
{
    stmt_t *s = S(hstmt);
    return (s == NULL) ? SQL_INVALID_HANDLE : s->rowstatus;
}
