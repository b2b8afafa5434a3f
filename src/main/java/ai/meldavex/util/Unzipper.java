package ai.meldavex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Unzipper {

    /**
     * Copy buffer and output buffer are both 16 KiB.
     */
    private static final int BUFFER = 16384;

    private final String mOrigin;
    private final String mDestination;

    String mPathFileWithZipSlipVulnerability = null;

    public Unzipper(String origin, String destination) {
        mOrigin = origin;
        mDestination = destination;
    }

    /**
     * Replaces each character other than letters, digits, '-', '_' and '.' with '_', e.g. "my
     * file(1).zip" becomes "my_file_1_.zip".
     */
    public static String getSafeFileName(String fileName){
        return fileName.replaceAll("[^a-zA-Z0-9-_\\.]", "_");
    }

    /**
     * An entry is written only if its canonical path lies inside the destination's canonical path,
     * so names like "../x" or "../dest-sibling/x" that resolve outside it are rejected.
     */
    private boolean isPathFileSafe(File fileToExtract) throws IOException {
        return fileToExtract.getCanonicalPath().startsWith(new File(mDestination).getCanonicalPath() + File.separator);
    }

    /**
     * Returns true once at least one file entry was written and no entry was rejected or failed. A
     * missing archive, or one holding only directories, gives false. Files written before a rejected
     * or failed entry stay on disk.
     */
    public boolean unzip() {
        boolean result = false;
        BufferedInputStream inputStream = null;
        FileOutputStream fout = null;
        OutputStream zout = null;
        ZipFile zipFile = null;
        try {
            File f = new File(mOrigin);
            if (!f.exists()) {
                // Unable to unzip
            } else {
                zipFile = new ZipFile(f);
                Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
                while (zipFileEntries.hasMoreElements()) {
                    ZipEntry entry = zipFileEntries.nextElement();
                    String currentEntry = entry.getName();
                    File destFile = new File(mDestination, currentEntry);
                    if (isPathFileSafe(destFile)) {
                        // The parent is created even for directory entries, so each file's folder
                        // exists before it is opened for writing.
                        destFile.getParentFile().mkdirs();
                        if (entry.isDirectory()) {
                            continue;
                        }
                        byte data[] = new byte[BUFFER];
                        inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
                        fout = new FileOutputStream(destFile);
                        zout = new BufferedOutputStream(fout, BUFFER);
                        int count;
                        while ((count = inputStream.read(data, 0, BUFFER)) != -1) {
                            zout.write(data, 0, count);
                        }
                        zout.flush();
                        zout.close();
                        inputStream.close();
                        result = true;
                    } else {
                        // If we got here, it is an attempt to unzip a zip slip vulnerability.
                        // Stop unzipping the file.
                        this.mPathFileWithZipSlipVulnerability = currentEntry;
                        result = false;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Error during unzipping: entries written before it don't make a success
            result = false;
        } finally {
            // Also closes the streams of an entry interrupted by an exception, and always releases
            // the zip file.
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (zout != null) {
                    zout.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
