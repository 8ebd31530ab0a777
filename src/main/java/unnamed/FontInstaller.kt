/*
 * Copies two bundled font files from the app's assets into a fonts folder under the app path, and
 * points a viewer's settings at those font families. installFonts builds both target paths,
 * creates the folder if it is missing, then calls copyFontFile once for each font. copyFontFile
 * skips a file that already exists, so repeated calls do not rewrite it. applyFontFamilies does
 * not depend on the copy step in this code, and when settings is null it only logs.
 */
package unnamed

import android.content.Context
import com.talbeza.bookreader.ViewerSettings
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.ContextUtils
import java.io.File

abstract class FontInstaller {
    companion object {
        fun installFonts(context: Context) {
            val fontPath = ContextUtils.getAppPath(context, "files/fonts")
            val ryuminPath = "$fontPath/MOT-ORyuminPr6N-Regular.otf"
            val shinGoPath = "$fontPath/MOT-OShinGoPr6N-Regular.otf"

            val fontDir = File(fontPath)
            if (!fontDir.isDirectory) {
                Log.v("[font] create font folder.")
                fontDir.mkdirs()
            }

            copyFontFile(context, ryuminPath, "MOT-ORyuminPr6N-Regular.otf")
            copyFontFile(context, shinGoPath, "MOT-OShinGoPr6N-Regular.otf")
        }

        fun copyFontFile(context: Context, filePath: String, fontName: String) {
            val fontFile = File(filePath)
            if (fontFile.exists()) {
                Log.v("[font] exist fontFile already.")
            } else {
                val assets = context.resources.assets
                // Reads the whole asset into memory and writes it in one step; use closes the
                // asset stream even if the write throws.
                assets.open(fontName).use { inputStream ->
                    fontFile.writeBytes(inputStream.readBytes())
                }
                Log.v("[font] copy font file done.")
            }
        }

        fun applyFontFamilies(settings: ViewerSettings?) {
            settings?.setStandardFontFamily("OShinGoPr6N-Regular")
            settings?.setSerifFontFamily("ORyuminPr6N-Reg")
            settings?.setSansSerifFontFamily("OShinGoPr6N-Regular")

            Log.v("[font] standardFontFamily:" + settings?.getStandardFontFamily())
            Log.v("[font] serifFontFamily:" + settings?.getSerifFontFamily())
            Log.v("[font] sansSerifFontFamily:" + settings?.getSansSerifFontFamily())
        }
    }
}
