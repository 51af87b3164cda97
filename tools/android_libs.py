#!/usr/bin/env python3
"""Prepares Android libraries (AARs) for a Maven build that has no Android Gradle plugin.

Called by the pom (exec-maven-plugin) after maven-dependency-plugin has fetched the libraries:
- unpacks each library's classes (an AAR's classes.jar and libs/*.jar, or a plain jar) into
  --classes, which puts them on the compile, test and run class paths;
- copies each AAR's resources, rewriting the aapt2 forms that Debian's aapt 1 can't read;
- runs aapt over the project's resources and the libraries' to write R.java for every package,
  the resource APK and the manifest that Robolectric loads, and the properties file that points
  Robolectric at them (com/android/tools/test_config.properties).
"""
import argparse
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_NS = 'http://schemas.android.com/apk/res/android'


def unpack_classes(libs, classes):
    """Unpacks every library's classes into `classes`, once for a given set of libraries."""
    names = sorted(os.listdir(libs))
    stamp = os.path.join(classes, 'META-INF', 'android-libs.txt')
    wanted = '\n'.join(names)
    if os.path.exists(stamp) and open(stamp).read() == wanted:
        return
    for name in names:
        with zipfile.ZipFile(os.path.join(libs, name)) as lib:
            if name.endswith('.aar'):
                for entry in lib.namelist():
                    if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                        extract_jar(lib.read(entry), classes)
            else:
                extract_zip(lib, classes)
    os.makedirs(os.path.dirname(stamp), exist_ok=True)
    with open(stamp, 'w') as out:
        out.write(wanted)


def extract_jar(data, classes):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        extract_zip(jar, classes)


def extract_zip(jar, classes):
    for entry in jar.namelist():
        if entry.endswith('/') or entry.endswith('module-info.class'):
            continue
        if entry.startswith('META-INF/') and not entry.endswith('.kotlin_module') \
                and not entry.startswith('META-INF/services/'):
            continue
        target = os.path.join(classes, entry)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, 'wb') as out:
            out.write(jar.read(entry))


def api_level_too_new(folder):
    """Resource folders qualified -v31 and higher use attributes newer than aapt's framework (29)."""
    match = re.search(r'-v(\d+)(-|$)', folder)
    return match is not None and int(match.group(1)) >= 31


MACRO = re.compile(r'<macro name="([^"]+)">(.*?)</macro>\s*', re.S)


def read_aar_resources(path):
    """Returns (package, {relative res path: bytes}) for one AAR."""
    with zipfile.ZipFile(path) as aar:
        names = aar.namelist()
        manifest = aar.read('AndroidManifest.xml').decode('utf-8') if 'AndroidManifest.xml' in names else ''
        match = re.search(r'package="([^"]+)"', manifest)
        files = {}
        for entry in names:
            parts = entry.split('/')
            if len(parts) == 3 and parts[0] == 'res' and parts[2] and not api_level_too_new(parts[1]):
                files[entry[4:]] = aar.read(entry)
        return (match.group(1) if match else None), files


def rewrite_values(text, macros):
    """Rewrites aapt2-only forms in one resource XML file into forms that aapt 1 reads."""
    text = MACRO.sub('', text)
    for name, value in macros.items():
        text = text.replace('@macro/' + name, value)
    # android:lStar is newer than aapt's framework: a styleable keeps its field (that code reads)
    # through an attribute of its own that nothing sets; other uses are dropped.
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = '\n'.join(line for line in text.split('\n') if 'android:lStar' not in line)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return text


def prepare_resources(libs, work):
    """Copies every AAR's resources into work/res/<aar>, rewritten for aapt 1.

    Returns the res folders and the libraries' packages."""
    aars = []
    for name in sorted(os.listdir(libs)):
        if name.endswith('.aar'):
            package, files = read_aar_resources(os.path.join(libs, name))
            aars.append((name[:-4], package, files))
    macros = {}
    for _, _, files in aars:
        for path, data in files.items():
            if path.endswith('.xml'):
                macros.update(MACRO.findall(data.decode('utf-8')))
    folders, packages = [], []
    for name, package, files in aars:
        if package:
            packages.append(package)
        if not files:
            continue
        folder = os.path.join(work, 'res', name)
        for path, data in files.items():
            target = os.path.join(folder, path)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            if path.endswith('.xml'):
                data = rewrite_values(data.decode('utf-8'), macros).encode('utf-8')
            with open(target, 'wb') as out:
                out.write(data)
        folders.append(folder)
    return folders, packages


