/*
 * Keeps favorite-channel flags and the saved capture and record file list in a SQLite database,
 * and hands loaded channels and contents back through IDatabaseLoadInterface. Content writes,
 * favorite updates and async channel reloads are posted to a Handler on a private "dbThread"
 * HandlerThread, while the count and favorite queries run directly on the caller's thread. Each
 * handled message holds the DMBDatabase monitor, the same lock the synchronized methods take, so
 * those methods and queued work run one after another. The file table mixes content rows with
 * section header rows, which checkSection adds and removeContentDataBase drops as content appears
 * and disappears. closeDatabase must be the last call, since it nulls the handler and database
 * fields.
 */
package com.almero.app.tdmb.DataManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.almero.app.tdmb.DataType.DMBChannel;
import com.almero.app.tdmb.DataType.DMBContent;
import com.almero.app.tdmb.Utils.DMBUtil;

import java.util.ArrayList;

public class DMBDatabase {

    private static final boolean DEBUG = true;
    private static final String TAG = "DMBDataManager";

    /**
     * Message codes for DatabaseHandler; the 10000 range acts on channels and the 20000 range on
     * the file table.
     */
    private static final int MSG_DB_LOAD_CHANNELS = 10000;
    private static final int MSG_DB_UPDATE_FAVORITE_CHANNEL = 10001;
    private static final int MSG_DB_LOAD_CONTENTS = 20000;
    private static final int MSG_DB_ADD_CONTENTS = 20001;
    private static final int MSG_DB_REMOVE_CONTENTS = 20002;
    private static final int MSG_DB_UPDATE_CONTENTS = 20003;

    /**
     * Raising this makes onUpgrade run, which drops both tables and every stored favorite and file
     * row.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "dmb_data.db";
    private static final String TABLE_FAVORITE_CHANNEL = "DMBFAVORITECHDATA";
    private static final String TABLE_FILE = "DMBFILE";

    /**
     * TABLE_FILE columns are, in order, _id, FILENAME, FILETYPE and DISPLAYNAME;
     * removeContentDataBase relies on FILETYPE being index 2.
     */
    private static final String COLUMN_ID = "_id";

    private static final String COLUMN_CHANNELID = "CHANNELID";
    private static final String COLUMN_CHANNELNAME = "CHANNELNAME";
    private static final String COLUMN_FAVORITES = "FAVORITES";
    private static final String COLUMN_FAVORITESREGISTTIME = "FAVORITESREGISTTIME";

    private static final String COLUMN_FILENAME = "FILENAME";
    private static final String COLUMN_FILETYPE = "FILETYPE";
    private static final String COLUMN_DISPLAYNAME = "DISPLAYNAME";

    private DatabaseHandler mHandler;
    /**
     * Load results are delivered only while this is non-null; loads run while it is null produce
     * no callback.
     */
    private IDatabaseLoadInterface mDataLoadedInterface;
    private DatabaseHelper mOpenHelper;
    private SQLiteDatabase mSQLiteDatabase;
    private Context mContext;
    /**
     * Created on the first loadChannel call and reused by every later one.
     */
    private DMBChannelDataReader mChannelDataReader;

    /**
     * Callbacks run on whichever thread ran the load: the constructor's caller for the first load,
     * dbThread for queued reloads, or the caller of reloadChannels(false).
     */
    public static interface IDatabaseLoadInterface {
        public void loadedChannels( TDMBChannels tdmbchannels);
        public void loadedContens ( ArrayList<DMBContent> contentList);
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A failing CREATE is only logged and swallowed, so opening the database does not
            // throw here.
            log("DatabaseHelper onCreate");
            try {
                db.execSQL( "CREATE TABLE " + TABLE_FAVORITE_CHANNEL + "(" + COLUMN_ID + ", " + COLUMN_CHANNELID + " INTEGER, " + COLUMN_CHANNELNAME + " TEXT, " + COLUMN_FAVORITES + " INTEGER, " + COLUMN_FAVORITESREGISTTIME + " LONG);" );
                db.execSQL( "CREATE TABLE " + TABLE_FILE + "(" + COLUMN_ID + ", " + COLUMN_FILENAME + " TEXT, " + COLUMN_FILETYPE + " INTEGER, " + COLUMN_DISPLAYNAME + " TEXT );" );
            } catch ( SQLException e) {
                log("SQLException : " + e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Both tables are dropped before being recreated, so any version change loses all
            // stored favorites and files.
            db.execSQL( "DROP TABLE IF EXISTS " + TABLE_FAVORITE_CHANNEL);
            db.execSQL( "DROP TABLE IF EXISTS " + TABLE_FILE);
            onCreate( db);
        }
    }//end of class DatabaseHelper

