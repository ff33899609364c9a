/*
 * Inflates fragment_opener and looks up its save button, empty-message text and file list once, at
 * construction; requireViewById throws if an id is absent. inflate always inflates unattached and
 * then adds the root itself when asked, which needs a non-null parent.
 */
package jar.file.opener.extractor.jarfileopener.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jar.file.opener.extractor.jarfileopener.R

/** View binding of fragment_opener.xml, written by hand: the Android Gradle plugin does not run here. */
class FragmentOpenerBinding(val root: View) {
    val btnSave: Button = root.requireViewById(R.id.btn_save)
    val tvNoFile: TextView = root.requireViewById(R.id.tv_no_file)
    val rvFiles: RecyclerView = root.requireViewById(R.id.rv_files)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentOpenerBinding(inflater.inflate(R.layout.fragment_opener, parent, false))
                .also { if (attachToParent) parent!!.addView(it.root) }
    }
}
