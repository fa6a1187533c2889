/*
 * Wraps an ArrayList of DMBChannel behind methods that lock on the instance. Index lookups are
 * range-checked, and an index out of range is logged and answered with null, an empty string or
 * DMBChannel.CHTYPE_INVALID instead of an exception. getChannelList hands out the internal list
 * itself, so a caller can change or iterate it outside this object's lock.
 */
package com.almero.app.tdmb.DataManager;

import com.almero.app.tdmb.DataType.DMBChannel;
import com.almero.app.tdmb.Utils.DMBUtil;

import java.util.ArrayList;
import java.util.Collection;

public class TDMBChannels {
    private static final boolean DEBUG = true;
    private static final String TAG = "TDMBChannelsInfo";

    private ArrayList<DMBChannel> mChannels;

    public TDMBChannels() {
        mChannels = new ArrayList<DMBChannel>();
    }

    /**
     * The elements are copied into a new list, so later changes to the collection don't reach this
     * one; the channel objects themselves are shared.
     */
    public <T extends DMBChannel> TDMBChannels(Collection<T> collection) {
        mChannels = new ArrayList<DMBChannel>();
        mChannels.addAll(collection);
    }

    public synchronized int getChannelCount() {
        // Returns -1 only when the list is null; otherwise the current size.
        int nRet = -1;
        {
            if (mChannels == null) {
                logE("ERROR : channel list is null");
                nRet = -1;
            } else {
                nRet = mChannels.size();
            }
        }
        return nRet;
    }

    public synchronized void add (DMBChannel channel) {
        mChannels.add(channel);
    }

    public synchronized DMBChannel getChannelAt(int nIndex) {
        DMBChannel channel = null;
        if( nIndex >= 0 && nIndex < mChannels.size())
        {
            channel = mChannels.get(nIndex);
        }
        else
        {
            channel = null;
            logE("ERROR : getChannelAt[" + nIndex + "]");
        }
        return channel;
    }

    public synchronized String getChannelName(int nIndex) {
        // A null channel stored at a valid index also gives "", without a log entry.
        String strChName = "";
        if( nIndex >= 0 && nIndex < mChannels.size())
        {
            DMBChannel channel = mChannels.get(nIndex);
            if (channel != null)
            {
                strChName = channel.getChannelName();
            }
        }
        else
        {
            logE("ERROR : getChName[" + nIndex + "]");
        }
        return strChName;
    }

    public synchronized String getServiceName(int nIndex) {
        String strSrvName = "";
        if( nIndex >= 0 && nIndex < mChannels.size())
        {
            DMBChannel channel = mChannels.get(nIndex);
            if (channel != null)
            {
                strSrvName = channel.getServiceName();
            }
        }
        else
        {
            logE("ERROR : getServiceName[" + nIndex + "]");
        }
        return strSrvName;
    }

    public synchronized int getChannelType(int nIndex) {
        int nChType = DMBChannel.CHTYPE_INVALID;
        if( nIndex >= 0 && nIndex < mChannels.size())
        {
            DMBChannel channel = mChannels.get(nIndex);
            if (channel != null)
            {
                nChType = channel.getChType();
            }
        }
        else
        {
            logE("ERROR : getChannelType[" + nIndex + "]");
        }
        return nChType;
    }

    public synchronized void clear() {
        if (mChannels != null) {
            log("Clear channel data");
            mChannels.clear();
        }
    }

    /**
     * Returns the internal list, not a copy; changes made through it change this object.
     */
    public synchronized ArrayList<DMBChannel> getChannelList() {
        return mChannels;
    }

    public synchronized void addAll(ArrayList<DMBChannel> channelList) {
        mChannels.addAll(channelList);
    }

    /**
     * Appends another instance's channels in order. The other list is fetched under that
     * instance's own lock, taken separately from this one.
     */
    public synchronized void appendChannelList(TDMBChannels channels) {
        if (mChannels != null) {
            ArrayList<DMBChannel> channelList = channels.getChannelList();
            for (DMBChannel channel : channelList) {
                mChannels.add(channel);
            }
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder buffer = new StringBuilder();
        // Example output: a header "Total channel count[2]" followed by one line per channel such
        // as "channel [7] - name(service) TYPE[1]".
        buffer.append("Total channel count[" + mChannels.size() + "]\n");
        for (DMBChannel channel : mChannels) {
            buffer.append("channel [" + channel.getChID() + "] - " + channel.getChannelName() + "(" + channel.getServiceName() + ") TYPE[" + channel.getChType() + "]\n");
        }

        return buffer.toString();
    }

    private void log(String strMSG) {
        DMBUtil.dmbLog(TAG, strMSG);
    }

    private void logE(String strMSG) {
        DMBUtil.dmbErrorLog(TAG, strMSG);
    }
}
