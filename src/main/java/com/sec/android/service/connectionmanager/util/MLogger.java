/*
 * Collects log lines in memory and appends them to dumpState-CM.log in the CMLog folder of
 * external storage. Two arrays of byte lines take turns: info fills the active one, chosen by
 * mSwitchBuffer, and once more than MAX_FILE_BUFF bytes are buffered it flips mSwitchBuffer and
 * writes the retired array from a new thread. mTimer marks a flush in progress and is shared with
 * DLog's timer, so only one flush runs at a time. When the log exceeds MAX_FILE_SIZE, every
 * dumpState-CM file is deleted and a fresh one started.
 */
package com.sec.android.service.connectionmanager.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

class MLogger {
    /**
     * Serves both as the byte count that triggers a flush and as the number of line slots in each
     * array, 512000.
     */
    private static int MAX_FILE_BUFF = 512000;
    /**
     * 10 * 1024 * 1024 = 10485760 bytes, checked at class setup and before each flush.
     */
    private static long MAX_FILE_SIZE = 10 * 1024 * 1024;
    private static File logfile = null;
    static int mbSize = 0;
    private static int mbCounter = 0;
    private static int mbNewCounter = 0;
    private static byte[][] mMsgLog = null;
    private static byte[][] mMsgNewLog = null;
    /**
     * True while a flush is pending or running. info or DLog's timer sets it under the class lock;
     * initializeCounter clears it, and so does getCounter on an empty array.
     */
    static volatile boolean mTimer = false;
    /**
     * False sends new lines to mMsgLog and true to mMsgNewLog. A flush called with true writes
     * mMsgLog and with false writes mMsgNewLog, so it writes the array not being filled.
     */
    static volatile boolean mSwitchBuffer = false;
    private static String mlogDir = "/Android/CMLog/";

    static {
        init();
    }

    private static void init() {
        if (DLog.FILE_WRITE) {
            DLog.sysLogging();
            initializeBuff();
            createDirandFile();
        }
    }

    private static void initializeBuff() {
        mMsgLog = new byte[MAX_FILE_BUFF][];
        mMsgNewLog = new byte[MAX_FILE_BUFF][];
    }

