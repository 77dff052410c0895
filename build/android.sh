#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs that maven-dependency-plugin copied
# into target/aar/<scope>, puts their classes on the class path, makes R with Debian's aapt, and writes
# Robolectric's test_config.properties. Called by the pom (antrun) with "main" or "test".
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
case "$1" in
main)
  out=$t/classes
  mkdir -p "$out" "$t/aar/x"
  for aar in "$t"/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/x/$name
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ -d "$dir/res" ] && [ ! -f "$dir/.patched" ]; then
      # aapt 10 reads neither aapt2's <id name="x"/> shorthand nor API 31's android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
      touch "$dir/.patched"
    fi
  done
  rm -f "$out/META-INF/MANIFEST.MF"
  res=() pkgs=com.cydenia.vehicleconnect
  for dir in "$t"/aar/x/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ -d "$dir/res" ] && pkgs="$pkgs:$pkg"
  done
  rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$pkgs"
  ;;
test)
  out=$t/test-classes
  mkdir -p "$out/com/android/tools" "$t/aar/test-x"
  for aar in "$t"/aar/test/*.aar; do
    dir=$t/aar/test-x/$(basename "$aar" .aar)
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$out"
  done
  rm -f "$out/META-INF/MANIFEST.MF"
  cat > "$out/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.cydenia.vehicleconnect.companion
PROPS
  # The stand-in server's TLS key (names of the three hosts it plays) and a trust store holding its certificate.
  s=$t/stubs
  mkdir -p "$s"
  if [ ! -f "$s/truststore.p12" ]; then
    rm -f "$s/server.p12" "$s/server.cer"
    keytool -genkeypair -alias stand-in -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=stand-in \
      -ext SAN=dns:api.companion.example,dns:updates.example,dns:tile.openstreetmap.org \
      -keystore "$s/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias stand-in -keystore "$s/server.p12" -storepass changeit -file "$s/server.cer"
    keytool -importcert -noprompt -alias stand-in -file "$s/server.cer" \
      -keystore "$s/truststore.p12" -storetype PKCS12 -storepass changeit
  fi
  ;;
esac
