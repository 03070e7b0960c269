/*
 * Turns one or more views into a PDF on a background thread and then shares it by email or opens
 * it in a viewer. CreatePdf draws each view on its own page and writes the file to the tksa11
 * folder of external storage, named from the app label and the report date. It returns null when
 * the file cannot be written. shareReport and showPdf set mCurrentactivity before starting
 * CreatePdf, because the background step needs it for the file name. Each onPostExecute rebuilds
 * the same name to reach the file through a FileProvider URI. onPhotoRequest is separate and
 * starts a gallery-or-camera chooser.
 */
package com.soltador.common.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.soltador.common.R;
import com.soltador.objects.CommonReport;
import com.soltador.utilities.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Helper class that creates, shares and shows a PDF report for the current measurement.
 */
public class ReportHelper<T extends CommonReport> {
    /**
     * SimpleDateFormat is not thread-safe, and it is used from both the background thread and the
     * UI thread, so formatReportDate locks on it.
     */
    private DateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd-HH.mm.SS");
    private static String FILE_PREFIX = "Shaft alignment report ";
    private static final String FILE_SUFFIX = ".pdf";
    private static final String TAG = "ReportHelper";
    /**
     * Request code for startActivityForResult; the calling activity must check for this value when
     * the picked photo returns.
     */
    private static final int ACTION_SELECT_PICTURE = 10;

    private T mReport;
    private Activity mCurrentactivity;
    public static String packageName = "";

    public ReportHelper(T report) {
        mReport = report;
    }

    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is stored as a literal in nonLocalizedLabel; otherwise
        // it is read from resources. The result becomes the file name prefix and the mail subject
        // suffix.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    private String formatReportDate() {
        synchronized (mDateFormat) {
            // Formatting the same report date in the background and in onPostExecute gives
            // identical names, which keeps the two path builds in step.
            return mDateFormat.format(mReport.getDate());
        }
    }

    /**
     * Creates the report and opens an app to send it by email.
     *
     */
    public void shareReport(final Activity activity, View... view) {
        mCurrentactivity = activity;

        Log.d(TAG, "shareReport ");
        new CreatePdf() {
            @Override
            protected void onPostExecute(PdfDocument document) {
                // Null means the file could not be written, so no mail is started.
                if (document == null) {
                    return;
                }

        Log.d(TAG, "App Name " + getApplicationName(activity));
        String fileName = getApplicationName(activity) + " report " + formatReportDate() + FILE_SUFFIX;

        File attachment = new File(Environment.getExternalStorageDirectory() + "/tksa11/" + fileName);

        // The authority must match the FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", attachment);

        Log.i(TAG, "Sending email with attached file /tksa11/" + fileName);
        Log.i(TAG, "that has uri " + Uri.fromFile(attachment));

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("application/pdf");

        // Add the attachment by specifying a reference to our custom ContentProvider
        // and the specific file of interest
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // An empty recipient list leaves the address for the user to enter.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.ReportFromKey) + " " + getApplicationName(activity));
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // The chosen target is not known in advance, so read and write access to the URI is
        // granted to every app that can handle the send intent.
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        activity.startActivity(emailIntent);
            }
        }.execute(view);
    }

    /**
     * The gallery picker is the chooser's main intent and the camera is added as an initial
     * intent, so both appear. The result comes back with ACTION_SELECT_PICTURE.
     */
    public void onPhotoRequest(Activity activity) {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // create a chooser for picking existing pictures and take pictures
        Intent chooseIntent = Intent.createChooser(galleryIntent, activity.getResources().getString(R.string.MachineInfoSelectPhotoKey));
        chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});

        activity.startActivityForResult(chooseIntent, ACTION_SELECT_PICTURE);
    }


    public void showPdf(final Activity activity, View... view) {
        Log.d(TAG, "@showPdf ");
        mCurrentactivity = activity;
        new CreatePdf() {
            @Override
            protected void onPostExecute(PdfDocument document) {
                if (document == null) {
                    return;
                }
        String fileName = getApplicationName(mCurrentactivity) + " report " + formatReportDate() + FILE_SUFFIX;
        File newFile = new File(Environment.getExternalStorageDirectory() + "/tksa11/" + fileName);
        Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", newFile);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The viewer is started only when some app resolves the intent; the catch handles the case
        // where none is found at launch.
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
        try {
            if (list.size() > 0) {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // no PDF viewer available, ignore
        }
            }
        }.execute(view);
    }

    /**
     * The pages are built from views passed to execute, and doInBackground reads mCurrentactivity,
     * so the caller must set it first. The returned document is already closed, and callers use it
     * only to check for null.
     */
    private class CreatePdf extends AsyncTask<View, Integer, PdfDocument> {
        @Override
        protected PdfDocument doInBackground(View... view) {
            Log.d(TAG, "doInBackGround ");
            PdfDocument document = new PdfDocument();

            // one page per view, sized like the view
            for (View v : view) {
                // Sizes come from the last layout pass. A view that has not been laid out has
                // width or height 0, which PageInfo.Builder rejects with IllegalArgumentException.
                int width = v.getWidth();
                int height = v.getHeight();

                Rect bounds = new Rect(0, 0, width, height);

                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 1).setContentRect(bounds).create();
                PdfDocument.Page page = document.startPage(pageInfo);

                // Add the contents of the view to the canvas and add it to the specified
                // page of the pdf!
                v.draw(page.getCanvas());

                // do final processing of the page
                document.finishPage(page);
            }

            // write the document content
            ByteArrayOutputStream pdfStream = new ByteArrayOutputStream();
            try {
                // The PDF is first written to memory, so its bytes exist before the target folder
                // and file are checked.
                document.writeTo(pdfStream);
                document.close();
                pdfStream.close();
            } catch (IOException e) {
                // A write failure here ends the task with an exception instead of the null that
                // signals a file failure.
                throw new RuntimeException("Error generating file", e);
            }

            // store the document on external storage
            File folder = new File(Environment.getExternalStorageDirectory() + "/tksa11");
            // A failed mkdirs shows up below as FileNotFoundException, which returns null.
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String fileName = getApplicationName(mCurrentactivity) + " report " + formatReportDate() + FILE_SUFFIX;
            File newFile = new File(Environment.getExternalStorageDirectory() + "/tksa11", fileName);

            FileOutputStream fop = null;
            try {
                fop = new FileOutputStream(newFile);
                fop.write(pdfStream.toByteArray());

                fop.close();

                // Readable on the file system as well as through the content URI.
                newFile.setReadable(true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Also closes the stream when write throws; after a normal close, a second close
                // does nothing.
                if (fop != null) {
                    try {
                        fop.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            Log.i("CreatePdf", "Created pdf document /tksa11/" + fileName);

            return document;
        }
    }
}
