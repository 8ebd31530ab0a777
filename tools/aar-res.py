#!/usr/bin/env python3
"""Makes the AARs' res/ folders readable to Debian's aapt (v1), which is older than the libraries:
<id name=".."/> becomes <item type="id" .../>, <macro> values are put where @macro/ names them,
an attribute listed twice in one declare-styleable is listed once, an android: attribute gets no format, a fraction <dimen> is an <item>, a layout's @id/ may come
before the view (@+id/), and folders for API levels
above the framework's (v30+) are dropped. Run by tools/prepare.sh on target/aar/*/res."""
import os, re, shutil, sys

root = sys.argv[1]
ID = re.compile(r'<id\s+name="([^"]+)"\s*/>')
MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)
STYLEABLE = re.compile(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', re.S)
ATTR = re.compile(r'<attr\s+name="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', re.S)
HIGH = re.compile(r'-v(\d+)$')

def dedupe(m):
    seen, out, last = set(), [], 0
    body = m.group(2)
    for a in ATTR.finditer(body):
        out.append(body[last:a.start()])
        if a.group(1) not in seen:
            seen.add(a.group(1))
            out.append(a.group(0))
        last = a.end()
    out.append(body[last:])
    return m.group(1) + "".join(out) + m.group(3)

macros, files = {}, []
for res in sorted(os.listdir(root)):
    resdir = os.path.join(root, res, "res")
    if not os.path.isdir(resdir):
        continue
    for d in os.listdir(resdir):
        h = HIGH.search(d)
        if h and int(h.group(1)) >= 30:
            shutil.rmtree(os.path.join(resdir, d))
            continue
        for f in os.listdir(os.path.join(resdir, d)):
            if f.endswith(".xml"):
                p = os.path.join(resdir, d, f)
                text = open(p, encoding="utf-8").read()
                for name, value in MACRO.findall(text):
                    macros[name] = value.strip()
                files.append((p, text))
for p, text in files:
    new = ID.sub(r'<item type="id" name="\1"/>', text)
    new = MACRO.sub("", new)
    new = STYLEABLE.sub(dedupe, new)
    new = new.replace('name="android:lStar"', 'name="lStar"')
    new = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', new)
    new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', new)
    if "/values" not in p:
        new = new.replace('"@id/', '"@+id/')
    for _ in range(5):
        new = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
    if new != text:
        open(p, "w", encoding="utf-8").write(new)
