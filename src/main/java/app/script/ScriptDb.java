/*
 * Script database built on abstract insert, update, replace, delete, query and execute primitives,
 * which a subclass implements over SQLite. This class writes all the SQL and row maps on top of
 * those primitives. Scripts, characters, character voices, lines and line recordings live in
 * tblScript, tblChr, tblChrVoice, tblScriptLine and tblScriptLineRec, each keyed by scriptId plus
 * a character or line id. initialise upgrades older schemas in a fixed order, because the read
 * methods it reuses (getScripts, getChrs) select the columns that the upgrade adds. Reads build
 * arrays from query rows and often run one more query per row for voices or recordings.
 */
package app.script;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public abstract class ScriptDb {
	/**
	 * Maps column names to values and is passed to insert, update and replace.
	 */
	public static class Values extends HashMap<String, Object> {
		protected Values() {}
	}
	/**
	 * One result row keyed by column name. getInt and getString cast directly, so a value of
	 * another type throws ClassCastException; getBlob logs instead and returns null.
	 */
	public static class Row extends HashMap<String, Object> {
		public Integer getInt(String key) { return (Integer) get(key); }
		public String getString(String key) { return (String) get(key); }
		byte[] getBlob(String key) {
			Object rec = get(key);
			if (rec instanceof byte[]) {
				return (byte[]) rec;
			} else {
				// Logs the class name, or "Null", so a missing recording value can be told apart
				// from one of the wrong type.
				String className = rec == null ? "Null" : rec.getClass().getName();

				FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.ERROR, "getBlob with className:" + className);
				return null;
			}
		}
	}
	public static class RowList extends ArrayList<Row> { }

	public abstract void beginTransaction();
	public abstract void commitTransaction();
	protected abstract void insert(String table, String nullColumnHack, Values values);
	protected abstract int update(String table, Values values, String selection);
	protected abstract boolean replace(String table, Values values);
	protected abstract int delete(String table, String selection);
	protected abstract RowList query(String sql);
	protected abstract void execute(String sql);

	public static ScriptDb instance;
	public static Boolean pendingLanguage = false;
	public static Boolean pendingSeq = false;
	public static Boolean pendingChrSeq = false;
	
	/**
	 * Default character names loaded from string resources by the constructor; they are static, so
	 * each new ScriptDb overwrites them.
	 */
	public static String DEFAULT_NAME_999;
	public static String DEFAULT_NAME_998;
	public static String meChrName;
	public static String DEFAULT_NAME_996;

	public static String DEFAULT_NAME_997;
	public static String unassignedChrNameExport;

	/**
	 * The logging helper and ResourceProvider.instance must already be set, because both are used
	 * straight away.
	 */
	public ScriptDb() {
		FentavexUtil.instance.writeTrace("entered");
		DEFAULT_NAME_999 = ResourceProvider.instance.getString3(R.string.db_notes_chr_name);
		DEFAULT_NAME_998 = ResourceProvider.instance.getString3(R.string.db_scene_chr_name);
		meChrName = ResourceProvider.instance.getString3(R.string.db_me_chr_name);
		DEFAULT_NAME_996 = ResourceProvider.instance.getString3(R.string.db_other_chr_name);
		DEFAULT_NAME_997 = ResourceProvider.instance.getString3(R.string.db_unassigned_chr_name_display);
		unassignedChrNameExport = ResourceProvider.instance.getString3(R.string.db_unassigned_chr_name_export);
	}

	private void fixLineSeq() {
		UIScript.ScriptInfo[] scripts = getScripts();

		for (UIScript.ScriptInfo scriptInfo: scripts) {
			UIScript.LineData[] lines = loadLines(scriptInfo.scriptId, false);

			for (int i = 0; i < lines.length; ++i) {
				updateLineSeq(scriptInfo.scriptId, lines[i].lineId, i);
			}
		}
	}

	/**
	 * Deletes every script whose name contains the marker text, with one deleteScripts call per
	 * match.
	 */
	private void deleteTutorialScripts() {
		UIScript.ScriptInfo[] scripts = getScripts();

		for (UIScript.ScriptInfo scriptInfo: scripts) {
			if (scriptInfo.name.contains("SWIPE LEFT FOR MENU")) {
				this.deleteScripts(new Integer[] {scriptInfo.scriptId});
			}
		}
	}

	/**
	 * Sets one script's position in the list; any row count other than one goes to the diagnostics
	 * dump with the script id.
	 */
	private void updateScriptSeq(int scriptId, int scriptSeq) {
		Values iv = new Values();
		iv.put("scriptSeq", scriptSeq);

		int rows = update("tblScript", iv, "scriptId = " + scriptId);
		if (rows != 1) {
			FentavexUtil.instance.dumpDiagnostics(FentavexUtil.LogLevel.ERROR, "FentavexDb.scriptUpdateSeq rows is not 1. scriptId=" + scriptId + " rows=" + rows , scriptId);
		}
	}

	/**
	 * The array index becomes the sequence number, so the first script gets 0.
	 */
	private void updateScriptSeqs(UIScript.ScriptInfo[] scripts) {
		for (int i = 0; i < scripts.length; ++i) {
			updateScriptSeq(scripts[i].scriptId, i);
		}
	}

	/**
	 * SQLite's ADD COLUMN leaves existing rows NULL in the new column, so each upgrade caller
	 * refills it straight afterwards.
	 */
	private void addColumn(String table, String columnName, String columnType) {
		execute("Alter Table " + table +
					" Add Column " + columnName + " " + columnType);
	}
	private boolean hasColumn(String table, String columnName) {
		RowList rows = query("PRAGMA table_info(" + table + ")");
		boolean result = false;
		
		for (Row row: rows) {
			if (row.getString("name").equals(columnName)) {
				result = true;
				break;
			}
		}

		return result;
	}
	/**
	 * count(*) always returns exactly one row, so get(0) exists; the result is true for a count of
	 * one or more.
	 */
	private boolean tableExists(String table) {
		RowList rows = query("SELECT count(*) " +
				"FROM sqlite_master " +
				"WHERE type='table' " +
				"AND name='" + table + "';");

		return rows.get(0).getInt("count(*)") > 0;
	}
	/**
	 * The key allows one voice per character per engine, which is what lets updateCharacter's
	 * replace overwrite an engine's voice.
	 */
	private void createChrVoiceTable() {
		execute("CREATE TABLE tblChrVoice(" +
					"scriptId INTEGER NOT NULL, " +
					"chrId INTEGER NOT NULL, " +
					"engineId TEXT NOT NULL, " +
					"voiceCode TEXT NOT NULL, " +
					" PRIMARY KEY(scriptId, chrId, engineId) " +
					"FOREIGN KEY(scriptId, chrId) REFERENCES tblChr(scriptId, chrId) ON DELETE CASCADE" +
					")");
	}
	/**
	 * Adds chrSeq and numbers each script's characters by case-insensitive name, e.g. "bob",
	 * "Alice", "Carl" become Alice 0, bob 1, Carl 2. getChrs runs here while every chrSeq is still
	 * NULL, so the sort, not the query order, sets the numbering.
	 */
	private void upgradeChrSeq() {
		addColumn("tblChr", "chrSeq", "INTEGER");
		UIScript.ScriptInfo scripts[] = getScripts();

		for (UIScript.ScriptInfo script: scripts) {
			int scriptId = script.scriptId;
			UIScript.CharacterData[] chrs = getChrs(scriptId);
			
			Arrays.sort(chrs, new ChrNameComparator());
			updateChrSeqs(scriptId, chrs);
		}
	}
	/**
	 * Adds all missing columns before anything reads scripts. getScripts orders by scriptSeq and
	 * getScript selects languageCode and countryCode, so a read before they exist would fail.
	 */
	private void upgradeScriptTable() {
			boolean needLanguage;
			boolean needSeq;

			needLanguage = !hasColumn("tblScript", "languageCode");
			needSeq = !hasColumn("tblScript", "scriptSeq");

			if (needLanguage) {
				addColumn("tblScript", "languageCode", "TEXT");
				addColumn("tblScript", "countryCode", "TEXT");
			}
			if (needSeq) {
				addColumn("tblScript", "scriptSeq", "INTEGER");

				UIScript.ScriptInfo[] scripts = getScripts();
				
				// The first order is by name, ignoring case; for example "beta" and "Alpha" get 1
				// and 0.
				Arrays.sort(scripts, new ScriptNameComparator());
				updateScriptSeqs(scripts);
			}
			if (needLanguage) {
				// Every existing script is tagged with the device's current default locale;
				// updateScript also writes the name back unchanged.
				Locale locale = Locale.getDefault();
				UIScript.ScriptInfo[] scripts = getScripts();

				for (UIScript.ScriptInfo scriptInfo : scripts) {
					updateScript(scriptInfo.scriptId, scriptInfo.name, locale);
				}
			}
	}
	/**
	 * Builds one entry per tblChrVoice row, putting the engine id in the entry's language slot and
	 * the voice code in its value. insertCharacter and updateCharacter read entries back the same
	 * way.
	 */
	private UIScript.LocalizedNames loadChrVoices(int scriptId, int chrId) {
		String selection =
				"Select " +
						" engineId, voiceCode " +
				"From tblChrVoice " +
				"Where scriptId=" + scriptId + " And chrId=" + chrId;

		ArrayList<Row> rows = query(selection);
		UIScript.LocalizedNames voices = new UIScript.LocalizedNames();
		
		for (int i = 0; i < rows.size(); ++i) {
			Row row = rows.get(i);
			
			voices.add(new UIScript.LocalizedName(row.getString("engineId"), row.getString("voiceCode")));
		}
		return voices;
	}
	private void resetChrColor(int scriptId, UIScript.CharacterData chr) {
		Values chrv = new Values();

		// The colour comes from the name alone through colorForName and replaces whatever colour
		// was stored.
		chrv.put("color", FentavexUtil.colorForName(chr.name));
		int rows = update("tblChr", chrv, "scriptId = " + scriptId + " and chrId = " + chr.chrId);

		if (rows != 1) {
			FentavexUtil.instance.checkWithId(false,"FentavexDb.chrResetColor rows is not 1. scriptId:" + scriptId + " chrId:" + chr.chrId + " rows=" + rows, scriptId);
		}
	}
	private void updateChrSeq(int scriptId, int chrId, int chrSeq) {
		Values chrv = new Values();

		chrv.put("chrSeq", chrSeq);

		int rows = update("tblChr", chrv, "scriptId = " + scriptId + " and chrId = " + chrId);
		if (rows != 1) {
			FentavexUtil.instance.checkWithId(false, "FentavexDb.chrUpdateSeq rows is not 1. scriptId:" + scriptId + " chrId:" + chrId + " rows=" + rows, scriptId);
		}
	}
	/**
	 * chrIds must hold at least one id, because get(0) throws on an empty list. For script 5 and
	 * ids 3 and 7 the clause reads scriptId = 5 and chrId in (3,7).
	 */
	private void deleteChrIds(int scriptId, ArrayList<Integer> chrIds) {
		String clause = "scriptId = " + scriptId + " and chrId in (";

		clause += Integer.toString(chrIds.get(0));
		
		for (int i = 1; i < chrIds.size(); ++i) {
			clause += "," + chrIds.get(i);
		}
		clause += ")";
		
		delete("tblChr", clause);
	}
	/**
	 * Recolours every character of every script from its name; initialise runs this only when the
	 * upgrade welcome flag is set.
	 */
	private void resetChrColors() {
		UIScript.ScriptInfo[] scripts = getScripts();

		for (UIScript.ScriptInfo script: scripts) {
			int scriptId = script.scriptId;
			UIScript.CharacterData[] chrs = getChrs(scriptId);

			resetChrColorsFor(scriptId, chrs);
		}
	}
	private void resetChrColorsFor(int scriptId, UIScript.CharacterData[] chrs) {
		for (int i = 0; i < chrs.length; ++i) {
			resetChrColor(scriptId, chrs[i]);
		}
	}
	private void updateChrSeqs(int scriptId, UIScript.CharacterData[] chrs) {
		for (int i = 0; i < chrs.length; ++i) {
			updateChrSeq(scriptId, chrs[i].chrId, i);
		}
	}
	/**
	 * Unlike deleteChrIds, this returns early on an empty list. Ids 4 and 9 in script 2 give
	 * scriptId = 2 and lineId in (4,9).
	 */
	private void deleteLineIds(int scriptId, ArrayList<Integer> lineIds) {
		if (lineIds.size() == 0) {
			return;
		}

		String clause = "scriptId = " + scriptId + " and lineId in (";

		clause += Integer.toString(lineIds.get(0));

		for (int i = 1; i < lineIds.size(); ++i) {
			clause += "," + lineIds.get(i);
		}
		clause += ")";

		delete("tblScriptLine", clause);
	}
	// Old databases numbered lines from 10001; such rows need renumbering.
	private boolean hasLegacyLineSeq() {
		// Only existence matters, so Limit 1 stops at the first match.
		RowList rows = query("Select * From tblScriptLine Where lineSeq = 10001 Limit 1");

		return rows.size() != 0;
	}
	private void updateLineSeq(int scriptId, int lineId, int lineSeq) {
		Values liv = new Values();

		liv.put("lineSeq", lineSeq);

		int rows = update("tblScriptLine", liv, "scriptId = " + scriptId + " and lineId = " + lineId);
		if (rows != 1) {
			FentavexUtil.instance.checkWithId(false,"FentavexDb.lineUpdateSeq rows is not 1. scriptId:" + scriptId + " lineId:" + lineId + " rows=" + rows, scriptId);
		}
	}
	/**
	 * Returns lines in lineSeq order and queries tblScriptLineRec once per line for its recording,
	 * which is null when there is none. With fillSpeaker false the speaker field stays null.
	 */
	public UIScript.LineData[] loadLines(int scriptId, boolean fillSpeaker) {
		String message =
				"Select " +
						"lineId, line, chrId " +
				"From tblScriptLine " +
				"Where scriptId=" + scriptId + " " +
				"order by lineSeq";

		ArrayList<Row> rows = query(message);
		UIScript.LineData[] lines = new UIScript.LineData[rows.size()];

		for (int i = 0; i < rows.size(); ++i) {
			Row row = rows.get(i);
			
			lines[i] = new UIScript.LineData(row.getInt("lineId"), row.getInt("chrId"), row.getString("line"), null, getLineRec(scriptId, row.getInt("lineId")),
					false);
		}

		if (!fillSpeaker) {
			return lines;
		}

		// Lines before the first scene line fall under "Scene 1". Each scene line then names
		// itself and every line after it until the next scene; for example A, scene "Act 2", B
		// gives Scene 1, Act 2, Act 2.
		String lastSpeaker = "Scene 1";

		for (int i = 0; i < lines.length; ++i) {
			UIScript.LineData line = lines[i];

			// type 998 starts a new scene; its text names the scene
			if (line.type == 998) {
				lastSpeaker = line.text;
			}
			line.speaker = lastSpeaker;
		}
		return lines;
	}
	// Brings an older database schema and its data up to date.
	protected void initialise() {
		// A missing voice table marks a pre-upgrade database; the upgrade welcome flag triggers the
		// tutorial deletion and colour reset below.
		if (!tableExists("tblChrVoice")) {
			ChrPrefs.instance.setUpgradeWelcomePending(true);
			createChrVoiceTable();
		}
		// The script columns must exist before upgradeChrSeq, which lists scripts through
		// getScripts and so needs scriptSeq and languageCode.
		if (!hasColumn("tblScript", "languageCode") || !hasColumn("tblScript", "scriptSeq")) {
			upgradeScriptTable();
		}
		// Must run before the tutorial and colour steps, because getChrs orders by chrSeq.
		if (!hasColumn("tblChr", "chrSeq")) {
			upgradeChrSeq();
		}
		// Runs when the flag is set, which the voice-table check above does for a database that
		// lacked tblChrVoice; ChrPrefs keeps the flag in memory until it is cleared.
		if (ChrPrefs.instance.isUpgradeWelcomePending()) {
			deleteTutorialScripts();
			resetChrColors();
		}
		// Renumbering runs last, so scripts already removed as tutorials are not renumbered.
		if (hasLegacyLineSeq()) {
			fixLineSeq();
		}
	}
	/**
	 * Returns null and only writes a trace when no row matches. The locale stays null for a row
	 * with no languageCode, and the two Count subqueries give the script's line and character
	 * totals.
	 */
	public UIScript.ScriptInfo getScript(int scriptId) {
		String selection =
				"Select " +
						" scriptId, scriptName, languageCode, countryCode, " +
						"(Select Count(*) from tblScriptLine b Where a.scriptId = b.scriptId) as lineCount, " +
						"(Select Count(*) from tblChr b Where a.scriptId = b.scriptId) as chrCount " +
				"From tblScript a " +
				"Where scriptId=" + scriptId;

		ArrayList<Row> rows = query(selection);
		int rowsize = rows.size();

		// More than one row is reported, but the first row is still used.
		if (rowsize > 1) {
			FentavexUtil.instance.checkWithId(false,"FentavexDb.scriptGet rows > 2. scriptId=" + scriptId + " rows=" + rowsize, scriptId);
		}

		UIScript.ScriptInfo result = null;
		
		if (rowsize == 0) {
			FentavexUtil.instance.writeTrace("IOScript not found. scriptId=" + scriptId + " rows=" + rowsize);
		} else {
			Row row = rows.get(0);
			String languageCode = row.getString("languageCode");

			Locale locale = null;

			if (languageCode != null) {
				locale = new Locale(languageCode, row.getString("countryCode"));
			}

			result =
					new UIScript.ScriptInfo(
							row.getInt("scriptId"), row.getString("scriptName"), locale, row.getInt("lineCount"),
							row.getInt("chrCount")
					);
		}

		return result;
	}
	/**
	 * locale must not be null; its language and country codes are stored, e.g. en and US for
	 * en_US, and the id is written as a decimal string.
	 */
	public void insertScript(int scriptId, String scriptName, Locale locale) {
		Values iv = new Values();
		
		iv.put("scriptId", Integer.toString(scriptId));
		iv.put("scriptName", scriptName);
		iv.put("languageCode", locale.getLanguage());
		iv.put("countryCode", locale.getCountry());

		insert("tblScript", null, iv);
	}
	/**
	 * Package-private; upgradeScriptTable also uses it to fill in the locale of existing scripts.
	 */
	void updateScript(int scriptId, String scriptName, Locale locale) {
		Values iv = new Values();

		iv.put("scriptName", scriptName);
		iv.put("languageCode", locale.getLanguage());
		iv.put("countryCode", locale.getCountry());
		int rows = update("tblScript", iv, "scriptId = " + scriptId);

		if (rows != 1) {
			FentavexUtil.instance.checkWithId(false,"FentavexDb.scriptUpdate rows is not 1. scriptId=" + scriptId + " rows=" + rows, scriptId);
		}
	}
	/**
	 * scriptIds must not be empty; the schema cascades the delete to the script's other rows.
	 */
	public void deleteScripts(Integer[] scriptIds) {
		// For example, ids 3 and 8 give scriptId in (3,8).
		String selection = "scriptId in (" + Integer.toString(scriptIds[0]);
		
		for (int i = 1; i < scriptIds.length; ++i) {
			selection += "," + scriptIds[i];
		}
		selection += ")";
		delete("tblScript", selection);
	}
	/**
	 * Reads the ids in scriptSeq order, then loads each script with getScript, which is one extra
	 * query per script.
	 */
	public UIScript.ScriptInfo[] getScripts() {
		String selection = "Select scriptId from tblScript Order By scriptSeq";
		
		ArrayList<Row> rows = query(selection);

		UIScript.ScriptInfo[] scripts = new UIScript.ScriptInfo[rows.size()];

		for (int i = 0; i < rows.size(); ++i) {
			Row row = rows.get(i);

			scripts[i] = getScript(row.getInt("scriptId"));
		}
		return scripts;
	}
	/**
	 * The list position becomes each script's scriptSeq, so getScripts next returns scripts in
	 * this order.
	 */
	void saveScriptOrder(ArrayList<UIScript.ScriptEntry> entries) {
		for (int i = 0; i < entries.size(); ++i) {
			updateScriptSeq(entries.get(i).info.scriptId, i);
		}
	}
	/**
	 * Warns when tblSystem does not hold exactly one row but still reads the first; with no rows,
	 * get(0) throws IndexOutOfBoundsException.
	 */
	public int getSchemaVersion() {
		String selection = "Select  editionCurrent From tblSystem";
		
		ArrayList<Row> rows = query(selection);

		int rowsize = rows.size();
		
		if (rowsize != 1) {
			FentavexUtil.instance.writeLog(FentavexUtil.LogLevel.WARNING, "FentavexDb.systemEditionGet rows is not 1. Rows=" + rowsize);
		}
		return rows.get(0).getInt("editionCurrent");
	}
	public void setSchemaVersion(int editionCurrent) {
		Values iv = new Values();

		iv.put("editionCurrent", editionCurrent);

		// An empty selection updates every row of tblSystem, so the check expects the table to
		// hold a single row.
		int rows = update("tblSystem", iv, "");

		if (rows != 1) {
			FentavexUtil.instance.check(false, "FentavexDb.systemEditionUpdate rows is not 1. Rows=" + rows);
		}
	}
	void deleteCharacter(int scriptId, int chrId) {
		ArrayList<Integer> chrIds = new ArrayList<Integer>();

		chrIds.add(chrId);
		deleteChrIds(scriptId, chrIds);
	}
	/**
	 * True only for exactly one match; duplicates are reported and give false.
	 */
	boolean hasChr(int scriptId, int chrId) {
		String selection = "Select  chrId From tblChr Where scriptId=" + scriptId + " and chrId = " + chrId;

		ArrayList<Row> rows = query(selection);

		if (rows.size() > 1) {
			FentavexUtil.instance.checkWithId(false,"FentavexDb.chrExists rows > 1. chrId=" + chrId + " rows=" + rows.size(), scriptId);
		}
		return rows.size() == 1;
	}
	/**
	 * chrSelf and chrType must not be null here, because they are unboxed; they are stored as "1"
	 * or "0". The same map is cleared and reused to add one tblChrVoice row per voice. Returns the
	 * caller's chrId unchanged.
	 */
	public int insertCharacter(int scriptId, int chrId, int chrSeq, String chrShortName, int color, UIScript.LocalizedNames voices, int pitch,
						 int speed, Boolean chrSelf, Boolean chrType) {
		Values chrv = new Values();

		chrv.put("scriptId", scriptId);
		chrv.put("chrId", chrId);
		chrv.put("chrSeq", chrSeq);
		chrv.put("chrShortName", chrShortName);
		chrv.put("color", color);
		chrv.put("pitch", pitch);
		chrv.put("speed", speed);
		chrv.put("chrSelf", chrSelf ? "1" : "0");
		chrv.put("chrType", chrType ? "1" : "0");

		insert("tblChr", null, chrv);
		
		for (int i = 0; i < voices.size(); ++i) {
			chrv.clear();
			chrv.put("scriptId", scriptId);
			chrv.put("chrId", chrId);
			chrv.put("engineId", voices.get(i).language);
			chrv.put("voiceCode", voices.get(i).value);

			insert("tblChrVoice", null, chrv);
		}
		return chrId;
	}	
	/**
	 * A null name or flag, or a zero colour, pitch or speed, leaves the stored value alone, so
	 * zero cannot be written for those fields; chrSeq is always written.
	 */
	void updateCharacter(int scriptId, int chrId, int chrSeq, String chrShortName, int color, UIScript.LocalizedNames voices, int pitch,
				   int speed, Boolean chrSelf, Boolean chrType) {
		Values chrv = new Values();

		chrv.put("chrSeq", chrSeq);
		if (chrShortName != null) {
			chrv.put("chrShortName", chrShortName);
		}
		if (color != 0) {
			chrv.put("color", color);
		}
		if (pitch != 0) {
			chrv.put("pitch", pitch);
		}
		if (speed != 0) {
			chrv.put("speed", speed);
		}
		if (chrSelf != null) {
			chrv.put("chrSelf", chrSelf ? "1" : "0");
		}
		if (chrType != null) {
			chrv.put("chrType", chrType ? "1" : "0");
		}
		String selection = "scriptId = " + scriptId + " And   chrId = " + chrId;
		int rows = update("tblChr", chrv, selection);

		if (rows != 1) {
			FentavexUtil.instance.checkWithId(false,"FentavexDb.chrUpdate rows is not 1. chrId=" + chrId + " rows=" + rows, scriptId);
		}
		// Voices are written with replace, so an engine already present is overwritten through the
		// (scriptId, chrId, engineId) key, and engines missing from the list keep their old voice.
		// A failed replace is dumped with its index.
		for (int i = 0; i < voices.size(); ++i) {
			chrv.clear();
			chrv.put("scriptId", scriptId);
			chrv.put("chrId", chrId);
			chrv.put("engineId", voices.get(i).language);
			chrv.put("voiceCode", voices.get(i).value);

			if (!replace("tblChrVoice", chrv)) {
				FentavexUtil.instance.dumpDiagnostics(FentavexUtil.LogLevel.ERROR, "FentavexDb.chrUpdate voiceReplace failed chrId=" +
						chrId + " voiceSeq=" + i, scriptId);
			}
		}
	}		
	/**
	 * Characters come back in chrSeq order, with a separate voice query for each. chrSelf and
	 * chrType count as true only for a stored value of 1.
	 */
	public UIScript.CharacterData[] getChrs(int scriptId) {
		String query =
				"Select " + 
						" chrId as _id, chrId, chrShortName, color, pitch, speed, chrSelf, chrType, " +
						"(Select Count(*) from tblScriptLine b Where a.scriptId = b.scriptId and a.chrId = b.chrId) as lineCount " +
				"From tblChr a " +
				"Where scriptId=" + scriptId + " " +
				"Order By chrSeq";
		ArrayList<Row> rows = query(query);

		UIScript.CharacterData[] chrs = new UIScript.CharacterData[rows.size()];
		
		for (int i = 0; i < rows.size(); ++i) {
			Row row = rows.get(i);

			int chrId = row.getInt("chrId");

			chrs[i] = new UIScript.CharacterData(chrId, row.getString("chrShortName"), row.getInt("color"), row.getInt("chrSelf") == 1,
					loadChrVoices(scriptId, chrId), row.getInt("pitch"), row.getInt("speed"), row.getInt("chrType") == 1,
					false);
		}
		return chrs;
	}		
	void deleteLine(int scriptId, int lineId) {
		ArrayList<Integer> lineIds = new ArrayList<Integer>();

		lineIds.add(lineId);
		deleteLineIds(scriptId, lineIds);
	}
	/**
	 * Null when no row matches, when more than one row matches, or when the column does not hold a
	 * byte array.
	 */
	public byte[] getLineRec(int scriptId, int lineId) {
		String query = "Select rec From tblScriptLineRec Where scriptId = " + scriptId + " And lineId = " + lineId;

		ArrayList<Row> rows = query(query);
		byte[] rec = null;

		if (rows.size() == 1) {
			rec = rows.get(0).getBlob("rec");
		}
		return rec;
	}		
	public void insertLineRow(int scriptId, int lineId, int lineSeq, int chrId, String line) {
		Values liv = new Values();
		
		liv.put("scriptId", scriptId);
		liv.put("lineId", lineId);
		liv.put("lineSeq", lineSeq);
		liv.put("chrId", chrId);
		liv.put("line", line);

		insert("tblScriptLine", null, liv);
	}
	/**
	 * True only when exactly one recording row was removed, so a line with no recording gives
	 * false.
	 */
	boolean deleteLineRecord(int scriptId, int lineId) {
		String selection = "scriptId = " + scriptId + " And   lineId = " + lineId;
		
		return delete("tblScriptLineRec", selection) == 1;
	}
	/**
	 * Updates first and inserts only when no row matched, adding the key columns to the same map.
	 * A null or empty rec is logged but still written. Returns false only when the update touched
	 * more than one row.
	 */
	public boolean updateLineRecord(int scriptId, int lineId, byte[] rec) {
		if (rec == null || rec.length == 0) {
			FentavexUtil.instance.dumpDiagnostics(FentavexUtil.LogLevel.ERROR, "lineRecInsertOrUpdate rec " +
					(rec == null ? "null" : "zero length"), scriptId);
		}
		Values liv = new Values();
		
		String selection = "scriptId = " + scriptId + " And   lineId = " + lineId;
		
		liv.put("rec", rec);
		int rows = update("tblScriptLineRec", liv, selection);
		
		if (rows == 0) {
			liv.put("scriptId", scriptId);
			liv.put("lineId", lineId);
			
			insert("tblScriptLineRec", null, liv);
			return true;
		}
		
		if (rows != 1) {
			return false;
		}
		return true;
	}		
	void updateLineRow(int scriptId, int lineId, int lineSeq, int chrId, String line) {
		Values liv = new Values();

		// The sequence and character id are passed as decimal strings.
		liv.put("lineSeq", Integer.toString(lineSeq));
		liv.put("chrId", Integer.toString(chrId));
		liv.put("line", line);

		String selection = "scriptId = " + scriptId + " And   lineId = " + lineId;

		int rows = update("tblScriptLine", liv, selection);

		if (rows != 1) {
			FentavexUtil.instance.checkWithId(false,"FentavexDb.lineUpdate rows affected is not 1. lineId:" + lineId + " rows=" + rows, scriptId);
		}
	}
	
	/**
	 * Orders scripts by name ignoring case; used only for the first scriptSeq numbering in
	 * upgradeScriptTable.
	 */
	private static class ScriptNameComparator implements Comparator<UIScript.ScriptInfo> {
		public int compare(UIScript.ScriptInfo lhs, UIScript.ScriptInfo rhs) {
			return lhs.name.compareToIgnoreCase(rhs.name);
		}
	}
	
	/**
	 * The same case-insensitive name order for characters, used by upgradeChrSeq.
	 */
	private static class ChrNameComparator implements Comparator<UIScript.CharacterData> {
		public int compare(UIScript.CharacterData lhs, UIScript.CharacterData rhs) {
			return lhs.name.compareToIgnoreCase(rhs.name);
		}
	}
}
