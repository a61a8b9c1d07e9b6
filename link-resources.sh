#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the libraries that the build fetched in
# target/classes (androidx.test's in target/test-classes), then links the app's resources with
# Capacitor's and the AARs' using Debian's aapt, writing R for each library package.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/assets $t/generated-sources/r
res=(-S src/main/res -S $cap/res)
for lib in libs:classes test-libs:test-classes; do
    for f in $t/${lib%:*}/*; do
        out=$t/${lib#*:}
        case $f in
        *.jar) unzip -qo "$f" -d $out ;;
        *.aar)
            a=$t/aar/$(basename "$f" .aar)
            unzip -qo "$f" -d $a
            unzip -qo $a/classes.jar -d $out
            if [ -d $a/res ]; then
                # aapt can't read <id name="x"/> in values, nor android:lStar (API 31).
                find $a/res -path '*/values*' -name '*.xml' -exec sed -i \
                    -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
                res+=(-S $a/res)
            fi ;;
        esac
    done
done
# javac would take a module-info.class in the class output for the app's own module.
rm -rf $t/classes/module-info.class $t/classes/META-INF/versions
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay "${res[@]}" -A $t/assets \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -F $t/resources.ap_ -J $t/generated-sources/r \
    --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.getcapacitor.android
# The app's own R.java (src/main/java) keeps its ids; public.xml pins them.
rm $t/generated-sources/r/ru/galdavel/pult/R.java
