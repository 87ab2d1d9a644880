#!/bin/sh
# Called by Maven (generate-sources). Maven cannot put AARs on a class path and has no aapt,
# so this script:
#  1. unzips every AAR that maven-dependency-plugin copied to target/aar/{main,test}, and unzips
#     its classes.jar (and libs/*.jar) into target/classes (test-only AARs: target/test-classes);
#  2. links the app's resources with those of all main AARs using Debian's aapt, writing
#     target/android/resources.ap_ (read by Robolectric) and target/android/gen/**/R.java for the
#     app package and for every library package (one id space, so library code finds its R fields).
# usage: android-prep.sh TARGET_DIR MANIFEST APP_RES_DIR FRAMEWORK_RES_APK
set -eu
target=$1 manifest=$2 appres=$3 framework=$4
need() { command -v "$1" >/dev/null || { echo "android-prep: $1 missing (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }; }
need unzip

explode() { # explode AAR_DIR CLASSES_DIR
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    x=${aar%.aar}; rm -rf "$x"; mkdir -p "$x"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$x" 2>/dev/null || true
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
explode "$target/aar/main" "$target/classes"
explode "$target/aar/test" "$target/test-classes"

out=$target/android
rm -rf "$out"; mkdir -p "$out/gen" "$out/res"
if [ ! -f "$manifest" ]; then echo "android-prep: no $manifest, resources not linked"; exit 0; fi
need aapt
set -- -S "$appres"
pkgs=""
for d in "$target"/aar/main/*/; do
  d=${d%/}; name=$(basename "$d")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -n 1)
  case ":$pkgs:" in *":$p:"*) ;; *) [ -n "$p" ] && pkgs="$pkgs${pkgs:+:}$p" ;; esac
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$out/res/$name"
    set -- "$@" -S "$out/res/$name"
  fi
done
# aapt 1 knows neither aapt2's <id name="x"/> shorthand nor android:lStar (API 31; Debian's
# framework-res is API 29): rewrite the one, drop the other (androidx.core's ColorStateListItem).
find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar" *\/>/d' {} +
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "$@" -I "$framework" \
  -J "$out/gen" --extra-packages "$pkgs" -F "$out/resources.ap_"
# the app's own R stands in its sources (src/main/java/.../R.java), its ids fixed by res/values/public.xml
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
rm -f "$out/gen/$(echo "$app" | tr . /)/R.java"
echo "android-prep: linked $(($# / 2)) res dirs; R classes for app + $pkgs"
