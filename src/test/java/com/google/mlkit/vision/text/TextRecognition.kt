// Stand-in for ML Kit's text recognizer, which runs on the phone (a native model through Play
// services) and can't run under Robolectric. These classes come before ML Kit's own on the test
// class path and keep only what LocalOcrReader calls: TextRecognition.getClient and
// TextRecognizer.process. The model can't be rebuilt here, so the stand-in recognizes no text: its
// task completes with an empty Text, as ML Kit's does for an image without readable text.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage): Task<Text> = Tasks.forResult(Text("", emptyList<Text.TextBlock>()))
    }
}
