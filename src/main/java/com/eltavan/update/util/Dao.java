/*
 * Stores per-thread download progress for each URL as rows in the SQLite table record_task, keyed
 * by url and thread_id. saveInfos inserts rows, getInfos reads them back as DownloadFile objects,
 * updataInfos records progress, resetInfos clears the started flag, and the two delete overloads
 * remove rows. Each operation opens its own connection through getConnection and closes it before
 * returning. The instance methods synchronize on the shared singleton, so concurrent callers run
 * them one at a time. Exceptions are caught and printed, not thrown.
 */
package com.eltavan.update.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class Dao {
    private static Dao dao;
    private Context context;

    private Dao(Context context){
        this.context = context;
    }

    /**
     * The context passed on the first call is kept in the singleton, and contexts passed on later
     * calls are ignored.
     */
    static Dao getInstance(Context context){
        if(dao == null){
            dao = new Dao(context);
        }
        return dao;
    }

    /**
     * @return the database, or null if it could not be opened
     */
    SQLiteDatabase getConnection(){
        SQLiteDatabase connection = null;
        try{
            // A new helper is built on every call, so each operation gets a connection that it
            // must close itself.
            DatabaseHelper helper = new DatabaseHelper(context);
            // If opening fails, null is returned and the caller's query throws inside its own try
            // block, where the exception is caught and printed.
            connection = helper.getReadableDatabase();
        }catch(Exception e){

        }
        return connection;
    }

    /**
     * @return true when no record exists yet for the url
     */
    synchronized boolean isHasInfors(String url){
        // The count starts at -1, so a failed query or an empty cursor returns false, the same
        // answer as when rows already exist.
        int count = -1;
        SQLiteDatabase connection = getConnection();
        Cursor cursor = null;
        try{
            cursor = connection.rawQuery("select count(*)  from record_task where url=?", new String[] { url });
            if(cursor.moveToFirst()){
                count = cursor.getInt(0);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(connection != null){
                connection.close();
            }
            if(cursor != null){
                cursor.close();
            }
        }
        return count == 0;
    }

    void saveInfos(List<DownloadFile> infos){
        synchronized (this) {
            SQLiteDatabase connection = getConnection();
            try{
                // Each DownloadFile becomes one row with is_start set to 0, and an empty list
                // inserts nothing. The inserts run one by one, so a failure partway through keeps
                // the rows already written.
                for (DownloadFile info : infos) {
                    String sql = "insert into record_task"
                                + "(thread_id,start_pos, end_pos,compelete_size,url,is_start) values (?,?,?,?,?,?)";
                    Object[] bindArgs = { info.getCurrentThread(), info.getStartPos(), info.getEndPos(),
                                info.getCompleteSize(), info.getUrl() , 0 };
                    connection.execSQL(sql, bindArgs);
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(connection != null){
                    connection.close();
                }
            }
        }
    }

    synchronized List<DownloadFile> getInfos(String url){
        List<DownloadFile> list = new ArrayList<DownloadFile>();
        SQLiteDatabase connection = getConnection();
        Cursor cursor = null;
        try{
            String sql = "select thread_id, start_pos, end_pos,compelete_size,url,is_start from record_task where url=?";
            cursor = connection.rawQuery(sql, new String[] { url });
            while(cursor.moveToNext()){
                // Cursor indexes follow the select list: 0 thread_id, 1 start_pos, 2 end_pos, 3
                // compelete_size, 4 url, 5 is_start.
                int compeleteSize = cursor.getInt(3);
                int startPos = cursor.getInt(1);
                int endPos = cursor.getInt(2);
                // is_start is stored as an integer, and only the value 1 reads back as true.
                boolean isStart = cursor.getInt(5) == 1;
                DownloadFile info = new DownloadFile(cursor.getInt(0),
                            startPos, endPos, compeleteSize, cursor.getString(4), isStart);
                list.add(info);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(connection != null){
                connection.close();
            }
            if(cursor != null){
                cursor.close();
            }
        }
        return list;
    }

    synchronized void updataInfos(int threadId, int pos, String url, boolean isStart){
        SQLiteDatabase connection = getConnection();
        try{
            String sql = "update record_task set compelete_size=?,is_start=? where url=? and thread_id=?";
            // pos replaces compelete_size, so the value stored is a position, not an increment.
            // For example, updataInfos(2, 4096, url, true) sets thread 2's row for that url to
            // size 4096 and is_start 1.
            Object[] bindArgs = { pos, isStart ? 1 : 0, url, threadId };
            connection.execSQL(sql, bindArgs);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(connection != null){
                connection.close();
            }
        }
    }

    synchronized void resetInfos(){
        SQLiteDatabase connection = getConnection();
        try{
            // With no where clause, this clears the started flag on every row for every url.
            String sql = "update record_task set is_start=?";
            Object[] bindArgs = { 0 };
            connection.execSQL(sql, bindArgs);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(connection != null){
                connection.close();
            }
        }
    }

    synchronized void delete(String url){
        SQLiteDatabase connection = getConnection();
        try{
            // This removes the rows of all threads for the url, while the overload below removes
            // only one thread's row.
            connection.delete("record_task", "url=?", new String[] { url });
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(connection != null){
                connection.close();
            }
        }
    }

    synchronized void delete(String url, int threadId){
        SQLiteDatabase connection = getConnection();
        try{
            String sql = "delete from record_task where thread_id=? and url=?";
            Object[] bindArgs = { threadId, url };
            connection.execSQL(sql, bindArgs);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(connection != null){
                connection.close();
            }
        }
    }
}
