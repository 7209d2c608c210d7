/*
 * Keeps one encrypted SQLCipher database in the app cache directory and serves it through a single
 * instance returned by storage(Context). Construction opens the file and runs an integrity check,
 * then adds any missing columns and tables; a damaged or unreadable file is deleted and replaced
 * by the bundled cache.db. Most public methods follow one pattern: a null login becomes the login
 * of the most recent active session, the SQL is built with String.format and escaped literals, and
 * the outcome is returned as a boolean or as rows mapped from column name to string. Users, option
 * groups, per-login pricings, pending requests, request history, payment history and saved
 * addresses sit in separate tables tied together by the login. saveUser must create the user row
 * before profile updates or requests can use it.
 */
package com.teldedex.taxinapoli.classes.database;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.teldedex.taxinapoli.classes.SSU;
import com.teldedex.taxinapoli.classes.config.ConfigBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the open database handle and every query run against it. The password field and the
 * request type codes are inherited through ConfigBase rather than declared here.
 */
public class Database extends ConfigBase {
    
    /**
     * Request status flags are distinct powers of two (1, 2, 4, 8), so historyWithFilters can test
     * several of them in one mask. For example PROCESSING | ACCEPTED = 3 selects both.
     * historyRequestStatus returns exactly one of them.
     */
    public static final int HISTORY_STATUS_ACCEPTED = 2;
    public static final int HISTORY_STATUS_ARCHIVED = 4;
    public static final int HISTORY_STATUS_CANCELLED = 8;
    public static final int HISTORY_STATUS_PROCESSING = 1;
    /**
     * Type flags for the typeMask argument of historyWithFilters. A mask of 3 selects both normal
     * requests and reservations, and 0 applies no type condition.
     */
    public static final int HISTORY_TYPE_REQUEST = 1;
    public static final int HISTORY_TYPE_RESERVATION = 2;
    /**
     * Payment outcomes returned by historyPaymentStatus, also powers of two from 1 to 16. How they
     * follow from the four stored flags is traced at that method.
     */
    public static final int PAYMENT_STATUS_ACCEPTED = 4;
    public static final int PAYMENT_STATUS_COMPLETE = 8;
    public static final int PAYMENT_STATUS_ERROR = 16;
    public static final int PAYMENT_STATUS_POST_REJECTED = 2;
    public static final int PAYMENT_STATUS_PRE_REJECTED = 1;
    
    /**
     * Shared instance, created lazily by storage(Context) and kept for the life of the process.
     */
    private static Database singleton = null;
    /**
     * Context passed to the first storage call. Contexts passed to later calls are not stored.
     */
    private static Context  singletonContext = null;
    
    /**
     * Handle used by every query in the class. It is null only when the constructor could neither
     * open the existing file nor install the bundled copy.
     */
    private SQLiteDatabase storage;
    
    /**
     * Builds the instance on the first call and returns that same object on every later call,
     * whatever context is passed. The first call does the disk work: loading libraries, checking
     * integrity and possibly copying the bundled database.
     */
    public static Database storage(Context context) {
        if(Database.singleton == null) {
            Database.singletonContext = context;
            Database.singleton = new Database(context);
        }
        return Database.singleton;
    }
    
