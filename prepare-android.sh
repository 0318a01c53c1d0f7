#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs (classes into target/classes,
# res/ into target/aar-res/NAME), turns the .aidl files of src/main/aidl and stubs/ into Binder Java with Debian's aidl, and
# makes R and target/resources.ap_ from the manifest and res/ with Debian's aapt, and the platform's own
# resource package target/platform-res.ap_ with aapt2.
set -euo pipefail
mkdir -p target/classes target/aar-res target/generated-sources/r target/generated-sources/aidl
for a in target/aar/*.aar; do
  n=$(basename "$a" .aar); n=${n%-*}
  unzip -o -q -p "$a" classes.jar > target/aar/classes.jar && unzip -o -q target/aar/classes.jar -d target/classes
  rm -rf "target/aar-res/$n"
  if unzip -l "$a" 'res/*' >/dev/null 2>&1; then
    unzip -o -q "$a" "res/*" -d "target/aar-res/$n.tmp" && mv "target/aar-res/$n.tmp/res" "target/aar-res/$n"; rm -rf "target/aar-res/$n.tmp"
  fi
done
rm -f target/aar/classes.jar
find src/main/aidl stubs -name '*.aidl' | while read -r f; do
  grep -q '^parcelable ' "$f" || aidl -Isrc/main/aidl -Istubs -otarget/generated-sources/aidl "$f"
done
res=""
for n in core appcompat-resources appcompat fragment recyclerview preference glide; do
  [ -d "target/aar-res/$n" ] && res="$res -S target/aar-res/$n"
done
aapt package -f -m --auto-add-overlay \
  --extra-packages miui:miuix.appcompat:miuix.theme:miuix.flexible:androidx.core:androidx.appcompat:androidx.appcompat.resources:androidx.fragment:androidx.recyclerview:androidx.preference:com.bumptech.glide \
  -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
# The first commit's older src/main/java/com/miui/backup/R.java stays out of the build (pom excludes
# that path in every source root), so aapt's R is compiled from a path that the exclude misses.
mv target/generated-sources/r/com/miui/backup/R.java target/generated-sources/r/R.java
# The project keeps its own com/miui/backup/Manifest.java (the permission names), so aapt's copy is dropped.
rm -f target/generated-sources/r/com/miui/backup/Manifest.java
# The platform's own resource package (id 0x06), whose resources the code names by number: the stand-in
# in stubs/platform-res, built at the ids of its stable-ids.txt. The host loads it into the app's resources.
aapt2 compile --dir stubs/platform-res/res -o target/platform-res.zip
aapt2 link --package-id 0x06 --allow-reserved-package-id --stable-ids stubs/platform-res/stable-ids.txt \
  --manifest stubs/platform-res/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -o target/platform-res.ap_ target/platform-res.zip
