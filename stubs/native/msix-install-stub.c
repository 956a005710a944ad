// Stand-in for the maker's MSIX installer stub (MSIXInstallStub.exe, win/MSIXStub.kt): it installs nothing and prints the settings burned into it.
#include <stdio.h>
#include <string.h>
#include "burned_in.h"

BURNED_IN_BLOCK("BURNED_IN_DATA F9C74507-94B5-4686-836C-B1958AC34633");

int main(void) {
    // Eleven NUL-terminated strings, a flag byte (1 aggressive updates, 2 escape hatch, 4 console), then the theme.
    const char *p = burned_in_data;
    for (int i = 0; i < 11; i++, p += strlen(p) + 1)
        printf("%s\n", p);
    printf("flags: %d\n", *p++);
    printf("%s\n", p);
    return 0;
}
