// Stand-in for ML Kit's InputImage (part of the text recognizer stand-in beside
// vision/text/TextRecognition.kt): ML Kit's own logs each image through its context, which its
// content provider starts on the phone and which is missing under Robolectric. fromFilePath
// decodes the file as ML Kit does and fails the same way, with an IOException, when it can't.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

class InputImage private constructor() {
    companion object {
        @JvmStatic
        fun fromFilePath(context: Context, imageUri: Uri): InputImage {
            context.contentResolver.openInputStream(imageUri)?.use(BitmapFactory::decodeStream)
                ?: throw IOException("Unable to decode image: $imageUri")
            return InputImage()
        }
    }
}
