/*
 * Wraps a requery EntityDataStore over ota_task.db, which holds OtaTask rows keyed by update type.
 * getOtaTask never returns null. For a type with no row it returns a new, unsaved task, which is
 * stored only once saveOtaTask upserts it. Every method is synchronized on the single instance.
 */
package com.bb.ota.model;

import com.bb.ota.MyApplication;

import java.util.Date;
import java.util.List;

import io.requery.Persistable;
import io.requery.android.sqlite.DatabaseSource;
import io.requery.meta.EntityModelBuilder;
import io.requery.sql.EntityDataStore;

/**
 * The stored OTA tasks, one row per update type.
 */
public class OtaDao {
    private static final String DB_NAME = "ota_task.db";
    private static final int DB_VERSION = 1;
    private static OtaDao instance;

    private final EntityDataStore<Persistable> dataStore;

    private OtaDao() {
        // Needs MyApplication.onCreate to have run, because the context comes from
        // MyApplication.getInstance().
        DatabaseSource source = new DatabaseSource(MyApplication.getInstance(),
                new EntityModelBuilder("default").addType(OtaTask.$TYPE).build(), DB_NAME, DB_VERSION);
        dataStore = new EntityDataStore<>(source.getConfiguration());
    }

    public static synchronized OtaDao getInstance() {
        if (instance == null) {
            instance = new OtaDao();
        }
        return instance;
    }

    public synchronized List<OtaTask> getAllOtaTasks() {
        return dataStore.select(OtaTask.class).get().toList();
    }

    /**
     * The stored task of the type, or a new one in DEFAULT state.
     */
    public synchronized OtaTask getOtaTask(EUpdateType type) {
        // Looks up the row by its EUpdateType key; null means the type has no row yet.
        OtaTask task = dataStore.findByKey(OtaTask.class, type);
        if (task == null) {
            task = new OtaTask();
            task.setUpdateType(type);
            task.setState(EUpdateState.DEFAULT);
        }
        // A new task has no row until saveOtaTask is called, so getAllOtaTasks does not list it
        // before then.
        return task;
    }

    public synchronized void saveOtaTask(OtaTask task) {
        // Stamps lastUpdate on every save, including the progress saves made during a download.
        task.setLastUpdate(new Date());
        // upsert inserts the first task of a type and updates it afterwards, so each type keeps
        // one row.
        dataStore.upsert(task);
    }
}
