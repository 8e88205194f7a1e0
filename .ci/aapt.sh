#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources): unpacks the AARs' classes onto the class paths and runs aapt,
# which writes R.java for the app and every library package, and the resource apk Robolectric reads.
set -euo pipefail
base=$1; target=$2
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes"
res=(-S "$base/src/main/res")
pkgs=()
for d in "$target"/aar/x/*/; do
	from=$(cat "$d/from")
	case "$from" in
		*/aar/main/*) dest=$target/classes ;;
		*) dest=$target/test-classes; [ -f "${from/\/aar\/test\//\/aar\/main\/}" ] && continue ;;
	esac
	# unzip says 11 for a classes.jar that holds nothing but META-INF
	if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$dest" || [ $? -eq 11 ]; fi
	if [[ "$from" == */aar/main/* && -d "$d/res" && -n "$(ls -A "$d/res")" ]]; then
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
	-A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$extra" -F "$target/app.ap_"