    public DMBDatabase(Context context, IDatabaseLoadInterface i) {
        mContext = context;
        mDataLoadedInterface = i;

        mOpenHelper = new DatabaseHelper( mContext, DATABASE_NAME, DATABASE_VERSION);
        // Opened on the caller's thread; on first run onCreate builds the tables here.
        mSQLiteDatabase = mOpenHelper.getWritableDatabase();

        // One worker thread, so queued writes run one at a time in the order they were sent.
        HandlerThread threadHandler = new HandlerThread("dbThread");
        threadHandler.start();

        mHandler = new DatabaseHandler( threadHandler.getLooper());

        // These first loads run on the constructor's thread and deliver their callbacks before it
        // returns, but only if the interface passed in is non-null; setting one later does not
        // repeat them.
        loadChannel();
        loadContent();
    }

    /**
     * Counts TABLE_FILE rows of the given type on the caller's thread. Audio and video form one
     * group: asking for either with 2 audio rows and 1 video row returns 3. Any other value counts
     * exact matches only.
     */
    public int getContentTypeCount ( int type  ){
        String[] columns = new String[]{COLUMN_FILETYPE};

        Cursor cursor;

        if( type == DMBContent.FILETYPE_IMAGE )
        {
            String [] selectionArgs = new String[]{String.valueOf(type)};
            String selection = COLUMN_FILETYPE + "=?" ;
            cursor = mSQLiteDatabase.query(TABLE_FILE, columns, selection, selectionArgs, null, null, null);
        }else if( type == DMBContent.FILETYPE_AUDIO || type == DMBContent.FILETYPE_VIDEO )
        {
            // both record types are counted together
            String [] selectionArgs = new String[]{String.valueOf(DMBContent.FILETYPE_AUDIO), String.valueOf(DMBContent.FILETYPE_VIDEO)};
            String selection = COLUMN_FILETYPE + "=? OR " +COLUMN_FILETYPE + " =?" ;
            cursor = mSQLiteDatabase.query(TABLE_FILE, null, selection, selectionArgs, null, null, null);
        }else
        {
            String [] selectionArgs = new String[]{String.valueOf(type)};
            String selection = COLUMN_FILETYPE + "=?" ;
            cursor = mSQLiteDatabase.query(TABLE_FILE, columns, selection, selectionArgs, null, null, null);
        }
        // Only the row count is used, so which columns are selected makes no difference.
        int cnt = cursor.getCount();

        cursor.close();

        return cnt;
    }

    public void setDatabaseLoadedInterface( IDatabaseLoadInterface i) { mDataLoadedInterface = i; }

    /**
     * Returns whether rows of the same group existed before this add. The check runs now against
     * rows already written, so adds still queued are not counted; the insert itself happens later
     * on dbThread.
     */
    public boolean addContent( DMBContent content ) {
        boolean bRet = false;
        int type = content.getFileType();

        if( getContentTypeCount( type ) > 0 )
        {
            bRet = true;
        }

        Message msg = mHandler.obtainMessage( MSG_DB_ADD_CONTENTS, content);
        mHandler.sendMessage(msg);
        return bRet;
    }

