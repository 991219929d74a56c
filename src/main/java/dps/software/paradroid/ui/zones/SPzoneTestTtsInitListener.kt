/*
 * Selects US English on the shared text-to-speech engine when it reports successful
 * initialization, and logs when the language or initialization fails.
 */
package dps.software.paradroid.ui.zones

import android.speech.tts.TextToSpeech
import android.util.Log

import dps.software.paradroid.TAG

import java.util.Locale

import kotlin.jvm.internal.Ref

internal class SPzoneTestTtsInitListener(private val tts: Ref.ObjectRef<TextToSpeech?>) :
        TextToSpeech.OnInitListener {
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // tts must hold the engine before this callback runs, or !! throws.
            val result = tts.element!!.setLanguage(Locale.US)

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
                Log.e("TTS", "Lenguage not supported")
            }
        }else{
            Log.i(TAG, "Initialization failed")
        }
    }
}