def declare_layout_ids(folders, work):
    """Declares every @+id/ once in a values file: aapt 1 rejects @id/ references to ids that
    another layout defines."""
    ids = set()
    for folder in folders:
        for root, _, files in os.walk(folder):
            for name in files:
                if name.endswith('.xml'):
                    with open(os.path.join(root, name), encoding='utf-8', errors='replace') as f:
                        ids.update(re.findall(r'@\+id/([A-Za-z0-9_]+)', f.read()))
    folder = os.path.join(work, 'res', '_layout_ids')
    os.makedirs(os.path.join(folder, 'values'), exist_ok=True)
    with open(os.path.join(folder, 'values', 'ids.xml'), 'w') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for name in sorted(ids):
            out.write('    <item type="id" name="%s"/>\n' % name)
        out.write('</resources>\n')
    return folder


def merged_manifest(manifest, work):
    """The app's manifest as the manifest merger leaves it: placeholders filled, SDK levels set."""
    text = open(manifest, encoding='utf-8').read()
    package = re.search(r'package="([^"]+)"', text).group(1)
    text = text.replace('${applicationId}', package)
    if '<uses-sdk' not in text:
        text = re.sub(r'(<manifest[^>]*>)',
                      r'\1\n    <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="34" />',
                      text, count=1)
    path = os.path.join(work, 'AndroidManifest.xml')
    with open(path, 'w', encoding='utf-8') as out:
        out.write(text)
    return path, package


def main():
    parser = argparse.ArgumentParser(description=__doc__)
    parser.add_argument('--libs', required=True, help='folder holding the fetched .aar and .jar files')
    parser.add_argument('--work', required=True, help='folder for rewritten resources and the APK')
    parser.add_argument('--classes', required=True, help='class output folder to unpack classes into')
    parser.add_argument('--r-sources', required=True, help='folder for the generated R.java files')
    parser.add_argument('--manifest', required=True, help="the app's (or library's) manifest")
    parser.add_argument('--res', action='append', default=[], help="the project's res folders, first wins")
    parser.add_argument('--extra-package', action='append', default=[],
                        help='another package of the project that needs its own R class')
    args = parser.parse_args()

    unpack_classes(args.libs, args.classes)

    shutil.rmtree(os.path.join(args.work, 'res'), ignore_errors=True)
    aar_folders, packages = prepare_resources(args.libs, args.work)
    res = [r for r in args.res if os.path.isdir(r)] + aar_folders
    res.append(declare_layout_ids(res, args.work))
    manifest, package = merged_manifest(args.manifest, args.work)

    shutil.rmtree(args.r_sources, ignore_errors=True)
    os.makedirs(args.r_sources)
    apk = os.path.join(args.work, 'resources.ap_')
    extra = [p for p in dict.fromkeys(args.extra_package + packages) if p != package]
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', args.r_sources,
               '-M', manifest, '-I', FRAMEWORK_RES, '-F', apk, '--extra-packages', ':'.join(extra)]
    for folder in res:
        command += ['-S', folder]
    result = subprocess.run(command, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout)
        sys.exit('aapt failed (is Debian\'s aapt installed? apt-get install aapt android-framework-res)')

    assets = os.path.join(args.work, 'assets')
    os.makedirs(assets, exist_ok=True)
    config = os.path.join(args.classes, 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as out:
        out.write('android_merged_manifest=%s\n' % manifest)
        out.write('android_resource_apk=%s\n' % apk)
        out.write('android_merged_assets=%s\n' % assets)
        out.write('android_custom_package=%s\n' % package)


if __name__ == '__main__':
    main()
