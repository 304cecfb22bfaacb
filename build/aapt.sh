#!/usr/bin/env bash
# Does what the Android build tools would: puts each AAR's classes on the class path,
# makes R.java for the app and each AAR's package with Debian's aapt, and writes the
# resource apk and the config that Robolectric reads.
set -euo pipefail
out=$1; aars=$2; jetifier_cp=$3
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(); pkgs=(); jetify=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}; [ "$dir" -nt "$aar" ] || { rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    # this aapt knows <item type="id"> but not the newer <id> tag
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    # jars still on the old support library get the jetifier's rewrite to androidx, as the Android build does
    if [ -f "$dir/classes.jar" ] && [ "$(unzip -p "$dir/classes.jar" | grep -ac 'android/support/')" != 0 ]; then
      mv "$dir/classes.jar" "$dir/support.jar"; jetify+=("$dir/support.jar" "$dir/classes.jar")
    fi; }
done
[ ${#jetify[@]} -eq 0 ] || java -cp "$jetifier_cp" build/Jetify.java "${jetify[@]}"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} -A src/main/assets -F "$out/resources.apk"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$out/resources.apk
android_custom_package=com.zentaria.caa.ipebg.eprotal
PROPS
