-- Main POI database of app 1443 (lang en): the imaginary city of Belgrove near 55.75 N, 37.62 E.
-- Built into src/main/assets/en/main.sqlite by make_main_db.py; the local server (E2) serves that file.
-- Tables and columns are the ones the app reads (database/*.java and the queries in the screens).

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- version.sqlite: >1 extended marker columns, >=3 FTS name search, >=5 msa_search address search,
-- >=7 Yelp/Foursquare import and the map-list history fallback.
CREATE TABLE version (sqlite INTEGER);
INSERT INTO version VALUES (7);

CREATE TABLE main_menu (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url, title, type, url, buttons_order INTEGER, button_id INTEGER, updated BOOL);
INSERT INTO main_menu (icon_url, title, type, url, buttons_order, button_id, updated) VALUES
 ('', 'Sights', 'separator', '', 1, 1, 0),
 ('http://api.portal.example/images/icon_museums.png', 'Museums', 'map', '101', 2, 101, 0),
 ('http://api.portal.example/images/icon_parks.png', 'Parks', 'map', '102', 3, 102, 0),
 ('http://api.portal.example/images/icon_cafes.png', 'Cafes', 'map', '103', 4, 103, 0),
 ('http://api.portal.example/images/icon_shops.png', 'Shops', 'map', '104', 5, 104, 0),
 ('', 'Services', 'separator', '', 6, 2, 0),
 ('http://api.portal.example/images/icon_search.png', 'Search', 'search', '', 7, 3, 0),
 ('http://api.portal.example/images/icon_about.png', 'About Belgrove', 'static', 'http://api.portal.example/pages/1443/about', 8, 4, 0),
 ('http://api.portal.example/images/icon_shop.png', 'Souvenir shop', 'product', 'http://api.portal.example/shop/1443/products', 9, 5, 0),
 ('http://api.portal.example/images/icon_routes.png', 'My routes', 'route', '', 10, 6, 0),
 ('http://api.portal.example/images/icon_flights.png', 'Flights', 'flights', '', 11, 7, 0),
 ('http://api.portal.example/images/icon_offers.png', 'Offers', 'invitation', '', 12, 8, 0),
 ('http://api.portal.example/images/icon_settings.png', 'Settings', 'settings', '', 13, 9, 0);

CREATE TABLE left_menu (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, item_name, item_type, item_url, button_id INTEGER, button_index INTEGER);
INSERT INTO left_menu (item_name, item_type, item_url, button_id, button_index) VALUES
 ('Map', 'main', '', 1, 1),
 ('Museums', 'map', '101', 2, 2),
 ('Categories', 'categories_list', '', 3, 3),
 ('Favorites', 'favorites', '', 4, 4),
 ('About Belgrove', 'static', 'http://api.portal.example/pages/1443/about', 5, 5),
 ('Souvenir shop', 'product', 'http://api.portal.example/shop/1443/products', 6, 6),
 ('Basket', 'busket', '', 7, 7),
 ('Settings', 'settings', '', 8, 8),
 ('Write to us', 'contact_us', 'guide@portal.example', 9, 9);

-- type_id 3/4: attractions (route pickers), 11: cafes (Yelp category), 19: shops (history fallback)
CREATE TABLE map_list (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , map_id INTEGER , map_name TEXT, map_icon TEXT, type_id INTEGER);
INSERT INTO map_list (map_id, map_name, map_icon, type_id) VALUES
 (101, 'Museums', 'http://api.portal.example/images/icon_museums.png', 4),
 (102, 'Parks', 'http://api.portal.example/images/icon_parks.png', 3),
 (103, 'Cafes', 'http://api.portal.example/images/icon_cafes.png', 11),
 (104, 'Shops', 'http://api.portal.example/images/icon_shops.png', 19);

CREATE TABLE author (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , authorId, author, authorUrl, license);
INSERT INTO author (authorId, author, authorUrl, license) VALUES
 ('1', 'Belgrove City Archive', 'http://api.portal.example/pages/1443/archive', 'Text under <a href="http://api.portal.example/pages/1443/license">CC BY-SA</a>'),
 ('2', 'Guide editors', 'http://api.portal.example/pages/1443/about', 'Text by the guide editors');

-- Main markers; tel is written by the Yelp/Foursquare imports.
CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER, ratingPlus INTEGER, ratingMinus INTEGER, tel);
INSERT INTO markers (icon_url, name, latitude, longitude, more_info_url, description, favorite, map_name, map_id, recommended, user_point, server_id, country, city, address, gallery, gallery_author, author, updated, tel_ext, website, email, opening_hours, descriptionUrl, descriptionAuthor, ratingPlus, ratingMinus, tel) VALUES
 ('http://api.portal.example/images/icon_museums.png', 'Museum of River Trade', 55.7512, 37.6184, 'http://api.portal.example/api/point/5001', 'Old warehouses on the embankment tell the story of the river port.', 0, 'Museums', 101, 1, 0, 5001, 'Belgrovia', 'Belgrove', 'Embankment 3', 'http://api.portal.example/images/river_trade.png', 'City Archive', '', 0, '+7 000 100-00-01', 'http://museum.portal.example', 'info@museum.portal.example', '10:00-18:00', 'http://api.portal.example/pages/1443/archive', 1, 12, 1, ''),
 ('http://api.portal.example/images/icon_museums.png', 'Clock Tower Gallery', 55.7546, 37.6251, 'http://api.portal.example/api/point/5002', 'Paintings and clocks in the old town hall tower.', 0, 'Museums', 101, 0, 0, 5002, 'Belgrovia', 'Belgrove', 'Market Square 1', '', '', '', 0, '+7 000 100-00-02', '', '', '11:00-19:00', '', '', 4, 0, ''),
 ('http://api.portal.example/images/icon_parks.png', 'Linden Park', 55.7478, 37.6093, 'http://api.portal.example/api/point/5101', 'A shady park with a pond and a bandstand.', 0, 'Parks', 102, 1, 0, 5101, 'Belgrovia', 'Belgrove', 'Linden Avenue 20', '', '', '', 0, '', '', '', '06:00-23:00', 'http://api.portal.example/pages/1443/about', 2, 7, 0, ''),
 ('http://api.portal.example/images/icon_parks.png', 'Hill Garden', 55.7589, 37.6312, 'http://api.portal.example/api/point/5102', 'Terraces with a view over the river.', 0, 'Parks', 102, 0, 0, 5102, 'Belgrovia', 'Belgrove', 'Hill Street 2', '', '', '', 0, '', '', '', '', '', '', 2, 1, ''),
 ('http://api.portal.example/images/icon_cafes.png', 'Cafe Lantern', 55.7523, 37.6202, 'http://api.portal.example/api/point/5201', 'Coffee and pastries by the square.', 0, 'Cafes', 103, 1, 0, 5201, 'Belgrovia', 'Belgrove', 'Market Square 5', '', '', '', 0, '+7 000 100-00-05', 'http://lantern.portal.example', '', '08:00-22:00', '', '', 9, 2, ''),
 ('http://api.portal.example/images/icon_cafes.png', 'Riverside Tea House', 55.7499, 37.6166, 'http://api.portal.example/api/point/5202', 'Tea on the embankment.', 0, 'Cafes', 103, 0, 0, 5202, 'Belgrovia', 'Belgrove', 'Embankment 11', '', '', '', 0, '+7 000 100-00-06', '', '', '09:00-21:00', '', '', 3, 0, ''),
 ('http://api.portal.example/images/icon_shops.png', 'Old Town Market', 55.7541, 37.6237, 'http://api.portal.example/api/point/5301', 'Covered market with local food and crafts.', 0, 'Shops', 104, 1, 0, 5301, 'Belgrovia', 'Belgrove', 'Market Square 2', '', '', '', 0, '+7 000 100-00-07', '', '', '07:00-20:00', '', '', 5, 1, ''),
 ('http://api.portal.example/images/icon_shops.png', 'Bookshop on Garden Street', 55.7465, 37.6221, 'http://api.portal.example/api/point/5302', 'Maps, guides and postcards.', 0, 'Shops', 104, 0, 0, 5302, 'Belgrovia', 'Belgrove', 'Garden Street 14', '', '', '', 0, '+7 000 100-00-08', '', 'books@portal.example', '10:00-20:00', '', '', 1, 0, '');

CREATE VIRTUAL TABLE markers_virtual USING fts4 (name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, server_id INTEGER, tokenize=unicode61);
INSERT INTO markers_virtual (name, latitude, longitude, server_id) SELECT name, latitude, longitude, server_id FROM markers;

-- msa_search: the address in lower case with street-type words, spaces and hyphens removed
-- (version >= 5 matching); the FTS copy keeps the words apart for prefix MATCH.
CREATE TABLE addr_search (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, latitude FLOAT, longitude FLOAT, msa_address TEXT, msa_search TEXT);
INSERT INTO addr_search (latitude, longitude, msa_address, msa_search) VALUES
 (55.7512, 37.6184, 'Embankment 3', 'embankment3'),
 (55.7499, 37.6166, 'Embankment 11', 'embankment11'),
 (55.7546, 37.6251, 'Market Square 1', 'marketsquare1'),
 (55.7541, 37.6237, 'Market Square 2', 'marketsquare2'),
 (55.7523, 37.6202, 'Market Square 5', 'marketsquare5'),
 (55.7478, 37.6093, 'Linden Avenue 20', 'linden20'),
 (55.7589, 37.6312, 'Hill Street 2', 'hill2'),
 (55.7465, 37.6221, 'Garden Street 14', 'garden14'),
 (55.7452, 37.6260, 'Garden Street 30', 'garden30'),
 (55.7601, 37.6150, 'North-Gate Road 7', 'northgate7');

CREATE VIRTUAL TABLE addr_search_virtual USING fts4 (latitude, longitude, msa_address, msa_search, tokenize=unicode61);
INSERT INTO addr_search_virtual (latitude, longitude, msa_address, msa_search)
 SELECT latitude, longitude, msa_address, lower(replace(msa_address, '-', ' ')) FROM addr_search;

-- Flights: airport(code,name) gives city names, airport_name(code,name) airline names.
CREATE TABLE airport (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, code TEXT, name TEXT);
INSERT INTO airport (code, name) VALUES
 ('BGV', 'Belgrove'), ('KSL', 'Kesselby'), ('ORV', 'Orvale'), ('TMR', 'Tamaris');
CREATE TABLE airport_name (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, code TEXT, name TEXT);
INSERT INTO airport_name (code, name) VALUES
 ('XB', 'Belgrove Air'), ('QK', 'Kestrel Lines'), ('ZO', 'Orva Jet');

CREATE TABLE orders (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , product_id INTEGER NOT NULL , icon_url  NOT NULL , amount INTEGER, product_name , price , sent BOOL);