    /**
     * Queued; removeContentDataBase does the work on dbThread.
     */
    public void removeContent( String strFileName ) {
        Message msg = mHandler.obtainMessage(MSG_DB_REMOVE_CONTENTS, strFileName);
        mHandler.sendMessage(msg);
    }

    /**
     * Queued; on dbThread only the display name changes, on every row whose file name matches.
     */
    public void updateContent( DMBContent content ) {
        Message msg = mHandler.obtainMessage(MSG_DB_UPDATE_CONTENTS, content);
        mHandler.sendMessage(msg);
    }

    public void reloadChannels() {
        reloadChannels( true);
    }

    /**
     * With bAsync false, loadChannel runs on the caller's thread and its callback fires before
     * this returns.
     */
    public void reloadChannels( boolean bAsync) {
        if (bAsync) {
            Message msg = mHandler.obtainMessage(MSG_DB_LOAD_CHANNELS);
            mHandler.sendMessage(msg);
        } else {
            loadChannel();
        }
    }

    public int getChannelDBTotalCount() {
        // Stays -1 when no load has created the reader yet or the reader holds no channel list.
        int nRet = -1;

        if (mChannelDataReader != null) {
            TDMBChannels tdmbChannelList = mChannelDataReader.getChannels();
            if (tdmbChannelList != null) {
                nRet = tdmbChannelList.getChannelCount();
            }
        }

        return nRet;
    }

    /**
     * Quitting the looper drops messages not yet handled. A message being handled holds the same
     * lock, so closing waits for it to end; clearing the fields makes any message that still runs
     * later log an error instead of touching the database.
     */
    public synchronized void closeDatabase() {
        if (mSQLiteDatabase.isOpen()) {
            mSQLiteDatabase.close();
        }

        if (mHandler != null) {
            mHandler.getLooper().quit();
        }

        mSQLiteDatabase = null;
        mHandler = null;
    }

    /**
     * Reads the first row for this name and returns true when its FAVORITES value is non-zero; a
     * null name or one not in the table gives false.
     */
    public synchronized boolean isFavoriteChannel(String strChannelName) {
        boolean bRet = false;
        if (strChannelName == null) return bRet;
        Cursor cursor = mSQLiteDatabase.query( TABLE_FAVORITE_CHANNEL, null, COLUMN_CHANNELNAME + "=?", new String[]{strChannelName}, null, null, null );
        if (cursor.getCount() > 0 ) {
            if (cursor.moveToFirst()) {
                int nColumnIndex = cursor.getColumnIndex(COLUMN_FAVORITES);
                if (cursor.getInt(nColumnIndex) != 0) {
                    bRet = true;
                } else {
                    bRet = false;
                }
            }
        }
        cursor.close();
        return bRet;
    }

    /**
     * Same lookup as isFavoriteChannel, returning the stored registration time, or 0 for a null or
     * unknown name.
     */
    public synchronized long getFavoriteCheckTime(String strChannelName) {
        long timeRet = 0;
        if (strChannelName == null) return timeRet;
        Cursor cursor = mSQLiteDatabase.query( TABLE_FAVORITE_CHANNEL, null, COLUMN_CHANNELNAME + "=?", new String[]{strChannelName}, null, null, null );
        if (cursor.getCount() > 0 ) {
            if (cursor.moveToFirst()) {
                int nColumnIndex = cursor.getColumnIndex(COLUMN_FAVORITESREGISTTIME);
                timeRet = cursor.getLong(nColumnIndex);
            }
        }
        cursor.close();
        return timeRet;
    }

    /**
     * Queued; on dbThread updateFavoriteInfoToDatabase inserts or updates the row for the
     * channel's name.
     */
    public void updateFavoriteChannelInfo(DMBChannel channel) {

        Message msg = mHandler.obtainMessage(MSG_DB_UPDATE_FAVORITE_CHANNEL, channel);
        mHandler.sendMessage(msg);
    }

