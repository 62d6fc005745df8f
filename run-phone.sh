#!/bin/bash
# Starts one phone: SERC IM in MicroEmulator's window.
# Usage: ./run-phone.sh NUMBER DIR   (DIR is the phone's own storage: user.home)
# SMS go through the server stand-in's SmsHub at $SMS_HUB (default 127.0.0.1:5060).
# target/classes comes first on the class path: its stand-ins (the media Manager) shadow MicroEmulator's own.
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
eval exec $RUN java -Duser.home="$HOME_DIR" -Dsms.number="$NUMBER" -Dsms.hub="${SMS_HUB:-127.0.0.1:5060}" \
    -Dpim.contacts="$HOME_DIR/phonebook.txt" -Dvideo.snapshot.encodings="encoding=jpeg" -cp "target/classes:$(cat target/cp.txt)" \
    org.microemu.app.Main --impl sms.SmsNetwork com.sonyericsson.serc.apps.im.SERC_IM
