#!/bin/sh
# Builds the stand-ins for the maker's native binaries (run by the Maven build): build.sh TARGET_DIR JAVA_HOME
set -e
src=$(cd "$(dirname "$0")" && pwd)
target=$1 jdk=$2
classes=$target/classes app=$target/app work=$target/native
mkdir -p "$work" "$classes/launchers/windows/amd64" "$app/windows" "$app/lib" "$target/electron-launchers"

# Windows: the MSIX installer stub (classpath), the JVM launchers, the template resources.pri.
x86_64-w64-mingw32-windres -I "$src" "$src/msix-install-stub.rc" -O coff -o "$work/msix-install-stub.o"
x86_64-w64-mingw32-gcc -Os -s -mwindows -I "$src" -o "$classes/launchers/windows/amd64/MSIXInstallStub.exe" \
    "$src/msix-install-stub.c" "$work/msix-install-stub.o"
x86_64-w64-mingw32-windres "$src/launcher-windows.rc" -O res -o "$work/launcher-windows.res"
gcc -c -o "$work/resources.pri.o" "$src/resources.pri.S"
objcopy -O binary -j .data "$work/resources.pri.o" "$app/windows/resources.pri"

for cpu in amd64 aarch64; do
    case $cpu in amd64) arch=x86_64 mac=x86_64-apple-macos10.14 ;; aarch64) arch=aarch64 mac=arm64-apple-macos11 ;; esac
    mkdir -p "$app/launchers/windows/$cpu" "$app/launchers/mac/$cpu" "$app/launchers/linux/$cpu" "$classes/launchers/mac/$cpu"
    clang -target $arch-w64-mingw32 -fuse-ld=lld -nostdlib -Os -Wl,-e,start -Wl,--subsystem,windows -I "$src" \
        -o "$app/launchers/windows/$cpu/launcher.exe" "$src/launcher-mac-windows.c" "$work/launcher-windows.res"
    # macOS (Mach-O, no libSystem): the JVM launcher, libconveyor (classpath, stored plain), the Electron bootstrap.
    macos="clang -target $mac -fuse-ld=lld -nostdlib -Wl,-headerpad,0x400"
    $macos -Wl,-e,_start -I "$src" -o "$app/launchers/mac/$cpu/launcher" "$src/launcher-mac-windows.c" "$src/appkit.tbd"
    $macos -dynamiclib -Wl,-install_name,@executable_path/../Frameworks/libconveyor.dylib \
        -o "$classes/launchers/mac/$cpu/libconveyor" "$src/libconveyor.c"
    $macos -Wl,-e,_start -o "$target/electron-launchers/electron-bootstrap-$cpu" "$src/electron-bootstrap.c" "$src/electron-framework.tbd"
    # Linux: the JVM launcher.
    $arch-linux-gnu-gcc -Os -s -I "$jdk/include" -I "$jdk/include/linux" -I "$src" \
        -o "$app/launchers/linux/$cpu/launcher" "$src/launcher-linux.c" -ldl
done

# launcher.jar and control.jar, the modules jlink links into every JVM app's runtime.
for module in launcher control; do
    rm -rf "$work/$module"
    "$jdk/bin/javac" --release 17 -d "$work/$module" $(find "$src/$module" -name '*.java')
    "$jdk/bin/jar" --create --file "$app/launchers/$module.jar" -C "$work/$module" .
done

# The signing libraries mac/LibRCodeSign.kt and LibMacSigning load, for this machine (java.library.path).
gcc -shared -fPIC -Os -s -o "$app/lib/librcodesign_lib.so" "$src/rcodesign_lib.c"
gcc -shared -fPIC -Os -s -o "$app/lib/libzsign.so" "$src/zsign.c"
