#!/usr/bin/env bash
# Links the app's resources with Debian's aapt, as Android's build would: the AARs' classes go into
# target/classes, R is made for Capacitor and each AAR (the app's own R.java is kept), target/app.apk
# is what Robolectric reads, and target/update.apk is the signed update the stand-in server publishes.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/aar-x $t/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then
    { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
link() {
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk "$@"
}
link -m -J $t/r --extra-packages "$packages" -F $t/app.apk
rm $t/r/top/fenvivex/android/R.java
link --replace-version --version-code 2 --version-name 1.0.1 -F $t/update-unsigned.apk
apksigner sign --ks stubs/stand-in.p12 --ks-pass pass:fenvivex \
  --out $t/update.apk $t/update-unsigned.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=top.fenvivex.android
END
