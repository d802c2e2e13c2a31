#!/usr/bin/env bash
# Starts the app as its host runs it: under Robolectric, with the desktop service stand-in serving a
# small demo folder as C:\ and smbd sharing it, inside a network namespace of its own (scripts/in-netns.sh). AppStart
# launches StartUpActivity as the launcher does, opens the computer it finds, prints each screen and
# writes target/start/*.png. Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
demo=target/start/demo
rm -rf target/start
mkdir -p "$demo/Documents" "$demo/Music" "$demo/Pictures"
echo "Milk, bread, coffee" > "$demo/Documents/shopping.txt"
echo "<html><body>Hello</body></html>" > "$demo/Documents/page.html"
head -c 4096 /dev/zero > "$demo/Music/song.mp3"
head -c 4096 /dev/zero > "$demo/Pictures/beach.jpg"
head -c 4096 /dev/zero > "$demo/holiday.mp4"
head -c 4096 /dev/zero > "$demo/report.pdf"
head -c 4096 /dev/zero > "$demo/backup.zip"
echo "A demo folder served as drive C:\\" > "$demo/readme.txt"
bash scripts/fetch-deps.sh "$@"
# Debian's smbd shares the same folder as smb://10.77.0.1/share (user droid, password droid-pass)
# for the start screen's network shares panel while the app runs.
bash scripts/in-netns.sh bash -c 'smbd=$(bash stubs/smb/start-smbd.sh "$0" | tail -1 | cut -d" " -f3)
trap "bash stubs/smb/start-smbd.sh stop $smbd" EXIT
mvn -o -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"' "$demo" "$@"
