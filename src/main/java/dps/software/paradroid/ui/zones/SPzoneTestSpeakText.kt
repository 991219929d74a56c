package dps.software.paradroid.ui.zones

import android.speech.tts.TextToSpeech

import kotlin.jvm.internal.Ref

/**
 * Speaks the given text through the shared text-to-speech engine.
 */
internal class SPzoneTestSpeakText(private val tts: Ref.ObjectRef<TextToSpeech?>) :
        Function1<String, Unit> {

    override fun invoke(textToSay: String) {

        // Throws if the engine is not assigned yet; flushing drops any utterance still queued or
        // playing.
        tts.element!!.speak(
                textToSay,
                TextToSpeech.QUEUE_FLUSH, // immediate playback
                null,
                ""
        )


    }
}
