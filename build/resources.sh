#!/bin/sh
# Maven resolves AARs but leaves them off the class path: this unpacks their classes into
# target/classes and makes R for the app and each library with resources, using Debian's aapt.
set -e
t=target
mkdir -p $t/aar $t/gen $t/classes
res=""
packages=com.stfalcon.chatkit
for aar in $(tr ':' ' ' < $t/aars); do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # aapt v1 reads no <id name=.../> tag.
    [ ! -f "$d/res/values/values.xml" ] || sed -i 's/<id /<item type="id" /' "$d/res/values/values.xml"
    res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen --extra-packages $packages -F $t/res.ap_
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
