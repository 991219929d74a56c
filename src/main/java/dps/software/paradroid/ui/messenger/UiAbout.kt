/*
 * Builds the about screen, showing the installed package's version name and a QR code drawn from a
 * fixed text. onCreateView inflates the layout, reads the package info and calls generateQRCode
 * for a 500x500 bitmap, which it puts into the image view.
 */
package dps.software.paradroid.ui.messenger

import android.content.ContentValues.TAG
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix

import dps.software.paradroid.R

class UiAbout : Fragment()  {

    /**
     * Encodes the text as a QR matrix the size of the bitmap and copies each cell in as a black or
     * white pixel. If encoding throws WriterException, the message is logged and the unfilled
     * bitmap is returned, so the caller still gets a bitmap.
     */
    private fun generateQRCode(text: String): Bitmap{
        val width: Int = 500 // The width of the QR Code
        val height: Int = 500 // The height of the QR Code
        val conf: Bitmap.Config = Bitmap.Config.ARGB_8888 // Bitmap configuration
        val bmp: Bitmap = Bitmap.createBitmap(width, height, conf)
        val codeWriter = MultiFormatWriter()
        try {
                val bitMatrix: BitMatrix = codeWriter.encode(text, BarcodeFormat.QR_CODE, width, height)
                /**
                 * Copy the QR matrix into the bitmap pixel by pixel
                 */
                for (x in 0 until width)
                    {
                    for (y in 0 until height)
                    {
                            // A true cell is a dark module.
                            bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                    }
                }
        }
        catch (e: WriterException) {
            Log.d(TAG, "generateQRCode: " + e.message)
        }
        return bmp
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root: View = inflater.inflate(R.layout.all_layout_about, container, false)
        // If the fragment has no context, the safe calls leave pInfo null, and %s then prints
        // "null" as the version.
        var pInfo: PackageInfo? = context?.packageManager?.getPackageInfo(getContext()?.packageName, 0)
        root.findViewById<TextView>(R.id.version).text = String.format("ParaDroid\nVersion: v%s", pInfo?.versionName)
        val bmp: Bitmap = generateQRCode("https://play.google.com/store/apps/details?id=dps.paradroid")
        root.findViewById<ImageView>(R.id.image_QR).setImageBitmap(bmp)
        return root
    }
}
