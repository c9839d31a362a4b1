#!/bin/bash
# Run by pom.xml (generate-sources) with: java.home maven.home settings.offline settings.localRepository
# A nested mvn resolves build/aars.txt without transitive deps and unpacks each AAR into target/aar/
# and its classes (or a jar's) into target/classes, after [test] into target/test-classes. Then aapt
# compiles app + library resources into target/res.ap_ (for Robolectric) and the libraries' R classes.
set -euo pipefail
A=target/aar
rm -rf $A target/classes target/test-classes
mkdir -p $A/gen
o=classes
grep '^[^#]' build/aars.txt | while IFS=: read -r g a v t; do
  [ $g = '[test]' ] && o=test-classes && continue
  echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:=aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>" >> $A/deps
  if [ $t = jar ]; then
    echo "<unzip src=\"\${$g:$a:jar}\" dest=\"../$o\"/>"
  else
    echo "<unzip src=\"\${$g:$a:aar}\" dest=\"$g.$a\"/><unzip dest=\"../$o\"><fileset dir=\"$g.$a\" includes=\"classes.jar,libs/*.jar\"/></unzip>"
  fi >> $A/ant
done
cat > $A/pom.xml <<EOP
<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>0</version>
<dependencies>$(cat $A/deps)</dependencies>
<build><plugins><plugin><artifactId>maven-antrun-plugin</artifactId><version>3.1.0</version>
<configuration><target>$(cat $A/ant)</target></configuration></plugin></plugins></build></project>
EOP
"$2/bin/mvn" -B -q $([ $3 = true ] && echo -o) -f $A/pom.xml -Dmaven.repo.local="$4" antrun:run
# aapt (v1) knows no <id name=".."/>; its framework-res (API 29) has no android:lStar (API 31), which
# androidx.core's code reads as R.styleable.ColorStateListItem_android_lStar: a local attr gives that name
find $A -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g
  s#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#' {} +
res=() p= r=
for d in $A/*; do
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] || continue
  q=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d\" -f2)
  p+=:$q r+=" $A/gen/${q//.//}/R.java"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --extra-packages ${p#:} -J $A/gen -F target/res.ap_
"$1/bin/javac" -d target/classes $r
