#!/usr/bin/env bash
# Build step run by Maven (generate-sources), after the AARs are copied to target/aar:
# puts their classes into target/classes, makes R for the app and each library with Debian's aapt,
# packages the resources, and tells Robolectric where the manifest and resources are.
set -eu
cd "$(dirname "$0")"
base=$PWD/target
rm -rf "$base/aar-x" "$base/generated-sources/r"
mkdir -p "$base/aar-x" "$base/classes" "$base/generated-sources/r" "$base/test-classes/com/android/tools"
res=() packages=()
for aar in "$base"/aar/*.aar; do
	dir="$base/aar-x/$(basename "$aar" .aar)"
	mkdir -p "$dir"
	(cd "$dir" && unzip -qo "$aar")
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$base/classes"; fi
	done
	if [ -d "$dir/res" ]; then
		# aapt v1 reads no <id name="x"/> shorthand
		find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
		res+=(-S "$dir/res")
	fi
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$base/generated-sources/r" \
	--extra-packages "$extra" -F "$base/resources.ap_"
cat > "$base/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$base/resources.ap_
EOF
