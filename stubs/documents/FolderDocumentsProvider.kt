/*
 * Stand-in for the system's storage provider behind its pickers, which the host does not have. It
 * answers the document calls that the app makes through DocumentFile and DocumentsContract: a
 * document's name, reading and writing it, and creating or deleting a folder or file. It is
 * backed by one folder, the app's "documents" dir; document ids are paths under it. (Robolectric
 * queries a provider in the pre-O form, which android.provider.DocumentsProvider refuses.)
 */
package documents

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.core.os.bundleOf
import java.io.File
import java.io.FileNotFoundException

open class FolderDocumentsProvider : ContentProvider() {
    val root: File get() = context!!.getDir("documents", Context.MODE_PRIVATE)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(Document.COLUMN_DISPLAY_NAME)).apply {
            // Returns only a display-name column whatever the projection asks for; a
            // DocumentsProvider also reports MIME type, size and flags.
            addRow(arrayOf(File(DocumentsContract.getDocumentId(uri)).name))
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    /**
     * DocumentsContract.deleteDocument: deletes the document with all it holds; createDocument:
     * makes the folder or file in the parent's folder.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val parent = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        if (method == "android:deleteDocument") {
            File(root, DocumentsContract.getDocumentId(parent)).deleteRecursively()
            return Bundle()
        }
        val documentId = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME)
        val file = File(root, documentId)
        // An existing name fails here, where the system's storage provider picks a unique name.
        if (!(if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile())) {
            throw FileNotFoundException(documentId)
        }
        return bundleOf(DocumentsContract.EXTRA_URI to DocumentsContract.buildDocumentUriUsingTree(parent, documentId))
    }

    /**
     * Null for every document, where a DocumentsProvider returns the document's MIME type.
     */
    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
