#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): prepare.py <build dir>

1. Fetches the AARs that tools/aars.txt names (Maven reads no AAR on a class path, and some of their
   POMs import BOMs that aren't served) and unpacks each one's classes.jar (and libs/*.jar) into
   <build>/classes, so that they are on the compile and test class paths.
2. Copies each library's res/ with the rewrites Debian's aapt 1 needs (notes in README), and links
   them with src/main/res into one resource table: R.java for the app's packages and each library
   package, and <build>/resources.ap_ that Robolectric loads (com/android/tools/test_config.properties).
3. Lays out the sources to compile: src/main/java minus the files that tools/left-out.txt lists.
4. Writes BuildConfig for com.prilelin.client.
"""
import os, re, shutil, subprocess, sys, zipfile
from concurrent.futures import ThreadPoolExecutor

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUILD = os.path.abspath(sys.argv[1])
SRC = os.path.join(ROOT, 'src', 'main', 'java')
RES = os.path.join(ROOT, 'src', 'main', 'res')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGES = ['com.prilelin.client', 'com.prilelin.client.features', 'com.prilelin.client.common']
# Library resources that aapt 1 can't link (newer resource features) and that the app doesn't show.
SKIP_RES = ('intercom-sdk-base', 'compose', 'onesignal', 'firebase', 'mixpanel', 'room-runtime', 'startup-runtime', 'core-ktx')


M2 = os.path.join(os.path.expanduser('~'), '.m2', 'repository')


def fetch_aars():
    coords = [l.strip() for l in open(os.path.join(ROOT, 'tools', 'aars.txt')) if l.strip() and not l.startswith('#')]

    def fetch(coord):
        g, a, v = coord.split()[-1].split(':')
        path = os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.aar')
        if not os.path.exists(path):
            subprocess.run(['mvn', '-q', '-B', 'dependency:get', f'-Dartifact={coord}:aar', '-Dtransitive=false'],
                           stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL, cwd='/tmp')
        if not os.path.exists(path):
            sys.exit(f'could not fetch {coord}')
        out = os.path.join(BUILD, 'aar', f'{a}-{v}')
        if coord.startswith('test '):  # for the tests only: its classes go on the test class path
            if not os.path.isdir(os.path.join(BUILD, 'test-config', 'androidx')):
                with zipfile.ZipFile(path) as z, zipfile.ZipFile(z.open('classes.jar')) as c:
                    c.extractall(os.path.join(BUILD, 'test-config'), [n for n in c.namelist() if n.endswith('.class')])
            return
        if not os.path.isdir(out) or not os.listdir(out):
            with zipfile.ZipFile(path) as z:
                z.extractall(out, [n for n in z.namelist() if n == 'classes.jar' or n == 'AndroidManifest.xml'
                                   or n.startswith('res/') or (n.startswith('libs/') and n.endswith('.jar'))])

    with ThreadPoolExecutor(8) as pool:
        list(pool.map(fetch, coords))
    # An AAR taken off the list (replaced by a stand-in) leaves the build folder too.
    keep = {'-'.join(c.split()[-1].split(':')[1:]) for c in coords}
    base = os.path.join(BUILD, 'aar')
    for d in os.listdir(base):
        if d not in keep:
            shutil.rmtree(os.path.join(base, d))


def aars():
    base = os.path.join(BUILD, 'aar')
    return sorted(os.path.join(base, d) for d in os.listdir(base)) if os.path.isdir(base) else []


def unpack_classes():
    out = os.path.join(BUILD, 'classes')
    stamp = os.path.join(BUILD, 'aar-classes.stamp')
    done = '\n'.join(aars())
    if os.path.exists(stamp) and open(stamp).read() == done:
        return
    if os.path.isdir(out):
        shutil.rmtree(out)
    os.makedirs(out, exist_ok=True)
    for aar in aars():
        jars = [os.path.join(aar, 'classes.jar')]
        libs = os.path.join(aar, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for n in z.namelist():
                        if n.endswith('.class') and not n.startswith('META-INF/'):
                            z.extract(n, out)
                        elif n.startswith('META-INF/') and n.endswith('.kotlin_module'):
                            # Kotlin finds top-level functions through these; names clash across AARs
                            dst = os.path.join(out, 'META-INF', os.path.basename(aar) + '-' + os.path.basename(n))
                            os.makedirs(os.path.dirname(dst), exist_ok=True)
                            with z.open(n) as s, open(dst, 'wb') as d:
                                shutil.copyfileobj(s, d)
    open(stamp, 'w').write(done)


def package_of(manifest):
    m = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read())
    return m.group(1) if m else None


def rewrite(text, in_layout):
    # aapt 1 reads <item type="id" name="x"/>, not <id name="x"/>
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    # a styleable may not give a framework attribute a format
    text = re.sub(r'(<attr\s[^>]*name="android:[^"]+"[^>]*?)\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'(<attr\s+)format="[^"]*"\s+(name="android:[^"]+")', r'\1\2', text)
    if in_layout:  # ids referred to before they are declared
        text = text.replace('"@id/', '"@+id/')
    return text


def library_res():
    dirs, packages = [], []
    for aar in aars():
        name = os.path.basename(aar)
        res = os.path.join(aar, 'res')
        man = os.path.join(aar, 'AndroidManifest.xml')
        if not os.path.isdir(res) or not os.listdir(res) or any(s in name for s in SKIP_RES):
            continue
        out = os.path.join(BUILD, 'lib-res', name)
        if not os.path.isdir(out):
            for d, _, files in os.walk(res):
                rel = os.path.relpath(d, res)
                os.makedirs(os.path.join(out, rel), exist_ok=True)
                for f in files:
                    src, dst = os.path.join(d, f), os.path.join(out, rel, f)
                    if f.endswith('.xml'):
                        text = open(src, encoding='utf-8').read()
                        open(dst, 'w', encoding='utf-8').write(rewrite(text, rel.startswith('layout')))
                    else:
                        shutil.copyfile(src, dst)
        dirs.append(out)
        pkg = package_of(man) if os.path.exists(man) else None
        if pkg and pkg not in packages:
            packages.append(pkg)
    return dirs, packages


def link_resources():
    gen = os.path.join(BUILD, 'generated-sources', 'r')
    if os.path.isdir(gen):
        shutil.rmtree(gen)
    os.makedirs(gen)
    write_buildconfig(gen)
    if not os.path.exists(MANIFEST):
        return
    dirs, packages = library_res()
    merged = merge_manifests()
    apk = os.path.join(BUILD, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '-J', gen, '-M', merged, '-I', FRAMEWORK, '-F', apk,
           '--auto-add-overlay', '--no-version-vectors',
           '--extra-packages', ':'.join(APP_PACKAGES[1:] + packages)]
    if os.path.isdir(RES):
        cmd += ['-S', RES]
    for d in dirs:
        cmd += ['-S', d]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('aapt failed')
    conf = os.path.join(BUILD, 'test-config', 'com', 'android', 'tools')
    os.makedirs(conf, exist_ok=True)
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    with open(os.path.join(conf, 'test_config.properties'), 'w') as f:
        f.write(f'android_resource_apk={apk}\nandroid_merged_manifest={merged}\n'
                f'android_merged_assets={assets}\nandroid_custom_package={APP_PACKAGES[0]}\n')


def merge_manifests():
    """The app's manifest with the components that the libraries' manifests declare, merged by name
    as the Android build's manifest merger does (Firebase finds its components through them)."""
    import xml.etree.ElementTree as ET
    A = '{http://schemas.android.com/apk/res/android}'
    ET.register_namespace('android', A[1:-1])
    ET.register_namespace('tools', 'http://schemas.android.com/tools')
    tree = ET.parse(MANIFEST)
    app = tree.getroot().find('application')
    known = {(c.tag, c.get(A + 'name')): c for c in app}
    for aar in aars():
        man = os.path.join(aar, 'AndroidManifest.xml')
        if not os.path.exists(man) or 'intercom' in aar:  # Intercom's own dependencies aren't served
            continue
        lib = ET.fromstring(open(man, encoding='utf-8').read().replace('${applicationId}', APP_PACKAGES[0]))
        pkg = lib.get('package')
        for p in lib.findall('uses-permission'):
            if not any(q.get(A + 'name') == p.get(A + 'name') for q in tree.getroot().findall('uses-permission')):
                tree.getroot().insert(1, p)
        lapp = lib.find('application')
        for c in (lapp if lapp is not None else []):
            name = c.get(A + 'name')
            if name and name.startswith('.'):
                name = pkg + name
                c.set(A + 'name', name)
            key = (c.tag, name)
            if key in known:
                have = {m.get(A + 'name') for m in known[key]}
                known[key].extend(m for m in c if m.get(A + 'name') not in have)
            else:
                known[key] = c
                app.append(c)
    # tools:node="remove" drops the element it marks, as the manifest merger does.
    for parent in tree.getroot().iter():
        for c in list(parent):
            if c.get('{http://schemas.android.com/tools}node') == 'remove':
                parent.remove(c)
    # tools:node="remove" drops the element it marks and what the libraries declare under its name
    T = '{http://schemas.android.com/tools}node'
    for parent in tree.getroot().iter():
        for c in list(parent):
            if c.get(T) == 'remove':
                for s in list(parent):
                    if s.tag == c.tag and s.get(A + 'name') == c.get(A + 'name'):
                        parent.remove(s)
    out = os.path.join(BUILD, 'merged', 'AndroidManifest.xml')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    tree.write(out, encoding='utf-8', xml_declaration=True)
    return out


def write_buildconfig(gen):
    d = os.path.join(gen, 'com', 'prilelin', 'client')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'BuildConfig.java'), 'w') as f:
        f.write('package com.prilelin.client;\n\n'
                '/** Build flags, set as for a debug build. */\n'
                'public final class BuildConfig {\n'
                '  public static final boolean DEBUG = true;\n'
                '  public static final String APPLICATION_ID = "com.prilelin.client";\n'
                '  public static final String BUILD_TYPE = "debug";\n'
                '  public static final int VERSION_CODE = 1;\n'
                '  public static final String VERSION_NAME = "1.0";\n'
                '  public static final boolean ENABLE_BUGFENDER = false;\n'
                '  public static final boolean SEND_ANALYTICS = false;\n'
                '  public static final boolean ENABLE_ENVIRONMENT_SWITCHER = true;\n'
                '}\n')


def lay_out_sources():
    left_out = set()
    for line in open(os.environ.get('LEFT_OUT', os.path.join(ROOT, 'tools', 'left-out.txt')), encoding='utf-8'):
        path = line.split('#', 1)[0].strip()
        if path:
            left_out.add(path)
    out = os.path.join(BUILD, 'app-src')
    if os.path.isdir(out):
        shutil.rmtree(out)
    for d, _, files in os.walk(SRC):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), SRC)
            if rel in left_out:
                continue
            dst = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            os.symlink(os.path.join(d, f), dst)


if __name__ == '__main__':
    fetch_aars()
    unpack_classes()
    link_resources()
    lay_out_sources()
