/*
 * Decodes a Base64 string into a Bitmap, returning null when the Base64 is malformed or the bytes
 * are not a decodable image.
 */
package com.daltetra.trmedit.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitMapUtils {


    /**
     * convert a base 64 image to a Bitmap image
     * @param base64
     * @return
     */
    public static Bitmap base64ToBitMap(final String base64){
        try {
            // Malformed Base64 throws and is caught below; decodeByteArray itself returns null for
            // bytes it cannot read as an image.
            byte[] imageBytes= Base64.decode(base64,Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(imageBytes,0,imageBytes.length);

        }catch (Exception e){
            if(Settings.isDebugMode())
                e.printStackTrace();
        }
        return null;
    }
}
