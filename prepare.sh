#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar (classes into
# target/classes, res into aapt's run), makes R and the resource APK with Debian's aapt, writes
# Robolectric's test_config.properties, and makes the stand-in game server's certificate once.
set -e
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/stubs
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  [ ! -s "$d/R.txt" ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
END
if [ ! -f $t/stubs/trust.p12 ]; then
  names=
  for h in alpha beta gamma; do names=$names,dns:$h.example,dns:lt.$h.example,dns:sdk.$h.example,dns:dhz.$h.example; done
  k="-storepass changeit -alias server"
  keytool -genkeypair $k -keystore $t/stubs/server.p12 -keyalg RSA -validity 3650 -dname CN=gamma.example -ext SAN=${names#,}
  keytool -exportcert $k -keystore $t/stubs/server.p12 -file $t/stubs/server.cer
  keytool -importcert $k -keystore $t/stubs/trust.p12 -file $t/stubs/server.cer -noprompt
fi
