package com.telrovik.talent.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrovik.talent.database.DbHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * One saved take: its name, file path, dates and length in seconds.
 */
@DatabaseTable(tableName = "record")
public class Record {

    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String path;
    @DatabaseField
    public Date createTime;
    @DatabaseField
    public Date updateTime;
    @DatabaseField
    public long time;

    /**
     * Every stored record, newest first.
     */
    public static ArrayList<Record> getAll() {
        // Passing false to orderBy sorts descending, so the largest createTime comes first. The
        // result is null if the query fails.
        return new DbHelper<Record>().getAll(Record.class, "createTime");
    }
}
