#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): unpacks the .aar dependencies that
maven-dependency-plugin copied to target/aars (their classes into target/classes, their res/
collected), then runs Debian's aapt once over the app's resources and theirs. That makes
im.micro.dimm.R, each library's R, ru.weltarel.wolfy.tv.appcore.R and org.videolan.vlc.R,
and target/resources.ap_, which Robolectric reads through test_config.properties."""
import glob, os, re, subprocess, sys, zipfile

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(top, "target")
classes = os.path.join(target, "classes")
framework = "/usr/share/android-framework-res/framework-res.apk"

res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    out = os.path.join(target, "aar", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    res = os.path.join(out, "res")
    if os.path.isdir(res) and os.listdir(res):
        res_dirs.append(res)
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

gen = os.path.join(target, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen,
       "-M", os.path.join(top, "src", "main", "AndroidManifest.xml"),
       "-S", os.path.join(top, "src", "main", "res")]
if os.path.isdir(os.path.join(top, "stubs", "res")):
    cmd += ["-S", os.path.join(top, "stubs", "res")]
for res in res_dirs:
    cmd += ["-S", res]
extra = packages + ["ru.weltarel.wolfy.tv.appcore", "org.videolan.vlc"]
cmd += ["-I", framework, "--extra-packages", ":".join(sorted(set(extra))),
        "-F", os.path.join(target, "resources.ap_")]
if os.path.isdir(os.path.join(top, "src", "main", "assets")):
    cmd += ["-A", os.path.join(top, "src", "main", "assets")]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % os.path.join(top, "src", "main", "AndroidManifest.xml"))
    f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    f.write("android_custom_package=im.micro.dimm\n")
