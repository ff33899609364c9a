/*
 * Unpacks a picked archive document into app-private storage, lists the result, and can copy the
 * unpacked tree into a folder the user picks. The fragment arguments give either a document URI,
 * which is copied into filesDir and extracted into "jar_folder" with a 7z command, or a directory
 * path, which is listed as it is. Disk work runs on GlobalScope IO coroutines that post back to
 * Main, where the shared progress dialog is dismissed and isAdded is checked before views are
 * touched. Saving goes from an explanation dialog to the system folder picker, stores the tree URI
 * in shared preferences, then copies "jar_folder" through DocumentFile. When the success dialog is
 * dismissed, the interstitial ad is shown if one has loaded.
 */
package jar.file.opener.extractor.jarfileopener

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.hzy.libp7zip.P7ZipApi

import jar.file.opener.extractor.jarfileopener.databinding.FragmentOpenerBinding
import jar.file.opener.extractor.jarfileopener.databinding.SaveFilePermissionLayoutBinding
import jar.file.opener.extractor.jarfileopener.databinding.SuccessfulSaveLayoutBinding

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OpenerFragment : Fragment() {
    /**
     * Request code for the folder picker; onActivityResult acts only on results that carry it.
     */
    private val STORAGE_PERMISSION_ID = 266
    /**
     * lateinit fields throw UninitializedPropertyAccessException if read before assignment:
     * binding and fileUri are set in onCreateView, while extractedFilesFolder and currentPath are
     * set only inside the listFiles coroutine.
     */
    lateinit var binding: FragmentOpenerBinding
    lateinit var fileUri: Uri
    private var directoryPath: String? = null
    lateinit var extractedFilesFolder: File
    lateinit var currentPath: File
    /**
     * Stays null until listing finishes, and also when reading or extraction fails.
     */
    private var filesAndFolders: Array<File>? = null
    private var jarFileName: String? = null
    private var debName: String? = null
    /**
     * Set by the load callback; null until an ad loads or after a load failure.
     */
    private var mInterstitialAd: InterstitialAd? = null

    companion object {
        private const val TAG = "OpenerFragment"


        /**
         * Held in the companion, so at most one loading dialog is tracked across all instances,
         * and it keeps a reference to its context until dismissed.
         */
        private var progressDialog: ProgressDialog? = null

        /**
         * Does nothing for a null context or while a dialog is already showing; exceptions from
         * creating or showing the dialog are swallowed.
         */
        fun showLoadingDialog(context: Context?, message: String) {
            if (context == null) return

            if (progressDialog?.isShowing == true) {
                // If the dialog is already showing, do not create a new one
                return
            }

            try {
                progressDialog = ProgressDialog(context).apply {
                    // Set the critical properties before showing the dialog
                    isIndeterminate = true
                    setMessage("$message...")
                    setCanceledOnTouchOutside(false)

                    // Show the dialog
                    show()
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Can be called when nothing is showing; the reference is cleared in every case.
         */
        fun dismissLoadingDialog() {
            try {
                // Only dismiss if the progressDialog is showing
                progressDialog?.takeIf { it.isShowing }?.dismiss()
            } catch (e: Exception) {
            }
            // Let go of the dialog and its activity once dismissed; a dialog left showing by a
            // destroyed activity would otherwise block every later one.
            progressDialog = null
        }


        /**
         * Stores the picked tree URI as a string under one fixed key; apply updates the in-memory
         * copy at once, so saveFiles can read the value right after onActivityResult writes it.
         */
        class SharedPreferencesManager(private val context: Context) {

            private val sharedPreferences: SharedPreferences =
                context.getSharedPreferences("MySharedPreferences", Context.MODE_PRIVATE)

            fun saveStoragePath(value: String) {
                val editor = sharedPreferences.edit()
                editor.putString("storage_path", value)
                editor.apply()
            }
            /**
             * Returns null until a folder has been picked; saveFiles writes an empty string when
             * the stored folder proves unusable.
             */
            fun retrieveStoragePath(): String? {
                return sharedPreferences.getString("storage_path", null)
            }

        }
    }

    /**
     * The arguments must be read first because listFiles uses fileUri and directoryPath; listFiles
     * returns at once, so the view is returned before the list fills.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentOpenerBinding.inflate(inflater, container, false)

        getExtrasFromBundle()
        extractFile()
        initListeners()
        initInterstitial()
        listFiles()

        return binding.root
    }

    private fun extractFile() {
    }

    /**
     * The temp archive copy and "jar_folder" share this directory, and copyUriToTempFile wipes all
     * of it.
     */
    private fun getTmpFolder(): String {
        return requireContext().filesDir.absolutePath

    }

    private fun getExtrasFromBundle() {

        fileUri = Uri.parse(arguments?.getString("uri"))
        // A non-null directory_path means an already extracted folder is being browsed, so no copy
        // or extraction happens.
        directoryPath = arguments?.getString("directory_path")

    }

    /**
     * Loads one ad per view creation; the ad is shown only from the success dialog.
     */
    private fun initInterstitial() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
            requireActivity(),
            getString(R.string.admob_interstitial),
            adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.e(TAG, adError.toString())
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.e(TAG, "Ad was loaded.")
                    mInterstitialAd = interstitialAd
                }
            }
        )
    }

    private fun initListeners() {
        binding.btnSave.setOnClickListener {
            requestForSaveDirectoryPermission()
        }
    }

    private fun listFiles() {
        showLoadingDialog(requireActivity(), "Extracting Files")

        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Prepare directories and file paths
                extractedFilesFolder = File(getTmpFolder(), "jar_folder")

                if (directoryPath == null) {
                    currentPath = File(getTmpFolder(), "jar_folder")
                    // The copy has to come first, since copyUriToTempFile deletes all of filesDir,
                    // "jar_folder" included.
                    val tmpInputJarFile = copyUriToTempFile()

                    if (!extractedFilesFolder.exists()) extractedFilesFolder.mkdirs()
                    // deleteRecursive removes the folder itself as well as its contents, so no
                    // files from an earlier archive remain.
                    deleteRecursive(extractedFilesFolder)

                    // The command's result is not inspected; a failed extraction shows up only as
                    // a null or empty listing below.
                    P7ZipApi.executeCommand(
                        getExtractCmd(
                            tmpInputJarFile,
                            extractedFilesFolder.absolutePath
                        )
                    )
                    filesAndFolders = extractedFilesFolder.listFiles()
                } else {
                    currentPath = File(directoryPath)
                    filesAndFolders = currentPath.listFiles()
                }
            } catch (e: Exception) {
                // The picked document could not be read, or the screen was left: nothing is listed.
                Log.e(TAG, "listFiles: Exception occured = ${e.message}")
            }

            // Views may be touched only on Main, and by then the fragment may already be detached.
            GlobalScope.launch(Dispatchers.Main) {
                dismissLoadingDialog()
                // The user left the screen meanwhile.
                if (!isAdded) return@launch
                // A null listing (unreadable document, failed extraction or unreadable folder) and
                // an empty one are handled alike: only the message shows and the list stays unset.
                if (filesAndFolders.isNullOrEmpty()) {
                    binding.tvNoFile.visibility = View.VISIBLE
                    binding.tvNoFile.text = "This Deb file is Empty or Invalid"
                    return@launch
                }
                binding.tvNoFile.visibility = View.INVISIBLE
                binding.rvFiles.layoutManager = LinearLayoutManager(requireContext())
                // The !! holds because the null case returned above.
                binding.rvFiles.adapter =
                    JarFileAdapter(requireActivity(), filesAndFolders!!, fileUri.toString(), findNavController())
            }
        }
    }

    /**
     * Example: for "/f/a.jar" and "/f/jar_folder" this gives 7z x '/f/a.jar' '-o/f/jar_folder'
     * -aoa, which extracts with full paths and overwrites existing files without prompting; the
     * single quotes keep paths with spaces together.
     */
    fun getExtractCmd(archivePath: String?, outPath: String?): String =
        String.format("7z x '%s' '-o%s' -aoa", archivePath, outPath)


    /**
     * Returns the path of the private copy; throws FileNotFoundException when there is no activity
     * or the resolver yields no stream, and use closes the input even on the early return.
     */
    private fun copyUriToTempFile(): String {
        deleteRecursive(File(getTmpFolder()))
        activity?.contentResolver?.openInputStream(fileUri)?.use { inputStream ->
            // This will overwrite jarFileName every time
            jarFileName = DocumentFile.fromSingleUri(requireContext(), fileUri)?.name ?: "jar_file"
            // Every character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, so "my app (1).jar" becomes "my_app__1_.jar", which also keeps quotes
            // out of the 7z command.
            val tmpInputJarFile = "${getTmpFolder()}/${jarFileName!!.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
            Log.e(TAG, "copyUriToTempFile: jarFileName = $jarFileName")

            // Recreate the temp folder removed above
            if (!File(getTmpFolder()).exists()) File(getTmpFolder()).mkdirs()

            Log.e(TAG, "copyUriToTempFile: tmpInputJarFile = $tmpInputJarFile")
            FileOutputStream(File(tmpInputJarFile)).use { fos -> inputStream.copyTo(fos) }

            return tmpInputJarFile
        }
        throw FileNotFoundException()
    }


    /**
     * Children are deleted before their parent, because File.delete does not remove a non-empty
     * directory; failed deletes are ignored.
     */
    fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            // Recursive delete each file in the directory
            for (child in fileOrDirectory.listFiles()) {
                deleteRecursive(child)
            }
        }

        // Finally, delete the directory/file itself
        fileOrDirectory.delete()
    }

    /**
     * Continue closes the dialog and opens the folder picker; Dismiss only closes it.
     */
    private fun requestForSaveDirectoryPermission() {
        val dialog = Dialog(requireActivity())
        val dialogBinding: SaveFilePermissionLayoutBinding =
            SaveFilePermissionLayoutBinding.inflate(layoutInflater)
        dialog.setContentView(dialogBinding.root)
        dialog.show()

        dialogBinding.btnContinue.setOnClickListener {
            dialog.dismiss()
            getFolderPermission()
        }
        dialogBinding.btnDismiss.setOnClickListener {
            dialog.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker, another request code or a result without a URI does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == STORAGE_PERMISSION_ID) {
            data?.data?.let {
                val manager = SharedPreferencesManager(requireActivity())
                manager.saveStoragePath(it.toString())
                saveFiles()
            }
        }
    }

    private fun getFolderPermission() {
        // The picker returns a tree URI, which DocumentFile.fromTreeUri opens in saveFiles.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        startActivityForResult(intent, STORAGE_PERMISSION_ID)
    }

    /**
     * Runs after a folder is picked and needs extractedFilesFolder, so it must come after
     * listFiles has set it.
     */
    private fun saveFiles(){
        showLoadingDialog(requireActivity(), "Saving Files..")
        val tmpStoragePath=Uri.parse(SharedPreferencesManager(requireActivity()).retrieveStoragePath())
        // A null here, or a failed createDirectory, leads to the else branch below.
        val storageFilesFolder = DocumentFile.fromTreeUri(requireActivity(),tmpStoragePath)

        jarFileName =
            DocumentFile.fromSingleUri(requireContext(), fileUri)?.name ?: "jar_file"

        // For "app.jar" at 14:05:09 the requested name is "jar_app.jar_14:05:09", so each save
        // gets a new folder.
        val jarFolder = storageFilesFolder?.createDirectory(
            "jar_${jarFileName}_${SimpleDateFormat("HH:mm:ss").format(Date())}"
        )

        if (jarFolder != null) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    Log.e(TAG, "saveFiles: main path = $extractedFilesFolder")


                    copyDirectoryOneLocationToAnotherLocation(
                        extractedFilesFolder,
                        jarFolder
                    )

                    GlobalScope.launch(Dispatchers.Main) {
                        dismissLoadingDialog()
                        if (!isAdded) return@launch
                        Toast.makeText(
                            requireActivity(),
                            "Files saved Successfully",
                            Toast.LENGTH_LONG
                        ).show()
                        showSuccessDialog()
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "saveFiles: Exception occured = ${e.message}")
                    // Remove the partial copy and tell the user.
                    jarFolder.delete()
                    GlobalScope.launch(Dispatchers.Main) {
                        dismissLoadingDialog()
                        if (!isAdded) return@launch
                        Toast.makeText(requireActivity(), "Files could not be saved", Toast.LENGTH_LONG).show()
                    }
                }
            }
        } else {
            // Stored folder is not usable, ask for a folder again
            dismissLoadingDialog()
            // Clears the stored folder before asking again, so the next pick replaces it.
            SharedPreferencesManager(requireActivity()).saveStoragePath("")
            requestForSaveDirectoryPermission()
        }
    }

    /**
     * The interstitial is shown only after the user taps the button, and tapping outside cannot
     * close the dialog.
     */
    internal fun showSuccessDialog() {
        val dialog = AlertDialog.Builder(requireActivity()).create()
        val dialogBinding = SuccessfulSaveLayoutBinding.inflate(layoutInflater)
        dialog.setView(dialogBinding.root)

        dialogBinding.btnDismissDialog.setOnClickListener {
            dialog.dismiss()
            displayInterstitial()
        }
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

    }

    /**
     * Walks the source depth-first, mirroring each directory with createDirectory and each file
     * with createFile; a subdirectory whose target cannot be created is skipped. A null from
     * createFile or openOutputStream throws through !!, and saveFiles catches that along with
     * IOException.
     */
    @Throws(IOException::class)
    fun copyDirectoryOneLocationToAnotherLocation(
        sourceLocation: File,
        targetLocation: DocumentFile
    ) {
        if (sourceLocation.isDirectory) {
            Log.e(TAG, "copyDirectoryOneLocationToAnotherLocation: Directory Name = ${sourceLocation.name}")

            val children =
                sourceLocation.list()
            //total files in directory
            val totalFiles = sourceLocation.listFiles().size
            for (i in 0 until totalFiles) {
                // A directory gets its own target child, while a file is copied by recursing with
                // the same target, which lands in the else branch.
                if (File(sourceLocation, children[i]).isDirectory) {
                    val childDir = targetLocation.createDirectory(children[i])
                    childDir?.let {
                        //Recursion calling method to copy nested folders and files
                        copyDirectoryOneLocationToAnotherLocation(
                            File(sourceLocation, children[i]),
                            it
                        )
                    }
                } else {
                    copyDirectoryOneLocationToAnotherLocation(
                        File(
                            sourceLocation,
                            children[i]
                        ), targetLocation
                    )
                }
            }

        } else {
            Log.e(TAG, "copyDirectoryOneLocationToAnotherLocation: File Name = ${sourceLocation.name}")
            val inputStream: InputStream =
                FileInputStream(sourceLocation)
            inputStream.use {
                val fileSaveLocation =
                    targetLocation.createFile("*/*", sourceLocation.name)
                val uri = fileSaveLocation!!.uri
                val outStream: OutputStream = requireActivity().contentResolver.openOutputStream(uri)!!
                outStream.use { inputStream.copyTo(outStream) }
            }
        }
    }

    /**
     * Shows the ad loaded in initInterstitial; nothing reloads it here.
     */
    private fun displayInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd?.show(requireActivity())
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
        }
    }


}
