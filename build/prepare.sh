#!/usr/bin/env bash
# Prepares what Maven cannot do alone for an Android app: fetches the pinned AARs of build/libs.tsv
# (non-transitively), jetifies the two support-library ones, merges their classes into one jar that the
# pom puts on the class paths, and runs aapt2 on the app's and the AARs' resources to make R and the
# resource apk that Robolectric loads. Called by build/build.sh; safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
P=target/prep
# Debian's framework-res.apk (API 29) lacks android:attr/lStar, which androidx.core's resources name, and aapt2
# can't read android-all 15's table: the resources are linked against android-all 14's (tests still run on 35).
FRAMEWORK=$P/android/android-all-14-robolectric-10818077.jar
mkdir -p "$P"

# Steps 1-3 read only build/libs.tsv and this script: they run again when either has changed since they last ran.
if ! cat build/libs.tsv build/prepare.sh | cmp -s - "$P/fetched"; then
  # 1. The AARs (and the jetifier) through a generated pom, so that one Maven call fetches them all; a fresh aar/
  #    keeps no AAR of an earlier list.
  rm -rf "$P/aar"
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>prep</groupId><artifactId>prep</artifactId><version>1</version>'
    echo '<dependencies><dependency><groupId>com.android.tools.build.jetifier</groupId><artifactId>jetifier-processor</artifactId><version>1.0.0-beta10</version></dependency></dependencies>'
    echo '<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>'
    echo '<configuration><outputDirectory>aar</outputDirectory><artifactItems>'
    echo '<artifactItem><groupId>org.robolectric</groupId><artifactId>android-all</artifactId><version>14-robolectric-10818077</version><outputDirectory>android</outputDirectory></artifactItem>'
    { tail -n +2 build/libs.tsv; printf 'androidx.test:monitor\t1.8.0\taar\n'; } | while IFS=$'\t' read -r ga v type; do
      [ "$type" = aar ] || continue
      case "$ga" in com.android.support:*) continue ;; esac
      echo "<artifactItem><groupId>${ga%%:*}</groupId><artifactId>${ga#*:}</artifactId><version>$v</version><type>aar</type></artifactItem>"
    done
    echo '</artifactItems></configuration></plugin></plugins></build></project>'
  } > "$P/pom.xml"
  (cd "$P" && mvn -q -B dependency:copy dependency:build-classpath -Dmdep.outputFile=jetifier.cp)

  # 2. Jetify the libraries built on the old support library (their androidx forms replace them).
  mkdir -p "$P/jetify"
  cat > "$P/jetify/Jetify.java" <<'EOF'
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, true, null)
                .transform2(Set.of(new FileMapping(new File(args[0]), new File(args[1]))), true, false);
    }
}
EOF
  for f in "$P"/aar/android-crop-*.aar "$P"/aar/ucrop-*.aar; do
    java -cp "$(cat "$P/jetifier.cp")" "$P/jetify/Jetify.java" "$f" "$f.jetified"
    mv "$f.jetified" "$f"
  done

  # 3. Unpack each AAR: its classes (and bundled jars) go into one jar, its resources are compiled by aapt2 (their
  #    packages, for step 4, go into $P/packages).
  rm -rf "$P/x" "$P/flat" "$P/classes" "$P/android-libs.jar"
  mkdir -p "$P/x" "$P/flat" "$P/classes"
  packages=()
  for f in "$P"/aar/*.aar; do
    name=$(basename "$f" .aar)
    d="$P/x/$name"
    unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$P/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$P/classes"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt2 compile --dir "$d/res" -o "$P/flat/$name.zip"
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ "$pkg" = androidx.viewpager ] || packages+=("$pkg")
    fi
  done
  rm -f "$P"/classes/META-INF/*.SF "$P"/classes/META-INF/*.RSA "$P"/classes/META-INF/*.DSA
  (cd "$P/classes" && jar cfM ../android-libs.jar .)
  (IFS=:; echo "${packages[*]}") > "$P/packages"
  cat build/libs.tsv build/prepare.sh > "$P/fetched"
fi

# 4. Link the app's resources over the libraries': R for the app and each library, and the resource apk.
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r
aapt2 compile --dir src/main/res -o "$P/app-res.zip"
overlays=()
for z in "$P"/flat/*.zip "$P/app-res.zip"; do overlays+=(-R "$z"); done
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml -A src/main/assets --auto-add-overlay \
  --java target/generated-sources/r --extra-packages "$(cat "$P/packages")" \
  -o "$P/resources.ap_" "${overlays[@]}"
