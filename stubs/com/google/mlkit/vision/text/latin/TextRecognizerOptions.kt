// Stand-in for ML Kit's Latin TextRecognizerOptions (its recogniser is native code Robolectric
// cannot load): only DEFAULT_OPTIONS, which the tesseract-backed stand-in accepts.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
