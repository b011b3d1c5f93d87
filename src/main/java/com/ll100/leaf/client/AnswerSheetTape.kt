/*
 * Sends a student's user inputs for one answer sheet as a PATCH with a token, and changes how
 * failures are reported. The body holds the token and the inputs, and the path takes the test
 * paper and answer sheet ids. Every failed response goes through parseAnswerSheet, which turns a
 * 409 into AnswerSheetTokenInvalidException.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.UserInput
import okhttp3.Response

class AnswerSheetTape : JsonRequest<Any>(), ApiRequest {

    /**
     * For failures other than 409, this returns null once the base handleFailure call returns.
     */
    override fun handleFailure(response: Response): Any? {
        return parseAnswerSheet(response)
    }

    fun setToken(token: String) {
        putBodyString("token", token)
    }

    fun setUserInputs(userInputs: List<UserInput>) {
        // Inputs go into the body under keys built from the format string i_%d, which takes an
        // integer.
        ListParamHelper.fillUserInputs(body, userInputs, "i_%d")
    }

    fun setAnswerSheet(answerSheet: Long) {
        interpolations["answer_sheet"] = answerSheet
    }

    fun setTestPaper(testPaper: Long) {
        interpolations["test_paper"] = testPaper
    }

    fun submit() {
        endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/tape"
        method = "PATCH"
    }

    // A 409 means the answer sheet token is no longer valid
    protected fun parseAnswerSheet(response: Response): StudentHomework? {
        if (409 == response.code) {
            throw AnswerSheetTokenInvalidException()
        }
        super.handleFailure(response)
        return null
    }
}
