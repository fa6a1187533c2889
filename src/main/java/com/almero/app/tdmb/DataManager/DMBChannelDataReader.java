/*
 * Parses a binary channel database at a fixed path into an in-memory channel list. loadDBData
 * reads a 4-byte total channel count. It then alternates between a service header and that
 * service's channel records, moving forward through the file with fixed skips, until the
 * per-service counts add up to the total. readService stores the service name in mCurrentService,
 * and readChannelInfo stamps that name on each channel it appends, so a service header must be
 * read before its channels. The list is rebuilt on construction and on each later loadDBData call,
 * and getChannels hands it out.
 */
package com.almero.app.tdmb.DataManager;

import android.os.FileUtils;

import com.almero.app.tdmb.DataType.DMBChannel;
import com.almero.app.tdmb.Utils.DMBUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DMBChannelDataReader {
    private static final String TAG = "DMBChannelDataReader";

    private static final int SIZE_OF_CHANNEL_COUNT_BUFFER = 4;

    private static final int SIZE_OF_STRING_BUFFER = 16;

    private static final int OFFSET_CHANNEL_COUNT = 6;

    private static final int OFFSET_SERVICE_END = 3;

    private static final int OFFSET_SERVICE = 2;

    private static final int OFFSET_CHANNEL_TYPE = 12;

    private static final int OFFSET_CHANNEL = 4;

    /**
     * Channel record stride: readChannelInfo consumes 4 skipped + 16 name + 12 skipped + 1 type =
     * 33 bytes, and this skip brings the distance from one channel record to the next to 2836
     * bytes.
     */
    private static final int OFFSET_NEXT_CHANNEL = 2803;

    /**
     * This is exactly 28 less than OFFSET_NEXT_CHANNEL, because the service header that
     * readService consumes (2 + 16 + 6 + 1 + 3 = 28 bytes) fills the gap. A new service's first
     * channel therefore sits at the same 2836-byte stride.
     */
    private static final int OFFSET_NEXT_SERVICE = 2775;

    private static final String DATABASE_FILEPATH = "/data/misc/dmb/fic_info.db";

    public static final int RESULT_READ_ERROR = -1;

    private String mCurrentService;

    /**
     * Replaced on every loadDBData call, and each channel's ID is its position in this list.
     */
    private TDMBChannels mChannels = new TDMBChannels();

    public DMBChannelDataReader() {
        DMBUtil.dmbLog(TAG, "======= DMBChannelDataReader =======");

        loadDBData();
    }

    public void loadDBData() {
        // Cleared first so that a repeated load replaces the previous list instead of appending to
        // it.
        mChannels.clear();
        BufferedInputStream in = null;
        try {
            // A buffered skip stops at the end of the buffer; with a one-byte buffer every skip
            // reaches the file and skips in full.
            in = new BufferedInputStream(new FileInputStream(DATABASE_FILEPATH), 1);

            int i;
            int iReadChannelCount;
            int channelCount = readTotalChannelCount(in);
            if (channelCount != RESULT_READ_ERROR) {

                int readChannelCount = 0;
                // The do-while reads at least one service. For example, a total of 5 with services
                // of 3 and 2 channels stops after the second service, when readChannelCount
                // reaches 5.
                do {
                    iReadChannelCount = readService(in);
                    readChannelCount += iReadChannelCount;

                    for (i = 0; i < iReadChannelCount; i++) {

                        readChannelInfo(in);// channel info

                        // the last channel of a service is followed by the next service header
                        if (iReadChannelCount - 1 == i) {
                            in.skip(OFFSET_NEXT_SERVICE);
                        } else {
                            in.skip(OFFSET_NEXT_CHANNEL);
                        }
                    }
                } while (channelCount > readChannelCount);

                in.close();

                DMBUtil.dmbLog(TAG, mChannels.toString());
            } else {
                in.close();
            }

        } catch (IOException e) {
            // Channels added before the failure stay in mChannels, so a read error leaves a
            // partial list rather than an empty one.
            DMBUtil.dmbErrorLog(TAG, e.getMessage());
            FileUtils.closeQuietly(in);
        }
    }

    private int readTotalChannelCount(BufferedInputStream in) throws IOException {
        int ret = RESULT_READ_ERROR;

        byte[] bfChannelCount = new byte[SIZE_OF_CHANNEL_COUNT_BUFFER];

        // The total count is the first 4 bytes of the file.
        int result = in.read(bfChannelCount, 0, bfChannelCount.length);
        if (result != RESULT_READ_ERROR) {
            ByteBuffer buf = ByteBuffer.allocate(bfChannelCount.length);
            buf = ByteBuffer.wrap(bfChannelCount);
            // Little-endian order means the bytes 05 00 00 00 give a count of 5.
            buf.order(ByteOrder.LITTLE_ENDIAN);

            ret = buf.getInt();
        }

        return ret;
    }

    private void readChannelInfo(BufferedInputStream in) throws IOException {

        byte[] bfChannelName = new byte[SIZE_OF_STRING_BUFFER];
        byte[] bfChannelType = new byte[1];

        in.skip(OFFSET_CHANNEL);

        if (in.read(bfChannelName, 0, bfChannelName.length) == RESULT_READ_ERROR) {
            throw new IOException("Failed to read channel name");
        }

        in.skip(OFFSET_CHANNEL_TYPE);

        if (in.read(bfChannelType, 0, bfChannelType.length) == RESULT_READ_ERROR) {
            throw new IOException("Failed to read channel type");
        }

        DMBChannel channel = new DMBChannel();
        // The ID is the list size before this add, so IDs run 0, 1, 2 and onward across all
        // services in file order.
        channel.setChID(mChannels.getChannelCount());

        // The bytes are decoded with the platform default charset, and trim removes padding such
        // as trailing NULs or spaces in the 16-byte field.
        channel.setChannelName(new String(bfChannelName).trim());
        channel.setServiceName(mCurrentService);
        channel.setChType(bfChannelType[0]);
        mChannels.add(channel);

    }

    private int readService(BufferedInputStream in) throws IOException {
        int ret = 0;
        byte[] bfServiceName = new byte[SIZE_OF_STRING_BUFFER];
        byte[] bfChannelCount = new byte[1];

        in.skip(OFFSET_SERVICE);

        if (in.read(bfServiceName, 0, bfServiceName.length) == RESULT_READ_ERROR) {
            throw new IOException("Failed to read service name");
        }

        in.skip(OFFSET_CHANNEL_COUNT);

        if (in.read(bfChannelCount, 0, bfChannelCount.length) == RESULT_READ_ERROR) {
            throw new IOException("Failed to read channel count");
        }

        in.skip(OFFSET_SERVICE_END);

        mCurrentService = new String(bfServiceName).trim();
        // The service's channel count is a single byte from the header, widened to int.
        ret = bfChannelCount[0];
        return ret;
    }

    public TDMBChannels getChannels() {
        return mChannels;
    }

}
