#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, initialize): Maven puts no AAR on a class path and aapt v1
can't read parts of current AAR resources, so this unpacks the AARs that dependency:copy-dependencies put in
target/aars, rewrites copies of their res/ for aapt, links the app's and the AARs' resources once with
Debian's aapt (-I framework-res.apk), writes R.java for the app and for each AAR package, and tells
Robolectric where the manifest and the resource apk are."""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP = 'com.belnoren.haqiptv'
OWN_R = {'androidx.recyclerview'}  # src/main/java/androidx/recyclerview/R.java is the project's own


def fix_res(src, dst):
    """Copies an AAR's res/ and rewrites what aapt v1 (API 29) rejects."""
    macros = {}
    for f in glob.glob(os.path.join(src, 'values*', '*.xml')):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[name] = value
    for folder in os.listdir(src):
        api = re.search(r'-v(\d+)', folder)
        if api and int(api.group(1)) >= 30:
            continue  # needs API-31 resources: only dynamic colours are lost
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, name), os.path.join(dst, folder, name)
            if not name.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding='utf-8').read()
            text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
            if folder.startswith('values'):
                text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
                text = re.sub(r'<id name=', '<item type="id" name=', text)
                text = re.sub(r'<attr (format="[^"]+" )?(name="android:[^"]+")( format="[^"]+")?', r'<attr \2', text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(d, 'w', encoding='utf-8').write(text)


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, names, symbols, out):
    by_type = {}
    for key in names:
        if key in symbols:
            by_type.setdefault(key[0], []).append((key[1],) + symbols[key])
    folder = os.path.join(out, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as r:
        r.write(f'package {package};\n\npublic final class R {{\n')
        for kind, rows in sorted(by_type.items()):
            r.write(f'  public static final class {kind} {{\n')
            for name, java_type, value in sorted(rows):
                value = value.replace('{', '{ ').replace('}', ' }') if java_type == 'int[]' else value
                r.write(f'    public static {java_type} {name} = {value};\n')
            r.write('  }\n')
        r.write('}\n')


def main():
    aar_res, packages = [], {}
    unpacked = os.path.join(T, 'aar-unpacked')
    for aar in sorted(glob.glob(os.path.join(T, 'aars', '*.aar'))):
        stem = os.path.basename(aar)[:-4]
        home = os.path.join(unpacked, stem)
        if not os.path.isdir(home):
            with zipfile.ZipFile(aar) as z:
                z.extractall(home)
            for jar in [os.path.join(home, 'classes.jar')] + glob.glob(os.path.join(home, 'libs', '*.jar')):
                if os.path.isfile(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(os.path.join(T, 'classes'), [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
            if os.path.isdir(os.path.join(home, 'res')):
                fix_res(os.path.join(home, 'res'), os.path.join(home, 'res-aapt'))
        package = re.search(r'package="([^"]+)"', open(os.path.join(home, 'AndroidManifest.xml')).read()).group(1)
        if os.path.isdir(os.path.join(home, 'res-aapt')):
            aar_res.append(os.path.join(home, 'res-aapt'))
        if os.path.isfile(os.path.join(home, 'R.txt')) and package not in OWN_R:
            packages.setdefault(package, set()).update(read_symbols(os.path.join(home, 'R.txt')))

    # android:lStar (API 31) that core declares: a tiny extra framework package beside Debian's API-29 one
    lstar = os.path.join(T, 'lstar')
    os.makedirs(os.path.join(lstar, 'res', 'values'), exist_ok=True)
    open(os.path.join(lstar, 'AndroidManifest.xml'), 'w').write('<manifest package="android"/>\n')
    open(os.path.join(lstar, 'res', 'values', 'public.xml'), 'w').write(
        '<resources><attr name="lStar" format="float"/>'
        '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(lstar, 'AndroidManifest.xml'),
                    '-S', os.path.join(lstar, 'res'), '-F', os.path.join(T, 'lstar.apk')], check=True)

    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
               '-I', FRAMEWORK, '-I', os.path.join(T, 'lstar.apk'),
               '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for res in aar_res:
        command += ['-S', res]
    command += ['-J', gen, '-F', os.path.join(T, 'app.ap_'), '--output-text-symbols', T]
    subprocess.run(command, check=True)
    symbols = read_symbols(os.path.join(T, 'R.txt'))
    for package, names in packages.items():
        if package != APP:
            write_r(package, names, symbols, gen)

    config = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as c:
        c.write(f'android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n'
                f'android_resource_apk={T}/app.ap_\nandroid_custom_package={APP}\n')


if __name__ == '__main__':
    main()
