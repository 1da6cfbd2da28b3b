/*
 * Defines the SQLite schema for home inventories: each inventory owns items, and each item owns
 * photos (a file name plus a thumbnail blob) and text tags. Cascading foreign keys link the
 * tables, so deleting an inventory also removes its items, photos and tags.
 */
package com.valrarel.agencyapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HomeInventoryDatabaseHelper extends SQLiteOpenHelper 
{
	private static final String DATABASE_NAME = "inventory";
	
	public HomeInventoryDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, 1);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		// SQLite leaves foreign-key enforcement off for each new connection, so it is switched on
		// at every open; without it, the ON DELETE CASCADE clauses have no effect.
		db.execSQL("PRAGMA foreign_keys=ON");	//enforce the use of 'on delete' fields etc
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL("create table inventory (_id integer primary key autoincrement,inventoryName text);");
		db.execSQL("create table inventoryItem (_id integer primary key autoincrement,inventory_id integer REFERENCES inventory(_id) ON DELETE CASCADE,itemDescription text,itemLocation text,itemName text,itemPurchaseDate text,itemPurchasePrice float);");
		db.execSQL("create table itemPhotos (_id integer primary key autoincrement,item_id integer REFERENCES inventoryItem(_id) ON DELETE CASCADE,filename text,thumbnail blob);");
		db.execSQL("create table tags (_id integer primary key autoincrement,item_id integer REFERENCES inventoryItem(_id) ON DELETE CASCADE,tag text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Any version change discards all stored inventories, items, photos and tags, and
		// recreates an empty schema.
		db.execSQL("drop table inventory;");
		db.execSQL("drop table inventoryItem;");
		db.execSQL("drop table itemPhotos;");
		db.execSQL("drop table tags;");
		onCreate(db);
	}
}
