/*
 * Inflates save_file_permission_layout with no parent, so its root gets no layout params from a
 * container, and binds its continue and dismiss buttons, throwing at construction if either id is
 * missing.
 */
package jar.file.opener.extractor.jarfileopener.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import jar.file.opener.extractor.jarfileopener.R

/** View binding of save_file_permission_layout.xml, written by hand like FragmentOpenerBinding. */
class SaveFilePermissionLayoutBinding(val root: View) {
    val btnContinue: Button = root.requireViewById(R.id.btn_continue)
    val btnDismiss: Button = root.requireViewById(R.id.btn_dismiss)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            SaveFilePermissionLayoutBinding(inflater.inflate(R.layout.save_file_permission_layout, null))
    }
}
