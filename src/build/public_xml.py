#!/usr/bin/env python3
"""Writes <res>/values/public.xml: every resource that ships keeps the id R.java gives it.

Usage: public_xml.py R.java RES_DIR. Every R.id is declared, so layouts may use any of them.
"""
import os
import re
import sys
import xml.etree.ElementTree as ET

r_java, res = sys.argv[1], sys.argv[2]
ids, kind = {}, None
for line in open(r_java, encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.search(r"static final int (\w+)=(0x[0-9a-f]{8});", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = m.group(2)

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "array": "array", "string-array": "array", "integer-array": "array", "attr": "attr"}
found = set()
for folder in os.listdir(res):
    kind = folder.split("-")[0]
    for name in os.listdir(os.path.join(res, folder)):
        if kind != "values":
            found.add((kind, name.split(".")[0]))
        elif name != "public.xml":
            for el in ET.parse(os.path.join(res, folder, name)).getroot().iter():
                kind_of = el.get("type") if el.tag == "item" else VALUE_TAGS.get(el.tag)
                if kind_of and el.get("name"):
                    found.add((kind_of, el.get("name")))

lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
for (kind, name), value in sorted(ids.items()):
    if kind == "id":
        lines.append('  <item type="id" name="%s"/>' % name)
for kind, name in sorted(found):
    value = ids.get((kind, name.replace(".", "_")))
    if value:
        lines.append('  <public type="%s" name="%s" id="%s"/>' % (kind, name, value))
for (kind, name), value in sorted(ids.items()):
    if kind == "id":
        lines.append('  <public type="id" name="%s" id="%s"/>' % (name, value))
lines.append("</resources>")
os.makedirs(os.path.join(res, "values"), exist_ok=True)
with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write("\n".join(lines) + "\n")
