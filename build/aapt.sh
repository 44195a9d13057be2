#!/usr/bin/env bash
# Packages src/main/AndroidManifest.xml, res/ and assets/ into target/resources.apk for Robolectric.
# R.java is the R that the code compiles against: res/values/public.xml is derived from it here, so
# that every resource that exists gets exactly R.java's id.
set -euo pipefail
cd "$(dirname "$0")/.."
main=src/main
out=target/res
rm -rf "$out" && mkdir -p target && cp -r "$main/res" "$out"
awk -v res="$main/res" '
  /public static final class/ { type = $5 }
  /public static final int/ {
    split($5, kv, "="); name = kv[1]; id = kv[2]; sub(/;.*/, "", id)
    if (type == "id") {
      printf "  <item type=\"id\" name=\"%s\"/>\n  <public type=\"id\" name=\"%s\" id=\"%s\"/>\n", name, name, id
    } else if (type == "layout" || type == "drawable" || type == "menu") {
      if (system("ls " res "/" type "*/" name ".* >/dev/null 2>&1") == 0)
        printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id
    } else if (system("grep -qs \"<" type " name=\\\"" name "\\\"\" " res "/values/*.xml") == 0) {
      printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id
    }
  }
  BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
  END { print "</resources>" }
' "$main/java/com/evdania/bluetoothconn/R.java" > "$out/values/public.xml"
aapt package -f -M "$main/AndroidManifest.xml" -S "$out" -A "$main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.apk
