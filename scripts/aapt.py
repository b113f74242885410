#!/usr/bin/env python3
"""Build step, run by Maven in generate-sources from the project root.

Unpacks the AARs that target/aars.txt lists (pom order): their classes go into target/classes,
their resources are mended for Debian's aapt v1, which then compiles them with src/main/res into
target/ledger.ap_ and writes the libraries' R classes. The committed R.java stays the app's R; the
build fails where aapt numbers one of its resources differently. Last, Robolectric is pointed at
the manifest and the compiled resources through test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
T = os.path.abspath("target")
WORK = os.path.join(T, "aapt")
GEN = os.path.join(T, "generated-sources", "r")


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit("aapt failed:\n" + r.stdout + r.stderr)


def unpack(aar, index):
    """Returns the AAR's package and its mended res folder, or None when it has no resources."""
    out = os.path.join(WORK, "aar%02d" % index)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as j:
                j.extractall(os.path.join(T, "classes"),
                             [n for n in j.namelist() if not n.startswith("META-INF")])
    package = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1)
    res = os.path.join(out, "res")
    if not os.path.isdir(res) or not os.listdir(res):
        return package, None
    for d in os.listdir(res):
        # Folders for API 30 and up name framework resources that API 29's framework-res lacks.
        m = re.search(r"-v(\d+)", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[name] = value.strip()
    for f in glob.glob(os.path.join(res, "*", "*.xml")):
        s = open(f, encoding="utf-8").read()
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
        t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', t)
        t = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", t)
        t = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], t)
        if "/layout" in f:
            t = t.replace('"@id/', '"@+id/')
        if t != s:
            open(f, "w", encoding="utf-8").write(t)
    return package, res


def lstar_apk():
    """androidx.core names android:lStar (API 31), which API 29's framework-res does not know."""
    d = os.path.join(WORK, "lstar")
    os.makedirs(os.path.join(d, "res", "values"), exist_ok=True)
    open(os.path.join(d, "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>')
    open(os.path.join(d, "res", "values", "attrs.xml"), "w").write(
        '<resources><attr name="lStar" format="float"/>'
        '<public type="attr" name="lStar" id="0x01010647"/></resources>')
    apk = os.path.join(d, "lstar.apk")
    run("aapt", "package", "-f", "-x", "-M", os.path.join(d, "AndroidManifest.xml"),
        "-S", os.path.join(d, "res"), "-F", apk)
    return apk


def check_r(symbols):
    """Every resource that R.java names and aapt compiled must have R.java's number."""
    given = {}
    for t, n, v in re.findall(r"^int (\w+) (\w+) (0x[0-9a-f]+)$", open(symbols).read(), re.M):
        given[(t, n)] = int(v, 16)
    source = open("src/main/java/com/dalnefen/ledger/R.java").read()
    wrong = []
    for cls, body in re.findall(r"static final class (\w+) \{(.*?)private", source, re.S):
        for name, value in re.findall(r"int (\w+) = (\d+);", body):
            if given.get((cls, name), int(value)) != int(value):
                wrong.append("%s.%s: R.java %s, aapt %#x" % (cls, name, value, given[(cls, name)]))
    if wrong:
        sys.exit("R.java and aapt disagree:\n" + "\n".join(wrong))


def main():
    shutil.rmtree(WORK, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(WORK)
    os.makedirs(GEN)
    packages, dirs = [], []
    aars = [a for a in open(os.path.join(T, "aars.txt")).read().strip().split(os.pathsep) if a]
    for i, aar in enumerate(aars):
        package, res = unpack(aar, i)
        if res:
            packages.append(package)
            dirs += ["-S", res]
    apk = os.path.join(T, "ledger.ap_")
    run("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
        "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-I", lstar_apk(),
        "-S", "src/main/res", *dirs, "-F", apk, "-J", GEN,
        "--custom-package", packages[0], "--extra-packages", ":".join(packages[1:]),
        "--output-text-symbols", WORK)
    check_r(os.path.join(WORK, "R.txt"))
    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, "test_config.properties"), "w").write(
        "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dalnefen.ledger\n"
        % (os.path.abspath("src/main/AndroidManifest.xml"), apk))


main()
