/*
 * Holds a question, its changeable current answer and JSON answer options.
 */
package de.zenrotra.alina.app

import org.json.JSONObject

data class QuestionItem(
    val id: Int,
    val text: String,
    var currentAnswer: String?,
    val answerOptions: JSONObject,
)