    private Database(Context context) {
        final long LT = System.currentTimeMillis();
        
        System.out.println("Database -> loadLibs start");
        // SQLCipher's native libraries must be loaded before any SQLiteDatabase call; the elapsed
        // time is printed around the load.
        SQLiteDatabase.loadLibs(context);
        System.out.println("Database -> loadLibs done: " + (System.currentTimeMillis() - LT) + "ms");
        
        // The database lives in the cache directory, which Android may clear when storage runs
        // low. The constructor then finds no file and installs the bundled copy again.
        File databaseFile = new File(context.getCacheDir() + "/cache.db");
        
        // The password moves into a local array, and the shared static field is replaced by an
        // empty array, so the value is read from the field only here. The local copy is still
        // needed on the install path further down.
        char[] DBPassword = kTaxiSQLitePassword;
        kTaxiSQLitePassword = new char[0];
        
        if(databaseFile.exists()) {
            final long integrity_checkLT_start = System.currentTimeMillis();
            System.out.println("Database -> integrity_check start");
            try {
                this.storage = SQLiteDatabase.openOrCreateDatabase(databaseFile.getAbsolutePath(), DBPassword, null);
                // A sound database makes integrity_check return a single row reading ok; otherwise
                // the rows describe the problems found. The first row decides whether the file is
                // kept or deleted.
                Cursor integrity_check = this.storage.rawQuery("pragma integrity_check;", new String[]{});
                while(integrity_check.moveToNext()) {
                    String result = integrity_check.getString(0); /*col: integrity_check*/
                    if(result.equals("ok")) {
                        DBPassword = new char[0]; // integrity check passed: the password copy is no longer needed
                        integrity_check.close();
                        System.out.println("Database -> integrity_check done: " + (System.currentTimeMillis() - integrity_checkLT_start) + "ms");
                        // Schema upgrades run only on this path, after the check passes. A freshly
                        // installed copy below is opened without them. It goes through the check
                        // and the upgrade on the next process start, when the file already exists.
                        performUpgrade();
                        return;
                    }
                    else {
                        integrity_check.close();
                        this.storage.close();
                        // The damaged file is removed so the bundled copy can be written at the
                        // same path. The printed line shows whether the deletion worked.
                        boolean databaseFileDeleted = databaseFile.delete();
                        System.out.println("Database -> integrity_check FAIL: " + (System.currentTimeMillis() - integrity_checkLT_start) + "ms, delete: " + (databaseFileDeleted ? "OK" : "FAIL"));
                    }
                }
            }
            catch(Exception ex) {
                // Any exception while opening or checking, such as a file that is not a database
                // readable with this password, discards the file the same way as a failed check.
                boolean databaseFileDeleted = databaseFile.delete();
                System.out.println("Database -> data corruption: delete " + (databaseFileDeleted ? "OK" : "FAIL"));
            }
        }
        
        // Missing or corrupt database: install the bundled copy.
        final long installDatabaseLT_start = System.currentTimeMillis();
        System.out.println("Database -> cache.db start");
        try {
            // The bundled database is read as a class-path resource and copied in 1024-byte
            // chunks. read returns -1 at end of stream, which ends the loop.
            InputStream in = Database.class.getResourceAsStream("/res/raw/cache.db");
            FileOutputStream out = new FileOutputStream(databaseFile.getAbsolutePath());
            byte[] buff = new byte[1024];
            int b;
            while ((b = in.read(buff)) > 0) {
                out.write(buff, 0, b);
            }
            in.close();
            out.close();
            // The copy is opened with the original password from the shared field. An exception
            // anywhere in the copy or the open is only printed, which leaves storage unset.
            this.storage = SQLiteDatabase.openOrCreateDatabase(databaseFile.getAbsolutePath(), DBPassword, null);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("Database -> cache.db done: " + (System.currentTimeMillis() - installDatabaseLT_start) + "ms");
    }
    
    
    // Adds the columns and tables that older cache databases lack.
    private boolean performUpgrade() {
        final long LT = System.currentTimeMillis();
        boolean result = true;
        System.out.println("Database -> performUpgrade start");
        // Each block below tests for one column or table and adds it only when absent, so the
        // method can run on every start and on any older file without failing on duplicates.
        // Columns added as NOT NULL carry a DEFAULT, because SQLite rejects ALTER TABLE ADD COLUMN
        // NOT NULL without a non-null default. Existing rows receive that default, for example 0
        // for int_utentepuntofissoid.
        if(!this.columnExists("int_utentepuntofissoid", "taxi_utenti")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'int_utentepuntofissoid' INTEGER NOT NULL DEFAULT 0;",
                    "taxi_utenti"
                ));
                // The first block assigns the result and the later blocks AND into it, so one
                // failed block makes the method return false. The constructor does not use the
                // returned value.
                result = (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        // Text columns are added without NOT NULL, so existing rows hold NULL there until a write
        // sets them.
        if(!this.columnExists("var_utenteragionesociale", "taxi_utenti")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'var_utenteragionesociale' TEXT;",
                    "taxi_utenti"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        // The same column name is checked and added separately for the pending table and for the
        // history table. One table having the column says nothing about the other.
        if(!this.columnExists("int_richiestapuntofissoid", "taxi_richieste")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'int_richiestapuntofissoid' INTEGER NOT NULL DEFAULT 0;",
                    "taxi_richieste"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        // History rows get the same column as pending rows, because saveRequestInHistory copies
        // int_richiestapuntofissoid from the JSON into taxi_richiestestorico.
        if(!this.columnExists("int_richiestapuntofissoid", "taxi_richiestestorico")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'int_richiestapuntofissoid' INTEGER NOT NULL DEFAULT 0;",
                    "taxi_richiestestorico"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        // The columns from here through var_richiestavalutazionetxt are all written by
        // saveRequestInHistory. Three of them are REAL, so that method formats those values as
        // decimal literals.
        if(!this.columnExists("int_richiestacancellazione", "taxi_richiestestorico")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'int_richiestacancellazione' INTEGER NOT NULL DEFAULT 0;",
                    "taxi_richiestestorico"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        if(!this.columnExists("flt_richiestavalutazionecorsa", "taxi_richiestestorico")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'flt_richiestavalutazionecorsa' REAL NOT NULL DEFAULT 0;",
                    "taxi_richiestestorico"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        if(!this.columnExists("flt_richiestavalutazionetassista", "taxi_richiestestorico")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'flt_richiestavalutazionetassista' REAL NOT NULL DEFAULT 0;",
                    "taxi_richiestestorico"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        if(!this.columnExists("flt_richiestavalutazioneservizio", "taxi_richiestestorico")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'flt_richiestavalutazioneservizio' REAL NOT NULL DEFAULT 0;",
                    "taxi_richiestestorico"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        if(!this.columnExists("int_richiestatassistasgradito", "taxi_richiestestorico")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'int_richiestatassistasgradito' INTEGER NOT NULL DEFAULT 0;",
                    "taxi_richiestestorico"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        if(!this.columnExists("var_richiestavalutazionetxt", "taxi_richiestestorico")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'var_richiestavalutazionetxt' TEXT;",
                    "taxi_richiestestorico"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        if(!this.columnExists("int_richiestaindirizzopreferito", "taxi_richieste")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'int_richiestaindirizzopreferito' INTEGER NOT NULL DEFAULT 0;",
                    "taxi_richieste"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        // taxi_tariffe is created with the composite key (int_tariffaid, ext_utentelogin). Each
        // login therefore keeps its own pricings, and INSERT OR REPLACE in savePricing overwrites
        // only that login's row for the same id.
        if(!this.tableExists("taxi_tariffe")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "CREATE TABLE \"%s\" ("
                        + "`int_tariffaid` INTEGER NOT NULL, "
                        + "`var_tariffanome` TEXT, "
                        + "`int_tariffaprezzo` INTEGER NOT NULL DEFAULT 0, "
                        + "`ext_utentelogin` TEXT NOT NULL, "
                        + "PRIMARY KEY (`int_tariffaid`,`ext_utentelogin`)"
                    + ")",
                    "taxi_tariffe"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        // Pending and history tables both gain var_richiestatariffa, which holds the pricing
        // selection as JSON text from the fixed-point save methods.
        if(!this.columnExists("var_richiestatariffa", "taxi_richieste")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'var_richiestatariffa' TEXT;",
                    "taxi_richieste"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        if(!this.columnExists("var_richiestatariffa", "taxi_richiestestorico")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'var_richiestatariffa' TEXT;",
                    "taxi_richiestestorico"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        // These two user columns are filled by saveUserProfile from its billingId and billingType
        // arguments.
        if(!this.columnExists("int_utenteconvenzioneid", "taxi_utenti")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'int_utenteconvenzioneid' INTEGER NOT NULL DEFAULT 0;",
                    "taxi_utenti"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        if(!this.columnExists("var_utenteconvenzionetipo", "taxi_utenti")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'var_utenteconvenzionetipo' TEXT;",
                    "taxi_utenti"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        // int_richiestapagata is read as an integer by saveRequestInHistory; a value missing from
        // the JSON is stored as 0.
        if(!this.columnExists("int_richiestapagata", "taxi_richiestestorico")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'int_richiestapagata' INTEGER NOT NULL DEFAULT 0;",
                    "taxi_richiestestorico"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        // taxi_pagamentistorico uses the composite key (int_pagamentoid, ext_utentelogin), which
        // lets INSERT OR IGNORE in savePaymentInHistory skip payments already stored for that
        // login. The NUMERIC date columns receive the longs read from JSON, or 0.
        if(!this.tableExists("taxi_pagamentistorico")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "CREATE TABLE \"%s\" ("
                        + "`int_pagamentoid`"                   + "INTEGER NOT NULL,"
                        + "`var_pagamentosiglataxi`"            + "TEXT NOT NULL,"
                        + "`dbl_pagamentoimporto`"              + "REAL,"
                        + "`int_pagamentoinviato`"              + "INTEGER NOT NULL DEFAULT 0,"
                        + "`int_pagamentoesitato`"              + "INTEGER NOT NULL DEFAULT 0,"
                        + "`int_pagamentoaccettato`"            + "INTEGER NOT NULL DEFAULT 0,"
                        + "`var_pagamentoaccettatodescrizione`" + "TEXT,"
                        + "`int_pagamentoaccettatodata`"        + "NUMERIC,"
                        + "`int_pagamentocompletato`"           + "INTEGER NOT NULL DEFAULT 0,"
                        + "`var_pagamentocompletatodescrizione`"+ "TEXT,"
                        + "`int_pagamentocompletatodata`"       + "NUMERIC,"
                        + "`ext_utentelogin`"                   + "TEXT NOT NULL,"
                        + "PRIMARY KEY(int_pagamentoid,ext_utentelogin)"
                    + ")",
                    "taxi_pagamentistorico"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        // These three history columns feed historyRequestStatus and the status filters of
        // historyWithFilters (the cancellation code), or store a response time as NUMERIC.
        if(!this.columnExists("var_richiestaesito", "taxi_richiestestorico")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'var_richiestaesito' TEXT;",
                    "taxi_richiestestorico"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        if(!this.columnExists("var_richiestasiglataxiannullata", "taxi_richiestestorico")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'var_richiestasiglataxiannullata' TEXT;",
                    "taxi_richiestestorico"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        if(!this.columnExists("int_richiestadatarisposta", "taxi_richiestestorico")) {
            try {
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    "ALTER TABLE `%s` ADD COLUMN 'int_richiestadatarisposta' NUMERIC;",
                    "taxi_richiestestorico"
                ));
                result &= (SEXEC.executeUpdateDelete() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
        }
        
        System.out.println("Database -> performUpgrade done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    private boolean columnExists(String column, String table) {
        boolean exists = false;
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> columnExists start");
        try {
            // The table name is formatted into backticks rather than bound; callers in this class
            // pass only fixed table names.
            String statement = String.format("PRAGMA table_info(`%s`);", table);
            Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
            while(resultSet.moveToNext() && !exists) {
                int resultColumnCount = resultSet.getColumnCount();
                for(int i = 0; i < resultColumnCount; i++) {
                    String key = resultSet.getColumnName(i);
                    String val = resultSet.getString(i);
                    if("name".equals(key) && column.equals(val)) {
                        exists = true;
                        break;
                    }
                }
            }
            resultSet.close();
        }
        catch(Exception ex) {
            exists = false;
            ex.printStackTrace();
        }
        System.out.println("Database -> columnExists done: " + (System.currentTimeMillis() - LT) + "ms");
        return exists;
    }
    
    /**
     * Looks the name up in sqlite_master, which lists each schema object with its type and name. A
     * row of type table whose name equals the argument means the table exists. No row, or an
     * exception, gives false.
     */
    private boolean tableExists(String table) {
        boolean exists = false;
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> tableExists start");
        try {
            // The name is compared as an exact string, both by = in SQLite (binary collation) and
            // by equals in the loop.
            String statement = String.format("SELECT name FROM sqlite_master WHERE type='table' AND name='%s';", table);
            Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
            while(resultSet.moveToNext() && !exists) {
                int resultColumnCount = resultSet.getColumnCount();
                for(int i = 0; i < resultColumnCount; i++) {
                    String key = resultSet.getColumnName(i);
                    String val = resultSet.getString(i);
                    if("name".equals(key) && table.equals(val)) {
                        exists = true;
                        break;
                    }
                }
            }
            resultSet.close();
        }
        catch(Exception ex) {
            exists = false;
            ex.printStackTrace();
        }
        System.out.println("Database -> tableExists done: " + (System.currentTimeMillis() - LT) + "ms");
        return exists;
    }
    
    
    /**
     * Stores the credentials and session id for a login and stamps int_utentedata with the current
     * Unix time in seconds. That makes this user the one userByActiveSession picks. A null login
     * is first replaced by the active session's login. When the insert conflicts with an existing
     * row on a unique key, SQLite deletes that row and inserts a new one. Columns not listed here
     * then return to their defaults, including the profile fields written by saveUserProfile.
     */
    public boolean saveUser(String login, String password, String PHPSESSID) {
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> saveUser start");
        boolean result;
        try {
            // sqlEscapeString wraps each value in single quotes and doubles any quote inside it,
            // so each %s slot receives a complete SQL string literal. Locale.US keeps %d as plain
            // ASCII digits.
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    Locale.US,
                    "INSERT OR REPLACE INTO `%s` (var_utentelogin, var_utentepassword, var_utentesessioneid, int_utentedata) VALUES (%s, %s, %s, %d);",
                    "taxi_utenti",
                    DatabaseUtils.sqlEscapeString(login),
                    DatabaseUtils.sqlEscapeString(password),
                    DatabaseUtils.sqlEscapeString(PHPSESSID),
                    (Calendar.getInstance().getTimeInMillis() / 1000L)
            ));
            // executeInsert returns the new row id, or -1 when nothing was inserted, so a value
            // above 0 reports success.
            result = (SEXEC.executeInsert() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        System.out.println("Database -> saveUser done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Moves int_utentedata of the row holding this session id to the current time in seconds. That
     * row becomes the newest and is the one userByActiveSession returns. Returns false when no row
     * has this session id.
     */
    public boolean saveUserLoginTimestamp(String PHPSESSID) {
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> saveUserLoginTimestamp start");
        boolean result;
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    Locale.US,
                    "UPDATE `%s` SET int_utentedata = %d WHERE var_utentesessioneid = %s;",
                    "taxi_utenti",
                    (Calendar.getInstance().getTimeInMillis() / 1000L),
                    DatabaseUtils.sqlEscapeString(PHPSESSID)
            ));
            result = (SEXEC.executeUpdateDelete() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        System.out.println("Database -> saveUserLoginTimestamp done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Picks the user whose session id is non-empty and whose int_utentedata is largest, so the
     * latest saveUser or saveUserLoginTimestamp wins when several rows qualify. A NULL session id
     * fails length(...) > 0 because length(NULL) is NULL. Every column comes back as a string, SQL
     * NULL as null. The map is empty when no row qualifies, and callers reading var_utentelogin
     * from it then get null.
     */
    public HashMap<String, String> userByActiveSession() {
        HashMap<String, String> result = new HashMap<>();
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> userByActiveSession start");
        String statement = String.format(
            "SELECT * FROM `%s` WHERE length(var_utentesessioneid) > 0 ORDER BY int_utentedata DESC LIMIT 1;",
            "taxi_utenti"
        );
        Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
        // LIMIT 1 allows at most one pass, so the map never mixes columns of two users.
        while(resultSet.moveToNext()) {
            int resultColumnCount = resultSet.getColumnCount();
            for(int i = 0; i < resultColumnCount; i++) {
                String key = resultSet.getColumnName(i);
                String val = resultSet.getString(i);
                result.put(key ,val);
            }
        }
        resultSet.close();
        System.out.println("Database -> userByActiveSession done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Uses the same selection rule as userByActiveSession but returns only int_utentepuntofissoid
     * and var_utenteragionesociale. A row still holding the defaults added by performUpgrade gives
     * {int_utentepuntofissoid="0", var_utenteragionesociale=null}.
     */
    public HashMap<String, String> fixedPointByActiveSession() {
        HashMap<String, String> result = new HashMap<>();
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> fixedPointByActiveSession start");
        String statement = String.format(
            "SELECT int_utentepuntofissoid, var_utenteragionesociale FROM `%s` WHERE length(var_utentesessioneid) > 0 ORDER BY int_utentedata DESC LIMIT 1;",
            "taxi_utenti"
        );
        Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
        while(resultSet.moveToNext()) {
            int resultColumnCount = resultSet.getColumnCount();
            for(int i = 0; i < resultColumnCount; i++) {
                String key = resultSet.getColumnName(i);
                String val = resultSet.getString(i);
                result.put(key ,val);
            }
        }
        resultSet.close();
        System.out.println("Database -> fixedPointByActiveSession done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Clears pending requests, request history and every user row, each step whatever the one
     * before returned. Returns true only when every step deleted something.
     */
    public boolean performLogout() {
        // All three steps must delete at least one row for the method to return true. A logout
        // with no pending requests therefore reports false even though nothing failed.
        boolean result = true;
        result = result && this.purgePendingRequests();
        result &= this.purgeRequestHistory();
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> performLogout start");
        try {
            // Deleting every user row removes the active session. Afterwards userByActiveSession
            // returns an empty map, and the methods that default the login see null. Option,
            // pricing, payment and address rows are not touched here.
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                "DELETE FROM `%s`;",
                "taxi_utenti"
            ));
            result &= (SEXEC.executeUpdateDelete() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        System.out.println("Database -> performLogout done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    
    /**
     * Replaces the stored option catalogue with the given array. Both tables are emptied first,
     * then each group object and its nested Ret_ListOptionsByGroupID options are inserted. Entries
     * that are skipped leave the result unchanged, and any failed insert makes it false.
     */
    public boolean saveOptionsAndGroups(JSONArray optionsAndGroups) {
        boolean result = true;
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> saveOptionsAndGroups start");
        
        // The purge result is ignored, because emptying tables that are already empty reports
        // false.
        this.purgeOptionsAndGroups(); // clean up
        
        for(int gi = 0, gn = optionsAndGroups.length(); gi < gn; gi++) {
            JSONObject group                  = SSU.ifsetJSONObject(optionsAndGroups, gi);
            String     var_opzionigrupponome = SSU.ifsetString(group, "TXDescrizione");
            int        int_opzionigruppoid   = SSU.ifsetInteger(group, "IDCaratCorseGruppo");
            int        int_opzionigruppopredefinito = SSU.ifsetInteger(group, "ValDefault");
            
            // The code treats Integer.MAX_VALUE from SSU.ifsetInteger as a missing number, so a
            // group is stored only when it has a non-empty name and both numbers. Example:
            // {TXDescrizione: "A", IDCaratCorseGruppo: 3, ValDefault: 0} becomes the group row (3,
            // "A", 0).
            if(
                var_opzionigrupponome.length() > 0 &&
                int_opzionigruppoid           != Integer.MAX_VALUE &&
                int_opzionigruppopredefinito  != Integer.MAX_VALUE
            ) {
                result &= this.saveOptionsGroup(var_opzionigrupponome, int_opzionigruppoid, int_opzionigruppopredefinito);
            }
            
            // Options are walked even when the group row was skipped, and each stores the group id
            // read above as ext_opzionigruppoid. Example: the option {TXDesAppCliente: "B",
            // IDCaratCorsa: 7} under group 3 becomes the option row (7, "B", 3).
            JSONArray options = SSU.ifsetJSONArray(group, "Ret_ListOptionsByGroupID");
            for(int oi = 0, on = options.length(); oi < on; oi++) {
                JSONObject option          = SSU.ifsetJSONObject(options, oi);
                String     var_opzionenome = SSU.ifsetString(option, "TXDesAppCliente");
                int        int_opzionevalore = SSU.ifsetInteger(option, "IDCaratCorsa");
                
                if(
                    var_opzionenome.length() > 0 &&
                    int_opzionevalore       != Integer.MAX_VALUE
                ) {
                    result &= this.saveOption(var_opzionenome, int_opzionevalore, int_opzionigruppoid);
                }
            }
        }
        
        System.out.println("Database -> saveOptionsAndGroups done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Empties taxi_opzioni, then taxi_opzionigruppi. Each DELETE counts as success only when it
     * removed rows, so two empty tables give false although nothing failed. An exception in the
     * first step does not stop the second.
     */
    public boolean purgeOptionsAndGroups() {
        boolean result = true;
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> purgeOptionsAndGroups start");
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                "DELETE FROM `%s`;",
                "taxi_opzioni"
            ));
            result = (SEXEC.executeUpdateDelete() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                "DELETE FROM `%s`;",
                "taxi_opzionigruppi"
            ));
            result &= (SEXEC.executeUpdateDelete() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        System.out.println("Database -> purgeOptionsAndGroups done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Inserts one group row. INSERT OR REPLACE makes a repeated key overwrite the earlier row
     * instead of failing. Returns false on an exception or when no row id comes back.
     */
    private boolean saveOptionsGroup(
        String var_opzionigrupponome,
        int    int_opzionigruppoid,
        int    int_opzionigruppopredefinito
    ) {
        boolean result;
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                Locale.US,
                "INSERT OR REPLACE INTO `%s` (int_opzionigruppoid, var_opzionigrupponome, int_opzionigruppopredefinito) VALUES (%d, %s, %d);",
                "taxi_opzionigruppi",
                int_opzionigruppoid,
                DatabaseUtils.sqlEscapeString(var_opzionigrupponome),
                int_opzionigruppopredefinito
            ));
            result = (SEXEC.executeInsert() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        return result;
    }
    
    /**
     * Inserts one option, using the IDCaratCorsa value as int_opzioneid and linking it to its
     * group through ext_opzionigruppoid. availableOptionsInGroup later selects on that link. A
     * repeated key replaces the earlier row.
     */
    private boolean saveOption(
        String var_opzionenome,
        int    int_opzionevalore,
        int    int_opzionigruppoid
    ) {
        boolean result;
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                Locale.US,
                "INSERT OR REPLACE INTO `%s` (int_opzioneid, var_opzionenome, ext_opzionigruppoid) VALUES (%d, %s, %d);",
                "taxi_opzioni",
                int_opzionevalore,
                DatabaseUtils.sqlEscapeString(var_opzionenome),
                int_opzionigruppoid
            ));
            result = (SEXEC.executeInsert() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        return result;
    }
    
    
    // Returns a linked list with all the available groups.
    // Fields: int_opzionigruppoid, var_opzionigrupponome, int_opzionigruppopredefinito.
    public LinkedList<HashMap<String, Object>> availableGroups() {
        // Values are read with getString, so numeric columns come back as strings such as "3". The
        // maps are typed Object but hold only strings or null.
        LinkedList<HashMap<String, Object>> result = new LinkedList<>();
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> availableGroups start");
        String statement = String.format(
            "SELECT * FROM `%s` ORDER BY int_opzionigruppoid ASC;",
            "taxi_opzionigruppi"
        );
        Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
        while(resultSet.moveToNext()) {
            HashMap<String, Object> rs = new HashMap<>();
            int resultColumnCount = resultSet.getColumnCount();
            for(int i = 0; i < resultColumnCount; i++) {
                String key = resultSet.getColumnName(i);
                String val = resultSet.getString(i);
                rs.put(key ,val);
            }
            result.add(rs);
        }
        resultSet.close();
        System.out.println("Database -> availableGroups done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    // Returns a linked list with all the available options in the specified group.
    // Fields: int_opzioneid, var_opzionenome, ext_opzionigruppoid.
    public LinkedList<HashMap<String, Object>> availableOptionsInGroup(HashMap<String, Object> group) {
        LinkedList<HashMap<String, Object>> result = new LinkedList<>();
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> availableOptionsInGroup start");
        // The group id goes through toString and Integer.valueOf, so a map from availableGroups
        // holding "3" and a map holding the Integer 3 both work. A missing key throws
        // NullPointerException; a non-numeric value throws NumberFormatException.
        int int_opzionigruppoid = Integer.valueOf(group.get("int_opzionigruppoid").toString());
        String statement = String.format(
            Locale.US,
            "SELECT * FROM `%s` WHERE ext_opzionigruppoid = %d ORDER BY int_opzioneid ASC;",
            "taxi_opzioni",
            int_opzionigruppoid
        );
        Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
        while(resultSet.moveToNext()) {
            HashMap<String, Object> rs = new HashMap<>();
            int resultColumnCount = resultSet.getColumnCount();
            for(int i = 0; i < resultColumnCount; i++) {
                String key = resultSet.getColumnName(i);
                String val = resultSet.getString(i);
                rs.put(key ,val);
            }
            result.add(rs);
        }
        resultSet.close();
        System.out.println("Database -> availableOptionsInGroup done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    
    /**
     * Replaces one login's pricings. The login defaults to the active session's, that login's rows
     * are deleted, and each entry with a non-empty Destinazione, an IDCorsa and an MNImporto is
     * inserted. MAX_VALUE from the SSU getters marks a missing number. Rows of other logins stay
     * untouched, because both the purge and the inserts are filtered by login. Returns false if
     * any insert failed.
     */
    public boolean savePricings(String login, JSONArray pricings) {
        boolean result = true;
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> savePricings start");
        
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        
        // The purge result is ignored, since a login with no earlier pricings reports false there.
        this.purgePricings(login); // clean up
        
        // Example: {Destinazione: "D", IDCorsa: 5, MNImporto: 12.5} is stored by savePricing as
        // (5, "D", 1250, login). An entry with an empty Destinazione is skipped and does not
        // change the result.
        for(int pi = 0, pn = pricings.length(); pi < pn; pi++) {
            JSONObject pricing = SSU.ifsetJSONObject(pricings, pi);
            String     var_tariffanome = SSU.ifsetString(pricing, "Destinazione");
            int        int_tariffaid   = SSU.ifsetInteger(pricing, "IDCorsa");
            double     int_tariffaprezzo = SSU.ifsetDouble(pricing, "MNImporto");
            
            if(
                var_tariffanome.length() > 0 &&
                int_tariffaid != Integer.MAX_VALUE &&
                int_tariffaprezzo != Double.MAX_VALUE
            ) {
                result &= this.savePricing(login, var_tariffanome, int_tariffaid, int_tariffaprezzo);
            }
        }
        
        System.out.println("Database -> savePricings done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Example: a price of 12.5 is stored as 1250. The price is rounded to the nearest hundredth,
     * so 19.99 becomes 1999 and 12.349 becomes 1235.
     */
    private boolean savePricing(
        String login,
        String var_tariffanome,
        int    int_tariffaid,
        double int_tariffaprezzo
    ) {
        // savePricings already passes a resolved login; this fallback applies the same
        // active-session rule when a null reaches this method.
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        boolean result;
        try {
            long sqlite_price = Math.round(int_tariffaprezzo * 100d); // prices are stored as INTEGER hundredths in sqlite
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                Locale.US,
                "INSERT OR REPLACE INTO `%s` (int_tariffaid, var_tariffanome, int_tariffaprezzo, ext_utentelogin) VALUES (%d, %s, %d, %s);",
                "taxi_tariffe",
                int_tariffaid,
                DatabaseUtils.sqlEscapeString(var_tariffanome),
                sqlite_price,
                DatabaseUtils.sqlEscapeString(login)
            ));
            result = (SEXEC.executeInsert() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        return result;
    }
    
    /**
     * Deletes the pricing rows of one login, the active session's when login is null. Returns
     * false when the login had no rows, as on a first sync.
     */
    public boolean purgePricings(String login) {
        boolean result = true;
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> purgePricings start");
        
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                "DELETE FROM `%s` WHERE ext_utentelogin = %s;",
                "taxi_tariffe",
                DatabaseUtils.sqlEscapeString(login)
            ));
            result = (SEXEC.executeUpdateDelete() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        System.out.println("Database -> purgePricings done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    
    // Returns a linked list with all the available pricings for the specified login.
    // Fields: int_tariffaid, var_tariffanome, int_tariffaprezzo, ext_utentelogin.
    public LinkedList<HashMap<String, Object>> availablePricings(String login) {
        // Prices come back as stored, in hundredths and as strings: "1250" stands for a price of
        // 12.5. Rows are ordered by int_tariffaid.
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        LinkedList<HashMap<String, Object>> result = new LinkedList<>();
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> availablePricings start");
        String statement = String.format(
            "SELECT * FROM `%s` WHERE ext_utentelogin = %s ORDER BY int_tariffaid ASC;",
            "taxi_tariffe",
            DatabaseUtils.sqlEscapeString(login)
        );
        Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
        while(resultSet.moveToNext()) {
            HashMap<String, Object> rs = new HashMap<>();
            int resultColumnCount = resultSet.getColumnCount();
            for(int i = 0; i < resultColumnCount; i++) {
                String key = resultSet.getColumnName(i);
                String val = resultSet.getString(i);
                rs.put(key ,val);
            }
            result.add(rs);
        }
        resultSet.close();
        System.out.println("Database -> availablePricings done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    
    /**
     * Updates the profile columns of an existing user row found by login, so saveUser must already
     * have created that row. With no matching row the UPDATE changes nothing and the method
     * returns false. The booleans are stored as 1 or 0: confirmed_email true and confirmed_phone
     * false give int_utenteconfermaemail = 1 and int_utenteconfermacellulare = 0. int_utentedata
     * is not touched, so the choice of active session stays the same.
     */
    public boolean saveUserProfile(
        String login,
        String first_name,
        String last_name,
        String email,
        String email_prefix,
        String phone,
        boolean confirmed_email,
        boolean confirmed_phone,
        int fixedPointId,
        String fixedPointName,
        int billingId,
        String billingType
    ) {
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> saveUserProfile start");
        boolean result;
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                Locale.US,
                "UPDATE `%s` SET var_utentenome = %s, var_utentecognome = %s, int_utentepuntofissoid = %d, var_utenteragionesociale = %s, int_utenteconvenzioneid = %d, var_utenteconvenzionetipo = %s, var_utenterecapitoemail = %s, var_utenterecapitocellulareprefisso = %s, var_utenterecapitocellulare = %s, int_utenteconfermaemail = %d, int_utenteconfermacellulare = %d WHERE var_utentelogin = %s;",
                "taxi_utenti",
                DatabaseUtils.sqlEscapeString(first_name),
                DatabaseUtils.sqlEscapeString(last_name),
                fixedPointId,
                DatabaseUtils.sqlEscapeString(fixedPointName),
                billingId,
                DatabaseUtils.sqlEscapeString(billingType),
                DatabaseUtils.sqlEscapeString(email),
                DatabaseUtils.sqlEscapeString(email_prefix),
                DatabaseUtils.sqlEscapeString(phone),
                (confirmed_email ? 1 : 0),
                (confirmed_phone ? 1 : 0),
                DatabaseUtils.sqlEscapeString(login)
            ));
            result = (SEXEC.executeUpdateDelete() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        System.out.println("Database -> saveUserProfile done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    
    /**
     * Creates a pending immediate request for the active user. The id is the next free one for
     * that login; name, phone and email are copied from the user row; the chosen options are
     * stored as JSON text. On success the new id is written into pendingRequestId[0], which
     * callers pass as a one-element array. Returns true when a row was inserted.
     */
    public boolean saveRequest(
        Address address,
        int sub_thoroughfare,
        LatLng cameraTarget,
        String notes,
        LinkedList<HashMap<String, Object>> optionsAndGroupsSelection,
        boolean favorite,
        int[] pendingRequestId
    ) {
        HashMap<String, String> user = this.userByActiveSession();
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> saveRequest start");
        
        // A missing name part or phone part appears as the text null, because String.format and +
        // both turn a null String into "null". For example, prefix "39" with a null number gives
        // "39null".
        String ext_utentelogin              = user.get("var_utentelogin");
        // The id is computed before the insert, per login, from taxi_richieste alone;
        // nextPendingRequestId shows the rule.
        int    int_richiestaid              = this.nextPendingRequestId(ext_utentelogin);
        
        String var_richiestaindirizzostrada = address.getThoroughfare();    // Via / Piazza / Strada
        String var_richiestaindirizzocomune = address.getLocality();        // Comune
        String var_richiestanominativo      = String.format(
            "%s %s", user.get("var_utentenome"), user.get("var_utentecognome")
        );                                                                  // Nominativo: Nome + Spazio + Cognome
        String var_richiestatelefono        =
              user.get("var_utenterecapitocellulareprefisso")               // Telefono: Prefisso
            + user.get("var_utenterecapitocellulare");                      // Telefono: Recapito
        String var_richiestaemail           = user.get("var_utenterecapitoemail"); // Email
        // new JSONArray(Collection) turns each selected map into a JSON object, so a list of two
        // selections becomes text of the form [{...},{...}].
        String var_richiestaopzioni = new JSONArray(optionsAndGroupsSelection).toString();
        
        boolean result;
        try {
            // The address number is inserted quoted, as text ('%s' applied to an int); latitude
            // and longitude go in unquoted as numeric literals. Location.convert formats with the
            // device locale. The replaceAll turns any character other than a digit, minus or dot
            // into a dot, so 40,8518 becomes 40.8518 and stays one SQL number instead of splitting
            // into two values. int_richiestadata is the current Unix time in seconds.
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                Locale.US,
                "INSERT INTO `%s` (int_richiestaid, var_richiestatipo, var_richiestaindirizzostrada, var_richiestaindirizzonumero, var_richiestaindirizzocomune, var_richiestaindirizzonote, dbl_richiestaindirizzolatitudine, dbl_richiestaindirizzolongitudine, int_richiestaindirizzopreferito, int_richiestadata, var_richiestanominativo, var_richiestatelefono, var_richiestaemail, var_richiestaopzioni, ext_utentelogin) VALUES (%d, '%s', %s, '%s', %s, %s, %s, %s, %d, %d, %s, %s, %s, %s, %s);",
                "taxi_richieste",
                int_richiestaid,
                kTaxiRequestTypeNormal,
                DatabaseUtils.sqlEscapeString(var_richiestaindirizzostrada),
                sub_thoroughfare,
                DatabaseUtils.sqlEscapeString(var_richiestaindirizzocomune),
                DatabaseUtils.sqlEscapeString(notes),
                Location.convert(cameraTarget.latitude, Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                Location.convert(cameraTarget.longitude, Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                (favorite? 1 : 0),
                Math.abs(System.currentTimeMillis() / 1000),
                DatabaseUtils.sqlEscapeString(var_richiestanominativo),
                DatabaseUtils.sqlEscapeString(var_richiestatelefono),
                DatabaseUtils.sqlEscapeString(var_richiestaemail),
                DatabaseUtils.sqlEscapeString(var_richiestaopzioni),
                DatabaseUtils.sqlEscapeString(ext_utentelogin)
            ));
            result = (SEXEC.executeInsert() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        
        if(result) {
            // The out value is set only after a successful insert, so a value left in the array by
            // the caller survives a failure.
            pendingRequestId[0] = int_richiestaid;
        }
        
        System.out.println("Database -> saveRequest done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    
    /**
     * Variant of saveRequest for a user bound to a fixed point. No map address is used: street and
     * town are empty strings, the number is 0 and both coordinates are 0. The name is the user's
     * var_utenteragionesociale, the fixed point id comes from the user row (0 when null), and the
     * chosen pricing map is stored as JSON in var_richiestatariffa.
     * int_richiestaindirizzopreferito is not listed, so it takes its column default.
     */
    public boolean saveFixedPointRequest(
        String notes,
        LinkedList<HashMap<String, Object>> optionsAndGroupsSelection,
        HashMap<String, Object> pricingSelection,
        int[] pendingRequestId
    ) {
        HashMap<String, String> user = this.userByActiveSession();
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> saveFixedPointRequest start");
        
        String ext_utentelogin              = user.get("var_utentelogin");
        int    int_richiestaid              = this.nextPendingRequestId(ext_utentelogin);
        
        String var_richiestaindirizzostrada = "";
        String var_richiestaindirizzocomune = "";
        String var_richiestanominativo      = user.get("var_utenteragionesociale");  // Ragione sociale
        int    int_richiestapuntofissoid    = 0;
        if (user.get("int_utentepuntofissoid") == null)
        {
            int_richiestapuntofissoid = 0;
        }
        else
        {
            // Integer.valueOf parses the stored string, so "12" gives 12; a non-numeric value
            // throws before anything is written.
            int_richiestapuntofissoid = Integer.valueOf(user.get("int_utentepuntofissoid"));
        }
        String var_richiestatelefono        =
              user.get("var_utenterecapitocellulareprefisso")               // Telefono: Prefisso
            + user.get("var_utenterecapitocellulare");                      // Telefono: Recapito
        String var_richiestaemail           = user.get("var_utenterecapitoemail"); // Email
        String var_richiestaopzioni = new JSONArray(optionsAndGroupsSelection).toString();
        // new JSONObject(Map) turns the pricing selection into one JSON object, for example a row
        // map from availablePricings with its four columns.
        String var_richiestatariffa = new JSONObject(pricingSelection).toString();
        
        boolean result;
        try {
            // Location.convert(0, ...) produces the zero coordinate in the same sanitized decimal
            // form used for real positions.
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                Locale.US,
                "INSERT INTO `%s` (int_richiestaid, var_richiestatipo, var_richiestaindirizzostrada, var_richiestaindirizzonumero, var_richiestaindirizzocomune, var_richiestaindirizzonote, dbl_richiestaindirizzolatitudine, dbl_richiestaindirizzolongitudine, int_richiestadata, var_richiestanominativo, int_richiestapuntofissoid, var_richiestatelefono, var_richiestaemail, var_richiestaopzioni, var_richiestatariffa, ext_utentelogin) VALUES (%d, '%s', %s, '%s', %s, %s, %s, %s, %d, %s, %d, %s, %s, %s, %s, %s);",
                "taxi_richieste",
                int_richiestaid,
                kTaxiRequestTypeNormal,
                DatabaseUtils.sqlEscapeString(var_richiestaindirizzostrada),
                0,
                DatabaseUtils.sqlEscapeString(var_richiestaindirizzocomune),
                DatabaseUtils.sqlEscapeString(notes),
                Location.convert(0, Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                Location.convert(0, Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                Math.abs(System.currentTimeMillis() / 1000),
                DatabaseUtils.sqlEscapeString(var_richiestanominativo),
                int_richiestapuntofissoid,
                DatabaseUtils.sqlEscapeString(var_richiestatelefono),
                DatabaseUtils.sqlEscapeString(var_richiestaemail),
                DatabaseUtils.sqlEscapeString(var_richiestaopzioni),
                DatabaseUtils.sqlEscapeString(var_richiestatariffa),
                DatabaseUtils.sqlEscapeString(ext_utentelogin)
            ));
            result = (SEXEC.executeInsert() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        
        if(result) {
            pendingRequestId[0] = int_richiestaid;
        }

        System.out.println("Database -> saveFixedPointRequest done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    
    /**
     * Same steps as saveRequest, except that the type is kTaxiRequestTypeReservation and
     * int_richiestadata holds the requested time instead of now. That time is dateTime in whole
     * seconds: a Date with getTime() of 90,500 ms stores 90.
     */
    public boolean saveReservation(
        Address address,
        int sub_thoroughfare,
        LatLng cameraTarget,
        Date dateTime,
        String notes,
        LinkedList<HashMap<String, Object>> optionsAndGroupsSelection,
        boolean favorite,
        int[] pendingRequestId
    ) {
        HashMap<String, String> user = this.userByActiveSession();
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> saveReservation start");
        
        String ext_utentelogin              = user.get("var_utentelogin");
        int    int_richiestaid              = this.nextPendingRequestId(ext_utentelogin);
        
        String var_richiestaindirizzostrada = address.getThoroughfare();    // Via / Piazza / Strada
        String var_richiestaindirizzocomune = address.getLocality();        // Comune
        String var_richiestanominativo      = String.format(
            "%s %s", user.get("var_utentenome"), user.get("var_utentecognome")
        );                                                                  // Nominativo: Nome + Spazio + Cognome
        String var_richiestatelefono        =
              user.get("var_utenterecapitocellulareprefisso")               // Telefono: Prefisso
            + user.get("var_utenterecapitocellulare");                      // Telefono: Recapito
        String var_richiestaemail           = user.get("var_utenterecapitoemail"); // Email
        String var_richiestaopzioni = new JSONArray(optionsAndGroupsSelection).toString();
        
        boolean result;
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                Locale.US,
                "INSERT INTO `%s` (int_richiestaid, var_richiestatipo, var_richiestaindirizzostrada, var_richiestaindirizzonumero, var_richiestaindirizzocomune, var_richiestaindirizzonote, dbl_richiestaindirizzolatitudine, dbl_richiestaindirizzolongitudine, int_richiestaindirizzopreferito, int_richiestadata, var_richiestanominativo, var_richiestatelefono, var_richiestaemail, var_richiestaopzioni, ext_utentelogin) VALUES (%d, '%s', %s, '%s', %s, %s, %s, %s, %d, %d, %s, %s, %s, %s, %s);",
                "taxi_richieste",
                int_richiestaid,
                kTaxiRequestTypeReservation,
                DatabaseUtils.sqlEscapeString(var_richiestaindirizzostrada),
                sub_thoroughfare,
                DatabaseUtils.sqlEscapeString(var_richiestaindirizzocomune),
                DatabaseUtils.sqlEscapeString(notes),
                Location.convert(cameraTarget.latitude, Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                Location.convert(cameraTarget.longitude, Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                (favorite? 1 : 0),
                Math.abs(dateTime.getTime() / 1000),
                DatabaseUtils.sqlEscapeString(var_richiestanominativo),
                DatabaseUtils.sqlEscapeString(var_richiestatelefono),
                DatabaseUtils.sqlEscapeString(var_richiestaemail),
                DatabaseUtils.sqlEscapeString(var_richiestaopzioni),
                DatabaseUtils.sqlEscapeString(ext_utentelogin)
            ));
            result = (SEXEC.executeInsert() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        
        if(result) {
            pendingRequestId[0] = int_richiestaid;
        }
        
        System.out.println("Database -> saveReservation done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    
    /**
     * Combines the fixed-point fields of saveFixedPointRequest with the reservation type and the
     * dateTime seconds of saveReservation. The out-array contract is the same.
     */
    public boolean saveFixedPointReservation(
        Date dateTime,
        String notes,
        LinkedList<HashMap<String, Object>> optionsAndGroupsSelection,
        HashMap<String, Object> pricingSelection,
        int[] pendingRequestId
    ) {
        HashMap<String, String> user = this.userByActiveSession();
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> saveFixedPointReservation start");
        
        String ext_utentelogin              = user.get("var_utentelogin");
        int    int_richiestaid              = this.nextPendingRequestId(ext_utentelogin);
        
        String var_richiestaindirizzostrada = "";
        String var_richiestaindirizzocomune = "";
        String var_richiestanominativo      = user.get("var_utenteragionesociale");  // Ragione sociale
        int    int_richiestapuntofissoid    = 0;
        if (user.get("int_utentepuntofissoid") == null)
        {
            int_richiestapuntofissoid = 0;
        }
        else
        {
            int_richiestapuntofissoid = Integer.valueOf(user.get("int_utentepuntofissoid"));
        }
        
        String var_richiestatelefono        =
              user.get("var_utenterecapitocellulareprefisso")               // Telefono: Prefisso
            + user.get("var_utenterecapitocellulare");                      // Telefono: Recapito
        String var_richiestaemail           = user.get("var_utenterecapitoemail"); // Email
        String var_richiestaopzioni = new JSONArray(optionsAndGroupsSelection).toString();
        String var_richiestatariffa = new JSONObject(pricingSelection).toString();
        
        boolean result;
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                Locale.US,
                "INSERT INTO `%s` (int_richiestaid, var_richiestatipo, var_richiestaindirizzostrada, var_richiestaindirizzonumero, var_richiestaindirizzocomune, var_richiestaindirizzonote, dbl_richiestaindirizzolatitudine, dbl_richiestaindirizzolongitudine, int_richiestadata, var_richiestanominativo, int_richiestapuntofissoid, var_richiestatelefono, var_richiestaemail, var_richiestaopzioni, var_richiestatariffa, ext_utentelogin) VALUES (%d, '%s', %s, '%s', %s, %s, %s, %s, %d, %s, %d, %s, %s, %s, %s, %s);",
                "taxi_richieste",
                int_richiestaid,
                kTaxiRequestTypeReservation,
                DatabaseUtils.sqlEscapeString(var_richiestaindirizzostrada),
                0,
                DatabaseUtils.sqlEscapeString(var_richiestaindirizzocomune),
                DatabaseUtils.sqlEscapeString(notes),
                Location.convert(0, Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                Location.convert(0, Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                Math.abs(dateTime.getTime() / 1000),
                DatabaseUtils.sqlEscapeString(var_richiestanominativo),
                int_richiestapuntofissoid,
                DatabaseUtils.sqlEscapeString(var_richiestatelefono),
                DatabaseUtils.sqlEscapeString(var_richiestaemail),
                DatabaseUtils.sqlEscapeString(var_richiestaopzioni),
                DatabaseUtils.sqlEscapeString(var_richiestatariffa),
                DatabaseUtils.sqlEscapeString(ext_utentelogin)
            ));
            result = (SEXEC.executeInsert() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        
        if(result) {
            pendingRequestId[0] = int_richiestaid;
        }
        
        System.out.println("Database -> saveFixedPointReservation done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    
    /**
     * Returns one more than the highest pending id of the login, or 1 when it has none, because
     * ifnull turns the max of an empty set into 0. For example, ids 2 and 5 give 6. Only
     * taxi_richieste is consulted, so after a purge, or after the highest pending request is
     * deleted, numbering continues from whatever maximum remains. Returns 0 only if the query
     * yields no row.
     */
    private int nextPendingRequestId(String login) {
        int result = 0;
        
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> nextPendingRequestId start");
        String statement = String.format(
            "SELECT (ifnull(max(int_richiestaid), 0) + 1) AS int_richiestaid FROM `%s` WHERE ext_utentelogin = %s;",
            "taxi_richieste",
            DatabaseUtils.sqlEscapeString(login)
        );
        Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
        if(resultSet.moveToNext()) {
            HashMap<String, Object> rs = new HashMap<>();
            int resultColumnCount = resultSet.getColumnCount();
            for(int i = 0; i < resultColumnCount; i++) {
                String key = resultSet.getColumnName(i);
                String val = resultSet.getString(i);
                rs.put(key ,val);
            }
            // The expression is aliased int_richiestaid so it can be read by name from the row
            // map. getString returns the number as text, which parseInt converts.
            result = Integer.parseInt(rs.get("int_richiestaid").toString());
        }
        resultSet.close();
        System.out.println("Database -> nextPendingRequestId done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Returns one pending request of the login as a map from column to string, or an empty map
     * when no row matches.
     */
    public HashMap<String, String> pendingRequest(String login, int pendingRequestId) {
        HashMap<String, String> result = new HashMap<>();
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> pendingRequest start");
        String statement = String.format(
            Locale.US,
            "SELECT * FROM `%s` WHERE int_richiestaid = %d AND ext_utentelogin = %s LIMIT 1;",
            "taxi_richieste",
            pendingRequestId,
            DatabaseUtils.sqlEscapeString(login)
        );
        Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
        while(resultSet.moveToNext()) {
            int resultColumnCount = resultSet.getColumnCount();
            for(int i = 0; i < resultColumnCount; i++) {
                String key = resultSet.getColumnName(i);
                String val = resultSet.getString(i);
                result.put(key ,val);
            }
        }
        resultSet.close();
        System.out.println("Database -> pendingRequest done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Deletes one pending request of the login. Returns false when no row matched, so a second
     * delete of the same id reports false.
     */
    public boolean deletePendingRequest(String login, int pendingRequestId) {
        boolean result = true;
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> deletePendingRequest start");
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                Locale.US,
                "DELETE FROM `%s` WHERE int_richiestaid = %d AND ext_utentelogin = %s;",
                "taxi_richieste",
                pendingRequestId,
                DatabaseUtils.sqlEscapeString(login)
            ));
            result = result && (SEXEC.executeUpdateDelete() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        System.out.println("Database -> deletePendingRequest done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Deletes the pending requests of every login, not only the active one. Returns false when the
     * table was already empty.
     */
    public boolean purgePendingRequests() {
        boolean result = true;
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> purgePendingRequests start");
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                "DELETE FROM `%s`;",
                "taxi_richieste"
            ));
            result = result && (SEXEC.executeUpdateDelete() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        System.out.println("Database -> purgePendingRequests done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    
    /**
     * Returns one stored payment of the login as a map from column to string, or an empty map when
     * the id is unknown.
     */
    public HashMap<String, String> historyPayment(String login, int historyPaymentId) {
        HashMap<String, String> result = new HashMap<>();
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> historyPayment start");
        String statement = String.format(
            Locale.US,
            "SELECT * FROM `%s` WHERE int_pagamentoid = %d AND ext_utentelogin = %s LIMIT 1;",
            "taxi_pagamentistorico",
            historyPaymentId,
            DatabaseUtils.sqlEscapeString(login)
        );
        Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
        while(resultSet.moveToNext()) {
            int resultColumnCount = resultSet.getColumnCount();
            for(int i = 0; i < resultColumnCount; i++) {
                String key = resultSet.getColumnName(i);
                String val = resultSet.getString(i);
                result.put(key ,val);
            }
        }
        resultSet.close();
        System.out.println("Database -> historyPayment done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Deletes the payment history of every login. Returns false when the table was already empty.
     */
    public boolean purgePaymentHistory() {
        boolean result = true;
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> purgePaymentHistory start");
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                "DELETE FROM `%s`;",
                "taxi_pagamentistorico"
            ));
            result = result && (SEXEC.executeUpdateDelete() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        System.out.println("Database -> purgePaymentHistory done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Writes each payment in the array for the active session's login. The result starts false for
     * an empty array and, once false, stays false. Because the save call sits on the right of &&,
     * every later entry is then skipped, not merely counted. Example: for entries [p1, {}, p3], p1
     * is saved, the empty object turns the result false, and p3 is never written.
     */
    public boolean savePaymentHistory(JSONArray history) {
        boolean result = (history.length() > 0);
        HashMap<String, String> user = this.userByActiveSession();
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> savePaymentHistory start");
        
        String ext_utentelogin = user.get("var_utentelogin");
        for(int i = 0, n = history.length(); i < n; i++) {
            JSONObject currentHistory = SSU.ifsetJSONObject(history, i);
            // The non-short-circuit & only folds in the emptiness test; the && on the next line is
            // what stops further saves.
            result = result & (currentHistory.length() > 0);
            result = (result && (result = this.savePaymentInHistory(ext_utentelogin, currentHistory)));
        }
            
        System.out.println("Database -> savePaymentHistory done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Writes one payment without deleting any row. UPDATE OR IGNORE refreshes a row that already
     * has this int_pagamentoid for this login. INSERT OR IGNORE then adds the row when the key
     * (int_pagamentoid, ext_utentelogin) is still free. A missing or zero int_pagamentoid skips the
     * payment and returns false. Numeric fields read as their type's MAX_VALUE count as absent and
     * are stored as 0. Either step succeeding makes the result true. An exception sets it to false,
     * but a later step that succeeds can set it back.
     */
    private boolean savePaymentInHistory(String login, JSONObject payment) {
        boolean result = false;
        
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> savePaymentInHistory start");
        // A zero or missing int_pagamentoid leaves the result false and skips both statements.
        // That false also stops savePaymentHistory from saving the entries after this one.
        int int_pagamentoid                       = SSU.ifsetInteger(payment, "int_pagamentoid");
        if(int_pagamentoid != Integer.MAX_VALUE && int_pagamentoid != 0) {
            String var_pagamentosiglataxi            = SSU.ifsetString(payment, "var_pagamentosiglataxi");
            double dbl_pagamentoimporto              = SSU.ifsetDouble(payment, "dbl_pagamentoimporto");
            if(dbl_pagamentoimporto                  == Double.MAX_VALUE) {dbl_pagamentoimporto = 0F;}
            int    int_pagamentoinviato              = SSU.ifsetInteger(payment, "int_pagamentoinviato");
            if(int_pagamentoinviato                  == Integer.MAX_VALUE) {int_pagamentoinviato = 0;}
            int    int_pagamentoesitato              = SSU.ifsetInteger(payment, "int_pagamentoesitato");
            if(int_pagamentoesitato                  == Integer.MAX_VALUE) {int_pagamentoesitato = 0;}
            int    int_pagamentoaccettato            = SSU.ifsetInteger(payment, "int_pagamentoaccettato");
            if(int_pagamentoaccettato                == Integer.MAX_VALUE) {int_pagamentoaccettato = 0;}
            String var_pagamentoaccettatodescrizione = SSU.ifsetString(payment, "var_pagamentoaccettatodescrizione");
            long   int_pagamentoaccettatodata        = SSU.ifsetLong(payment, "int_pagamentoaccettatodata");
            if(int_pagamentoaccettatodata            == Long.MAX_VALUE) {int_pagamentoaccettatodata = 0;}
            int    int_pagamentocompletato           = SSU.ifsetInteger(payment, "int_pagamentocompletato");
            if(int_pagamentocompletato               == Integer.MAX_VALUE) {int_pagamentocompletato = 0;}
            String var_pagamentocompletatodescrizione = SSU.ifsetString(payment, "var_pagamentocompletatodescrizione");
            long   int_pagamentocompletatodata       = SSU.ifsetLong(payment, "int_pagamentocompletatodata");
            if(int_pagamentocompletatodata           == Long.MAX_VALUE) {int_pagamentocompletatodata = 0;}
            try {
                // DecimalFormat("0.00") follows the device locale and always prints two decimals.
                // The replaceAll turns a decimal comma into a dot, so 12.5 under a comma locale
                // prints "12,50" and is stored as 12.50. The login also appears in the SET list as
                // an escaped literal, so an update leaves the key unchanged.
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    Locale.US,
                    "UPDATE OR IGNORE `%s` SET var_pagamentosiglataxi = %s, dbl_pagamentoimporto = %s, int_pagamentoinviato = %d, int_pagamentoesitato = %d, int_pagamentoaccettato = %d, var_pagamentoaccettatodescrizione = %s, int_pagamentoaccettatodata = %d, int_pagamentocompletato = %d, var_pagamentocompletatodescrizione = %s, int_pagamentocompletatodata = %d, ext_utentelogin = %s WHERE int_pagamentoid = %d AND ext_utentelogin = ?;",
                    "taxi_pagamentistorico",
                    DatabaseUtils.sqlEscapeString(var_pagamentosiglataxi),
                    new DecimalFormat("0.00").format(dbl_pagamentoimporto).replaceAll("[^\\-\\.0-9]", "."),
                    int_pagamentoinviato,
                    int_pagamentoesitato,
                    int_pagamentoaccettato,
                    DatabaseUtils.sqlEscapeString(var_pagamentoaccettatodescrizione),
                    int_pagamentoaccettatodata,
                    int_pagamentocompletato,
                    DatabaseUtils.sqlEscapeString(var_pagamentocompletatodescrizione),
                    int_pagamentocompletatodata,
                    DatabaseUtils.sqlEscapeString(login),
                    int_pagamentoid
                ));
                // Index 1 is the only ? in the statement, the one at the end of the WHERE clause.
                // A ? inside one of the quoted literals is plain text, not a parameter.
                SEXEC.bindString(1, login);
                result = result | (SEXEC.executeInsert() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
            try {
                // INSERT OR IGNORE adds the row only when (int_pagamentoid, login) is free. For a
                // payment that the update above has just refreshed, it inserts nothing.
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    Locale.US,
                    "INSERT OR IGNORE INTO `%s` (int_pagamentoid, var_pagamentosiglataxi, dbl_pagamentoimporto, int_pagamentoinviato, int_pagamentoesitato, int_pagamentoaccettato, var_pagamentoaccettatodescrizione, int_pagamentoaccettatodata, int_pagamentocompletato, var_pagamentocompletatodescrizione, int_pagamentocompletatodata, ext_utentelogin) VALUES (%d, %s, %s, %d, %d, %d, %s, %d, %d, %s, %d, %s);",
                    "taxi_pagamentistorico",
                    int_pagamentoid,
                    DatabaseUtils.sqlEscapeString(var_pagamentosiglataxi),
                    new DecimalFormat("0.00").format(dbl_pagamentoimporto).replaceAll("[^\\-\\.0-9]", "."),
                    int_pagamentoinviato,
                    int_pagamentoesitato,
                    int_pagamentoaccettato,
                    DatabaseUtils.sqlEscapeString(var_pagamentoaccettatodescrizione),
                    int_pagamentoaccettatodata,
                    int_pagamentocompletato,
                    DatabaseUtils.sqlEscapeString(var_pagamentocompletatodescrizione),
                    int_pagamentocompletatodata,
                    DatabaseUtils.sqlEscapeString(login)
                ));
                result = result | (SEXEC.executeInsert() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
            
            System.out.println("Database -> savePaymentInHistory done: " + (System.currentTimeMillis() - LT) + "ms");
        }
        
        return result;
    }
    
    
    /**
     * Returns one history request of the login as a map from column to string, or an empty map
     * when the id is unknown.
     */
    public HashMap<String, String> historyRequest(String login, int historyRequestId) {
        HashMap<String, String> result = new HashMap<>();
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> historyRequest start");
        String statement = String.format(
            Locale.US,
            "SELECT * FROM `%s` WHERE int_richiestaid = %d AND ext_utentelogin = %s LIMIT 1;",
            "taxi_richiestestorico",
            historyRequestId,
            DatabaseUtils.sqlEscapeString(login)
        );
        Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
        while(resultSet.moveToNext()) {
            int resultColumnCount = resultSet.getColumnCount();
            for(int i = 0; i < resultColumnCount; i++) {
                String key = resultSet.getColumnName(i);
                String val = resultSet.getString(i);
                result.put(key ,val);
            }
        }
        resultSet.close();
        System.out.println("Database -> historyRequest done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Deletes the request history of every login. Returns false when the table was already empty.
     */
    public boolean purgeRequestHistory() {
        boolean result = true;
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> purgeRequestHistory start");
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                "DELETE FROM `%s`;",
                "taxi_richiestestorico"
            ));
            result = result && (SEXEC.executeUpdateDelete() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        System.out.println("Database -> purgeRequestHistory done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Same flow as savePaymentHistory, applied to request history. An empty array returns false,
     * and the first empty object or failed save prevents every later entry from being written.
     */
    public boolean saveHistory(JSONArray history) {
        boolean result = (history.length() > 0);
        HashMap<String, String> user = this.userByActiveSession();
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> saveHistory start");
        
        String ext_utentelogin = user.get("var_utentelogin");
        for(int i = 0, n = history.length(); i < n; i++) {
            JSONObject currentHistory = SSU.ifsetJSONObject(history, i);
            result = result & (currentHistory.length() > 0);
            result = result && (result = this.saveRequestInHistory(ext_utentelogin, currentHistory));
        }
            
        System.out.println("Database -> saveHistory done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Stores one history request with the same update-then-insert pair as the payments, keyed by
     * int_richiestaid and login. A missing or zero id skips the entry and returns false. Numeric
     * fields read as MAX_VALUE are stored as 0.
     */
    private boolean saveRequestInHistory(String login, JSONObject request) {
        boolean result = false;
        
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> saveRequestInHistory start");
        int    int_richiestaid                 = SSU.ifsetInteger(request, "int_richiestaid");
        // A zero or missing int_richiestaid returns false without touching the table. That false
        // also ends saving in saveHistory for the remaining entries.
        if(int_richiestaid != Integer.MAX_VALUE && int_richiestaid != 0) {
            String var_richiestatipo               = SSU.ifsetString(request, "var_richiestatipo");
            String var_richiestaindirizzostrada    = SSU.ifsetString(request, "var_richiestaindirizzostrada");
            String var_richiestaindirizzonumero    = SSU.ifsetString(request, "var_richiestaindirizzonumero");
            String var_richiestaindirizzocomune    = SSU.ifsetString(request, "var_richiestaindirizzocomune");
            String var_richiestaindirizzonote      = SSU.ifsetString(request, "var_richiestaindirizzonote");
            // Coordinates read as missing become 0 and are later written through Location.convert,
            // like the positions of new requests.
            double dbl_richiestaindirizzolatitudine  = SSU.ifsetDouble(request, "dbl_richiestaindirizzolatitudine");
            if(dbl_richiestaindirizzolatitudine      == Double.MAX_VALUE) {dbl_richiestaindirizzolatitudine = 0F;}
            double dbl_richiestaindirizzolongitudine = SSU.ifsetDouble(request, "dbl_richiestaindirizzolongitudine");
            if(dbl_richiestaindirizzolongitudine     == Double.MAX_VALUE) {dbl_richiestaindirizzolongitudine = 0F;}
            long int_richiestadata                   = SSU.ifsetLong(request, "int_richiestadata");
            if(int_richiestadata                     == Long.MAX_VALUE) {int_richiestadata = 0;}
            long int_richiestadatarisposta           = SSU.ifsetLong(request, "int_richiestadatarisposta");
            if(int_richiestadatarisposta             == Long.MAX_VALUE) {int_richiestadatarisposta = 0;}
            String var_richiestanominativo         = SSU.ifsetString(request, "var_richiestanominativo");
            int    int_richiestapuntofissoid                 = SSU.ifsetInteger(request, "int_richiestapuntofissoid");
            if(int_richiestapuntofissoid                     == Integer.MAX_VALUE) {int_richiestapuntofissoid = 0;}
            String var_richiestatelefono           = SSU.ifsetString(request, "var_richiestatelefono");
            String var_richiestaemail              = SSU.ifsetString(request, "var_richiestaemail");
            String var_richiestaopzioni            = SSU.ifsetString(request, "var_richiestaopzioni");
            String var_richiestatariffa            = SSU.ifsetString(request, "var_richiestatariffa");
            String var_richiestacorsaid            = SSU.ifsetString(request, "var_richiestacorsaid");
            String var_richiestasiglataxi          = SSU.ifsetString(request, "var_richiestasiglataxi");
            String var_richiestasiglataxiannullata = SSU.ifsetString(request, "var_richiestasiglataxiannullata");
            int    int_richiestatempoarrivo        = SSU.ifsetInteger(request, "int_richiestatempoarrivo");
            if(int_richiestatempoarrivo             == Integer.MAX_VALUE) {int_richiestatempoarrivo = 0;}
            int    int_richiestacancellazione      = SSU.ifsetInteger(request, "int_richiestacancellazione");
            if(int_richiestacancellazione             == Integer.MAX_VALUE) {int_richiestacancellazione = 0;}
            String var_richiestaesito      = SSU.ifsetString(request, "var_richiestaesito");
            float  flt_richiestavalutazionecorsa        = SSU.ifsetFloat(request, "flt_richiestavalutazionecorsa");
            if(flt_richiestavalutazionecorsa             == Float.MAX_VALUE) {flt_richiestavalutazionecorsa = 0F;}
            float  flt_richiestavalutazionetassista        = SSU.ifsetFloat(request, "flt_richiestavalutazionetassista");
            if(flt_richiestavalutazionetassista             == Float.MAX_VALUE) {flt_richiestavalutazionetassista = 0F;}
            float  flt_richiestavalutazioneservizio        = SSU.ifsetFloat(request, "flt_richiestavalutazioneservizio");
            if(flt_richiestavalutazioneservizio             == Float.MAX_VALUE) {flt_richiestavalutazioneservizio = 0F;}
            int  int_richiestatassistasgradito        = SSU.ifsetInteger(request, "int_richiestatassistasgradito");
            if(int_richiestatassistasgradito             == Integer.MAX_VALUE) {int_richiestatassistasgradito = 0;}
            String var_richiestavalutazionetxt        = SSU.ifsetString(request, "var_richiestavalutazionetxt");
            int  int_richiestapagata        = SSU.ifsetInteger(request, "int_richiestapagata");
            if(int_richiestapagata             == Integer.MAX_VALUE) {int_richiestapagata = 0;}
            try {
                // The update targets the row with this id and login. Its WHERE login is the ?
                // placeholder bound below, while the SET list writes the same login as an escaped
                // literal. UPDATE OR IGNORE skips a row whose update would break a constraint
                // instead of aborting the statement.
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    Locale.US,
                    "UPDATE OR IGNORE `%s` SET var_richiestatipo = %s, var_richiestaindirizzostrada = %s, var_richiestaindirizzonumero = %s, var_richiestaindirizzocomune = %s, var_richiestaindirizzonote = %s, dbl_richiestaindirizzolatitudine = %s, dbl_richiestaindirizzolongitudine = %s, int_richiestadata = %d, int_richiestadatarisposta = %d, var_richiestanominativo = %s, int_richiestapuntofissoid = %d, var_richiestatelefono = %s, var_richiestaemail = %s, var_richiestaopzioni = %s, var_richiestatariffa = %s, var_richiestacorsaid = %s, var_richiestasiglataxi = %s, var_richiestasiglataxiannullata = %s, int_richiestatempoarrivo = %d, int_richiestacancellazione = %d, var_richiestaesito = %s, flt_richiestavalutazionecorsa = %s, flt_richiestavalutazionetassista = %s, flt_richiestavalutazioneservizio = %s, int_richiestatassistasgradito = %d, var_richiestavalutazionetxt = %s, int_richiestapagata = %d,ext_utentelogin = %s WHERE int_richiestaid = %d AND ext_utentelogin = ?;",
                    "taxi_richiestestorico",
                    DatabaseUtils.sqlEscapeString(var_richiestatipo),
                    DatabaseUtils.sqlEscapeString(var_richiestaindirizzostrada),
                    DatabaseUtils.sqlEscapeString(var_richiestaindirizzonumero),
                    DatabaseUtils.sqlEscapeString(var_richiestaindirizzocomune),
                    DatabaseUtils.sqlEscapeString(var_richiestaindirizzonote),
                    Location.convert(dbl_richiestaindirizzolatitudine,  Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                    Location.convert(dbl_richiestaindirizzolongitudine, Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                    int_richiestadata,
                    int_richiestadatarisposta,
                    DatabaseUtils.sqlEscapeString(var_richiestanominativo),
                    int_richiestapuntofissoid,
                    DatabaseUtils.sqlEscapeString(var_richiestatelefono),
                    DatabaseUtils.sqlEscapeString(var_richiestaemail),
                    DatabaseUtils.sqlEscapeString(var_richiestaopzioni),
                    DatabaseUtils.sqlEscapeString(var_richiestatariffa),
                    DatabaseUtils.sqlEscapeString(var_richiestacorsaid),
                    DatabaseUtils.sqlEscapeString(var_richiestasiglataxi),
                    DatabaseUtils.sqlEscapeString(var_richiestasiglataxiannullata),
                    int_richiestatempoarrivo,
                    int_richiestacancellazione,
                    DatabaseUtils.sqlEscapeString(var_richiestaesito),
                    String.valueOf(flt_richiestavalutazionecorsa).replaceAll("[^\\-\\.0-9]", "."),
                    String.valueOf(flt_richiestavalutazionetassista).replaceAll("[^\\-\\.0-9]", "."),
                    String.valueOf(flt_richiestavalutazioneservizio).replaceAll("[^\\-\\.0-9]", "."),
                    int_richiestatassistasgradito,
                    DatabaseUtils.sqlEscapeString(var_richiestavalutazionetxt),
                    int_richiestapagata,
                    DatabaseUtils.sqlEscapeString(login),
                    int_richiestaid
                ));
                // The only ? in the statement is the login at the end of the WHERE clause, so it
                // is bound at index 1.
                SEXEC.bindString(1, login);
                // result starts false and is ORed, so a positive id from either the update or the
                // insert makes the entry count as saved. An exception in either step resets it to
                // false.
                result = result | (SEXEC.executeInsert() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
            try {
                // The insert runs only when the key (int_richiestaid, login) is still free, so a
                // request already refreshed above is not duplicated. Ratings go through
                // String.valueOf, which prints a dot for the fraction (4.5f gives "4.5"), and are
                // written as unquoted numbers.
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    Locale.US,
                    "INSERT OR IGNORE INTO `%s` (int_richiestaid, var_richiestatipo, var_richiestaindirizzostrada, var_richiestaindirizzonumero, var_richiestaindirizzocomune, var_richiestaindirizzonote, dbl_richiestaindirizzolatitudine, dbl_richiestaindirizzolongitudine, int_richiestadata, int_richiestadatarisposta, var_richiestanominativo, int_richiestapuntofissoid, var_richiestatelefono, var_richiestaemail, var_richiestaopzioni, var_richiestatariffa, var_richiestacorsaid, var_richiestasiglataxi, var_richiestasiglataxiannullata, int_richiestatempoarrivo, int_richiestacancellazione, var_richiestaesito, flt_richiestavalutazionecorsa, flt_richiestavalutazionetassista, flt_richiestavalutazioneservizio, int_richiestatassistasgradito, var_richiestavalutazionetxt, int_richiestapagata, ext_utentelogin) VALUES (%d, %s, %s, %s, %s, %s, %s, %s, %d, %d, %s, %d, %s, %s, %s, %s, %s, %s, %s, %d, %d, %s, %s, %s, %s, %d, %s, %d, %s);",
                    "taxi_richiestestorico",
                    int_richiestaid,
                    DatabaseUtils.sqlEscapeString(var_richiestatipo),
                    DatabaseUtils.sqlEscapeString(var_richiestaindirizzostrada),
                    DatabaseUtils.sqlEscapeString(var_richiestaindirizzonumero),
                    DatabaseUtils.sqlEscapeString(var_richiestaindirizzocomune),
                    DatabaseUtils.sqlEscapeString(var_richiestaindirizzonote),
                    Location.convert(dbl_richiestaindirizzolatitudine,  Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                    Location.convert(dbl_richiestaindirizzolongitudine, Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                    int_richiestadata,
                    int_richiestadatarisposta,
                    DatabaseUtils.sqlEscapeString(var_richiestanominativo),
                    int_richiestapuntofissoid,
                    DatabaseUtils.sqlEscapeString(var_richiestatelefono),
                    DatabaseUtils.sqlEscapeString(var_richiestaemail),
                    DatabaseUtils.sqlEscapeString(var_richiestaopzioni),
                    DatabaseUtils.sqlEscapeString(var_richiestatariffa),
                    DatabaseUtils.sqlEscapeString(var_richiestacorsaid),
                    DatabaseUtils.sqlEscapeString(var_richiestasiglataxi),
                    DatabaseUtils.sqlEscapeString(var_richiestasiglataxiannullata),
                    int_richiestatempoarrivo,
                    int_richiestacancellazione,
                    DatabaseUtils.sqlEscapeString(var_richiestaesito),
                    String.valueOf(flt_richiestavalutazionecorsa).replaceAll("[^\\-\\.0-9]", "."),
                    String.valueOf(flt_richiestavalutazionetassista).replaceAll("[^\\-\\.0-9]", "."),
                    String.valueOf(flt_richiestavalutazioneservizio).replaceAll("[^\\-\\.0-9]", "."),
                    int_richiestatassistasgradito,
                    DatabaseUtils.sqlEscapeString(var_richiestavalutazionetxt),
                    int_richiestapagata,
                    DatabaseUtils.sqlEscapeString(login)
                ));
                result = result | (SEXEC.executeInsert() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
            
            System.out.println("Database -> saveRequestInHistory done: " + (System.currentTimeMillis() - LT) + "ms");
        }
        
        return result;
    }
    
    /**
     * Reads the three columns that decide the status of one history row of the active login and
     * classifies them with the map overload. Returns Integer.MAX_VALUE, which matches none of the
     * HISTORY_STATUS flags, when no row exists.
     */
    public int historyRequestStatus(int historyRequestId) {
        int result = Integer.MAX_VALUE;
        HashMap<String, String> user = this.userByActiveSession();
        String ext_utentelogin = user.get("var_utentelogin");
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> historyRequestStatus start");
        String statement = String.format(
            Locale.US,
            "SELECT var_richiestasiglataxi, var_richiestasiglataxiannullata, var_richiestacorsaid FROM `%s` WHERE int_richiestaid = %d AND ext_utentelogin = %s LIMIT 1;",
            "taxi_richiestestorico",
            historyRequestId,
            DatabaseUtils.sqlEscapeString(ext_utentelogin)
        );
        Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
        if(resultSet.moveToNext()) {
            HashMap<String, String> rs = new HashMap<>();
            int resultColumnCount = resultSet.getColumnCount();
            for(int i = 0; i < resultColumnCount; i++) {
                String key = resultSet.getColumnName(i);
                String val = resultSet.getString(i);
                rs.put(key ,val);
            }
            result = this.historyRequestStatus(rs);
        }
        resultSet.close();
        System.out.println("Database -> historyRequestStatus done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Classifies a history row by precedence. A var_richiestasiglataxiannullata of NOTAXI,
     * NONRECEPITA or ANNULLATA gives CANCELLED; otherwise a non-blank var_richiestasiglataxi gives
     * ARCHIVED; otherwise a non-blank var_richiestacorsaid gives ACCEPTED; otherwise PROCESSING.
     * Example: taxi code "T1", corsa id "9" and no cancellation code give ARCHIVED (4). trim is
     * called on the taxi code and, when reached, on the corsa id, so those values must be
     * non-null.
     */
    public int historyRequestStatus(HashMap<String, String> historyRequest) {
        int result = Database.HISTORY_STATUS_PROCESSING;
        String var_richiestasiglataxi      = historyRequest.get("var_richiestasiglataxi");
        String var_richiestasiglataxiannullata = historyRequest.get("var_richiestasiglataxiannullata");
        String var_richiestacorsaid            = historyRequest.get("var_richiestacorsaid");
        // The same three codes appear in the CANCELLED and ARCHIVED conditions of
        // historyWithFilters, so the two places must stay in step.
        List<String> cancelledStatuses = Arrays.asList("NOTAXI", "NONRECEPITA", "ANNULLATA");
        if(cancelledStatuses.contains(var_richiestasiglataxiannullata)) {
            result = Database.HISTORY_STATUS_CANCELLED;
        }
        else if(var_richiestasiglataxi.trim().length() > 0) {
            result = Database.HISTORY_STATUS_ARCHIVED;
        }
        else if(var_richiestacorsaid.trim().length() > 0) {
            result = Database.HISTORY_STATUS_ACCEPTED;
        }
        return result;
    }
    
    /**
     * Reads the four payment flags of one payment of the active login and classifies them with the
     * map overload. Returns Integer.MAX_VALUE, which matches no PAYMENT_STATUS value, when the
     * payment is unknown.
     */
    public int historyPaymentStatus(int historyPaymentId) {
        int result = Integer.MAX_VALUE;
        HashMap<String, String> user = this.userByActiveSession();
        String ext_utentelogin = user.get("var_utentelogin");
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> historyPaymentStatus start");
        String statement = String.format(
            Locale.US,
            "SELECT int_pagamentoinviato, int_pagamentoesitato, int_pagamentoaccettato, int_pagamentocompletato FROM `%s` WHERE int_pagamentoid = %d AND ext_utentelogin = %s LIMIT 1;",
            "taxi_pagamentistorico",
            historyPaymentId,
            DatabaseUtils.sqlEscapeString(ext_utentelogin)
        );
        Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
        if(resultSet.moveToNext()) {
            HashMap<String, String> rs = new HashMap<>();
            int resultColumnCount = resultSet.getColumnCount();
            for(int i = 0; i < resultColumnCount; i++) {
                String key = resultSet.getColumnName(i);
                String val = resultSet.getString(i);
                rs.put(key ,val);
            }
            result = this.historyPaymentStatus(rs);
        }
        resultSet.close();
        System.out.println("Database -> historyPaymentStatus done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * A flag counts as set only when its stored string is exactly "1"; null, "0" and "2" all count
     * as unset.
     */
    public int historyPaymentStatus(HashMap<String, String> historyPayment) {
        boolean int_pagamentoinviato      = "1".equals(historyPayment.get("int_pagamentoinviato"                   ));
        boolean int_pagamentoesitato      = "1".equals(historyPayment.get("int_pagamentoesitato"                   ));
        boolean int_pagamentoaccettato    = "1".equals(historyPayment.get("int_pagamentoaccettato"                 ));
        boolean int_pagamentocompletato   = "1".equals(historyPayment.get("int_pagamentocompletato"                ));
        // Decision order: int_pagamentoinviato unset gives ERROR (16). With it set and
        // int_pagamentoesitato unset, the result is PRE_REJECTED (1) when int_pagamentoaccettato
        // is unset and ACCEPTED (4) when it is set. With int_pagamentoesitato set,
        // int_pagamentocompletato gives COMPLETE (8), otherwise POST_REJECTED (2). Example: flags
        // 1, 1, 1, 0 give POST_REJECTED, since the accepted flag is not consulted once
        // int_pagamentoesitato is 1.
        return (
            !int_pagamentoinviato ? Database.PAYMENT_STATUS_ERROR :
            !int_pagamentoesitato ? (
                !int_pagamentoaccettato ? Database.PAYMENT_STATUS_PRE_REJECTED :
                Database.PAYMENT_STATUS_ACCEPTED
            ) :
            !int_pagamentocompletato ? Database.PAYMENT_STATUS_POST_REJECTED :
            Database.PAYMENT_STATUS_COMPLETE
        );
    }
    
    /**
     * Lists the login's history rows that match at least one status in requestStatusMask and at
     * least one type in requestTypeMask, newest int_richiestadata first. A mask of 0 drops that
     * condition entirely, so masks 0 and 0 return the whole history of the login. SQLite's
     * length(NULL) is NULL, so a row with NULL in a tested column satisfies none of the length
     * conditions.
     */
    public LinkedList<HashMap<String, String>> historyWithFilters(
        String  login,
        int     requestTypeMask,
        int     requestStatusMask
    ) {
        LinkedList<HashMap<String, String>> result = new LinkedList<>();
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> historyWithFilters start");
        // The status clause starts as "AND (" and gains one " (...) OR " piece per selected flag.
        // The cleanup below either removes a bare "AND (" or replaces the trailing " OR " with ")
        // ".
        String filters = "AND (";
        if((requestStatusMask & Database.HISTORY_STATUS_PROCESSING) == Database.HISTORY_STATUS_PROCESSING) {
            filters += " (length(var_richiestasiglataxi) == 0 AND length(var_richiestasiglataxiannullata) == 0 AND length(var_richiestacorsaid) == 0) OR ";
        }
        if((requestStatusMask & Database.HISTORY_STATUS_ACCEPTED) == Database.HISTORY_STATUS_ACCEPTED) {
            filters += " (length(var_richiestasiglataxi) == 0 AND length(var_richiestasiglataxiannullata) == 0 AND length(var_richiestacorsaid) > 0) OR ";
        }
        if((requestStatusMask & Database.HISTORY_STATUS_ARCHIVED) == Database.HISTORY_STATUS_ARCHIVED) {
            filters += String.format(
                " (length(var_richiestasiglataxi) > 0 AND var_richiestasiglataxiannullata NOT IN (%s) AND length(var_richiestacorsaid) > 0) OR ",
                SSU.implode(',', '\'', "NONRECEPITA", "NOTAXI", "ANNULLATA")
            );
        }
        if((requestStatusMask & Database.HISTORY_STATUS_CANCELLED) == Database.HISTORY_STATUS_CANCELLED) {
            filters += String.format(
                " (var_richiestasiglataxiannullata IN (%s)) OR ",
                SSU.implode(',', '\'', "NONRECEPITA", "NOTAXI", "ANNULLATA")
            );
        }
        // Example: status mask 3 builds "AND ( (processing test) OR  (accepted test) OR ", which
        // becomes "AND ( (processing test) OR  (accepted test)) ". Status mask 0 leaves "AND (",
        // which the first replaceAll removes, so no status condition is added.
        filters = filters.replaceAll("AND \\($", "").replaceAll(" OR\\s$", ") ");
        // The type clause is built the same way. For type mask 2 it becomes an AND clause
        // comparing var_richiestatipo with kTaxiRequestTypeReservation, closed by ")" in place of
        // the trailing " OR ".
        filters += "AND (";
        if((requestTypeMask & Database.HISTORY_TYPE_REQUEST) == Database.HISTORY_TYPE_REQUEST) {
            filters += String.format(
                "var_richiestatipo = '%s' OR ",
                String.valueOf(kTaxiRequestTypeNormal)
            );
        }
        if((requestTypeMask & Database.HISTORY_TYPE_RESERVATION) == Database.HISTORY_TYPE_RESERVATION) {
            filters += String.format(
                "var_richiestatipo = '%s' OR ",
                String.valueOf(kTaxiRequestTypeReservation)
            );
        }
        filters = filters.replaceAll("AND \\($", "").replaceAll(" OR\\s$", ")");
        // filters is spliced directly after the login condition, so it must be empty or start with
        // AND. The login goes in as an escaped literal.
        String statement = String.format(
                "SELECT * FROM `%s` WHERE ext_utentelogin = %s %s ORDER BY int_richiestadata DESC;",
            "taxi_richiestestorico",
            DatabaseUtils.sqlEscapeString(login),
            filters
        );
        Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
        while(resultSet.moveToNext()) {
            HashMap<String, String> rs = new HashMap<>();
            int resultColumnCount = resultSet.getColumnCount();
            for(int i = 0; i < resultColumnCount; i++) {
                String key = resultSet.getColumnName(i);
                String val = resultSet.getString(i);
                rs.put(key ,val);
            }
            result.add(rs);
        }
        resultSet.close();
        System.out.println("Database -> historyWithFilters done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    
    /**
     * Deletes the saved addresses of every login. Returns false when the table was already empty.
     */
    public boolean purgeAddressHistory() {
        boolean result = true;
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> purgeAddressHistory start");
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                "DELETE FROM `%s`;",
                "taxi_indirizzi"
            ));
            result = result && (SEXEC.executeUpdateDelete() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        System.out.println("Database -> purgeAddressHistory done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Same flow as savePaymentHistory, applied to addresses. An empty array returns false, and the
     * first empty object or failed save prevents every later address from being written.
     */
    public boolean saveAddressHistory(JSONArray history) {
        boolean result = (history.length() > 0);
        HashMap<String, String> user = this.userByActiveSession();
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> saveAddressHistory start");
        
        String ext_utentelogin = user.get("var_utentelogin");
        for(int i = 0, n = history.length(); i < n; i++) {
            JSONObject currentHistory = SSU.ifsetJSONObject(history, i);
            result = result & (currentHistory.length() > 0);
            result = result && (result = this.saveAddressInHistory(ext_utentelogin, currentHistory));
        }
            
        System.out.println("Database -> saveAddressHistory done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Stores one address with the same update-then-insert pair, keyed by int_indirizzoid and
     * login. Here the first step assigns the result and the second ORs into it. A missing or zero
     * id skips the entry and returns false. Coordinates and date read as MAX_VALUE are stored as 0.
     */
    private boolean saveAddressInHistory(String login, JSONObject address) {
        boolean result = false;
        
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> saveAddressInHistory start");
        int    int_indirizzoid                = SSU.ifsetInteger(address, "int_indirizzoid");
        if(int_indirizzoid != Integer.MAX_VALUE && int_indirizzoid != 0) {
            String var_indirizzostrada            = SSU.ifsetString(address, "var_indirizzostrada");
            String var_indirizzonumero            = SSU.ifsetString(address, "var_indirizzonumero");
            String var_indirizzocomune            = SSU.ifsetString(address, "var_indirizzocomune");
            String var_indirizzonote              = SSU.ifsetString(address, "var_indirizzonote");
            double dbl_indirizzolatitudine          = SSU.ifsetDouble(address, "dbl_indirizzolatitudine");
            if(dbl_indirizzolatitudine              == Double.MAX_VALUE) {dbl_indirizzolatitudine = 0F;}
            double dbl_indirizzolongitudine         = SSU.ifsetDouble(address, "dbl_indirizzolongitudine");
            if(dbl_indirizzolongitudine             == Double.MAX_VALUE) {dbl_indirizzolongitudine = 0F;}
            long   int_indirizzodata                = SSU.ifsetLong(address, "int_indirizzodata");
            if(int_indirizzodata                    == Long.MAX_VALUE) {int_indirizzodata = 0;}
            try {
                // The update is keyed by int_indirizzoid and the login bound to the single ?
                // placeholder. Coordinates are sanitized into dot-decimal literals as in
                // saveRequest.
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    Locale.US,
                    "UPDATE OR IGNORE `%s` SET var_indirizzostrada = %s, var_indirizzonumero = %s, var_indirizzocomune = %s, var_indirizzonote = %s, dbl_indirizzolatitudine = %s, dbl_indirizzolongitudine = %s, int_indirizzodata = %d, ext_utentelogin = %s WHERE int_indirizzoid = %d AND ext_utentelogin = ?;",
                    "taxi_indirizzi",
                    DatabaseUtils.sqlEscapeString(var_indirizzostrada),
                    DatabaseUtils.sqlEscapeString(var_indirizzonumero),
                    DatabaseUtils.sqlEscapeString(var_indirizzocomune),
                    DatabaseUtils.sqlEscapeString(var_indirizzonote),
                    Location.convert(dbl_indirizzolatitudine,  Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                    Location.convert(dbl_indirizzolongitudine, Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                    int_indirizzodata,
                    DatabaseUtils.sqlEscapeString(login),
                    int_indirizzoid
                ));
                SEXEC.bindString(1, login);
                // Assigning instead of ORing changes nothing here, because result is still false
                // at this point.
                result = (SEXEC.executeInsert() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
            try {
                // When the update already matched, the key (int_indirizzoid, login) is taken and
                // this insert is ignored; an id new to this login is inserted here.
                SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                    Locale.US,
                    "INSERT OR IGNORE INTO `%s` (int_indirizzoid, var_indirizzostrada, var_indirizzonumero, var_indirizzocomune, var_indirizzonote, dbl_indirizzolatitudine, dbl_indirizzolongitudine, int_indirizzodata, ext_utentelogin) VALUES (%d, %s, %s, %s, %s, %s, %s, %d, %s);",
                    "taxi_indirizzi",
                    int_indirizzoid,
                    DatabaseUtils.sqlEscapeString(var_indirizzostrada),
                    DatabaseUtils.sqlEscapeString(var_indirizzonumero),
                    DatabaseUtils.sqlEscapeString(var_indirizzocomune),
                    DatabaseUtils.sqlEscapeString(var_indirizzonote),
                    Location.convert(dbl_indirizzolatitudine,  Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                    Location.convert(dbl_indirizzolongitudine, Location.FORMAT_DEGREES).replaceAll("[^\\-\\.0-9]", "."),
                    int_indirizzodata,
                    DatabaseUtils.sqlEscapeString(login)
                ));
                result = result | (SEXEC.executeInsert() > 0);
                SEXEC.close();
            }
            catch(Exception ex) {
                result = false;
                ex.printStackTrace();
            }
            
            System.out.println("Database -> saveAddressInHistory done: " + (System.currentTimeMillis() - LT) + "ms");
        }
        
        return result;
    }
    
    
    /**
     * Deletes one saved address of a login, the active session's when login is null. Returns false
     * when nothing matched.
     */
    public boolean deleteAddress(String login, int addressId) {
        boolean result = true;
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> deleteAddress start");
        try {
            SQLiteStatement SEXEC = this.storage.compileStatement(String.format(
                Locale.US,
                "DELETE FROM `%s` WHERE int_indirizzoid = %d AND ext_utentelogin = %s;",
                "taxi_indirizzi",
                addressId,
                DatabaseUtils.sqlEscapeString(login)
            ));
            result = result && (SEXEC.executeUpdateDelete() > 0);
            SEXEC.close();
        }
        catch(Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        System.out.println("Database -> deleteAddress done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    /**
     * Returns the login's saved addresses, newest int_indirizzodata first, each as a map from
     * column to string; the list is empty when the login has none.
     */
    public LinkedList<HashMap<String, String>> addressHistory(
        String  login
    ) {
        LinkedList<HashMap<String, String>> result = new LinkedList<>();
        if(login == null) {
            HashMap<String, String> user = this.userByActiveSession();
            login = user.get("var_utentelogin");
        }
        final long LT = System.currentTimeMillis();
        System.out.println("Database -> addressHistory start");
        String statement = String.format(
            Locale.US,
            "SELECT * FROM `%s` WHERE ext_utentelogin = %s ORDER BY int_indirizzodata DESC;",
            "taxi_indirizzi",
            DatabaseUtils.sqlEscapeString(login)
        );
        Cursor resultSet = this.storage.rawQuery(statement, new String[]{});
        while(resultSet.moveToNext()) {
            HashMap<String, String> rs = new HashMap<>();
            int resultColumnCount = resultSet.getColumnCount();
            for(int i = 0; i < resultColumnCount; i++) {
                String key = resultSet.getColumnName(i);
                String val = resultSet.getString(i);
                rs.put(key ,val);
            }
            result.add(rs);
        }
        resultSet.close();
        System.out.println("Database -> addressHistory done: " + (System.currentTimeMillis() - LT) + "ms");
        return result;
    }
    
    
}
