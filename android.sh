#!/usr/bin/env bash
# What the Android Gradle plugin does, for this Maven build (Maven calls it after copying the AARs into
# target/aar): puts the AARs' classes on the class path and Capacitor's Java beside the app's, links the
# resources with Debian's aapt into R classes and target/app.apk, merges the assets, writes Robolectric's
# test_config.properties, and makes the stand-in portal's certificate, trust store and hosts file.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/classes $t/gen $t/assets $t/test-classes/com/android/tools
cp -r $cap/java/. $t/gen/
cp -r src/main/assets/. $cap/assets/. $t/assets/
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for f in $t/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  # aapt 1 rejects <id name="x"/>.
  [ -f $d/res/values/values.xml ] && sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml
  res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m -J $t/gen -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets --auto-add-overlay \
  --extra-packages $pkgs -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/app.apk
android_custom_package=online.zenlemex.app
FIN
echo "127.0.0.1 localhost portail-membres.example" > $t/hosts
if [ ! -f $t/confiance.p12 ]; then
  rm -f $t/portail.p12
  keytool -genkeypair -keystore $t/portail.p12 -storepass changeit -alias portail -keyalg RSA -validity 365 \
    -dname CN=portail-membres.example -ext SAN=dns:portail-membres.example
  keytool -exportcert -rfc -keystore $t/portail.p12 -storepass changeit -alias portail -file $t/portail.crt
  keytool -importcert -noprompt -keystore $t/confiance.p12 -storepass changeit -alias portail -file $t/portail.crt
fi
