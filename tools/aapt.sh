#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the aars that Maven copied to target/aars, puts
# their classes on the classpath (target/classes), rewrites a copy of their res/ into the form
# Debian's aapt (aapt1) reads, and compiles src/main/res with them into target/resources.ap_ and
# the R classes of the app and of each library (target/generated-sources/r). Robolectric finds the
# manifest and the resource apk through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for f in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # Folders for API 30 and up name framework resources that API 29's framework-res lacks.
  find "$d/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
  res+=(-S "$d/res")
done
# aapt1 has no macros: each @macro/name takes the macro's value.
macros=$(cat "$t"/aar/*/res/values/values.xml | perl -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g')
find "$t/aar" -path '*/res/*' -name '*.xml' -print0 | MACROS=$macros xargs -0 perl -0pi -e '
  BEGIN { %m = map { split /\t/ } split /\n/, $ENV{MACROS} }
  s/<macro name="[^"]+">[^<]*<\/macro>\s*//g;
  s/\@macro\/(\w+)/$m{$1}/g;
  s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item name="$1" type="dimen">$2<\/item>/g;
  s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
  s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g;
  s/"\@id\//"\@+id\//g;
  s{(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)}{
    my ($open, $body, $close, %seen) = ($1, $2, $3);
    $body =~ s/(<attr\b[^>]*?name="([^"]+)"[^>]*?(?:\/>|>.*?<\/attr>))/$seen{$2}++ ? "" : $1/gse;
    "$open$body$close"
  }gse;
'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ixmenix
EOF
