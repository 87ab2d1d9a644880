// Stand-in for ML Kit's TextRecognizer, whose native recogniser Robolectric cannot load.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

interface TextRecognizer : Closeable {
    fun process(image: InputImage): Task<Text>
    override fun close()
}
