#!/bin/bash
# Stand-in for python-for-android's distribute.sh, which needs the Android NDK. Run from the p4a tree
# as "./distribute.sh -C -m <modules> -d <name>", it checks the NDK and SDK folders, then lays out
# dist/<name> (src, res, libs, private with the modules and the local pydroid folder, build.py) and
# logs the environment it was given in build/distribute.log.
while getopts "Cm:d:" opt; do
    case $opt in
        m) modules=$OPTARG ;;
        d) name=$OPTARG ;;
    esac
done
for var in ANDROIDNDK ANDROIDSDK; do
    if [ ! -d "${!var}" ]; then echo "$var is not a directory: ${!var}" >&2; exit 1; fi
done
dist=dist/$name
mkdir -p build "$dist/src" "$dist/res" "$dist/libs" "$dist/private"
echo "$modules" > "$dist/private/modules.txt"
if [ -n "$LOCAL_PYDROID_DIR" ]; then cp -r "$LOCAL_PYDROID_DIR" "$dist/private/pydroid"; fi
cp build.py "$dist/build.py"
chmod a+x "$dist/build.py"
for var in ANDROIDNDK ANDROIDNDKVER ANDROIDSDK ANDROIDAPI LOCAL_PYDROID_DIR; do echo "$var=${!var}"; done > build/distribute.log
