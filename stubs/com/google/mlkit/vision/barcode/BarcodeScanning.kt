// Stand-in for ML Kit's BarcodeScanning, whose native scanner Robolectric cannot load: the client
// hands the picture to ZXing (GenericMultipleBarcodeReader over MultiFormatReader, TRY_HARDER, then
// the plain MultiFormatReader) and reports ZXing's formats as ML Kit's. No code: an empty list.
package com.google.mlkit.vision.barcode

import android.graphics.Bitmap
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.StandInDetector
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

object BarcodeScanning {
    @JvmStatic
    fun getClient(): BarcodeScanner = ZxingScanner()
}

private class ZxingScanner : StandInDetector<List<Barcode>>(), BarcodeScanner {
    override fun detect(picture: Bitmap): List<Barcode> {
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))
        val hints = mapOf(DecodeHintType.TRY_HARDER to true)
        val found = mutableListOf<Result>()
        try { found += GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(image, hints) } catch (_: ReaderException) {}
        try { found += MultiFormatReader().decode(image, hints) } catch (_: ReaderException) {}
        // ZXing formats with no entry in FORMATS, such as MAXICODE or RSS_14, are reported as
        // FORMAT_UNKNOWN.
        return found.map { Barcode(it.text, FORMATS[it.barcodeFormat] ?: Barcode.FORMAT_UNKNOWN) }
            .distinctBy { it.format to it.rawValue }
    }

    private companion object {
        val FORMATS = mapOf(
            BarcodeFormat.CODE_128 to Barcode.FORMAT_CODE_128, BarcodeFormat.CODE_39 to Barcode.FORMAT_CODE_39,
            BarcodeFormat.CODE_93 to Barcode.FORMAT_CODE_93, BarcodeFormat.CODABAR to Barcode.FORMAT_CODABAR,
            BarcodeFormat.DATA_MATRIX to Barcode.FORMAT_DATA_MATRIX, BarcodeFormat.EAN_13 to Barcode.FORMAT_EAN_13,
            BarcodeFormat.EAN_8 to Barcode.FORMAT_EAN_8, BarcodeFormat.ITF to Barcode.FORMAT_ITF,
            BarcodeFormat.QR_CODE to Barcode.FORMAT_QR_CODE, BarcodeFormat.UPC_A to Barcode.FORMAT_UPC_A,
            BarcodeFormat.UPC_E to Barcode.FORMAT_UPC_E, BarcodeFormat.PDF_417 to Barcode.FORMAT_PDF417,
            BarcodeFormat.AZTEC to Barcode.FORMAT_AZTEC,
        )
    }
}
