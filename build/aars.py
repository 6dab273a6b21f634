#!/usr/bin/env python3
"""Puts the Android AARs' classes on Maven's class paths, which take no AAR.

Usage: aars.py TARGET_DIR. Reads the AAR lists that dependency:build-classpath wrote
(TARGET_DIR/aars-compile.txt, aars-test.txt), unpacks each AAR's classes.jar and libs/*.jar
into TARGET_DIR/classes (test-only AARs into TARGET_DIR/test-classes; no two AARs share a file,
and a rerun overwrites the same files), and compiles an R class for each AAR from its R.txt,
one unique 0x7f id per (type, name).
"""
import io, os, re, subprocess, sys, zipfile

target = sys.argv[1]


def aar_list(name):
    path = os.path.join(target, name)
    text = open(path).read().strip() if os.path.exists(path) else ''
    return [p for p in text.split(os.pathsep) if p]


def unpack_jar(data, out):
    with zipfile.ZipFile(data) as jar:
        jar.extractall(out)


ids = {}


def r_class(package, r_txt, src_dir):
    types = {}
    for line in r_txt.splitlines():
        m = re.match(r'(int\[\]|int) (\w+) (\w+) (.*)$', line.strip())
        if not m:
            continue
        kind, rtype, name, value = m.groups()
        if kind == 'int[]':
            decl = f'public static final int[] {name} = new int[] {value.strip()};'
        elif rtype == 'styleable':
            decl = f'public static final int {name} = {value};'
        else:
            key = (rtype, name)
            if key not in ids:
                ids[key] = 0x7f000000 + (len(ids) + 1)
            decl = f'public static final int {name} = {hex(ids[key])};'
        types.setdefault(rtype, []).append(decl)
    body = ''.join(f'  public static final class {t} {{\n' + ''.join(f'    {d}\n' for d in decls) + '  }\n'
                   for t, decls in types.items())
    path = os.path.join(src_dir, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write(f'package {package};\n\npublic final class R {{\n{body}}}\n')
    return path


def unpack(aars, out, src_dir):
    sources = []
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            for entry in names:
                if entry == 'classes.jar' or entry.startswith('libs/') and entry.endswith('.jar'):
                    unpack_jar(io.BytesIO(z.read(entry)), out)
            if 'R.txt' in names and 'AndroidManifest.xml' in names:
                package = re.search(r'package="([\w.]+)"', z.read('AndroidManifest.xml').decode()).group(1)
                r_txt = z.read('R.txt').decode()
                if r_txt.strip():
                    sources.append(r_class(package, r_txt, src_dir))
    if sources:
        os.makedirs(out, exist_ok=True)
        subprocess.run(['javac', '-nowarn', '-d', out, *sources], check=True)


compile_aars = aar_list('aars-compile.txt')
test_aars = [a for a in aar_list('aars-test.txt') if a not in compile_aars]
unpack(compile_aars, os.path.join(target, 'classes'), os.path.join(target, 'r-src', 'main'))
unpack(test_aars, os.path.join(target, 'test-classes'), os.path.join(target, 'r-src', 'test'))
