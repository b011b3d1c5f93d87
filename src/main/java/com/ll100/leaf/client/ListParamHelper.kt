/*
 * Flattens lists of pronunciation results and user inputs into bracketed form keys on a
 * ParamsBuilder, so that several request classes share one encoding. fillEntries gives each entry
 * an index and writes its timings and rates, plus one word and score pair per detail.
 * fillUserInputs writes each input under a prefix the caller supplies and adds the audio file and
 * any attachment files as upload entries.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.UserInput
import java.io.File

class ListParamHelper {
    companion object {
        fun fillEntries(data: ParamsBuilder, entries: List<PronunciationResult>) {
            for ((i, u) in entries.withIndex()) {
                data.putString("entries_attributes[${i}][origin_position]", u.originPosition)
                data.putDouble("entries_attributes[${i}][origin_time]", u.originTime)
                data.putDouble("entries_attributes[${i}][origin_duration]", u.originDuration)
                data.putDouble("entries_attributes[${i}][record_time]", u.recordTime)
                data.putDouble("entries_attributes[${i}][record_duration]", u.recordDuration)
                data.putString("entries_attributes[${i}][score]", u.score)
                data.putBigDecimal("entries_attributes[${i}][rate_fluency]", u.fluency)
                data.putBigDecimal("entries_attributes[${i}][rate_integrity]", u.integrity)
                data.putDouble("entries_attributes[${i}][rate_accuracy]", u.accuracy)

                // An entry with null details throws here. The empty [] in these keys repeats once
                // per detail, so an entry with two details writes two word keys and two score
                // keys.
                for (t in u.details!!) {
                    data.putString("entries_attributes[${i}][details][][word]", t.word)
                    data.putDouble("entries_attributes[${i}][details][][score]", t.doubleScore)
                }
            }
        }

        fun fillUserInputs(data: ParamsBuilder, userInputs: List<UserInput>, prefix: String) {
            for (r in userInputs) {
                // prefix is used as the format string and questionInputId is passed as its
                // argument, so the id appears in the key only where prefix holds a specifier such
                // as %d. Otherwise the argument is ignored.
                data.putLong(String.format("$prefix[question_input_id]", r.questionInputId), r.questionInputId)
                data.putString(String.format("$prefix[answer_text]", r.questionInputId), r.answerText)
                data.putInteger(String.format("$prefix[answer_match_rate]", r.questionInputId), r.answerMatchRate)
                data.putString(String.format("$prefix[processor]", r.questionInputId), r.processor.toString())

                // Details are optional: when they are null, no rate or word keys are written.
                r.details?.let {
                    data.putBigDecimal(String.format("$prefix[details][fluency_rate]", r.questionInputId), it.fluencyRate)
                    data.putBigDecimal(String.format("$prefix[details][integrity_rate]", r.questionInputId), it.integrityRate)
                    for (w in it.words) {
                        data.putString(String.format("$prefix[details][words][][word]", r.questionInputId), w.word)
                        data.putBigDecimal(String.format("$prefix[details][words][][accuracy_rate]", r.questionInputId), w.accuracyRate)
                    }
                }

                data.putString(String.format("$prefix[raw_data]", r.questionInputId), r.rawData)

                // The local audio path and each attachment's fileUrl are sent as File uploads, not
                // as plain fields.
                r.localAudioUrl?.let {
                    data.addItem(UploadEntry(String.format("$prefix[answer_audio_from_qiniu]", r.questionInputId), File(r.localAudioUrl!!)))
                }

                if (r.attachments.isNotEmpty()) {
                    for (h in r.attachments) {
                        data.addItem(UploadEntry(String.format("$prefix[attachments_from_qiniu][]", r.questionInputId), File(h.fileUrl)))
                    }
                }
            }
        }
    }
}
