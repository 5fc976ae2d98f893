#!/bin/bash
# Usage: build/settle-left-out.sh [repo dir]. Compiles; adds every source with errors to left-out.txt;
# repeats until the build is green. Run it after taking lines out of left-out.txt (or emptying it).
cd "${1:-.}" || exit 1; d=$(pwd)
for i in $(seq 1 30); do
  rm -rf target/classes; mvn -B -o compile > target/fix_$i.log 2>&1 && { echo "green after $i round(s)"; exit 0; }
  grep -E "^\[ERROR\] $d/target/src/" target/fix_$i.log | sed -E "s#^\[ERROR\] $d/target/src/([^: ]*\.(kt|java)).*#\1#" | sort -u > target/bad.txt
  n=$(wc -l < target/bad.txt); echo "round $i: re-adding $n file(s):"; cat target/bad.txt
  [ "$n" = 0 ] && { echo "errors not tied to a file; see target/fix_$i.log"; exit 1; }
  cat left-out.txt target/bad.txt | sort -u > target/lo && cp target/lo left-out.txt
done
