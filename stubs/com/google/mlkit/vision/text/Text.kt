// Stand-in for ML Kit's Text (recognised text), whose recogniser Robolectric cannot load: only the
// whole text, as tesseract printed it (trimmed).
package com.google.mlkit.vision.text

class Text internal constructor(val text: String)
