#!/bin/bash
# Unpacks the AARs Maven resolved (target/aars.txt) into target/classes and runs Debian's aapt once over the app's
# resources and the libraries' resources: R classes into target/generated-sources/r, target/resources.ap_ for Robolectric.
set -e
T=target; GEN=$T/generated-sources/r; AAR=$T/aar
list=$(tr ':' '\n' < $T/aars.txt | grep '\.aar$' | sort)
if [ "$list" != "$(cat $T/aars.stamp 2>/dev/null)" ]; then
  rm -rf $AAR $T/classes; mkdir -p $AAR $T/classes
  for a in $list; do
    d=$AAR/$(basename "$a" .aar); mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
  done
  echo "$list" > $T/aars.stamp
fi
res=(-S src/main/res); pk=()
for d in $AAR/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res"); pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
pk+=(com.qonversion.android.sdk)
rm -rf $GEN; mkdir -p $GEN
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $GEN \
  --extra-packages "$(IFS=:; echo "${pk[*]}")" -F $T/resources.ap_
