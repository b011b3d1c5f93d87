/*
 * Lets the user choose either the whole test paper or one of its partitions and returns the choice
 * to the calling screen. The partitions arrive as an intent extra, the picker lists a whole-paper
 * entry ahead of them, and the choice is held in selectedPartition until confirm sends it back
 * under "selectPartition" with result code 100.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.TestPaperPartition
import com.xw.repo.VectorCompatTextView
import java.util.ArrayList

@com.ll100.common.layout.ActivityLayout(R.layout.teacher_publish_partition_dialog)
class PublishByPartitionDialog  : BaseActivity() {

  var partitions: List<TestPaperPartition> = ArrayList()
  var selectedPartition: TestPaperPartition? = null

  val cancelButton: Button
    get() = findViewById(R.id.filter_cancel)

  val confirmButton: Button
    get() = findViewById(R.id.filter_confirm)

  val selectPartitionTextView: VectorCompatTextView
    get() = findViewById(R.id.module_text)

  @Throws(AccountInvalidException::class)
  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)

    // The caller must supply this extra as an ArrayList; a missing extra makes the cast throw.
    partitions = intent.getSerializableExtra("partitions") as ArrayList<TestPaperPartition>

    RxView.clicks(selectPartitionTextView).subscribe {
      showPicker()
    }

    RxView.clicks(cancelButton).subscribe {
      finish()
    }

    // Returns selectedPartition, which is null when the whole paper or nothing was chosen; cancel
    // finishes without setting a result.
    RxView.clicks(confirmButton).subscribe {
      val intent = Intent()
      intent.putExtra("selectPartition", selectedPartition)
      setResult(getResultCode(), intent)
      finish()
    }
  }

  fun showPicker() {
    val builder = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, option2, option3, v ->
      if (options1 >= 1) {
        val partition = partitions[options1 - 1]
        selectPartitionTextView.text = partition.name
        selectedPartition = partition
      } else {
        selectPartitionTextView.text = "整张试卷"
        selectedPartition = null
      }
    })

    builder.setOutSideCancelable(true)
    builder.setCancelText("取消")
    builder.setCancelColor(ContextCompat.getColor(this, R.color.teacher_theme))
    builder.setSubmitText("确定")
    builder.setSubmitColor(ContextCompat
.getColor(this, R.color.color_danger))
    val picker = builder.build<Any>()

    // Labels follow the order the listener's index shift assumes: whole paper first, then each
    // partition name.
    val labels = ArrayList<String?>()
    labels.add("整张试卷")
    labels.addAll(partitions.map { it.name })
    picker.setPicker(labels, null, null)
    // Later taps open the picker built here.
    RxView.clicks(selectPartitionTextView).subscribe {
      picker.show()
    }
    picker.show()
  }

  companion object {
    private val RESULT_CODE = 100

    fun getResultCode(): Int {
      return RESULT_CODE
    }
  }
}
