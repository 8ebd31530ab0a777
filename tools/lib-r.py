#!/usr/bin/env python3
"""Writes an R class for each AAR that has an R.txt, as Android's Gradle plugin does: the AAR's own
symbols, with the values that aapt gave the merged resources in the app's R. Library code reads
its resources through these classes (androidx.appcompat.R ...). Run by tools/prepare.sh."""
import glob, os, re, sys

target, app_r = sys.argv[1], sys.argv[2]
values = {}
text = re.sub(r"/\*.*?\*/", "", open(app_r, encoding="utf-8").read(), flags=re.S)
kind = None
for m in re.finditer(r"public static final class (\w+)|public static final int(\[\])? (\w+)\s*=\s*([^;]*);", text):
    if m.group(1):
        kind = m.group(1)
    else:
        values[(kind, m.group(3))] = " ".join(m.group(4).split())

for rtxt in glob.glob(os.path.join(target, "aar", "*", "R.txt")):
    manifest = os.path.join(os.path.dirname(rtxt), "AndroidManifest.xml")
    pkg = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
    out = os.path.join(target, "generated-sources", "r", *pkg.split("."), "R.java")
    if os.path.exists(out):
        continue
    classes = {}
    for line in open(rtxt, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) < 3:
            continue
        decl, kind, name = parts[0], parts[1], parts[2]
        init = values.get((kind, name), "{ }" if decl == "int[]" else "0")
        classes.setdefault(kind, []).append(f"public static {decl} {name} = {init};")
    if not classes:
        continue
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w", encoding="utf-8") as fh:
        fh.write(f"package {pkg};\n\npublic final class R {{\n")
        for kind, fields in classes.items():
            fh.write(f"  public static final class {kind} {{\n")
            for f in fields:
                fh.write("    " + f + "\n")
            fh.write("  }\n")
        fh.write("}\n")
