// Stand-in for ML Kit's TextRecognition, whose native recogniser Robolectric cannot load: the
// client hands the picture to Debian's tesseract-ocr (`tesseract <png> stdout -l deu+eng`, or
// `-l eng` when German is not installed). A missing binary or a non-zero exit fails the Task.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.mlkit.vision.common.StandInDetector
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.concurrent.TimeUnit

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractRecognizer()
}

private class TesseractRecognizer : StandInDetector<Text>(), TextRecognizer {
    override fun detect(picture: Bitmap): Text {
        val png = File.createTempFile("ocr-", ".png")
        try {
            png.outputStream().use { check(picture.compress(Bitmap.CompressFormat.PNG, 100, it)) { "PNG encoding failed" } }
            val text = runCatching { tesseract(png, "deu+eng") }.getOrElse { tesseract(png, "eng") }
            return Text(text.trim())
        } finally {
            png.delete()
        }
    }

    private fun tesseract(png: File, languages: String): String {
        val errors = File.createTempFile("ocr-", ".err")
        try {
            val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", languages)
                .redirectError(errors).apply { environment()["OMP_THREAD_LIMIT"] = "1" }.start()
            process.outputStream.close()
            val out = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
            if (!process.waitFor(120, TimeUnit.SECONDS)) { process.destroyForcibly(); error("tesseract timed out") }
            check(process.exitValue() == 0) { "tesseract -l $languages exited ${process.exitValue()}: ${errors.readText().trim()}" }
            return out
        } finally {
            errors.delete()
        }
    }
}
