/*
 * Works in two passes over one ZipFile: the first sums the entries' uncompressed sizes to check
 * free space and to measure progress, the second writes each entry under the target folder once
 * its canonical path is shown to stay inside it. Progress percents only grow and stop at 99 until
 * the final 100. Failures in the passes become IOExceptions carrying a resource text, and the
 * shared catch removes the target folder before rethrowing.
 */
package com.ralvavan.zip;

import android.content.Context;

import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Extracts a zip archive into a folder (an existing folder is replaced), publishing the progress,
 * and returns the folder path. Chained after a download, whose result (the archive path) is
 * ignored: the archive is the one given to the constructor. On error or cancel the partly
 * extracted folder is removed.
 */
public class UnzipTask extends Task<String[], SimpleProgress, String> {

    private static final int BUFFER_SIZE = 8192;

    protected Context _context;
    protected String _zipPath;
    protected String _targetPath;
    protected boolean _deleteZipAfter;

    /**
     * @param context        a context, for the texts
     * @param zipPath        the archive to extract
     * @param targetPath     the folder to extract into
     * @param deleteZipAfter delete the archive once extracted
     */
    public UnzipTask(Context context, String zipPath, String targetPath, boolean deleteZipAfter) {
        super(false, true);
        // Holds the application context; with a null context text() yields empty strings, so
        // messages keep only the paths or names appended to them.
        _context = (context != null) ? context.getApplicationContext() : null;
        _zipPath = zipPath;
        _targetPath = targetPath;
        _deleteZipAfter = deleteZipAfter;
    }

    /**
     * @return the folder the archive is extracted into
     */
    public String getTargetPath() {
        return _targetPath;
    }

    @Override
    protected String process(String[] params) throws Exception {
        File zipFile = new File(_zipPath);
        // isFile is false both for a missing path and for a directory, so either fails here before
        // anything is deleted.
        if (!zipFile.isFile()) {
            throw new FileNotFoundException(text(R.string.unzip_task_error_filenotfound) + " " + _zipPath);
        }

        String title = text(R.string.utils_extracting);
        File target = new File(_targetPath);
        // The old folder is removed first so that files from an earlier extraction do not mix with
        // this one's.
        if (target.exists()) {
            publishProgress(new SimpleProgress(title, text(R.string.afutils_unzip_task_progress_rm_old), 0));
            FileUtils.deleteDirectory(_targetPath);
        }

        ZipFile zip;
        try {
            // A file that is not a readable zip fails while opening; that ZipException is turned
            // into an IOException with the zip error text.
            zip = new ZipFile(zipFile);
        } catch (ZipException e) {
            throw new IOException(text(R.string.unzip_task_error_ziperror), e);
        }

        try {
            // getSize returns -1 when an entry's size is unknown, and such entries are left out:
            // sizes 100, -1 and 300 give 400, so the total can be lower than what is written.
            long totalSize = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                long size = entries.nextElement().getSize();
                if (size > 0) {
                    totalSize += size;
                }
            }

            // mkdirs returns false when the folder already exists, so only a path that is still
            // not a directory afterwards fails.
            if (!target.mkdirs() && !target.isDirectory()) {
                throw new IOException(text(R.string.unzip_ioerror) + " " + _targetPath);
            }
            if (totalSize > target.getUsableSpace()) {
                throw new IOException(text(R.string.unzip_task_error_nospace));
            }

            // The trailing separator makes the prefix test exact: with target /a/out, an entry
            // resolving to /a/out2/x gives /a/out2/x/, which does not start with /a/out/.
            String targetRoot = target.getCanonicalPath() + File.separator;
            String unzipping = text(R.string.afutils_unzip_task_progress_unziping);
            publishProgress(new SimpleProgress(title, unzipping, 0));

            byte[] buffer = new byte[BUFFER_SIZE];
            long done = 0;
            int lastPercent = 0;
            entries = zip.entries();
            while (entries.hasMoreElements()) {
                // Cancel is seen only between entries; a large entry is written to its end first.
                if (isCancelled()) {
                    throw new IOException(text(R.string.unzip_task_error_cancelled));
                }
                ZipEntry entry = entries.nextElement();
                File out = new File(target, entry.getName());
                // Entries such as "../x" must not be written outside the target folder.
                if (!(out.getCanonicalPath() + File.separator).startsWith(targetRoot)) {
                    throw new IOException(text(R.string.unzip_task_error_ziperror) + " " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // An archive may hold a file entry without an entry for its folder, so the parent
                // is made here.
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }

                InputStream in = zip.getInputStream(entry);
                OutputStream os = null;
                try {
                    os = new BufferedOutputStream(new FileOutputStream(out), BUFFER_SIZE);
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        os.write(buffer, 0, count);
                        done += count;
                        // Example: 5000 of 20000 bytes gives 25. The cap of 99 saves 100 for the
                        // end and also holds when unknown sizes let done pass totalSize.
                        int percent = (totalSize > 0) ? (int) Math.min(99, done * 100 / totalSize) : 0;
                        if (percent > lastPercent) {
                            lastPercent = percent;
                            publishProgress(new SimpleProgress(title, FileUtils.byteCountToDisplaySize(done) + " / "
                                    + FileUtils.byteCountToDisplaySize(totalSize), percent));
                        }
                    }
                } catch (ZipException e) {
                    throw new IOException(text(R.string.unzip_task_error_ziperror), e);
                } catch (IOException e) {
                    // With less than one buffer of usable space left, a write failure is reported
                    // as a full disk; otherwise as a plain I/O error.
                    if (target.getUsableSpace() < BUFFER_SIZE) {
                        throw new IOException(text(R.string.unzip_task_error_nospace), e);
                    }
                    throw new IOException(text(R.string.unzip_ioerror), e);
                } finally {
                    in.close();
                    if (os != null) {
                        os.close();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, a cancel included, removes the partly written folder; rethrowing the
            // caught Exception passes the original exception on to the caller.
            FileUtils.deleteDirectory(_targetPath);
            throw e;
        } finally {
            zip.close();
        }

        // The archive is deleted only after a full extraction; a failed delete is not reported.
        if (_deleteZipAfter) {
            zipFile.delete();
        }
        publishProgress(new SimpleProgress(title, text(R.string.afutils_unzip_task_progress_done), 100));
        return _targetPath;
    }

    private String text(int resId) {
        return (_context != null) ? _context.getString(resId) : "";
    }

    @Override
    public String toString() {
        return "[UnzipTask zip:" + _zipPath + " target:" + _targetPath + " id:" + getId() + "]";
    }
}
