// Stand-in for the maker's zsign library (mac/ZSignMacSignerImpl.kt calls sign_macho through LibMacSigning): it does NO Mach-O code signing and leaves the file unchanged. For each slice (a thin file, or each slice of a fat one) it takes the SHA-256 of the slice's bytes as its code directory hash, hands the caller that hash and the CD hashes plist for the CMS signature, and throws the signature away. A file that isn't Mach-O is left alone too. 0 is success, -1 a file it can't read.
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef int (*cms_callback)(void *code_directory_slot, int code_directory_slot_size, void *cd_hashes_plist, int cd_hashes_plist_size,
                            char *arch, void *signed_cms, int signed_cms_size);

/* SHA-256 (FIPS 180-4). */
static const uint32_t K[64] = {
    0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,
    0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,
    0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967,0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,
    0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,
    0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,
    0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};
#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void block(uint32_t h[8], const uint8_t *p) {
    uint32_t w[64], a[8];
    for (int i = 0; i < 16; i++) w[i] = (uint32_t)p[4 * i] << 24 | p[4 * i + 1] << 16 | p[4 * i + 2] << 8 | p[4 * i + 3];
    for (int i = 16; i < 64; i++)
        w[i] = w[i - 16] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ w[i - 15] >> 3) + w[i - 7] + (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ w[i - 2] >> 10);
    memcpy(a, h, sizeof a);
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = a[7] + (ROR(a[4], 6) ^ ROR(a[4], 11) ^ ROR(a[4], 25)) + ((a[4] & a[5]) ^ (~a[4] & a[6])) + K[i] + w[i];
        uint32_t t2 = (ROR(a[0], 2) ^ ROR(a[0], 13) ^ ROR(a[0], 22)) + ((a[0] & a[1]) ^ (a[0] & a[2]) ^ (a[1] & a[2]));
        memmove(a + 1, a, 7 * sizeof(uint32_t));
        a[4] += t1;
        a[0] = t1 + t2;
    }
    for (int i = 0; i < 8; i++) h[i] += a[i];
}

static void sha256(const uint8_t *data, uint64_t len, uint8_t out[32]) {
    uint32_t h[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
    uint8_t last[128] = {0};
    uint64_t full = len / 64 * 64, rest = len - full, n = rest < 56 ? 64 : 128;
    for (uint64_t i = 0; i < full; i += 64) block(h, data + i);
    memcpy(last, data + full, rest);
    last[rest] = 0x80;
    for (int i = 0; i < 8; i++) last[n - 1 - i] = (uint8_t)((len * 8) >> (8 * i));
    for (uint64_t i = 0; i < n; i += 64) block(h, last + i);
    for (int i = 0; i < 32; i++) out[i] = (uint8_t)(h[i / 4] >> (24 - 8 * (i % 4)));
}

static void base64(const uint8_t *in, int len, char *out) {
    static const char *abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (int i = 0; i < len; i += 3) {
        uint32_t v = in[i] << 16 | (i + 1 < len ? in[i + 1] << 8 : 0) | (i + 2 < len ? in[i + 2] : 0);
        for (int j = 0; j < 4; j++) *out++ = i + j - 1 < len ? abc[(v >> (18 - 6 * j)) & 63] : '=';
    }
    *out = 0;
}

static uint32_t be32(const uint8_t *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static uint32_t le32(const uint8_t *p) { return (uint32_t)p[3] << 24 | p[2] << 16 | p[1] << 8 | p[0]; }

/* Hands the caller the code directory hash of one slice, as the real library does once it has built the directory. */
static int sign_slice(const uint8_t *slice, uint32_t size, cms_callback callback) {
    uint32_t cputype = le32(slice + 4);
    char *arch = cputype == 0x01000007 ? "x86_64" : cputype == 0x0100000c ? "arm64" : "unknown";
    uint8_t hash[32];
    char sha1_64[45], sha256_64[45], plist[1024];
    sha256(slice, size, hash);
    base64(hash, 20, sha1_64);
    base64(hash, 32, sha256_64);
    // The caller reads the SHA-256 hash from the plist's eleventh line.
    int n = snprintf(plist, sizeof plist, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
        "<plist version=\"1.0\">\n<dict>\n\t<key>cdhashes</key>\n\t<array>\n\t\t<data>\n\t\t%s\n\t\t</data>\n\t\t<data>\n\t\t%s\n\t\t</data>\n"
        "\t</array>\n</dict>\n</plist>\n", sha1_64, sha256_64);
    static uint8_t cms[16384];
    return callback(hash, 32, plist, n, arch, cms, sizeof cms) > 0 ? 0 : -2;
}

int sign_macho(const char *path, const char *certs_pem_path, const char *id_key, const char *entitlements_xml,
               const void *info_plist_sha256, const void *info_plist_sha1, const char *bundle_id, const char *code_resources,
               const void *developer_certificate_sha1, cms_callback callback) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    rewind(f);
    uint8_t *data = malloc(size > 8 ? size : 8);
    int ok = size >= 0 && fread(data, 1, size, f) == (size_t)size, result = ok ? 0 : -1;
    fclose(f);
    if (ok && size >= 8 && be32(data) == 0xcafebabe && be32(data + 4) <= 16 && 8 + 20 * (long)be32(data + 4) <= size) {
        for (uint32_t i = 0; i < be32(data + 4) && result == 0; i++) {
            const uint8_t *arch = data + 8 + 20 * i;
            result = (long)be32(arch + 8) + be32(arch + 12) <= size && be32(arch + 12) >= 32 ? sign_slice(data + be32(arch + 8), be32(arch + 12), callback) : -1;
        }
    } else if (ok && size >= 32 && le32(data) == 0xfeedfacf) {
        result = sign_slice(data, (uint32_t)size, callback);
    }
    free(data);
    return result;
}
