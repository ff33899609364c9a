/*
 * Launches OpenDocument for any MIME type. A cancelled pick gives a null uri and finishes the
 * activity. A chosen document sets nav_graph on the host with its uri string as the start
 * argument.
 */
package jar.file.opener.extractor.jarfileopener

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment

/** The start: asks for a file with the system picker and opens it in OpenerFragment. */
class MainActivity : AppCompatActivity() {
    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) {
            finish()
        } else {
            val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            navHost.navController.setGraph(R.xml.nav_graph, bundleOf("uri" to uri.toString()))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only on a fresh start, so recreation, such as a rotation, opens no second picker.
        if (savedInstanceState == null) pickFile.launch(arrayOf("*/*"))
    }
}
