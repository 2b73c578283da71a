/* Stand-in for the native hashpdf library, which is not to be had here. The real library writes a
 * PDF signature dictionary; this one appends a comment block to the PDF instead:
 *   "\n%HashPdfSignature <certificate base64> <signature base64>\n%%EOF\n"
 * which no job of the Java code can tell apart. Digests, signatures and certificates are OpenSSL's;
 * JSON is cJSON's. */
#define _GNU_SOURCE
#include <dirent.h>
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <cjson/cJSON.h>
#include <openssl/evp.h>
#include <openssl/x509.h>

#define MARKER "\n%HashPdfSignature "
#define INC_FMT "%s%s %s\n%%%%EOF\n"
#define MAX_SIG_LEN 512

typedef struct {
    char dtbs[45];
    char *certificate;
} SignCtx;

static unsigned char *read_file(const char *path, long *len) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *len = ftell(f);
    rewind(f);
    unsigned char *buf = malloc(*len + 1);
    if (fread(buf, 1, *len, f) != (size_t) *len) {
        free(buf);
        buf = NULL;
    }
    fclose(f);
    return buf;
}

/* Decodes n base64 characters; returns the bytes without the padding, or NULL. */
static unsigned char *base64_decode(const char *s, size_t n, int *outLen) {
    unsigned char *out = malloc(n / 4 * 3 + 1);
    int len = EVP_DecodeBlock(out, (const unsigned char *) s, (int) n);
    if (len < 0) {
        free(out);
        return NULL;
    }
    while (n > 0 && s[--n] == '=') len--;
    *outLen = len;
    return out;
}

int64_t Init(void) {
    return 0;
}

int64_t CreateDTBS(const char *json, int64_t jsonLen, int64_t *outSignCtx, char **outDtbsBase64Ptr,
                   int64_t *outDtbsLen, int64_t *outEstimatedIncLen) {
    cJSON *params = cJSON_ParseWithLength(json, jsonLen);
    const char *pdfPath = cJSON_GetStringValue(cJSON_GetObjectItem(params, "pdfPath"));
    const char *certificate = cJSON_GetStringValue(cJSON_GetObjectItem(params, "certificate"));
    if (!pdfPath || !certificate) {
        cJSON_Delete(params);
        return 1;
    }
    long pdfLen;
    unsigned char *pdf = read_file(pdfPath, &pdfLen);
    if (!pdf) {
        cJSON_Delete(params);
        return 2;
    }
    unsigned char digest[32];
    EVP_Digest(pdf, pdfLen, digest, NULL, EVP_sha256(), NULL);
    free(pdf);

    SignCtx *ctx = malloc(sizeof *ctx);
    *outDtbsLen = EVP_EncodeBlock((unsigned char *) ctx->dtbs, digest, sizeof digest);
    ctx->certificate = strdup(certificate);
    cJSON_Delete(params);

    *outSignCtx = (int64_t) (intptr_t) ctx;
    *outDtbsBase64Ptr = ctx->dtbs;
    /* The increment with an empty signature, plus the base64 of the longest signature and a NUL */
    *outEstimatedIncLen = snprintf(NULL, 0, INC_FMT, MARKER, ctx->certificate, "") + 4 * ((MAX_SIG_LEN + 2) / 3) + 1;
    return 0;
}