    /**
     * Counts header rows of both kinds, capture and record.
     */
    public int getSectionCount(){
        String [] selectionArgs = new String[]{String.valueOf(DMBContent.SECTION_CAPTURE), String.valueOf(DMBContent.SECTION_RECORD)};
        String selection = COLUMN_FILETYPE + "=? OR " +COLUMN_FILETYPE + " =?" ;
        Cursor cursor = mSQLiteDatabase.query(TABLE_FILE, null, selection, selectionArgs, null, null, null);
        int nCount = cursor.getCount();
        cursor.close();

        return nCount;
    }

    public int getImageContentCount(){
        String [] selectionArgs = new String[]{String.valueOf(DMBContent.FILETYPE_IMAGE)};
        String selection = COLUMN_FILETYPE + "=?" ;
        Cursor cursor = mSQLiteDatabase.query(TABLE_FILE, null, selection, selectionArgs, null, null, null);
        int nCount = cursor.getCount();
        cursor.close();

        return nCount;
    }

    /**
     * Video and audio are counted together, the same grouping getContentTypeCount uses.
     */
    public int getRecordContentCount(){
        String [] selectionArgs = new String[]{String.valueOf(DMBContent.FILETYPE_VIDEO), String.valueOf(DMBContent.FILETYPE_AUDIO)};
        String selection = COLUMN_FILETYPE + "=? OR " +COLUMN_FILETYPE + " =?" ;
        Cursor cursor = mSQLiteDatabase.query(TABLE_FILE, null, selection, selectionArgs, null, null, null);
        int nCount = cursor.getCount();
        cursor.close();

        return nCount;
    }

    /**
     * Deletes every row with this file name, then drops the matching section header if that was
     * the last content of its group. For example, removing the only image leaves an image count of
     * 0, so the row named DMBContent.SECTION with type SECTION_CAPTURE is deleted too.
     */
    public synchronized void removeContentDataBase( String strFileName){

        String [] selectionArgs = new String[]{strFileName} ;
        String selection = COLUMN_FILENAME + "=?" ;

        Cursor cursor = mSQLiteDatabase.query(TABLE_FILE, null, selection, selectionArgs, null, null, null);
        // Stays -1 when no row has this name; a header is removed only when the deleted row's type
        // is image, video or audio.
        int type = -1;
        if( cursor.getCount() > 0 )
        {
            if( cursor.moveToFirst() )
            {
                // With all columns selected, index 2 is FILETYPE.
                int nColumnIndex = 2;
                type = cursor.getInt(nColumnIndex);
            }
        }
        cursor.close();

        // The delete matches on name alone, so duplicate rows for one name all go.
        mSQLiteDatabase.delete(TABLE_FILE, COLUMN_FILENAME + "=?", new String[] {strFileName});

        // remove the section header once its last content of that kind is gone
        if( getContentTypeCount(type) < 1 ){
            int deleteType = -1;
            if ( type == DMBContent.FILETYPE_IMAGE){
                deleteType = DMBContent.SECTION_CAPTURE;
            }else if ( type == DMBContent.FILETYPE_VIDEO || type == DMBContent.FILETYPE_AUDIO){
                deleteType = DMBContent.SECTION_RECORD;
            }

            if ( deleteType != -1){
                mSQLiteDatabase.delete(TABLE_FILE, COLUMN_FILENAME + "=? AND " + COLUMN_FILETYPE + "=?", new String[]{DMBContent.SECTION, String.valueOf(deleteType)} );
            }

        }
    }

    private class DatabaseHandler extends Handler {
        public DatabaseHandler(Looper looper) { super(looper); }

        @Override
        public void dispatchMessage(Message msg) {
            // The DMBDatabase monitor is held for the whole dispatch, so a message never runs
            // while a synchronized method such as closeDatabase or isFavoriteChannel is in
            // progress, and the reverse.
            synchronized (DMBDatabase.this) { super.dispatchMessage(msg); }
        }

