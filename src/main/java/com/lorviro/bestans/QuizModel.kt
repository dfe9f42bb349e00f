/*
 * Quiz record whose no-argument constructor fills every field with empty values.
 */
package com.lorviro.bestans

data class QuizModel (
    val id: String,
    val title: String,
    val subtitle: String,
    val time: String,
    val questionList: List<QuestionModel>
) {
    constructor() : this("", "", "", "", emptyList())
}
