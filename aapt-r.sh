#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, resources beside
# them), then makes R and the resource package (target/app.ap_) with Debian's aapt.
set -e
cd target
mkdir -p classes generated-sources/r
res=() packages=com.obberex.mhcsdk
for aar in aars/*.aar; do
	dir=aar/$(basename "$aar" .aar)
	rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && (cd classes && jar xf "../$dir/classes.jar")
	packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
	if [ -d "$dir/res" ]; then
		# aapt v1 reads neither <id name="x"/> nor android:lStar (API 31).
		find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
		res+=(-S "$dir/res")
	fi
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" -F app.ap_
