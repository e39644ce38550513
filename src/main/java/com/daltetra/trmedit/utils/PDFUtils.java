/*
 * Turns a base64 PDF stored in the local Realm database for a locator into a file in the app's
 * private files directory and returns that file's absolute path. Each call overwrites the same
 * fixed file name, so only the latest PDF is kept on disk.
 */
package com.daltetra.trmedit.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Base64;

import com.daltetra.trmedit.data.database.Realm.RealmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDFUtils {
    public static String pdfbase64FromLocator(String locator, int length,Context context) {
        String base64;

        try {
            base64 = RealmManager.getPdfBase64(locator,length);

            if(base64 == null)
                return null;
            else {
                base64 = pdfBase64toURl(base64, context);

            }
        } catch (Exception e) {
            if (Settings.isDebugMode())
                e.printStackTrace();
            // Any failure, including a decode or write error, yields null, the same result as a
            // missing PDF.
            return null;
        }

        return base64;

    }


    public static String pdfBase64toURl(String urlPdfBase64, Context c) throws IOException {
        byte[] pdfAsBytes = Base64.decode(urlPdfBase64, Base64.NO_WRAP);
        ContextWrapper cw = new ContextWrapper(c);

        File file = new File(cw.getFilesDir(), "trasmediterranea.pdf");

        FileOutputStream os = new FileOutputStream(file, false);
        try {
            os.write(pdfAsBytes);
            os.flush();
        } finally {
            os.close();
        }

        return file.getAbsolutePath();
    }
}
