#!/usr/bin/env python3
"""Writes a mapsforge binary map file, format version 3 as read by mapsforge-map-reader 0.5.0,
for the city box, holding the highway ways of a small OSM XML file (no POIs).
Usage: make_map.py streets.osm out.map"""
import math, struct, sys, time
import xml.etree.ElementTree as ET

BOX = (55.70, 37.55, 55.80, 37.70)  # min lat, min lon, max lat, max lon
INTERVALS = [(5, 0, 7), (10, 8, 11), (14, 12, 21)]  # base, min, max zoom; ways only in the last

def vbeu(n):
    out = b''
    while n >= 0x80:
        out += bytes([n & 0x7f | 0x80]); n >>= 7
    return out + bytes([n])

def vbes(n):
    sign, n, out = (0x40 if n < 0 else 0), abs(n), b''
    while n >= 0x40:
        out += bytes([n & 0x7f | 0x80]); n >>= 7
    return out + bytes([n | sign])

def string(s):
    b = s.encode('utf-8')
    return vbeu(len(b)) + b

def micro(deg):
    return int(round(deg * 1e6))

def tile_x(lon, z):
    return min(max(int((lon + 180) / 360 * (1 << z)), 0), (1 << z) - 1)

def tile_y(lat, z):
    s = math.sin(math.radians(lat))
    return min(max(int((0.5 - math.log((1 + s) / (1 - s)) / (4 * math.pi)) * (1 << z)), 0), (1 << z) - 1)

def tile_lon(x, z):
    return x * 360.0 / (1 << z) - 180

def tile_lat(y, z):
    return 90 - 360 * math.atan(math.exp((y / (1 << z) - 0.5) * 2 * math.pi)) / math.pi

def read_ways(path):
    root = ET.parse(path).getroot()
    nodes = {n.get('id'): (float(n.get('lat')), float(n.get('lon'))) for n in root.iter('node')}
    ways = []
    for w in root.iter('way'):
        tags = {t.get('k'): t.get('v') for t in w.iter('tag')}
        if 'highway' in tags:
            ways.append(('highway=' + tags['highway'], tags.get('name'), [nodes[n.get('ref')] for n in w.iter('nd')]))
    return ways

def way_bytes(way, tag_ids, lat0, lon0):
    tag, name, coords = way
    body = struct.pack('>H', 0xffff) + bytes([5 << 4 | 1]) + vbeu(tag_ids[tag])  # all sub-tiles, layer 0, 1 tag
    body += bytes([0x80]) + string(name) if name else bytes([0])
    body += vbeu(1) + vbeu(len(coords))  # one coordinate block, single-delta coordinates
    prev = (micro(lat0), micro(lon0))
    for lat, lon in coords:
        cur = (micro(lat), micro(lon))
        body += vbes(cur[0] - prev[0]) + vbes(cur[1] - prev[1])
        prev = cur
    return vbeu(len(body)) + body

def tile_ranges(coords, z):
    lats, lons = [c[0] for c in coords], [c[1] for c in coords]
    return range(tile_x(min(lons), z), tile_x(max(lons), z) + 1), range(tile_y(max(lats), z), tile_y(min(lats), z) + 1)

def sub_file(base, zmin, zmax, ways, tag_ids):
    blocks = []
    for y in range(tile_y(BOX[2], base), tile_y(BOX[0], base) + 1):
        for x in range(tile_x(BOX[1], base), tile_x(BOX[3], base) + 1):
            inside = [w for w in ways if x in tile_ranges(w[2], base)[0] and y in tile_ranges(w[2], base)[1]]
            if not inside:
                blocks.append(b'')  # empty block: the index points at the next block
                continue
            block = vbeu(0) + vbeu(len(inside)) + (vbeu(0) + vbeu(0)) * (zmax - zmin) + vbeu(0)  # zoom table, first way offset
            blocks.append(block + b''.join(way_bytes(w, tag_ids, tile_lat(y, base), tile_lon(x, base)) for w in inside))
    offset, index = 5 * len(blocks), b''
    for b in blocks:
        index += struct.pack('>Q', offset)[3:]
        offset += len(b)
    return index + b''.join(blocks)

def main(osm, out):
    ways = read_ways(osm)
    tags = sorted({w[0] for w in ways})
    tag_ids = {t: i for i, t in enumerate(tags)}
    subs = [sub_file(b, lo, hi, ways if b == INTERVALS[-1][0] else [], tag_ids) for b, lo, hi in INTERVALS]
    centre = [sum(c[i] for w in ways for c in w[2]) / sum(len(w[2]) for w in ways) for i in (0, 1)]

    def header(file_size, starts):
        h = struct.pack('>iqq4ih', 3, file_size, int(time.time() * 1000), *[micro(v) for v in BOX], 256)
        h += string('Mercator') + bytes([0x40 | 0x20]) + struct.pack('>ii', micro(centre[0]), micro(centre[1])) + bytes([15])
        h += struct.pack('>h', 0) + struct.pack('>h', len(tags)) + b''.join(string(t) for t in tags)
        h += bytes([len(INTERVALS)]) + b''.join(struct.pack('>BBBqq', b, lo, hi, s, len(d)) for (b, lo, hi), s, d in zip(INTERVALS, starts, subs))
        return b'mapsforge binary OSM' + struct.pack('>i', len(h)) + h

    size = len(header(0, [0] * len(subs)))
    starts = [size + sum(len(d) for d in subs[:i]) for i in range(len(subs))]
    data = header(size + sum(len(d) for d in subs), starts) + b''.join(subs)
    open(out, 'wb').write(data)

if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
