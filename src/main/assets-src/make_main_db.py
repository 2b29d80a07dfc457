#!/usr/bin/env python3
"""Builds src/main/assets/en/main.sqlite from main_db.sql, then stamps the database's md5 and size
(sqlite_hash, sqlite_size) and the offline map zip's size (offlineMap.fileSize/fileSize_v2) into
src/main/assets/en/main_json.txt.  Run from anywhere: python3 src/main/assets-src/make_main_db.py"""
import hashlib, os, re, sqlite3

here = os.path.dirname(os.path.abspath(__file__))
assets = os.path.join(here, '..', 'assets')
db = os.path.join(assets, 'en', 'main.sqlite')
if os.path.exists(db):
    os.remove(db)
con = sqlite3.connect(db)
with open(os.path.join(here, 'main_db.sql'), encoding='utf-8') as f:
    con.executescript(f.read())
con.commit()
con.execute('VACUUM')
con.close()

data = open(db, 'rb').read()
zip_path = os.path.join(assets, 'offlineMap1443-v2.zip')
zip_size = os.path.getsize(zip_path) if os.path.exists(zip_path) else 0
json_path = os.path.join(assets, 'en', 'main_json.txt')
text = open(json_path, encoding='utf-8').read()
text = re.sub(r'"sqlite_hash": "[^"]*"', '"sqlite_hash": "%s"' % hashlib.md5(data).hexdigest(), text)
text = re.sub(r'"sqlite_size": \d+', '"sqlite_size": %d' % len(data), text)
text = re.sub(r'"fileSize(_v2)?": \d+', lambda m: '"fileSize%s": %d' % (m.group(1) or '', zip_size), text)
open(json_path, 'w', encoding='utf-8').write(text)
print('%s: %d bytes, offline map zip: %d bytes' % (db, len(data), zip_size))