        @Override
        public void handleMessage(Message msg) {
            // Reached for a message still handled after closeDatabase nulled the field.
            if (mSQLiteDatabase == null) {
                logE("[handleMessage:" + msg.what + "] - database not opened!");
            } else {
                switch (msg.what) {
                    case MSG_DB_LOAD_CHANNELS:
                        loadChannel();
                        break;
                    case MSG_DB_UPDATE_FAVORITE_CHANNEL: {
                        DMBChannel channel = (DMBChannel)msg.obj;
                        updateFavoriteInfoToDatabase( channel );
                        break;
                    }

                    case MSG_DB_LOAD_CONTENTS:
                        loadContent();
                        break;
                    case MSG_DB_ADD_CONTENTS: {
                        DMBContent content = (DMBContent)msg.obj;
                        // All rows, headers included, are counted to choose the new _id, and the
                        // ordering plays no part; with 4 rows the new row gets _id 4.
                        Cursor c
                                = mSQLiteDatabase.query( TABLE_FILE,
                                null,
                                null,
                                null,
                                null,
                                null,
                                COLUMN_FILETYPE + " ASC");

                        ContentValues values = new ContentValues();
                        values.put(COLUMN_ID, c.getCount());
                        values.put(COLUMN_FILENAME, content.getFileName());
                        values.put(COLUMN_FILETYPE, content.getFileType());
                        values.put(COLUMN_DISPLAYNAME, content.getDisplayName());
                        int idx = c.getCount();
                        c.close();
                        mSQLiteDatabase.insert(TABLE_FILE, null, values);

                        // Adds a capture or record header if this file is the first of its group,
                        // giving that header the same count as its _id.
                        checkSection( idx);

                        break;
                    }
                    case MSG_DB_REMOVE_CONTENTS: {
                        String strFileName = (String)msg.obj;
                        removeContentDataBase(strFileName);
                        break;
                    }
                    case MSG_DB_UPDATE_CONTENTS: {
                        DMBContent content = (DMBContent)msg.obj;
                        ContentValues values = new ContentValues();
                        values.put(COLUMN_DISPLAYNAME, content.getDisplayName());
                        mSQLiteDatabase.update(TABLE_FILE, values, COLUMN_FILENAME + "=?", new String[] {content.getFileName()});
                        break;
                    }
                    default:
                        break;
                }
            }
        }//end of handleMessage
    }

    /**
     * Matches by channel name. If any row has the name, all such rows get the channel's id,
     * favorite flag and time; otherwise a new row is inserted. The query is used only for its row
     * count.
     */
    private void updateFavoriteInfoToDatabase( DMBChannel channel) {
        String strChannelName = channel.getChannelName();
        log("updateFavoriteInfoFromDatabase[" + strChannelName + "]");
        Cursor cursor = mSQLiteDatabase.query(TABLE_FAVORITE_CHANNEL,
                null,
                COLUMN_CHANNELNAME + "=?",
                new String[]{strChannelName},
                null,
                null,
                COLUMN_ID + " DESC");

        ContentValues values = new ContentValues();
        values.put(COLUMN_CHANNELID, channel.getChID());
        values.put(COLUMN_CHANNELNAME, channel.getChannelName());
        values.put(COLUMN_FAVORITES, channel.isFavorites());
        values.put(COLUMN_FAVORITESREGISTTIME, channel.getFavoritesCheckedTime());
        if (cursor.getCount() > 0) {
            mSQLiteDatabase.update(TABLE_FAVORITE_CHANNEL, values, COLUMN_CHANNELNAME + "=?", new String[] { strChannelName });
        } else {
            mSQLiteDatabase.insert(TABLE_FAVORITE_CHANNEL, null, values);
        }
        cursor.close();
    }

