/*
 * Saves the stack trace of any uncaught exception to a timestamped file in the app's files folder,
 * then hands the exception on to the default handler that was installed before. The single
 * instance, created through getInstance, installs itself as the default handler in its
 * constructor, so crashes are captured only once it exists. On a later start,
 * CheckErrorAndSendMail gathers every saved report, deletes the files and offers to send their
 * joined text through a chooser. saveReport and listReports are linked only by the shared file
 * extension.
 */
package com.ralvavan.AFDebugTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * Crash reporter: installed as the default uncaught exception handler, it writes the trace of an
 * uncaught exception to a file in the app's files folder before passing it on to the handler it
 * replaced. On a later start, {@link #CheckErrorAndSendMail(Activity)} offers to mail the saved
 * reports.
 */
public class AFAveErrorReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Shared by saveReport and listReports; if it changes, reports already on disk are no longer
     * found.
     */
    private static final String REPORT_EXTENSION = ".stacktrace";

    private static AFAveErrorReporter _sinstance;

    private final Context _context;
    private final String _appName;
    private final Thread.UncaughtExceptionHandler _previousHandler;

    public static synchronized AFAveErrorReporter getInstance(Context context, String appName) {
        if (_sinstance == null) {
            // Keeps the application context, so the singleton, which lives as long as the process,
            // holds no Activity.
            _sinstance = new AFAveErrorReporter(context.getApplicationContext(), appName);
        }
        return _sinstance;
    }

    private AFAveErrorReporter(Context context, String appName) {
        _context = context;
        _appName = appName;
        // Read before the swap so uncaughtException can chain to it; the singleton keeps this swap
        // to once per process.
        _previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The report is written first because the previous handler may end the process, and
        // nothing after it would run.
        saveReport(thread, throwable);
        // With no earlier handler, the exception ends here once the report is saved.
        if (_previousHandler != null) {
            _previousHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * When reports were saved, reads and deletes them (so they are offered once), then asks the
     * user whether to send them by mail.
     */
    public void CheckErrorAndSendMail(final Activity activity) {
        File[] reports = listReports();
        if (reports.length == 0) {
            return;
        }
        // File order compares paths, and names differ only in the millisecond part, so e.g.
        // "App-1700000000000.stacktrace" comes before "App-1700000005000.stacktrace", which is
        // oldest first.
        Arrays.sort(reports);
        StringBuilder body = new StringBuilder();
        for (File report : reports) {
            try {
                // A report that can't be read is left out of the body but still deleted below.
                body.append(FileUtils.readFileToString(report, StandardCharsets.UTF_8)).append("\n\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Files are deleted before the dialog, so pressing Cancel discards the reports; the
            // result of delete is ignored.
            report.delete();
        }

        final String text = body.toString();
        new AlertDialog.Builder(activity)
                .setTitle(_appName)
                .setMessage("The application stopped unexpectedly. Send the error report by mail?")
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_SUBJECT, _appName + " error report");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        try {
                            // The chooser lets the user pick the app; with no app able to send,
                            // the exception is only printed.
                            activity.startActivity(Intent.createChooser(intent, "Send error report"));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private File[] listReports() {
        File[] reports = _context.getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(REPORT_EXTENSION);
            }
        });
        // listFiles gives null when the folder can't be listed; an empty array keeps the length
        // check in CheckErrorAndSendMail valid.
        return reports != null ? reports : new File[0];
    }

    private void saveReport(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        PrintWriter writer = new PrintWriter(trace);
        writer.println("Application: " + _appName + " (" + _context.getPackageName() + " " + getVersionName() + ")");
        writer.println("Date: " + new Date());
        writer.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        writer.println("Thread: " + thread.getName());
        writer.println();
        throwable.printStackTrace(writer);
        writer.flush();

        // Name is appName, a dash and the current milliseconds, e.g.
        // "App-1234567890123.stacktrace"; two reports in the same millisecond would share a file.
        File file = new File(_context.getFilesDir(), _appName + "-" + System.currentTimeMillis() + REPORT_EXTENSION);
        try {
            // A failed write is only printed, and the exception still reaches the previous
            // handler.
            FileUtils.writeStringToFile(file, trace.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getVersionName() {
        try {
            PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The header then shows "?" in place of the version name.
            return "?";
        }
    }
}
