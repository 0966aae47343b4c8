#!/bin/sh
# Puts each AAR's classes, and an R class made from its R.txt, into target/classes (Maven leaves AARs off the class path).
set -e
mkdir -p target/classes target/r
for a in target/aar/*.aar; do
  d=target/r/$(basename "$a" .aar); mkdir -p "$d"
  (cd "$d" && jar xf "../../../$a" classes.jar R.txt AndroidManifest.xml)
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  sort -s -k2,2 "$d/R.txt" | awk -v p="$p" 'BEGIN { print "package " p "; public final class R {" }
    $2 != t { if (t) print "}"; t = $2; print "public static final class " t " {" }
    { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); print "public static " $1 " " $3 " = " v ";" }
    END { if (t) print "}"; print "}" }' > "$d/R.java"
done
javac -nowarn -d target/classes target/r/*/R.java
