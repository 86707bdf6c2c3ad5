#!/usr/bin/env bash
# Build step (generate-sources): builds the JNI encoder library, unpacks the AARs that Maven copied to target/aars and
# target/aars-test, puts their classes on the class paths, and runs Debian's aapt to make R,
# the binary resource package and the config through which Robolectric loads them.
set -euo pipefail
base=$1 target=$2 address=${3:-127.0.0.1}
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=() asset_args=() packages=""
if [ -d "$base/src/main/assets" ]; then asset_args=(-A "$base/src/main/assets"); fi
# The keyword engine's dictionary (Debian's pocketsphinx-en-us), which the app syncs from its assets' sync/
mkdir -p "$target/assets/sync"
cp /usr/share/pocketsphinx/model/en-us/cmudict-en-us.dict "$target/assets/sync/"
asset_args+=(-A "$target/assets")
unpack() { # $1 aar dir, $2 classes dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$1" = "$target/aars-test" ] && [ -e "$target/aars/$(basename "$aar")" ] && continue
        dir=$unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir" 'classes.jar' 'libs/*.jar' 'res/*' 'assets/*' AndroidManifest.xml 2>/dev/null || true
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true; fi
        done
        if [ "$2" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt 1 reads neither <id name=".."/> nor android:lStar (newer AndroidX res)
            find "$dir/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#android:lStar#android_lStar#g' {} +
            # MoPub's full-screen theme extends AppCompat, which the banner code doesn't need
            find "$dir/res" -name '*.xml' -exec perl -0pi -e \
                's#<style name="[^"]*" parent="Theme\.AppCompat[^"]*">.*?</style>##gs' {} +
            if grep -rlq 'android_lStar' "$dir/res"; then printf '<resources><attr name="android_lStar" format="float"/></resources>\n' \
                > "$dir/res/values/lstar_attr.xml"; fi
            res_args+=(-S "$dir/res")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            # androidx.core's R is part of the first commit's sources
            if [ -n "$pkg" ] && [ "$pkg" != androidx.core ]; then packages="$packages:$pkg"; fi
        fi
        if [ -d "$dir/assets" ]; then asset_args+=(-A "$dir/assets"); fi
    done
}
unpack "$target/aars" "$target/classes"
unpack "$target/aars-test" "$target/test-classes"

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" "${asset_args[@]}" \
    ${packages:+--extra-packages "${packages#:}"} \
    -J "$target/generated-sources/r" -F "$target/udm.apk"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/udm.apk
android_custom_package=com.quatevio.android.udm
EOF

# The MP3 encoder behind LameWrapper: a JNI library over Debian's libmp3lame (stubs/native)
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    "$base/stubs/native/lamewrapper.c" -lmp3lame -o "$target/native/liblamewrapper.so"

# The stand-in servers (stubs/server) answer for the hosts that the code names: a hosts file maps
# them to this machine, and one self-signed certificate names them all.
hosts="www.server.example www.sessions.example www.upload-host.example www.logserver.example
    www.app.example www.app-server.example api.wit.ai stream.watsonplatform.net
    avs-alexa-na.amazon.com api.amazonalexa.com api.twitter.com api.branch.io"
echo "$address $(echo $hosts)" > "$target/hosts"
# made again when the hosts change, so that it names each one
if [ ! -f "$target/standin-trust.p12" ] || [ "$(cat "$target/standin.hosts" 2>/dev/null)" != "$(echo $hosts)" ]; then
    rm -f "$target/standin.p12" "$target/standin-trust.p12"
    echo $hosts > "$target/standin.hosts"
    san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
    keytool -genkeypair -keystore "$target/standin.p12" -storetype PKCS12 -storepass standin \
        -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "san=${san%,}"
    keytool -exportcert -keystore "$target/standin.p12" -storepass standin -alias standin \
        -file "$target/standin.crt"
    keytool -importcert -noprompt -keystore "$target/standin-trust.p12" -storetype PKCS12 \
        -storepass standin -alias standin -file "$target/standin.crt"
fi
