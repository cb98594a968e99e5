#!/usr/bin/env python3
# Stand-in for the build.py of a python-for-android dist: writes the dist's AndroidManifest.xml
# from --name, --version, --package and --orientation.
import argparse

parser = argparse.ArgumentParser()
for option in ('--dir', '--name', '--version', '--package', '--orientation'):
    parser.add_argument(option)
parser.add_argument('command')
args = parser.parse_args()
with open('AndroidManifest.xml', 'w') as manifest:
    manifest.write('''<manifest package="%s" android:versionName="%s">
    <application android:label="%s">
        <activity android:screenOrientation="%s"/>
    </application>
</manifest>
''' % (args.package, args.version, args.name, args.orientation))
