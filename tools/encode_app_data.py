#!/usr/bin/env python3
"""Encodes build-time app data from its readable text form into the binary resource that
BuildtimeAppData reads, with the project's schema and the protoc that the protobuf plugin fetched.

Each NAME.txtpb becomes OUT/NAME/com/heapanalytics/android/config/heap_app_data.pbtxt, a folder
that can go on a class path.
"""
import argparse
import glob
import os
import platform
import shutil
import stat
import subprocess
import tempfile
import zipfile

RESOURCE = 'com/heapanalytics/android/config/heap_app_data.pbtxt'


def main():
    parser = argparse.ArgumentParser(description=__doc__)
    parser.add_argument('--repository', required=True, help="Maven's local repository")
    parser.add_argument('--protobuf-version', required=True)
    parser.add_argument('--schema', required=True, help='folder holding buildtime_data.proto')
    parser.add_argument('--out', required=True)
    parser.add_argument('texts', nargs='+')
    args = parser.parse_args()

    base = os.path.join(args.repository, 'com', 'google', 'protobuf')
    arch = 'aarch_64' if platform.machine() in ('aarch64', 'arm64') else 'x86_64'
    version = args.protobuf_version
    work = tempfile.mkdtemp()
    protoc = os.path.join(work, 'protoc')
    shutil.copy(os.path.join(base, 'protoc', version, 'protoc-%s-linux-%s.exe' % (version, arch)), protoc)
    os.chmod(protoc, os.stat(protoc).st_mode | stat.S_IEXEC)
    with zipfile.ZipFile(glob.glob(os.path.join(base, 'protobuf-javalite', version, '*.jar'))[0]) as jar:
        jar.extract('google/protobuf/wrappers.proto', work)

    for text in args.texts:
        name = os.path.splitext(os.path.basename(text))[0]
        target = os.path.join(args.out, name, RESOURCE)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(text, 'rb') as source, open(target, 'wb') as out:
            subprocess.run([protoc, '-I', args.schema, '-I', work, '--encode=heap.autocapture.AppData',
                            'buildtime_data.proto'], stdin=source, stdout=out, check=True)
    shutil.rmtree(work)


if __name__ == '__main__':
    main()