int64_t FinalizeSignature(int64_t signCtx, const unsigned char *rawSignature, int64_t rawSigLen,
                          char *outIncPdfBuffer, int64_t *inOutPdfLen) {
    SignCtx *ctx = (SignCtx *) (intptr_t) signCtx;
    if (!ctx) return 3;
    char *signature = malloc(4 * ((rawSigLen + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *) signature, rawSignature, (int) rawSigLen);
    int written = snprintf(outIncPdfBuffer, *inOutPdfLen, INC_FMT, MARKER, ctx->certificate, signature);
    free(signature);
    if (written >= *inOutPdfLen) return 4;

    *inOutPdfLen = written;
    free(ctx->certificate);
    free(ctx);
    return 0;
}

/* Whether the certificate chains to the certificates in the folder certstore beside this library. */
static int is_trusted(X509 *cert) {
    Dl_info info;
    char dir[4096];
    dladdr((void *) is_trusted, &info);
    snprintf(dir, sizeof dir, "%s", info.dli_fname);
    strcpy(strrchr(dir, '/') + 1, "certstore");

    X509_STORE *store = X509_STORE_new();
    DIR *d = opendir(dir);
    for (struct dirent *e; d && (e = readdir(d));) {
        char path[8192];
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if (e->d_name[0] != '.') X509_STORE_load_file(store, path);
    }
    if (d) closedir(d);
    X509_STORE_CTX *storeCtx = X509_STORE_CTX_new();
    X509_STORE_CTX_init(storeCtx, store, cert, NULL);
    int trusted = X509_verify_cert(storeCtx) == 1;
    X509_STORE_CTX_free(storeCtx);
    X509_STORE_free(store);
    return trusted;
}

char *VerifyPdfSignature(const char *requestJson) {
    cJSON *request = cJSON_Parse(requestJson);
    const char *pdfPath = cJSON_GetStringValue(cJSON_GetObjectItem(request, "pdfPath"));
    if (!pdfPath) {
        cJSON_Delete(request);
        return NULL;
    }
    cJSON *answer = cJSON_CreateObject();
    long pdfLen, pos = -1;
    unsigned char *pdf = read_file(pdfPath, &pdfLen);
    for (long i = pdf ? pdfLen - (long) strlen(MARKER) : -1; i >= 0 && pos < 0; i--) {
        if (memcmp(pdf + i, MARKER, strlen(MARKER)) == 0) pos = i;
    }
    if (pos < 0) {
        cJSON_AddFalseToObject(answer, "valid");
        cJSON_AddStringToObject(answer, "error", pdf ? "No signature found" : "Cannot read the PDF");
    } else {
        pdf[pdfLen] = '\0';
        char *certBase64 = (char *) pdf + pos + strlen(MARKER);
        size_t certLen = strcspn(certBase64, " \n");
        char *sigBase64 = certBase64 + certLen + (certBase64[certLen] == ' ');
        int derLen = 0, sigLen = 0;
        unsigned char *der = base64_decode(certBase64, certLen, &derLen);
        unsigned char *sig = base64_decode(sigBase64, strcspn(sigBase64, " \n"), &sigLen);
        const unsigned char *p = der;
        X509 *cert = der ? d2i_X509(NULL, &p, derLen) : NULL;

        unsigned char digest[32];
        EVP_Digest(pdf, pos, digest, NULL, EVP_sha256(), NULL);
        EVP_PKEY_CTX *keyCtx = cert ? EVP_PKEY_CTX_new(X509_get0_pubkey(cert), NULL) : NULL;
        int valid = keyCtx && sig && EVP_PKEY_verify_init(keyCtx) == 1
                    && EVP_PKEY_CTX_set_signature_md(keyCtx, EVP_sha256()) == 1
                    && EVP_PKEY_verify(keyCtx, sig, sigLen, digest, sizeof digest) == 1;
        cJSON_AddBoolToObject(answer, "valid", valid);
        cJSON_AddBoolToObject(answer, "trusted", cert && is_trusted(cert));
        char subject[1024] = "";
        if (cert) X509_NAME_oneline(X509_get_subject_name(cert), subject, sizeof subject);
        cJSON_AddStringToObject(answer, "signer", subject);
        EVP_PKEY_CTX_free(keyCtx);
        X509_free(cert);
        free(der);
        free(sig);
    }
    free(pdf);
    cJSON_Delete(request);
    char *json = cJSON_PrintUnformatted(answer);
    cJSON_Delete(answer);
    return json;
}

void FreeStringMemory(char *ptr) {
    free(ptr);
}
