#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, links the
# app's and the libraries' resources with Debian's aapt and writes R for the app and each library.
# Usage: scripts/android-build.sh <framework-res.apk>   (run from the project's root)
set -euo pipefail
FRAMEWORK=$1
T=target
APP_PKG=com.belleren.capp
GEN=$T/generated-sources/r
rm -rf "$T/aar" "$T/res-app" "$T/assets" "$GEN" "$T/r"
mkdir -p "$T/aar" "$T/classes" "$T/assets" "$GEN" "$T/r"

# 1. Unpack each AAR; its classes.jar and libs/*.jar go into target/classes.
res_args=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
  done
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$T/assets/"; fi
  if [ -d "$dir/res" ]; then
    # aapt1 takes neither <id name="x"/> nor a format on android: attributes, nor a forward @id/ in layouts.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
done
rm -rf "$T/classes/META-INF/MANIFEST.MF" "$T/classes/META-INF/versions"
find "$T/classes" -name module-info.class -delete

# 2. The app's res: aapt1 has no navigation type, so graphs are linked as xml.
cp -r src/main/res "$T/res-app"
if [ -d "$T/res-app/navigation" ]; then
  mkdir -p "$T/res-app/xml"
  mv "$T/res-app/navigation/"*.xml "$T/res-app/xml/"
  rmdir "$T/res-app/navigation"
fi
{ grep -rl '@navigation/' "$T/res-app" || true; } | xargs -r sed -i 's#@navigation/#@xml/#g'
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$T/assets/"; fi

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S "$T/res-app" "${res_args[@]}" -A "$T/assets" -I "$FRAMEWORK" \
  -J "$GEN" --output-text-symbols "$T/r" -F "$T/resources.ap_"

# 3. R: inner classes left open so that library R classes can extend them; R.navigation repeats
#    the graphs' xml ids.
R=$GEN/${APP_PKG//.//}/R.java
sed -i 's/public static final class/public static class/' "$R"
nav=$(awk '$1 == "int" && $2 == "xml" {print $3, $4}' "$T/r/R.txt" | while read -r n v; do
  if [ -f "src/main/res/navigation/$n.xml" ]; then echo "        public static final int $n=$v;"; fi
done)
sed -i '$ d' "$R"   # the closing brace of R
printf '    public static final class navigation {\n%s\n    }\n}\n' "$nav" >> "$R"

# 4. A small R for each library package whose classes read their own R.
for dir in "$T"/aar/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] || continue
  out=$GEN/${pkg//.//}/R.java
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for type in $(awk '{print $2}' "$dir/R.txt" | sort -u); do
      echo "  public static final class $type extends $APP_PKG.R.$type {}"
    done
    echo "}"
  } > "$out"
done
