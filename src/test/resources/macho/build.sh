#!/bin/sh
# Rebuilds the tiny Mach-O test executables here with Debian's clang, lld and llvm (apt-get install clang lld llvm).
set -e
export PATH=/usr/lib/llvm-14/bin:$PATH
cd "$(dirname "$0")"
echo 'int main(void) { return 0; }' > /tmp/macho-main.c
cc() { clang -target "$1" -fuse-ld=lld -nostdlib -Wl,-e,_main -Os -o "$2" /tmp/macho-main.c $3; }
cc x86_64-apple-macos10.13.4 /tmp/macho-x86_64 "-Wl,-headerpad,0x100"
cc arm64-apple-macos11 /tmp/macho-arm64 "-Wl,-headerpad,0x100"
llvm-lipo -create /tmp/macho-x86_64 /tmp/macho-arm64 -output fat
cc x86_64-apple-macos11 thin-x86_64
