/*
 * Runs the real app under Robolectric against a FolderDocumentsProvider that plays the system's
 * storage. pick answers MainActivity's document picker with a uri under the test authority, and
 * each test inspects the OpenerFragment that is then shown. Results arrive after work that a
 * single idle does not finish, so helpers idle the main looper and poll with waitFor. Save tests
 * answer the folder picker with a tree uri and check the provider's folder, the preferences,
 * toasts and dialogs.
 */
package jar.file.opener.extractor.jarfileopener

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import documents.FolderDocumentsProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OpenerFragmentTest {
    /**
     * All document and tree uris here are built on this authority, and setUp registers the
     * provider under it.
     */
    private val authority = "test.documents"
    private val classBytes = byteArrayOf(0xCA.toByte(), 0xFE.toByte(), 0, 1)
    private lateinit var provider: FolderDocumentsProvider
    /**
     * Set by pick, so helpers that read it work only after a pick.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        provider = Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, authority)
    }

    /**
     * Top level is lib and readme.txt, with A.class inside lib. toByteArray runs only after use
     * has closed the ZipOutputStream, which writes the central directory that a reader needs.
     */
    private fun jar(): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("lib/A.class"))
            zip.write(classBytes)
            zip.putNextEntry(ZipEntry("readme.txt"))
            zip.write("hello".toByteArray())
        }
    }.toByteArray()

    /** Starts the app and answers its file picker with the document [name] holding [bytes], if any. */
    private fun pick(bytes: ByteArray?, name: String = "app.jar"): ActivityController<MainActivity> {
        // Null bytes write nothing, so the picked uri names a missing document.
        bytes?.let { File(provider.root, name).writeBytes(it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // The document id is the bare name, which the provider resolves under its root.
        shadowOf(activity).receiveResult(
            picker, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildDocumentUri(authority, name))
        )
        return controller
    }

    private fun open(bytes: ByteArray?, name: String = "app.jar"): OpenerFragment {
        pick(bytes, name)
        // Waits for an adapter or a non-empty message; ifEmpty turns an empty text into null,
        // which keeps waitFor polling.
        return current().also { waitFor<Any> { it.binding.rvFiles.adapter ?: it.binding.tvNoFile.text.ifEmpty { null } } }
    }

    private fun current(): OpenerFragment {
        shadowOf(Looper.getMainLooper()).idle()
        return navHost().childFragmentManager.primaryNavigationFragment as OpenerFragment
    }

    private fun navHost() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    private fun <T> waitFor(get: () -> T?): T {
        // At most 400 tries with 25 ms sleeps, about 10 seconds; the return inside the inline
        // repeat leaves waitFor at once.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    private fun names(fragment: OpenerFragment): List<String> {
        val rv = fragment.binding.rvFiles
        // Reads the rows that are laid out, not the adapter, and sorts them so row order does not
        // matter.
        return (0 until rv.childCount).map { (rv.getChildAt(it) as TextView).text.toString() }.sorted()
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Save, then Continue: returns the folder picker's intent. */
    private fun askForFolder(fragment: OpenerFragment): Intent {
        fragment.binding.btnSave.performClick()
        dialog().requireViewById<View>(R.id.btn_continue).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Null when the app never wrote it.
     */
    private fun storagePath() = activity.getSharedPreferences("MySharedPreferences", Context.MODE_PRIVATE)
        .getString("storage_path", null)

    @Test
    fun opensJarAndListsTopLevelEntries() {
        val fragment = open(jar())
        assertEquals(listOf("lib", "readme.txt"), names(fragment))
        assertEquals(View.INVISIBLE, fragment.binding.tvNoFile.visibility)
    }

    @Test
    fun invalidArchiveShowsOnlyTheMessage() {
        // A document that can no longer be read shows the same, and the spinner goes.
        for (fragment in listOf(open("not an archive".toByteArray()), open(null, "gone.jar"))) {
            assertEquals(View.VISIBLE, fragment.binding.tvNoFile.visibility)
            assertEquals("This Deb file is Empty or Invalid", fragment.binding.tvNoFile.text)
            assertNull(fragment.binding.rvFiles.adapter)
            assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        }
    }

    @Test
    fun leavingWhileExtractingDoesNotCrash() {
        val crashes = mutableListOf<Throwable>()
        // Catches uncaught exceptions from any thread, which would not otherwise fail the test; it
        // is reset below.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val controller = pick(jar())
        // The user leaves once the archive is extracted, before its listing reaches the screen.
        navHost().childFragmentManager.executePendingTransactions()
        val extracted = File(activity.filesDir, "jar_folder/readme.txt")
        // readme.txt is the last entry of jar(), so once it exists extraction has reached the end.
        repeat(400) { if (!extracted.exists()) Thread.sleep(25) }
        // Leaves time for the work to finish and post its result before the activity goes.
        Thread.sleep(200)
        controller.pause().stop().destroy()
        // Idling now delivers the queued work to a destroyed fragment, the case under test.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun tapOnFolderListsItAndBackReturns() {
        val top = open(jar())
        val rows = top.binding.rvFiles
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.single { it.text == "lib" }.performClick()
        val folder = current()
        waitFor { folder.binding.rvFiles.adapter }
        assertEquals(listOf("A.class"), names(folder))
        // JarFileAdapter passes the document uri on unchanged.
        assertEquals(top.arguments!!.getString("uri"), folder.arguments!!.getString("uri"))

        activity.onBackPressedDispatcher.onBackPressed()
        val back = current()
        waitFor { back.binding.rvFiles.adapter }
        assertEquals(listOf("lib", "readme.txt"), names(back))
    }

    @Test
    fun extractionRules() {
        // Both paths are quoted, the folder is glued to -o, and -aoa overwrites without asking.
        assertEquals("7z x '/f/a.jar' '-o/f/jar_folder' -aoa", open(jar()).getExtractCmd("/f/a.jar", "/f/jar_folder"))
        // A second archive replaces the first one's entries, and a name with a quote and spaces is
        // stored under a safe name that the quoted command keeps whole.
        val second = ByteArrayOutputStream().also { ZipOutputStream(it).use { zip -> zip.putNextEntry(ZipEntry("b.txt")) } }
        // The quote and both spaces become underscores, so it's my app.jar is stored as
        // it_s_my_app.jar.
        val fragment = open(second.toByteArray(), "it's my app.jar")
        assertEquals(listOf("b.txt"), names(fragment))
        assertTrue(File(activity.filesDir, "it_s_my_app.jar").exists())
        assertFalse(File(activity.filesDir, "app.jar").exists())
    }

    @Test
    fun savesExtractedTreeToPickedFolder() {
        val fragment = open(jar())
        val picker = askForFolder(fragment)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        // The tree's folder must exist before the app creates its copy inside it.
        File(provider.root, "saved").mkdir()
        val tree = DocumentsContract.buildTreeDocumentUri(authority, "saved")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))

        // Saving finishes later, so the test polls for the toast.
        waitFor { ShadowToast.getTextOfLatestToast() }
        assertEquals("Files saved Successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(tree.toString(), storagePath())
        val saved = File(provider.root, "saved").listFiles()!!.single()
        // The copy's name is jar_, the document name, _ and a time of three two-digit fields, for
        // example jar_app.jar_14:05:09.
        assertTrue(saved.name, saved.name.matches(Regex("jar_app\\.jar_\\d\\d:\\d\\d:\\d\\d")))
        assertArrayEquals(classBytes, File(saved, "lib/A.class").readBytes())
        assertEquals("hello", File(saved, "readme.txt").readText())

        val success = dialog()
        success.requireViewById<View>(R.id.btn_dismiss_dialog).performClick()
        assertFalse(success.isShowing)
    }

    /** Storage that is full: no file in it can be written. */
    class FullStorage : FolderDocumentsProvider() {
        override fun openFile(uri: Uri, mode: String) = throw FileNotFoundException("No space left on device")
    }

    @Test
    fun failedCopyTellsTheUserAndRemovesThePartialFolder() {
        // Its root is the same app documents dir as provider's, so the saved folder made below is
        // the one FullStorage writes into.
        Robolectric.setupContentProvider(FullStorage::class.java, "full.documents")
        val picker = askForFolder(open(jar()))
        File(provider.root, "saved").mkdir()
        val tree = DocumentsContract.buildTreeDocumentUri("full.documents", "saved")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))

        assertEquals("Files could not be saved", waitFor { ShadowToast.getTextOfLatestToast() })
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        // The folder that the app created for the copy was removed after the failure.
        assertEquals(listOf<String>(), File(provider.root, "saved").list()!!.toList())
    }

    @Test
    fun dismissClosesDialogWithoutPicker() {
        val fragment = open(jar())
        fragment.binding.btnSave.performClick()
        val ask = dialog()
        ask.requireViewById<View>(R.id.btn_dismiss).performClick()
        assertFalse(ask.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun unwritableFolderClearsPathAndAsksAgain() {
        val fragment = open(jar())
        val picker = askForFolder(fragment)
        // No folder named gone exists under the root, so creating inside it fails in the provider.
        val gone = DocumentsContract.buildTreeDocumentUri(authority, "gone")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(gone))
        shadowOf(Looper.getMainLooper()).idle()

        // Cleared to an empty string, not removed.
        assertEquals("", storagePath())
        assertEquals(listOf(dialog()), ShadowDialog.getShownDialogs().filter { it.isShowing })
        // Throws unless the latest dialog has btn_continue, which means it is the folder request
        // again.
        dialog().requireViewById<View>(R.id.btn_continue)
    }

    @Test
    fun interstitialShowsWhenSuccessDialogCloses() {
        val fragment = open(jar())
        fragment.showSuccessDialog()
        dialog().requireViewById<View>(R.id.btn_dismiss_dialog).performClick()
        // The ad stub logs once per show, so one entry means one interstitial was shown.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size)
    }
}
