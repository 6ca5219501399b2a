/*
 * Keeps an SQLite archive of track points in a file under app.set.DataDir and builds the schema in
 * numbered steps, so new installs and upgrades reach the same tables. onCreate runs every step,
 * while onUpgrade runs only the steps above the stored version. The save methods insert in-memory
 * TrkPoint objects into track, mark each one saved and raise the app's archive counters.
 * saveAll2arc and processErrSend2serv batch the inserts in one transaction, and
 * processErrSend2serv also empties app.TrkPoints. Nothing is saved while ArcTrkEnable is off.
 */
package com.evtavik.tracker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelp extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "tutundradb.db";
	private static final int DATABASE_VERSION = 9;
    private App app;
	
	public DBHelp(Context context, App a) {
		// Passing a full path puts the database file in DataDir instead of the default database
		// folder.
		super(context, a.set.DataDir +"/"+ DATABASE_NAME, null, DATABASE_VERSION);
        app = a;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS track"); 
		// This statement has no mtime column; Create5 adds it right after.
		db.execSQL("create table track ( id integer primary key autoincrement, lat double, lon double, time long, acc double,alt double, speed double,type char(1), az integer(4), sent integer(1) )");

        Create4(db);

        Create5(db);

        Create8(db);

        Create9(db);
	}

	void Create9(SQLiteDatabase db) {
		db.execSQL("create index IF NOT EXISTS trk_time on track ( time )");
		db.execSQL("create index IF NOT EXISTS trk_sent on track ( sent )");

	}
	void Create8(SQLiteDatabase db) {
		// Step 8 only drops speedcam and creates nothing in its place.
		db.execSQL("DROP TABLE IF EXISTS speedcam");

	}

	void Create5(SQLiteDatabase db) {
        // An upgrade from version 3 or below runs onCreate, which already adds mtime, and then the
        // loop runs Create5 again; the duplicate-column error is logged and ignored.
        try {
			db.execSQL("alter table track add column mtime long");
		} catch (Exception e) {
			Log.e(App.TAG, e.getLocalizedMessage());
		}

	}
	void Create4(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS msgs");
		db.execSQL("create table msgs ( id integer primary key, userid integer, login varchar(50), msgid integer, ins_date long, msg varchar(2000) )");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Versions 3 and below are rebuilt from scratch, which drops the existing track and msgs
		// tables.
		if (oldVersion <= 3){
			onCreate(db);
			oldVersion = 3;
        }
		// apply each intermediate schema step in turn
		for (int i =  oldVersion +1; i <= newVersion; i++) {
            // Example: going from 5 to 9 runs steps 8 and 9 only; steps 6 and 7 do nothing.
            if (i == 4){
                Create4(db);
            }
            if (i == 5){
                Create5(db);
            }
			if (i == 8){
				Create8(db);
			}
			if (i == 9){
				Create9(db);
			}
		}
			
	}

    void save1Track(TrkPoint p){
        if (!app.set.ArcTrkEnable) return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            saveTrack(p, db);
            db.close();
        } catch (Exception ignored){}
    }

    void saveTrack(TrkPoint p, SQLiteDatabase db){
        // The saved flag keeps a point from being inserted twice when it passes through more than
        // one save path.
        if (p.saved) return;
        // Only the first character is stored, to fit the char(1) column; an empty type throws
        // here, and the caller's catch drops the save.
        String type = p.type.substring(0,1);
        db.execSQL("insert into track (lat,lon,time,acc,alt,speed,type,az, mtime, sent) values ("
                +String.valueOf(p.lat)+","+String.valueOf(p.lon)+","+String.valueOf(p.time)+","+String.valueOf(p.acc)+","+String.valueOf(p.alt)+","
                +String.valueOf(p.speed)+",'"+ type +"',"+String.valueOf(p.az) +"," + String.valueOf(p.mtime)+", 0)");
        // The counters rise only after the insert has succeeded; every new row starts with sent 0.
        app.countTrkArc ++;
        app.countTrkArcNotSent ++;
        p.saved = true;
    }


    void saveAll2arc(){
        if (!app.set.ArcTrkEnable) return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The whole batch goes into one transaction. If a point fails, the points saved before
            // it are still committed, as their saved flags say, and the database is closed.
            db.beginTransaction();
            try {
                synchronized (app.TrkPoints) {
                    for (int i = 0; i < app.TrkPoints.size(); i++) {
                        TrkPoint p = app.TrkPoints.get(i);
                        if (!p.saved)
                            saveTrack(p, db);
                    }
                }
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        } catch (Exception ignored){}
    }

    void processErrSend2serv(){
        if (!app.set.ArcTrkEnable) return;
        // Example: PeriodSend 30 waits 60 s after LastSend, while PeriodSend 400 is capped at 600
        // s.
        int sec = Math.min(app.set.PeriodSend*2, 600);
        if (app.set.ArcTrkIfNotSend && (app.LastSend.getTime() + (sec*1000)) < System.currentTimeMillis()){
            int cntNotSaved = 0;
            for (int i=0; i<app.TrkPoints.size(); i++){
                TrkPoint p = app.TrkPoints.get(i);
                if (!p.saved) cntNotSaved ++;
            }
            // Example: GPSPeriod 5 gives 60, so more than 60 unsaved points must pile up before
            // they are archived.
            if (cntNotSaved > (300/app.set.GPSPeriod))
                try {
                    SQLiteDatabase db = getWritableDatabase();
                    db.beginTransaction();
                    synchronized (app.TrkPoints) {
                        try {
                            for (int i = 0; i < app.TrkPoints.size(); i++) {
                                TrkPoint p = app.TrkPoints.get(i);
                                if (!p.saved)
                                    saveTrack(p, db);
                            }
                        } finally {
                            // Points saved before a failed one stay committed; the rest stay in memory.
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            db.close();
                        }
                        // The list is cleared only after every point has been saved.
                        app.TrkPoints.clear();
                    }
                } catch (Exception ignored) {
                }
        }
    }


}
