/*
 * Writes a test report as a .txt file and a .csv file in one folder. createReport opens a stream
 * for each, writeLog appends a string to the stream chosen by LOG_TYPE, and closeReport flushes
 * and closes both. writeLog returns false until createReport has succeeded and again once
 * closeReport has closed the streams.
 */
package com.prirorex.tp.test;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class FT_Report {
    public enum LOG_TYPE {TXT, CSV, LOG};
    private File m_ReportFile = null;
    private File m_ReportFileCSV = null;
    private FileOutputStream m_OutputStream = null;
    private FileOutputStream m_OutputStreamCSV = null;

    /**
     * Builds folder/name.txt and folder/name.csv, e.g. folder "logs" and name "run1" give
     * "logs/run1.txt". An empty name joins folder and extension with no separator. Any exception,
     * including a path without "/" reaching MakeDir, prints its stack trace and returns false.
     */
    public boolean createReport(String strFileFolderName, String strFileName) {
        try {
            String strReportName = strFileName + ".txt";
            String strReportCSVFileName = strFileName +".csv";
            String strReportFile = strFileFolderName  + File.separator+ strReportName;
            String strReportCSVFile = strFileFolderName +File.separator + strReportCSVFileName;
            if (strFileName.isEmpty()) {
                strReportFile = strFileFolderName + strReportName;
                strReportCSVFile = strFileFolderName +  strReportCSVFileName;
            }

            MakeDir(strReportFile);
            m_ReportFile = new File(strReportFile);

            if (!m_ReportFile.exists()) {
                m_ReportFile.createNewFile();
            }
            // FileOutputStream opens without append, so an existing report with the same name is
            // overwritten from the start.
            m_OutputStream = new FileOutputStream(m_ReportFile);


            m_ReportFileCSV = new File(strReportCSVFile);

            if (!m_ReportFileCSV.exists()) {
                m_ReportFileCSV.createNewFile();
            }

            m_OutputStreamCSV = new FileOutputStream(m_ReportFileCSV);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Takes everything before the last "/" as the folder and creates it with its parents when it
     * is absent. The substring runs outside the try, so a name with no "/" throws
     * StringIndexOutOfBoundsException to the caller instead of returning false.
     */
    public boolean MakeDir(String strFileName) {
        String strFolderName = strFileName.substring(0, strFileName.lastIndexOf("/"));
        try {
            File Folder = new File(strFolderName);
            if (!Folder.exists()) {
                Folder.mkdirs();
                Folder.createNewFile();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A stream is set to null only after a successful close, so a stream whose flush or close
     * throws stays referenced and later writes still go to it.
     */
    public void closeReport() {
        if (m_OutputStream != null) {
            try {
                m_OutputStream.flush();
                m_OutputStream.close();
                m_OutputStream = null;
            } catch (Exception e) {
                Log.d("FT_Terminal_Test", "write file failed.");
            }
        }
        if (m_OutputStreamCSV != null) {
            try {
                m_OutputStreamCSV.flush();
                m_OutputStreamCSV.close();
                m_OutputStreamCSV = null;
            } catch (Exception e) {
                Log.d("FT_Terminal_Test", "write file failed.");
            }
        }
    }

    /**
     * Converts the string with the platform default charset and flushes after every write.
     * LOG_TYPE.LOG, a null stream or a write error each return false.
     */
    public boolean writeLog(String strLog, LOG_TYPE ReportType) {
        if (ReportType == LOG_TYPE.TXT) {
            if (m_OutputStream == null) return false;
            try {
                m_OutputStream.write(strLog.getBytes());
                m_OutputStream.flush();
                return true;
            } catch (Exception e) {
                Log.d("FT_RawData", "write file failed.");
            }
        } else if (ReportType == LOG_TYPE.CSV) {
            if (m_OutputStreamCSV == null) return false;
            try {
                m_OutputStreamCSV.write(strLog.getBytes());
                m_OutputStreamCSV.flush();
                return true;
            } catch (Exception e) {
                Log.d("FT_DiffData", "write file failed.");
            }
        }

        return false;
    }

}
