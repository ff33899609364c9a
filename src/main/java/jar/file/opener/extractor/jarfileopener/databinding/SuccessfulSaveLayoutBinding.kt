/*
 * Inflates successful_save_layout with no parent and binds its one dismiss button, throwing at
 * construction if that id is missing.
 */
package jar.file.opener.extractor.jarfileopener.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import jar.file.opener.extractor.jarfileopener.R

/** View binding of successful_save_layout.xml, written by hand like FragmentOpenerBinding. */
class SuccessfulSaveLayoutBinding(val root: View) {
    val btnDismissDialog: Button = root.requireViewById(R.id.btn_dismiss_dialog)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            SuccessfulSaveLayoutBinding(inflater.inflate(R.layout.successful_save_layout, null))
    }
}
