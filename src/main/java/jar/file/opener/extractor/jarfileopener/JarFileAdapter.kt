/*
 * Binds each File of the array to a TextView row that shows its name. A tap on a directory
 * navigates to openerFragment with directory_path set to its absolute path and uri set to the
 * string given at construction, so the next screen lists that folder of the same document. Taps on
 * plain files do nothing.
 */
package jar.file.opener.extractor.jarfileopener

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/** Lists extracted entries by name. A tap on a folder opens OpenerFragment on that folder. */
class JarFileAdapter(
    private val activity: Activity,
    private val files: Array<File>,
    private val uriString: String,
    private val navController: NavController
) : RecyclerView.Adapter<JarFileAdapter.ViewHolder>() {

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(activity).inflate(R.layout.item_file, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file = files[position]
        holder.textView.text = file.name
        /**
         * Set on every bind, which replaces the listener left from the row's previous position
         * when holders are recycled.
         */
        holder.textView.setOnClickListener {
            if (file.isDirectory) {
                navController.navigate(
                    R.id.openerFragment,
                    bundleOf("directory_path" to file.absolutePath, "uri" to uriString)
                )
            }
        }
    }

    override fun getItemCount() = files.size
}
