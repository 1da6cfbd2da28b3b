/*
 * Creates and opens the SQLite database named "db" that holds accident reports: one accidents row
 * per accident, with vehicles, damage photos, scene photos and persons rows linked to it by id.
 * Every connection turns on foreign key enforcement when it opens, so the ON DELETE CASCADE
 * clauses take effect: deleting an accident removes its vehicles and scene photos, and deleting a
 * vehicle removes its damage photos. Persons rows carry accident_id with no REFERENCES clause, so
 * they are not removed with their accident. A version change drops every table and rebuilds the
 * empty schema.
 */
package com.valrarel.agencyapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AccidentDatabaseHelper extends SQLiteOpenHelper {

	// database version
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "db";

    public AccidentDatabaseHelper(Context context){
        // A null cursor factory selects the default cursors; the database file is created or
        // opened lazily on the first getReadableDatabase or getWritableDatabase call, not in this
        // constructor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.e("PCS","test");

    }


    @Override
    public void onOpen(SQLiteDatabase db){
        super.onOpen(db);
        // SQLite keeps foreign keys off for each new connection by default, so this has to run on
        // every open or the cascading deletes below never fire.
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    /**
     * Runs only when the database file does not exist yet. The UNIQUE ... ON CONFLICT IGNORE rules
     * mean a second insert of the same filename for one vehicle or accident, or of the same
     * personName for one accident, is silently skipped instead of raising an error.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // accidents table
        // this table stores the date, time, general description, injuries, etc. of each accident
        db.execSQL("create table accidents (" +
                "_id integer primary key autoincrement," +
                "myVehicle_id integer," +
                "accidentDescription text," +
                "city text, " +
                "injuries text," +
                "latitude float," +
                "longitude float," +
                "state text," +
                "streetAddress text," +
                "timeStamp datetime," +
                "zip string," +
                "submitted integer," +
                "map blob" +
                ");");

        // vehicles table
        db.execSQL("create table vehicles (" +
                "_id integer primary key autoincrement," +
                "accident_id integer REFERENCES accidents(_id) ON DELETE CASCADE," +
                "damageDescription text," +
                "driverInsuranceCompany text," +
                "driverInsurancePolicy text," +
                "driverName text," +
                "driverPhone text," +
                "insuranceCardPhotoFilename text, " +
                "insuranceCardThumbnail blob, " +
                "isBusiness integer," +
                "isMyVehicle integer," +
                "isOwnedLeased integer," +
                "make text," +
                "model text," +
                "plate text," +
                "state text," +
                "vehicleYear integer," +
                "platePhotoFilename text, " +
                "platePhotoThumbnail blob" +
                ");");

        // damagePhotos
        // refers to each vehicle damageDescription
        db.execSQL("create table damagePhotos ("+
                "_id integer primary key autoincrement," +
                "vehicle_id integer REFERENCES vehicles(_id) ON DELETE CASCADE," +
                "filename text," +
                "thumbnail blob," +
                "UNIQUE (vehicle_id, filename) ON CONFLICT IGNORE" +
                ");");

        // scenePhotos
        // refers to each accident scene photos, including other vehicles, road, surrounding, and any other relevant info
        db.execSQL("create table scenePhotos ("+
                "_id integer primary key autoincrement," +
                "accident_id integer REFERENCES accidents(_id) ON DELETE CASCADE," +
                "filename text, " +
                "thumbnail blob," +
                "UNIQUE (accident_id, filename) ON CONFLICT IGNORE" +
                ");");

        // persons
        // should contain anyone identified by the user of the application as someone relevant in some way.
        // could be witnesses, police, other drivers
        db.execSQL("create table persons ("+
                "_id integer primary key autoincrement," +
                "accident_id integer," +
                "personName text," +
                "phone text," +
                "email text," +
                "address text," +
                "isPolice text," +
                "policeBadgeNumber text," +
                "UNIQUE (accident_id, personName) ON CONFLICT IGNORE" +
                ");");


    }

    /**
     * Called when the stored version is lower than DATABASE_VERSION; the tables are rebuilt empty
     * by onCreate, so nothing from the old schema is carried over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop all tables and recreate them
        db.execSQL("drop table accidents;");
        db.execSQL("drop table vehicles;");
        db.execSQL("drop table damagePhotos;");
        db.execSQL("drop table scenePhotos;");
        db.execSQL("drop table persons;");

        onCreate(db);
    }
}
