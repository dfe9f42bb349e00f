/*
 * Quiz record whose parameter defaults allow construction with no arguments.
 */
package com.lorviro.bestans

data class QuizModel2(
    val id: String = "",
    val title: String = "",
    val subtitle: String = "",
    val questionList: List<QuestionModel2> = emptyList()
)
