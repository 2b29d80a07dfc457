#!/usr/bin/env python3
"""Builds src/main/assets/offlineRaster1443.mbtiles, the raster map the local server serves (E1's
offlineMap.mbtiles_url): plain one-colour 256 px PNG tiles covering the city's box (main_json.txt's
map_borders) at zoom 12 and 13, rows numbered as MBTiles does (TMS, counted from the south). Then it
stamps the archive's size into main_json.txt's offlineMap.mbtiles_fileSize.
Run from anywhere: python3 src/main/assets-src/make_raster_map.py"""
import json, math, os, re, sqlite3, struct, zlib

here = os.path.dirname(os.path.abspath(__file__))
assets = os.path.join(here, '..', 'assets')
out = os.path.join(assets, 'offlineRaster1443.mbtiles')
json_path = os.path.join(assets, 'en', 'main_json.txt')
borders = json.load(open(json_path, encoding='utf-8'))['map_borders']
left, right = float(borders['ca_left_up']), float(borders['ca_right_down'])
bottom, top = float(borders['ca_left_down']), float(borders['ca_right_up'])


def png(rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + bytes(rgb) * 256) * 256
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 256, 256, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def tile(lat, lon, zoom):
    n = 2 ** zoom
    y = (1 - math.asinh(math.tan(math.radians(lat))) / math.pi) / 2 * n
    return int((lon + 180) / 360 * n), int(y)


if os.path.exists(out):
    os.remove(out)
con = sqlite3.connect(out)
con.execute('CREATE TABLE metadata (name TEXT, value TEXT)')
con.execute('CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)')
con.executemany('INSERT INTO metadata VALUES (?, ?)', [
    ('name', 'offlineRaster1443'), ('format', 'png'), ('minzoom', '12'), ('maxzoom', '13'),
    ('bounds', '%s,%s,%s,%s' % (left, bottom, right, top))])
land = png((238, 232, 220))
for zoom in range(12, 14):
    x0, y0 = tile(top, left, zoom)
    x1, y1 = tile(bottom, right, zoom)
    for x in range(x0, x1 + 1):
        for y in range(y0, y1 + 1):
            con.execute('INSERT INTO tiles VALUES (?, ?, ?, ?)', (zoom, x, 2 ** zoom - 1 - y, land))
con.commit()
con.execute('VACUUM')
con.close()

size = os.path.getsize(out)
text = open(json_path, encoding='utf-8').read()
text = re.sub(r'"mbtiles_fileSize": "?\d*"?', '"mbtiles_fileSize": "%d"' % size, text)
open(json_path, 'w', encoding='utf-8').write(text)
print('%s: %d bytes' % (out, size))
