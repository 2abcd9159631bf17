# Unpacks the aar dependencies and builds their resources with Debian's aapt
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

repo = sys.argv[1]
app_package = sys.argv[2]
TARGET = 'target'
AAR = TARGET + '/aar'
GEN = TARGET + '/generated-sources/r'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def read(path):
    return open(path, encoding='utf-8').read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w', encoding='utf-8').write(text)


# Public attributes of the framework
dump = subprocess.run(['aapt', 'd', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
framework_attrs = set(re.findall(r'android:attr/(\w+): flags=0x4', dump))

# Unpack each aar once; its jars go to classes or test-classes
libs = []
seen = set()
for group, artifact, version, scope in re.findall(r'([\w.\-]+):([\w.\-]+):aar:([\w.\-]+):(\w+)', read(AAR + '/tree.txt')):
    if (group, artifact) in seen:
        continue
    seen.add((group, artifact))
    name = group + '_' + artifact
    lib = AAR + '/x/' + name
    if not os.path.isdir(lib):
        aar = '%s/%s/%s/%s/%s-%s.aar' % (repo, group.replace('.', '/'), artifact, version, artifact, version)
        zipfile.ZipFile(aar).extractall(lib)
    classes = TARGET + ('/test-classes' if scope == 'test' else '/classes')
    stamp = classes + '/.aar_' + name
    if not os.path.exists(stamp):
        for jar in [lib + '/classes.jar'] + glob.glob(lib + '/libs/*.jar'):
            if os.path.exists(jar):
                zipfile.ZipFile(jar).extractall(classes)
        write(stamp, '')
    if scope != 'test':
        libs.append(lib)

# Read the xml resources; copy the other files as they are
shutil.rmtree(AAR + '/res', True)
res_dirs = [('app', 'src/main/res')] + [(os.path.basename(lib), lib + '/res') for lib in libs if os.path.isdir(lib + '/res')]
xml_files = []
for name, res_dir in res_dirs:
    for path in sorted(glob.glob(res_dir + '/*/*.xml')):
        folder = os.path.basename(os.path.dirname(path))
        api = re.search(r'-v(\d+)$', folder)
        if api and int(api.group(1)) > 29:
            continue
        out = '%s/res/%s/%s/%s' % (AAR, name, folder, os.path.basename(path))
        xml_files.append((out, folder.startswith('values'), read(path)))
    for path in glob.glob(res_dir + '/*/*'):
        if not path.endswith('.xml'):
            out = '%s/res/%s/%s' % (AAR, name, os.path.relpath(path, res_dir))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            shutil.copyfile(path, out)

# Expand macros, unknown to this aapt
macros = {}
for out, is_values, text in xml_files:
    if is_values:
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))


def expand_macros(text):
    for _ in range(5):
        text = re.sub(r'@macro/([\w.]+)', lambda match: macros.get(match.group(1), match.group(0)), text)
    return text


def keep_framework_attr(match):
    return match.group(0) if match.group(1) in framework_attrs else ''


def styleable_attr(match):
    tag = match.group(0)
    attr = re.search(r'name="android:(\w+)"', tag)
    if not attr:
        return tag
    attr = attr.group(1)
    end = tag[-2:] if tag.endswith('/>') else '>'
    if attr in framework_attrs:
        return '<attr name="android:%s"%s' % (attr, end)
    return '<attr name="android_%s" format="float"%s' % (attr, end)


def styleable(match):
    return re.sub(r'<attr\b[^>]*>', styleable_attr, match.group(0))


# Write each xml file as this aapt accepts it
for out, is_values, text in xml_files:
    text = expand_macros(text)
    if is_values:
        text = re.sub(r'<macro name=[^>]*>[^<]*</macro>', '', text)
        text = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
        text = re.sub(r'<item name="android:(\w+)"[^>]*>.*?</item>', keep_framework_attr, text, flags=re.S)
    else:
        text = text.replace('="@id/', '="@+id/')
        text = re.sub(r'\sandroid:(\w+)="[^"]*"', keep_framework_attr, text)
    write(out, text)

# Package the resources; writes the app's R.java and R.txt
subprocess.run('rm -rf ' + GEN, shell=True)
os.makedirs(GEN)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--max-res-version', '29', '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-J', GEN, '--output-text-symbols', AAR, '-F', AAR + '/resources.ap_']
if os.path.isdir('src/main/assets'):
    command += ['-A', 'src/main/assets']
for name, res_dir in res_dirs:
    command += ['-S', '%s/res/%s' % (AAR, name)]
subprocess.run(command, check=True)

# An R.java per library package, with the app's values
app_symbols = {}
for line in read(AAR + '/R.txt').splitlines():
    parts = line.split(' ', 3)
    app_symbols[(parts[1], parts[2])] = line
symbols = {}
for lib in libs:
    if not os.path.exists(lib + '/R.txt'):
        continue
    package = re.search(r'package="([^"]+)"', read(lib + '/AndroidManifest.xml')).group(1)
    if package == app_package:
        continue
    for line in read(lib + '/R.txt').splitlines():
        parts = line.split(' ', 3)
        if len(parts) < 4:
            continue
        line = app_symbols.get((parts[1], parts[2])) or (' '.join(parts[:3]) + (' {}' if parts[0] != 'int' else ' 0'))
        symbols.setdefault(package, {}).setdefault(parts[1], set()).add(line)
for package, types in symbols.items():
    java = ['package %s;\npublic final class R {' % package]
    for kind, lines in sorted(types.items()):
        java.append('public static final class %s {' % kind)
        for line in sorted(lines):
            parts = line.split(' ', 3)
            java.append('public static final %s %s = %s;' % (parts[0], parts[2], parts[3]))
        java.append('}')
    write('%s/%s/R.java' % (GEN, package.replace('.', '/')), '\n'.join(java) + '}\n')

# Settings for Robolectric
manifest = os.path.abspath('src/main/AndroidManifest.xml')
resources = os.path.abspath(AAR + '/resources.ap_')
write(TARGET + '/test-classes/com/android/tools/test_config.properties', 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (manifest, resources, app_package))
