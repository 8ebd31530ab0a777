#!/bin/bash
# Run by Maven in generate-sources (see pom.xml), from the project's root.
# 1. Unzips each AAR's classes.jar (and libs/*.jar) once into target/aar-classes, keeping
#    META-INF/*.kotlin_module, and its res/ into target/aar/<name>/res; then starts target/classes
#    anew from them, so that no class of a file now left out of the build stays behind.
# 2. Stages src/main/java less the files named in excluded-sources.txt into target/staged-src.
# 3. Makes R (target/generated-sources/r) and the resource package (target/resources.ap_) with aapt.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
if [ ! -f "$T/aar-classes/.done" ]; then
  rm -rf "$T/aar-classes" "$T/aar"
  mkdir -p "$T/aar-classes" "$T/aar"
  for f in "$T"/aar-files/*.aar; do
    n=$(basename "$f" .aar)
    mkdir -p "$T/aar/$n"
    unzip -q -o "$f" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$T/aar/$n" 2>/dev/null || true
    for j in "$T/aar/$n"/classes.jar "$T/aar/$n"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -n "$j" -x 'META-INF/*.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'META-INF/services/*' -d "$T/aar-classes" 2>/dev/null || true
    done
  done
  python3 tools/aar-res.py "$T/aar"
  touch "$T/aar-classes/.done"
fi
rm -rf "$T/classes"
cp -al "$T/aar-classes" "$T/classes"
rm -f "$T/classes/.done"

rm -rf "$T/staged-src"
cp -r src/main/java "$T/staged-src"
grep -v "^#" "${EXCLUDED_LIST:-excluded-sources.txt}" 2>/dev/null | while read -r p; do
  if [ -n "$p" ]; then rm -f "$T/staged-src/$p"; fi
done

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
RES=(-S src/main/res)
[ -d src/main/assets ] && RES+=(-A src/main/assets)
for d in "$T"/aar/*/res; do
  [ -d "$d" ] && RES+=(-S "$d")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --extra-packages androidx.mediarouter:unnamed:com.appsflyer \
  -M src/main/AndroidManifest.xml "${RES[@]}" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
python3 tools/lib-r.py "$T" "$T/generated-sources/r/com/ixvano/android/danimeapp/R.java"
