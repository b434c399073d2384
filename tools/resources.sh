#!/usr/bin/env bash
# Builds the resource package with Debian's aapt. A first pass lists the resources src/main/res defines;
# target/public-res/values/public.xml then gives each of them the id R.java gives it, and the build fails
# when a resource is missing from R.java or its id differs.
set -euo pipefail
cd "$(dirname "$0")/.."
fw=${1:-/usr/share/android-framework-res/framework-res.apk}
t=${AAPT_TARGET:-target} out=${AAPT_TARGET:-target}/aapt pub=${AAPT_TARGET:-target}/public-res/values
rm -rf "$out" "$t/public-res" && mkdir -p "$out/first" "$out/final" "$pub"
perclass() { perl -ne '$c=$1 if /static final class (\w+)/; if (/static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)/) { ($n,$v)=($1,$2); print "$c/$n ", ($v =~ /^0x/i ? hex($v) : $v), "\n" }' "$1" | grep -v '^styleable/' | sort; }
perclass src/main/java/com/renvanex/swear/R.java > "$out/expected.txt"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$fw" -J "$out/first"
perclass "$(find "$out/first" -name R.java)" > "$out/defined.txt"
extra=$(join -v2 "$out/expected.txt" "$out/defined.txt" | cut -d' ' -f1 || true)
if [ -n "$extra" ]; then echo "resources that R.java does not hold:"; echo "$extra"; exit 1; fi
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  join "$out/expected.txt" "$out/defined.txt" | perl -ne '($t,$n,$id)=/^(\w+)\/(\w+) (\d+)/; printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $t, $n, $id'
  echo '</resources>'; } > "$pub/public.xml"
# ids that only layouts declare (@+id) must be declared beside their public lines too
{ echo '<resources>'; grep 'type="id"' "$pub/public.xml" | sed -E 's/.*name="([^"]+)".*/  <item type="id" name="\1"\/>/'; echo '</resources>'; } > "$pub/ids.xml"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$t/public-res" -A src/main/assets -I "$fw" -F "$t/resources.ap_" -J "$out/final"
perclass "$(find "$out/final" -name R.java)" > "$out/actual.txt"
bad=$(join "$out/expected.txt" "$out/actual.txt" | awk '$2 != $3')
if [ -n "$bad" ]; then echo "resource ids differ from R.java (name, R.java, aapt):"; echo "$bad"; exit 1; fi
echo "resources: $(wc -l < "$out/actual.txt") ids match R.java"
