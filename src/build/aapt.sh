# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied into
# target/aar: their classes go to target/classes (target/test-classes for test-scoped ones), and
# aapt writes the R.java of the app and of each library, and the resource APK for Robolectric.
set -e
t=target
rm -rf $t/aar/x
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/r
res="-S src/main/res"
pkgs=""
for f in $t/aar/main/*.aar $t/aar/test/*.aar; do
  [ -e "$f" ] || continue
  d=$t/aar/x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  case "$f" in $t/aar/test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
  if [ "$out" = $t/classes ] && [ -d "$d/res" ]; then
    # Debian's aapt knows only the older form of an id declaration.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -J $t/generated-sources/r -F $t/resources.ap_
