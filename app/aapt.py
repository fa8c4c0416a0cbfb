#!/usr/bin/env python3
"""Links the app's resources with every AAR's resources through Debian's aapt (v1).

usage: aapt.py SRC_MAIN AAR_DIR TARGET
  SRC_MAIN  the app's src/main (AndroidManifest.xml, res/)
  AAR_DIR   the unzipped AARs (libs/android/target/aar/<name>/)
  TARGET    the app module's target folder

Makes TARGET/generated-sources/aapt (the app's R and, with the same ids, the R of every library package that
has resources), TARGET/resources.ap_ (the resource table Robolectric loads) and
TARGET/aapt-test-config/com/android/tools/test_config.properties (how Robolectric finds them).
aapt v1 reads API 29's framework and older resource syntax, so each AAR's res is staged with three fixes:
`<id name="x"/>` becomes `<item type="id" name="x"/>`, android:lStar goes, -v30-and-up folders go.
"""
import os, re, shutil, subprocess, sys

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

src_main, aar_dir, target = (os.path.abspath(a) for a in sys.argv[1:4])
stage = os.path.join(target, "aapt-res")
gen = os.path.join(target, "generated-sources", "aapt")
config = os.path.join(target, "aapt-test-config", "com", "android", "tools")
for d in (stage, gen):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(gen)
os.makedirs(config, exist_ok=True)

def too_new(folder):
    return any(re.fullmatch(r"v(\d+)", q) and int(q[1:]) >= 30 for q in folder.split("-")[1:])

res_dirs, packages = [], []
for name in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
    aar = os.path.join(aar_dir, name)
    res = os.path.join(aar, "res")
    rtxt = os.path.join(aar, "R.txt")
    if not os.path.isdir(res) or not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0:
        continue
    out = os.path.join(stage, name)
    for folder in os.listdir(res):
        if too_new(folder):
            continue
        for f in os.listdir(os.path.join(res, folder)):
            os.makedirs(os.path.join(out, folder), exist_ok=True)
            path, dest = os.path.join(res, folder, f), os.path.join(out, folder, f)
            if f.endswith(".xml"):
                text = open(path, encoding="utf-8").read()
                text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
                text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
                text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
                open(dest, "w", encoding="utf-8").write(text)
            else:
                shutil.copyfile(path, dest)
    if os.path.isdir(out):
        res_dirs.append(out)
        manifest = open(os.path.join(aar, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

manifest = os.path.join(src_main, "AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", manifest, "-I", FRAMEWORK, "-J", gen, "-F", apk, "-S", os.path.join(src_main, "res")]
for r in res_dirs:
    cmd += ["-S", r]
packages = sorted(set(packages) - {"si.caldetec.pergola"})
if packages:
    cmd += ["--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)

with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
            "android_custom_package=si.caldetec.pergola\n")
