// Stand-in for Android's MediaStore downloads collection (Robolectric has none): rows inserted
// under content://media/... become files in [dir], found again by display name.
package me.seldebex.fastdl.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class StubMediaStore : ContentProvider() {
    companion object {
        lateinit var dir: File
        val names = mutableListOf<String>()
    }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "download"
        synchronized(names) { names += name; return ContentUris.withAppendedId(uri, names.size.toLong()) }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)).apply {
            synchronized(names) {
                names.forEachIndexed { i, n -> if (args.isNullOrEmpty() || n == args[0]) addRow(arrayOf(i + 1L, n)) }
            }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val name = synchronized(names) { names[ContentUris.parseId(uri).toInt() - 1] }
        dir.mkdirs()
        return ParcelFileDescriptor.open(File(dir, name), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
