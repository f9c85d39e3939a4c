/*
 * Routes a file handed to the app by another app to the matching viewer. The display name is read
 * from the content provider, or from the URI path if the provider has none. The file extension
 * picks the route: .mib and .mie URIs go to the main quickstart activity, and PDFs are copied into
 * the cache and opened in the PDF viewer. Every path ends by finishing this activity.
 */
package fourier.milab.ui.quickstart.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.R;
import fourier.milab.ui.workbook.ebook.pdf.MiLABXPDFView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MIEOpenActivity extends MiLABXBaseActivity {

    /**
     * Extra key under which the original URI is passed to the main activity.
     */
    static final String EXTRA_FILE_TO_OPEN = "extra_filetoopen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mieopen);

        Intent intent = getIntent();
        Uri uri = intent.getData();

        // Only content and file schemes are handled; any other intent closes the activity without
        // a message.
        if (uri != null && ("content".equals(intent.getScheme()) || "file".equals(intent.getScheme()))) {
            String fileName = getFileNameFromUri(uri);
            if(fileName == null){
                finish();
                return;
            }

            // Lower-casing makes the extension check case-insensitive, so "Run.MIE" matches
            // ".mie".
            String lowerCaseFileName = fileName.toLowerCase();
            if (lowerCaseFileName.endsWith(".mib") || lowerCaseFileName.endsWith(".mie")) {
                Intent walkInIntent = new Intent(this, MiLABXQSMainActivity.class);
                walkInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                walkInIntent.putExtra(EXTRA_FILE_TO_OPEN, uri);
                startActivity(walkInIntent);
                // Finishing right after the launch keeps this routing screen from staying on the
                // back stack.
                finish();

            } else if (lowerCaseFileName.endsWith(".pdf")) {
                // openPdf finishes the activity itself, on both success and failure.
                openPdf(uri, fileName);
            } else {
                Toast.makeText(this, R.string.unsupported_file_type, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            finish();
        }
    }



    private Uri getFilesDetails() {
        Intent appLinkIntent = getIntent();
        return appLinkIntent.getData();
    }

    // Copies the PDF into the cache so the viewer can open it by file path.
    private void openPdf(Uri uri, String fileName) {
        try {
            File tempDir = new File(getCacheDir(), "imported_pdfs");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            // Taking getName() keeps only the last path segment, so the copy always lands directly
            // in imported_pdfs; a file with the same name overwrites the earlier copy.
            File outputFile = new File(tempDir, new File(fileName).getName());

            try (InputStream inputStream = getContentResolver().openInputStream(uri);
                 FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                // Throwing here sends a missing stream to the catch block below, which shows the
                // same toast as other failures.
                if (inputStream == null) {
                    throw new Exception("InputStream is null");
                }
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream; each chunk of up to 1024 bytes is written as
                // read.
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            }

            // The viewer starts only after try-with-resources has closed both streams, so the
            // cached file is complete.
            MiLABXPDFView.with(this)
                    .fromfilepath(outputFile.getAbsolutePath())
                    .swipeHorizontal(false)
                    .start();
            finish();
        } catch (Exception e) {
            Log.e("MIEOpenActivity", "Error opening PDF", e);
            Toast.makeText(this, R.string.unsupported_file_type, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private String getFileNameFromUri(Uri uri) {
        if (uri == null) return null;
        String result = null;
        // Only the display-name column is requested; a null cursor or empty result falls through
        // to the path fallback.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (nameIndex > -1) {
                    result = cursor.getString(nameIndex);
                }
            }
        }
        if (result == null) {
            // Fallback keeps the text after the last slash, e.g. "/docs/run.mie" gives "run.mie";
            // a URI without a path still yields null.
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        return result;
    }

    private class FileDetails{
        String fileName;
        Uri uri;
        FileDetails(final String fileName, final Uri uri){
            this.fileName = fileName;
            this.uri = uri;
        }
    }
}