    /**
     * private method
     */
    private void loadChannel() {
        // The first call only constructs the reader; later calls make it reload through
        // loadDBData. Each channel object is then changed in place to carry its stored favorite
        // flag and time, so channels missing from the table come out not favorite with time 0. The
        // synchronized lookups can be re-entered on dbThread because Java monitors are reentrant.
        if (mDataLoadedInterface != null)
        {
            if (mChannelDataReader == null)
            {
                mChannelDataReader = new DMBChannelDataReader();
            }
            else
            {
                mChannelDataReader.loadDBData();
            }

            TDMBChannels channels = mChannelDataReader.getChannels();
            ArrayList<DMBChannel> channelList = channels.getChannelList();
            for (DMBChannel channel : channelList)
            {
                String strChannelName = channel.getChannelName();
                channel.setFavorites(isFavoriteChannel(strChannelName));
                channel.setFavoritesCheckedTime(getFavoriteCheckTime( strChannelName ));

            }
            mDataLoadedInterface.loadedChannels(channels);
        }
    }

    /**
     * Reads every file row, headers included, sorted by FILETYPE into new DMBContent objects. If
     * checkSection had to insert a missing header, the list just read lacks it, so the method
     * reads again; each pass inserts at most one header before the callback finally receives the
     * list.
     */
    private void loadContent() {
        if (mDataLoadedInterface != null)
        {
            ArrayList<DMBContent> contentList = new ArrayList<DMBContent>();
            Cursor cursor
                    = mSQLiteDatabase.query( TABLE_FILE,
                    null,
                    null,
                    null,
                    null,
                    null,
                    COLUMN_FILETYPE + " ASC");
            if (cursor.moveToFirst()) {
                do{
                    DMBContent newItem
                            = new DMBContent();

                    int nColumnIndex = cursor.getColumnIndex(COLUMN_FILENAME);
                    newItem.setFileName(cursor.getString(nColumnIndex));

                    int nFileTypeIndex = cursor.getColumnIndex(COLUMN_FILETYPE);
                    newItem.setFileType(cursor.getInt(nFileTypeIndex));

                    int nDisplayNameIndex = cursor.getColumnIndex(COLUMN_DISPLAYNAME);
                    newItem.setDisplayName(cursor.getString(nDisplayNameIndex));
                    contentList.add(newItem);
                }while (cursor.moveToNext());

            }

            cursor.close();

            // a missing section header was added, so read the contents again
            if( checkSection( contentList.size() ) ){
                loadContent();
            }else{
                mDataLoadedInterface.loadedContens( contentList );
            }

        }
    }

    /**
     * Inserts at most one missing header per call: a capture header when image rows exist without
     * one, otherwise a record header when video or audio rows exist without one. idx becomes the
     * header's _id and its file name is 'section'; the return value says whether a row was
     * inserted.
     */
    private boolean checkSection( int idx ){
        boolean bRet = false;
        if( getContentTypeCount( DMBContent.SECTION_CAPTURE ) < 1 && getContentTypeCount( DMBContent.FILETYPE_IMAGE ) > 0 ){
            mSQLiteDatabase.execSQL("insert into " +TABLE_FILE + " (" +COLUMN_ID +", "+COLUMN_FILENAME+", "+COLUMN_FILETYPE+") values (" + idx +",'section', " + DMBContent.SECTION_CAPTURE +");");
            bRet = true;
        }else if( getContentTypeCount( DMBContent.SECTION_RECORD ) < 1 && (getContentTypeCount( DMBContent.FILETYPE_VIDEO ) > 0 ||getContentTypeCount( DMBContent.FILETYPE_AUDIO ) > 0)){
            mSQLiteDatabase.execSQL("insert into " +TABLE_FILE + " (" +COLUMN_ID +", "+COLUMN_FILENAME+", "+COLUMN_FILETYPE+") values (" + idx +",'section', " + DMBContent.SECTION_RECORD +");");
            bRet = true;
        }
        return bRet;
    }

    /**
     * Sends messages through DMBUtil under this class's tag.
     */
    private void log(String strMSG) {
        DMBUtil.dmbLog(TAG, strMSG);
    }

    private void logE(String strMSG) {
        DMBUtil.dmbErrorLog(TAG, strMSG);
    }
}
