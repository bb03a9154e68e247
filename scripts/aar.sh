#!/usr/bin/env bash
# Lleva las AAR de androidx al class path de Maven y arma los recursos con aapt:
# target/aar/{main,test}/*.aar -> target/classes o target/test-classes (classes.jar y libs/*.jar),
# las clases R de cada paquete de androidx y target/app.ap_, que Robolectric carga como la app.
set -eu
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/gen && mkdir -p $T/aar/x $T/gen $T/classes $T/test-classes

abrir() { # $1: carpeta de las AAR, $2: destino de las clases
  for a in "$T/aar/$1"/*.aar; do
    [ -e "$a" ] || continue
    d=$T/aar/x/$(basename "$a" .aar)
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$2" || true; fi
    done
    echo "$d" >> $T/aar/x/$1.lista
  done
}
abrir main $T/classes
abrir test $T/test-classes

# aapt (Android 10) no acepta <id name="x"/> ni android:lStar (API 31): se reescribe lo primero y
# lStar entra por un paquete "android" mínimo con su id real.
res=(); paquetes=()
while read -r d; do
  [ -d "$d/res" ] || continue
  grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
  res+=(-S "$d/res")
  paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done < $T/aar/x/main.lista
L=$T/aar/x/lstar && mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $L/res/values/lstar.xml
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -F $L/lstar.apk

# Robolectric lee el manifiesto de src/main; aapt (API 29) no conoce el tipo de servicio microphone.
sed 's/microphone|//' src/main/AndroidManifest.xml > $T/aar/x/AndroidManifest.xml
extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/aar/x/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW -I $L/lstar.apk --extra-packages "$extra" -J $T/gen -F $T/app.ap_ 2>&1 | { grep -v 'ResourceType' || true; }
# La R de la app es la escrita a mano en src/main/java; aapt solo da las de androidx.
rm -f $T/gen/uy/prinera/nextelapp/R.java
find $T/gen -name R.java > $T/aar/x/r.lista
javac -nowarn -d $T/classes @$T/aar/x/r.lista
