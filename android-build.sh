#!/usr/bin/env bash
# Run by Maven at generate-sources: does what Android's build would, with Debian's aidl, aapt and gcc.
set -euo pipefail
T=target G=target/generated-sources/android
mkdir -p $G $T/classes $T/native $T/aar-res
aidl --lang=java -Isrc/main/aidl -o$G src/main/aidl/com/talretec/disclosure/*.aidl
res=(-S src/main/res) pkgs=()
for aar in $T/aar/*.aar; do
    d=$T/aar-res/$(basename "$aar" .aar)
    rm -rf "$d"
    unzip -qqo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $T/classes
    [ -d "$d/res" ] || continue
    # Debian's aapt knows no <id> tag in values
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $G -F $T/resources.apk
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o $T/native/libdisclosure.so src/main/cpp/disclosure.c
