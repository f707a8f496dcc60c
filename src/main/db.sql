-- Schema of src/main/assets/db.sqlite, the database com.telnetro.io.DatabaseHelper copies on the first run.
-- Rebuild: rm -f src/main/assets/db.sqlite && sqlite3 src/main/assets/db.sqlite < src/main/db.sql
-- calendars lacks calendarLastSync, calendarSyncInterval, fbShare, gPlusShare (and hasBought):
-- SplashActivity adds them by ALTER TABLE on the first start.
PRAGMA user_version = 1;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE calendars (
  _id                 INTEGER PRIMARY KEY AUTOINCREMENT,
  calendarUID         TEXT,
  calendarPurchaseSKU TEXT,
  calendarID          INTEGER,
  calendarURL         TEXT,
  calendarName        TEXT
);
CREATE TABLE caches (
  _id                  INTEGER PRIMARY KEY AUTOINCREMENT,
  cacheURL             TEXT,
  cacheDeleteTimestamp INTEGER
);
CREATE TABLE templates (
  _id          INTEGER PRIMARY KEY AUTOINCREMENT,
  templateName TEXT,
  templateData TEXT
);
CREATE TABLE autos (
  _id       INTEGER PRIMARY KEY AUTOINCREMENT,
  autoWhen  TEXT,
  autoQuery TEXT,
  autoType  TEXT,
  autoValue TEXT
);
