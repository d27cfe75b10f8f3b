package emoji

import android.net.Uri

/** A font file that a font provider returned, with the provider's result code for it (0 = OK). */
class FontInfo(val uri: Uri, val resultCode: Int)
