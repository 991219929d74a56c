/*
 * Reads and writes files under the app's external files directory, either as raw bytes or as
 * US-ASCII text. The directory is fixed once, when the object is built from the Context. The byte
 * methods check the external storage state first and report problems only through log lines, never
 * by throwing or returning a flag. The text methods write straight to the file.
 */
package dps.software.paradroid

import android.content.Context
import android.os.Environment
import android.util.Log

import java.io.File

class FileStaff(context: Context?) {

    val path: File? = context?.getExternalFilesDir(null)
    val dDirectory= File(path, "")

    private fun isExternalStorageWritable(): Boolean
        {return  Environment.MEDIA_MOUNTED ==   Environment.getExternalStorageState()}

    private fun isExternalStorageReadable(): Boolean {
        return when (Environment.getExternalStorageState()) {
            Environment.MEDIA_MOUNTED,
            Environment.MEDIA_MOUNTED_READ_ONLY -> true
            else -> false
        }
    }

    fun writeBytesFile(localFile: String,bytebuffer: ByteArray){
        if(isExternalStorageWritable()){
            // The result of mkdirs is ignored; the exists check right after it decides whether the
            // write goes ahead.
            if(!dDirectory.exists()){dDirectory.mkdirs()}
            if(dDirectory.exists()){
                val myFile= File(dDirectory, localFile)
                // writeBytes replaces any existing content of the file rather than appending to
                // it.
                myFile.writeBytes(bytebuffer)
                Log.i(TAG, String.format("file saved in: %s", myFile.toString()))
            }else{Log.i(TAG,"directory not exists and cannot be created")}
        }else{Log.i(TAG,"isExternalStorageWritable error")}
    }

    fun readBytesFromFile(localFile: String): ByteArray {
        val readFile = File(dDirectory,localFile)
        // The array stays empty unless every check passes, so callers get a zero-length array for
        // a missing file, a missing folder or unreadable storage, and must test its size.
        var bytebuffer:ByteArray = ByteArray(0)
        if(isExternalStorageReadable()){
           if(dDirectory.exists()){
              if(readFile.exists()){
                  bytebuffer=readFile.readBytes()
                  Log.i(TAG,"file readed to bytebuffer")
              }else{Log.i(TAG,String.format("no such file %s",localFile))}
              }else{Log.i(TAG,String.format("no such folder %s",dDirectory))}
            }else{Log.i(TAG,"ExternalStorageReadable error")}

        return bytebuffer
    }

    fun createTXTfile(lfilename: String,txtData: String){
        val myFile = File(dDirectory, lfilename)
        // Overwrites the file with the text encoded as US-ASCII. No storage or directory check is
        // made here, so a failure surfaces as an exception from writeText instead of a log line.
        myFile.writeText(txtData, Charsets.US_ASCII)
    }

    fun appendTXTfile(localFile: String,txtData:String){
        val  myFile = File(dDirectory, localFile)
        // Adds to the end of the file and creates the file if it is absent; no storage check is
        // made.
        myFile.appendText(txtData, Charsets.US_ASCII)
    }

}
