// Stand-in support: the 16384-byte block that patchBinary (app/ConveyorMisc.kt) finds by its 51-character token and rewrites.
// The block is the token followed by "+-------" padding, cut to fit; non-static and non-const so the compiler keeps it whole.
// P<n> is n copies of the 8-character pattern.
#define P1 "+-------"
#define P2 P1 P1
#define P4 P2 P2
#define P8 P4 P4
#define P16 P8 P8
#define P32 P16 P16
#define P64 P32 P32
#define P128 P64 P64
#define P256 P128 P128
#define P512 P256 P256
#define P1024 P512 P512
// 16384 - 51 = 2041 whole patterns and 5 characters.
#define BURNED_IN_BLOCK(token) char burned_in_data[16384] = token \
    P1024 P512 P256 P128 P64 P32 P16 P8 P1 "+----"

// The JVM launchers' block (a token of the same form as the installer stub's).
#define LAUNCHER_TOKEN "BURNED_IN_DATA 320BAD5B-F9E9-4C07-8374-D6DF5D95B98F"
