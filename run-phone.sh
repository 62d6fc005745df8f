#!/bin/bash
# Starts one phone: SERC IM in MicroEmulator's window.
# Usage: ./run-phone.sh NUMBER DIR   (DIR is the phone's own storage: user.home)
set -e
cd "$(dirname "$0")"
NUMBER=${1:?phone number}
HOME_DIR=$(mkdir -p "${2:?storage folder}" && cd "$2" && pwd)
FS="$HOME_DIR/.microemulator/filesystem"
mkdir -p "$FS/c:/other"
[ -f "$HOME_DIR/.microemulator/config2.xml" ] || cat > "$HOME_DIR/.microemulator/config2.xml" <<XML
<config><extensions><extension><className>org.microemu.cldc.file.FileSystem</className>
<properties><property name="fsRoot" value="$FS/"/></properties></extension></extensions></config>
XML
[ -f target/cp.txt ] || mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
RUN=
if [ -z "$DISPLAY" ]; then
    command -v xvfb-run >/dev/null || apt-get install -y xvfb
    RUN="xvfb-run -a -s \"-screen 0 640x600x24\""
fi
eval exec $RUN java -Duser.home="$HOME_DIR" -Dsms.number="$NUMBER" -Dpim.contacts="$HOME_DIR/phonebook.txt" \
    -cp "$(cat target/cp.txt):target/classes" org.microemu.app.Main com.sonyericsson.serc.apps.im.SERC_IM
