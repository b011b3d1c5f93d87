/*
 * An activity that previews a suite by reading a suite id, test-paper entries and a Suite from its
 * launch intent and rendering the entries into a vertical content layout. loadEntries renders only
 * when the suite id changes, and it posts the build step so the measured width is known.
 * Suite-type entries render the suite's own content, and for video suites also a SuiteView. That
 * view is paused when the activity pauses or is destroyed. The close button sets a result and
 * finishes.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import com.ll100.common.layout.ActivityLayout
import org.jetbrains.anko.dip
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton

@ActivityLayout(R.layout.dialog_preview_view)
class QuestionSuitePreviewDialog: BaseActivity() {
  val contentLayout: LinearLayout
    get() = findViewById(R.id.content_layout)

  val closeButton: FloatingDraggableActionButton
    get() = findViewById(R.id.close_button)

  /**
   * Holds the most recently added SuiteView so lifecycle callbacks can pause it; it stays null
   * when no video suite was rendered.
   */
  private var suiteView: SuiteView? = null
  private var currentSuiteId: Long? = null

  @Throws(AccountInvalidException::class)
  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)

    val extras = intent.extras!!
    val suiteId = extras.getLong("suiteId", 0)
    val entries = extras.getSerializable("entries") as List<TestPaperEntry>
    val suite = extras.getSerializable("suite") as Suite

    loadEntries(suiteId, entries, suite)
    closeButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        setResult(ActivityResults.suitePreviewResult())
        finish()
      }
    })
  }

  override fun onDestroy() {
    super.onDestroy()
    // Pausing here as well covers a destroy that did not follow a pause of this view.
    suiteView?.pause()
  }

  override fun onPause() {
    super.onPause()
    // Stops suite playback whenever the activity leaves the foreground.
    suiteView?.pause()
  }

  fun renderContent(formattedContent: List<ContentNode2>, props: TextProps, contentLayout: LinearLayout) {
    RenderListView(RenderEnv(this, store)).render(formattedContent, props, contentLayout, null)
  }

  fun addSuiteView(suite: Suite, parentWidth: Int) {
    // Each call replaces the reference, so with several video suite entries only the last view is
    // paused.
    suiteView = SuiteView(this)
    suiteView?.bindSuite(suite, parentWidth)
    contentLayout.addView(suiteView)
  }

  fun loadEntries(suiteId: Long?, entries: List<TestPaperEntry>, suite: Suite) {
    // The same suite is already shown
    if (currentSuiteId == suiteId) {
      return
    }

    currentSuiteId = suiteId

    contentLayout.removeAllViews()

    // Build the views once the layout has been measured
    contentLayout.post(object : Runnable {
      override fun run() {
        // This right margin is in dp and is converted by dip. For example, a measured width of
        // 1080 px at density 3 gives 1080 − 60 = 1020 px of content width.
        val marginRight = 20

        val defaultColor = ContextCompat.getColor(this@QuestionSuitePreviewDialog, R.color.text_primary_color)
        val formatProps = TextProps(15F, 15F, contentLayout.measuredWidth - this@QuestionSuitePreviewDialog.dip(marginRight), -1, defaultColor)

        entries.forEach { entry ->
          if (entry.type == EntryType.suite) {
            // Suite entries ignore their own formatted content and render the suite's content
            // instead.
            renderContent(suite.formattedContent, formatProps, contentLayout)

            if (suite.mediaType == MediaType.video) {
              // The video view gets the same width as the text, so both line up within the margin.
              addSuiteView(suite, formatProps.contentWidth)
            }
          } else {
            renderContent(entry.formattedContent, formatProps, contentLayout)
          }
        }

      }
    })

  }
}
