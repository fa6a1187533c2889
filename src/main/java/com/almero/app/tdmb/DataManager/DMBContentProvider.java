/*
 * Exposes the last-watched channel to other apps as a one-row cursor. Each query parses the
 * channel database afresh through DMBChannelDataReader, reads the saved last channel name from
 * DMBPreferences, and looks up that channel's service name. The other provider operations only log
 * and return null or 0, so nothing can be written through this provider.
 */
package com.almero.app.tdmb.DataManager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.almero.app.tdmb.DataType.DMBChannel;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

public class DMBContentProvider extends ContentProvider {
    private static final String TAG = "DMBContentProvider";
    private static final boolean DEBUG = true;

    public static final Uri CP_URI = Uri.parse("content://com.almero.app.tdmb");
    /**
     * The column order matches the row built in query: channel name first, then service name.
     */
    public static final String mColumnNames[] = {"channelName", "ServiceName"};

    @Override
    public boolean onCreate() {
        if (DEBUG)
            log("CP - onCreate");
        return false;
    }

    /**
     * The URI, projection, selection and sort order are not used, and the returned cursor always
     * holds exactly one row.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        if (DEBUG)
            log("CP - query");

        DMBChannelDataReader channelDataReader = new DMBChannelDataReader();
        DMBPreferences preference = new DMBPreferences(getContext());
        // The constructor has already loaded the file once, and this call clears the list and
        // parses the file again.
        channelDataReader.loadDBData();

        TDMBChannels channels = channelDataReader.getChannels();
        String lastChannelName = "";
        String lastServiceName = "";
        // With no channels the saved name is never consulted, so the row falls back to the
        // placeholder text.
        if (channels.getChannelCount() > 0) {
            lastChannelName = preference.getLastChannelName();

            if (!TextUtils.isEmpty(lastChannelName)) {
                if (channels != null) {
                    // Linear scan in list order, where the first case-insensitive name match
                    // supplies the service name, so a saved "kbs" matches a channel named "KBS".
                    for (int i = 0; i < channels.getChannelCount(); i++) {
                        DMBChannel channel = channels.getChannelAt(i);

                        if (channel != null) {
                            String channelName = channel.getChannelName();

                            if (!TextUtils.isEmpty(channelName)
                                    && channelName.equalsIgnoreCase(lastChannelName)) {
                                lastServiceName = channel.getServiceName();
                                break;
                            }
                        }
                    }
                }
            }
        }

        // A saved name with no matching channel is kept as it is, paired with an empty service
        // name, and only an empty name is replaced by the placeholder.
        if (TextUtils.isEmpty(lastChannelName)) {
            lastChannelName = getContext().getString(R.string.tkn_shortcuts_no_content); 
        }

        MatrixCursor mc = new MatrixCursor(mColumnNames);
        mc.addRow(new String[] {
                lastChannelName, lastServiceName
        });

        return mc;
    }

    @Override
    public String getType(Uri uri) {
        if (DEBUG)
            log("CP - getType ");

        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (DEBUG)
            log("CP - insert");

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (DEBUG)
            log("CP - delete ");

        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (DEBUG)
            log("CP - update ");

        return 0;
    }

    private void log(String strMSG) {
        DMBUtil.dmbLog(TAG, strMSG);
    }

}