    private static void createDirandFile() {
        String fileLogDir = Environment.getExternalStorageDirectory().toString() + mlogDir;
        File fileDir = new File(fileLogDir);
        fileDir.mkdirs();
        String filePath = fileLogDir + "dumpState-CM.log";
        logfile = new File(filePath);
        if (logfile != null) {
            if (logfile.length() > MAX_FILE_SIZE) {
                deletePreviousFiles();
                try {
                    logfile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Nulling slot 0 is enough for getCounter to treat the array as empty, and clearing mTimer
     * lets the next flush start.
     */
    private static synchronized void initializeCounter(boolean bBuffer) {
        if (bBuffer) {
            mbCounter = 0;
            mMsgLog[0] = null;
        } else {
            mbNewCounter = 0;
            mMsgNewLog[0] = null;
        }
        mTimer = false;
    }

    /**
     * An array whose slot 0 is null counts as empty: it returns 0 and clears mTimer, so the caller
     * can return without leaving the flag set.
     */
    private static synchronized int getCounter(boolean bBuffer) {
        int iCount = 0;
        if (bBuffer) {
            if (mMsgLog[0] == null) {
                mTimer = false;
            } else {
                iCount = mbCounter;
            }
        } else {

            if (mMsgNewLog[0] == null) {
                mTimer = false;
            } else {
                iCount = mbNewCounter;
            }
        }

        return iCount;
    }

    /**
     * Does nothing unless mTimer is set, so callers must set the flag first. It appends slots 0
     * through count minus 1 of the chosen array to the file, then resets that array.
     */
    public static void startFileWrite(boolean bBuffer) {
        FileChannel mChannel = null;
        ByteBuffer memBuf = null;
        FileOutputStream fStream = null;

        if (mTimer) {
            int iCounter = getCounter(bBuffer);
            if (iCounter == 0) {
                return;
            }
            if (logfile != null) {
                // If the log has grown past 10 MiB, all dumpState-CM files are deleted and the
                // path is recreated, so these lines start a fresh file.
                if (logfile.length() > MAX_FILE_SIZE) {
                    deletePreviousFiles();
                    createDirandFile();
                }
            }
            try {
                if (logfile != null) {
                    fStream = new FileOutputStream(logfile, true);
                }
                if (fStream != null) {
                    mChannel = fStream.getChannel();
                }
                if (mChannel != null) {
                    for (int i = 0; i < iCounter; i++) {
                        memBuf = null;
                        if (bBuffer && mMsgLog[i] != null) {
                            memBuf = ByteBuffer.wrap(mMsgLog[i]);
                        } else if (!bBuffer && mMsgNewLog[i] != null) {
                            memBuf = ByteBuffer.wrap(mMsgNewLog[i]);
                        }
                        if (memBuf != null) {
                            mChannel.write(memBuf);
                        }
                    }
                    initializeCounter(bBuffer);
                    if (mChannel != null) {
                        mChannel.close();
                    }
                    if (fStream != null) {
                        fStream.close();
                    }

                }

            } catch (IOException e) {
                try {
                    if (mChannel != null) {
                        mChannel.close();
                    }
                    if (fStream != null) {
                        fStream.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                e.printStackTrace();
                // The file can't be written: its lines are dropped, so that logging goes on
                initializeCounter(bBuffer);
            }
        }
    }

    /**
     * Prefixes the local time, with milliseconds and zone offset, and a tab, then stores the UTF-8
     * bytes in the active array at its current counter. info advances the counter afterwards, and
     * mbSize grows by the byte length.
     */
    private static void fillBuff(String LogMsg) {
        long curTime = System.currentTimeMillis();
        String timeBuf;
        Date date = new Date(curTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        timeBuf = LogMsg;
        if (sdf != null) {
            timeBuf = sdf.format(date) + "\t" + LogMsg;
        }
        try {
            byte[] msgBuff = timeBuf.getBytes("UTF-8");

            if (!mSwitchBuffer) {
                mMsgLog[mbCounter] = msgBuff;
            } else {
                mMsgNewLog[mbNewCounter] = msgBuff;
            }

            if (msgBuff != null) {
                mbSize += msgBuff.length;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static final synchronized void info(String tag, String message) {

        // For example, with mSwitchBuffer false and 512001 bytes buffered, the flag flips to true,
        // new lines go to mMsgNewLog, and the thread writes mMsgLog. The size check comes before
        // this line is stored, so the line lands in the new array.
        if (mbSize > MAX_FILE_BUFF && !mTimer) {
            mbSize = 0;
            mSwitchBuffer = !mSwitchBuffer ? true : false;
            // Set here, under the lock, so that no other flush starts before this one ends
            mTimer = true;
            final boolean bBuffer = mSwitchBuffer;

            Thread t2 = new Thread() {
                @Override
                public void run() {
                    MLogger.startFileWrite(bBuffer);
                }
            };
            t2.start();
        }
        // The counter moves only after fillBuff has stored the line, so it stays equal to the
        // number of filled slots.
        fillBuff(tag + "-" + message + "\n");
        if (!mSwitchBuffer) {
            mbCounter++;
        } else {
            mbNewCounter++;
        }
    }

    /**
     * Matches any name containing dumpState-CM, not only the current log, and returns null if the
     * folder can't be listed.
     */
    private static String[] getListOfFiles() {
        String path = Environment.getExternalStorageDirectory().toString() + mlogDir;
        File file = new File(path);
        file.mkdirs();

        FilenameFilter filenamefilter = new FilenameFilter() {
            @Override
            public boolean accept(File fileDescriptor, String filename) {
                if (filename.contains("dumpState-CM")) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        String[] list_names = file.list(filenamefilter);

        return list_names;
    }

    /**
     * Deletes every matched file, the current log included.
     */
    private static void deletePreviousFiles() {
        String[] fileListstr = getListOfFiles();
        File file = null;

        if (fileListstr != null) {
            for (String logFiles : fileListstr) {

                file = new File(Environment.getExternalStorageDirectory().toString() + mlogDir + logFiles);
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        }
    }
}
