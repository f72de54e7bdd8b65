#!/usr/bin/env python3
"""The Android build's resource step, run by Maven: unpacks each AAR's classes into target/classes,
rewrites its res where Debian's aapt (API 29) cannot read it, links all res into target/app.ap_
for Robolectric and compiles the R classes."""
import glob, io, os, re, subprocess, zipfile


def rewrite(text, macros):
    while "@macro/" in text:
        text = re.sub(r"@macro/(\w+)", lambda m: macros[m[1]], text)
    text = re.sub(r"<macro .*?</macro>", "", text, flags=re.S)
    text = text.replace("<id ", '<item type="id" ').replace("</id>", "</item>")
    text = text.replace('"@id/', '"@+id/')
    text = re.sub(r'<attr (format="\w+" )?(name="android:\w+")( format="\w+")?', r"<attr \2", text)
    text = re.sub(r'<dimen (name="\w+")>([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" \1>\2</item>', text)
    return text.replace('"android:lStar"', '"android_lStar" format="float"')


packages, folders = [], []
for aar in sorted(glob.glob("target/aar/*.aar")):
    archive = zipfile.ZipFile(aar)
    names = archive.namelist()
    if "classes.jar" in names:
        zipfile.ZipFile(io.BytesIO(archive.read("classes.jar"))).extractall("target/classes")
    if "R.txt" not in names or not archive.read("R.txt").strip():
        continue
    packages.append(re.search(rb'package="([\w.]+)"', archive.read("AndroidManifest.xml"))[1].decode())
    # Folders for API 30 and later hold what API 29's aapt does not know.
    files = [n for n in names if n.startswith("res/") and "." in n and not re.search(r"-v[3-9]\d/", n)]
    texts = {n: archive.read(n) for n in files}
    macros = dict(re.findall(r'<macro name="(\w+)">([^<]*)</macro>', b"".join(texts.values()).decode("latin-1")))
    folder = "target/libres/" + os.path.basename(aar)
    for name, data in texts.items():
        os.makedirs(os.path.dirname(f"{folder}/{name}"), exist_ok=True)
        if name.endswith(".xml"):
            data = rewrite(data.decode(), macros).encode()
        open(f"{folder}/{name}", "wb").write(data)
    if files:
        folders += ["-S", folder + "/res"]

os.makedirs("target/r", exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--extra-packages", ":".join(packages),
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", *folders,
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", "target/r", "-F", "target/app.ap_"],
               check=True)
subprocess.run(["javac", "-nowarn", "-d", "target/classes", *glob.glob("target/r/**/*.java", recursive=True)],
               check=True)
