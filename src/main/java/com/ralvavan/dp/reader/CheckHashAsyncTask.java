/*
 * Checks a downloaded issue package in the background. It reads each listed file under the
 * document directory in pathname order and takes the MD5 of its content; .proj and .xml files are
 * read whole, others only up to 40 KiB. The per-file hashes make two package hashes: one from the
 * hashes joined in file order, one from the same hashes sorted. Each is joined with the app
 * package name and issue id and hashed again, and the check passes if either equals the expected
 * value. onPostExecute passes the result to OnHashCheckedListener; a read failure, a path that
 * isn't a directory or an empty expected value all give false.
 */
package com.ralvavan.dp.reader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.crypto.CryptoUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.crypto.MD5;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

final class CheckHashAsyncTask extends AsyncTask<Void, Integer, Boolean>
{
    private static final String LOG_TAG = "CheckHashAsyncTask";
    /**
     * Byte cap for hashing files without a listed extension: 40 * 1024 = 40960 bytes.
     */
    private static final int MAX_SIZE = 40 * 1024;
    /**
     * Files whose extension is in this list are hashed over their full length instead of the
     * capped prefix.
     */
    private static final List<String> EXTENSIONS = new ArrayList<String>(Arrays.asList(".proj", ".xml"));

    private Context _context;
    private String _issueID;
    private String _hashAndroid;
    private String _documentPath;
    private OnHashCheckedListener _onHashCheckedListener;

    public CheckHashAsyncTask(Context context, OnHashCheckedListener onHashCheckedListener,
            String documentPath, String issueID, String hashAndroidFileName)
    {
        super();
        this._context = context;
        this._onHashCheckedListener = onHashCheckedListener;
        this._documentPath = documentPath;
        this._issueID = issueID;
        this._hashAndroid = hashAndroidFileName;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        // Names are matched exactly against each file's name, so these files are skipped in any
        // subdirectory.
        List<String> excludeFiles = new ArrayList<String>();
        excludeFiles.add(".nomedia");
        excludeFiles.add(".readerpersistence");
        excludeFiles.add(".downloaded");

        List<String> hashes = generatePackageHash(_documentPath, excludeFiles);

        boolean isSuccess = false;

        for (String h : hashes)
        {
            // Each candidate package hash is salted with the package name and issue id before
            // comparing.
            String hashUserBundle = androidHash(_context, _issueID, h);

            // The length check makes an empty expected value fail even if a computed hash were to
            // equal it.
            if (hashUserBundle.equals(_hashAndroid) && _hashAndroid.length() > 0)
            {
                isSuccess = true;
            }
            else
                isSuccess = false;

            // Stops at the first match; the file-order hash is tried before the sorted one.
            if (isSuccess)
                break;
        }

        return isSuccess;
    }

    private List<String> generatePackageHash(String zaveDirectoryPath, List<String> excludeFiles)
    {
        List<String> packageHash = new ArrayList<String>();
        List<String> hashes = new ArrayList<String>();
        File zaveDir = new File(zaveDirectoryPath);
        // A single 40960-byte buffer is reused for every large file; Arrays.copyOf always returns
        // a new array, so the reuse can't alter bytes already hashed.
        byte[] maxBuff = new byte[MAX_SIZE];
        try
        {
            if (zaveDir.isDirectory())
            {
                List<File> files = FileUtils.listFiles(zaveDir, null, new FileFilter()
                {
                    @Override
                    public boolean accept(File pathname)
                    {
                        boolean isAccepted = false;
                        if (pathname.isDirectory() && !pathname.getName().startsWith("."))
                        {
                            isAccepted = true;
                        }
                        return isAccepted;
                    }
                }, true);

                // File ordering compares pathnames, which fixes the order of the file-order hash.
                Collections.sort(files);

                StringBuilder hashTmp = new StringBuilder();

                StringBuilder hashV1 = new StringBuilder();

                for (File zaveFile : files)
                {
                    // On ignore les fichiers dont le nom est dans la liste d'exclusion.
                    if (excludeFiles != null && excludeFiles.contains(zaveFile.getName()))
                    {
                        continue;
                    }

                    InputStream is = null;
                    // Cleared per file so hashTmp holds only the current file's MD5.
                    hashTmp.setLength(0);

                    try
                    {
                        is = InputStreamFactory.getInstance().createInputStream(zaveFile.getAbsolutePath());
                        // A null stream becomes an IOException, which aborts the whole package
                        // hash, not just this file.
                        if (is == null)
                            throw new IOException("Can't read " + zaveFile.getAbsolutePath());
                        byte[] buffer = null;

                        // Hors extensions de la liste, seuls les MAX_SIZE premiers octets sont hachés.
                        if (EXTENSIONS.contains(FileUtils.getExtension(zaveFile)))
                        {
                            // IOUtils.read returns the number of bytes read, and copyOf trims the
                            // buffer to that count, so a short read hashes only the bytes actually
                            // read.
                            buffer = new byte[(int) zaveFile.length()];
                            buffer = Arrays.copyOf(buffer, IOUtils.read(is, buffer));
                        }
                        else
                        {
                            // Example: a 10000-byte file gets a 10000-byte buffer; a 100000-byte
                            // file uses maxBuff and only its first 40960 bytes are hashed.
                            int size = Math.min((int) zaveFile.length(), MAX_SIZE);
                            if (size < MAX_SIZE)
                                buffer = new byte[size];
                            else
                                buffer = maxBuff;
                            buffer = Arrays.copyOf(buffer, IOUtils.read(is, buffer));
                        }
                        hashTmp.append(CryptoUtils.md5(buffer));

                        // The file-order hash depends on the sorted pathnames, while the list
                        // below is sorted by hash value.
                        hashV1.append(hashTmp.toString());

                        hashes.add(hashTmp.toString());
                    }
                    finally
                    {
                        // Each stream is closed even when reading throws, before the exception
                        // reaches the outer catch.
                        IOUtils.closeQuietly(is);
                    }
                }

                // Sorting the hash strings makes the second package hash depend only on the set of
                // file contents, not on file names or paths.
                Collections.sort(hashes);

                StringBuilder hashV2 = new StringBuilder();
                for (String h : hashes)
                {
                    hashV2.append(h);
                }

                // Index 0 holds the file-order hash and index 1 the sorted-hash version; both are
                // added only after every file succeeded.
                packageHash.add(MD5.getHashString(hashV1.toString()));
                packageHash.add(MD5.getHashString(hashV2.toString()));
            }
        }
        catch (IOException e)
        {
            Log.e("Manifest", "Error when create Package hash : " + e.getMessage());
            // Nothing was added to packageHash yet at this point, so the empty list makes
            // doInBackground return false.
            return packageHash;
        }

        return packageHash;
    }

    /**
     * Returns the MD5 of package name, issue id and package hash joined with no separators.
     */
    private String androidHash(Context context, String issueId, String computedBundleURLHash)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(context.getPackageName());
        builder.append(issueId);
        builder.append(computedBundleURLHash);

        return MD5.getHashString(builder.toString());
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        // AsyncTask runs onPostExecute on the main thread, so the listener is called there.
        performHashChecked(result);
    }

    /**
     * Also callable directly; without a listener the result is dropped.
     */
    public void performHashChecked(boolean isSuccess)
    {
        if (this._onHashCheckedListener != null)
        {
            this._onHashCheckedListener.onHashChecked(isSuccess);
        }
    }

    public interface OnHashCheckedListener
    {
        public void onHashChecked(boolean isSuccess);
    }
}
