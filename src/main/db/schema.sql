-- Schema of the database that SqliteDb copies from the asset fentavex.sqlite.mp3 on first run.
-- ScriptDb.initialise() adds the language, country and sequence columns. tblChrVoice is here, since a
-- database without it is one from before version 5 (the upgrade welcome).
-- A script's characters, lines and recordings go with it, and a line's recording with the line.
CREATE TABLE tblScript (scriptId INTEGER PRIMARY KEY, scriptName TEXT);
CREATE TABLE tblChr (scriptId INTEGER NOT NULL, chrId INTEGER NOT NULL, chrShortName TEXT, color INTEGER,
  pitch INTEGER, speed INTEGER, chrSelf INTEGER, chrType INTEGER, PRIMARY KEY (scriptId, chrId),
  FOREIGN KEY (scriptId) REFERENCES tblScript (scriptId) ON DELETE CASCADE);
CREATE TABLE tblScriptLine (scriptId INTEGER NOT NULL, lineId INTEGER NOT NULL, lineSeq INTEGER, chrId INTEGER,
  line TEXT, PRIMARY KEY (scriptId, lineId),
  FOREIGN KEY (scriptId) REFERENCES tblScript (scriptId) ON DELETE CASCADE);
CREATE TABLE tblScriptLineRec (scriptId INTEGER NOT NULL, lineId INTEGER NOT NULL, rec BLOB,
  PRIMARY KEY (scriptId, lineId),
  FOREIGN KEY (scriptId, lineId) REFERENCES tblScriptLine (scriptId, lineId) ON DELETE CASCADE);
CREATE TABLE tblChrVoice (scriptId INTEGER NOT NULL, chrId INTEGER NOT NULL, engineId TEXT NOT NULL,
  voiceCode TEXT NOT NULL, PRIMARY KEY (scriptId, chrId, engineId),
  FOREIGN KEY (scriptId, chrId) REFERENCES tblChr (scriptId, chrId) ON DELETE CASCADE);
CREATE TABLE tblSystem (editionCurrent INTEGER);
INSERT INTO tblSystem (editionCurrent) VALUES (0);
PRAGMA user_version = 2;
