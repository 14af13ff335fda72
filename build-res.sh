#!/bin/sh
# Compiles src/main/res and src/main/AndroidManifest.xml with Debian's aapt into target/resources.ap_
# (the file Robolectric reads), and fails when aapt gives any resource an id that differs from the
# committed R.java, which stays the app's R class. Only the names that res/ defines are compared.
set -e
AAPT=${1:-aapt}
FRAMEWORK=${2:-/usr/share/android-framework-res/framework-res.apk}
OUT=${3:-target}
cd "$(dirname "$0")"
rm -rf "$OUT/aapt-r"
mkdir -p "$OUT/aapt-r"
"$AAPT" package -f -m \
    -M src/main/AndroidManifest.xml -S src/main/res \
    -I "$FRAMEWORK" \
    -J "$OUT/aapt-r" \
    -F "$OUT/resources.ap_"
# "type.name=value" for every constant of an R.java, comments stripped, order-independent
rvalues() {
  perl -0777 -ne 's{/\*.*?\*/}{}gs; s{//[^\n]*}{}g; my $c;
    while (/class\s+(\w+)|int\s+(\w+)\s*=\s*(\w+)\s*;|int\[\]\s*(\w+)\s*=\s*\{([^}]*)\}/g) {
      if (defined $1) { $c = $1 } elsif (defined $2) { print "$c.$2=$3\n" }
      else { my ($n, $v) = ($4, $5); $v =~ s/\s+//g; print "$c.$n=[$v]\n" } }' "$1" | sort
}
committed=src/main/java/com/velvimex/userapp/lenzerheide/R.java
generated="$OUT/aapt-r/com/velvimex/userapp/lenzerheide/R.java"
rvalues "$committed" > "$OUT/aapt-r/committed.txt"
rvalues "$generated" > "$OUT/aapt-r/generated.txt"
wrong=$(comm -13 "$OUT/aapt-r/committed.txt" "$OUT/aapt-r/generated.txt")
if [ -n "$wrong" ]; then
  echo "aapt: these ids differ from the committed R.java (pin them in res/values/public.xml):" >&2
  echo "$wrong" >&2
  exit 1
fi
echo "aapt: $(wc -l < "$OUT/aapt-r/generated.txt") resource ids match the committed R.java"
